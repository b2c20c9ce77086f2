/*
 * Filter for the link query; the tests match names by substring.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

@Data
public class TerminalLabelRelaDto {
    private String terminalId;
    private Long labelId;
    private String terminalName;
    private String labelName;
}

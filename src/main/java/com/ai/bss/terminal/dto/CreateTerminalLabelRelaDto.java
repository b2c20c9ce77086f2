/*
 * Carries the terminal ids and label ids to link, passed comma-separated.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

@Data
public class CreateTerminalLabelRelaDto {
    private String terminalIds;
    private String labelIds;
}

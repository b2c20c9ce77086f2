/*
 * One row of the link query, joining a link with its terminal, spec and label name and colour.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

@Data
public class TerminalLabelRespDto {
    private Long terminalLabelId;
    private Long labelId;
    private String labelName;
    private String styleColor;
    private String resourceId;
    private String resourceName;
    private Long specId;
    private String specName;
}

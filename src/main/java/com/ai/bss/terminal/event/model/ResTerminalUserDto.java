/*
 * Holds a resource and its spec, with a user name, all as strings.
 */
package com.ai.bss.terminal.event.model;

import lombok.Data;

@Data
public class ResTerminalUserDto {
    private String specId;
    private String specName;
    private String resourceId;
    private String resourceName;
    private String userName;
}

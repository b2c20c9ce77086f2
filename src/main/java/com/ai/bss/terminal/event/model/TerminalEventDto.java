/*
 * Search filter for terminal events: a time window kept as text, filters on names and detail text,
 * and optional lists of resource and spec ids.
 */
package com.ai.bss.terminal.event.model;

import java.util.List;

import lombok.Data;

@Data
public class TerminalEventDto {
    /** "yyyy-MM-dd HH:mm:ss" */
    private String startTime;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String endTime;
    private String resourceSpecName;
    private String resourceName;
    private String userName;
    private String eventSpecName;
    private String detailInfo;
    private List<String> resourceIdInArr;
    private List<String> resourceSpecIdInArr;
}

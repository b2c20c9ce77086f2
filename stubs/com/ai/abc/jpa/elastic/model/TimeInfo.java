package com.ai.abc.jpa.elastic.model;

import lombok.Data;

/** Stand-in for the framework's time range of an Elasticsearch query: field name, start and end in epoch milliseconds. */
@Data
public class TimeInfo {
    private String fieldName;
    private String startTime;
    private String endTime;
}

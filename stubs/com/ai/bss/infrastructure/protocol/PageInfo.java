package com.ai.bss.infrastructure.protocol;

import lombok.Data;

/** Stand-in for the framework's page request: pageNumber counts from 0; totalNumber is filled by the query. */
@Data
public class PageInfo {
    private int pageNumber;
    private int pageSize;
    private Long totalNumber;
}

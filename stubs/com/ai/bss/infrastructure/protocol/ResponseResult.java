package com.ai.bss.infrastructure.protocol;

import lombok.Data;

/** Stand-in for the framework's response wrapper: only its result. */
@Data
public class ResponseResult {
    private Object result;
}

package com.ai.abc.exception;

import lombok.Getter;

/** Stand-in for the framework's business exception: an error code and its message. */
@Getter
public class BaseException extends RuntimeException {
    private final String code;

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }
}

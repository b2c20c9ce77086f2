package com.ai.bss.infrastructure.util;

import com.ai.abc.exception.BaseException;

import java.lang.reflect.Field;

/** Stand-in for the framework's SQL injection check: refuses String fields that could leave a quoted SQL literal. */
public class CheckSqlInjection {
    private static final String[] UNSAFE = {"'", "\\", ";", "--", "/*", "#"};

    public static void checkObject(Object object) {
        if (object == null) {
            return;
        }
        for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != String.class) {
                    continue;
                }
                field.setAccessible(true);
                String value;
                try {
                    value = (String) field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                for (String unsafe : UNSAFE) {
                    if (value != null && value.contains(unsafe)) {
                        throw new BaseException("10001", field.getName() + " contains unsafe text: " + unsafe);
                    }
                }
            }
        }
    }
}

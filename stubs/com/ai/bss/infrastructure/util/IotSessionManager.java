package com.ai.bss.infrastructure.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Stand-in for the sign-in service: the current thread's session, none until a caller signs a user in. */
public class IotSessionManager {
    private static final IotSessionManager INSTANCE = new IotSessionManager();
    private final ThreadLocal<Session> session = new ThreadLocal<>();

    public static IotSessionManager getInstance() {
        return INSTANCE;
    }

    public Session getSession() {
        return session.get();
    }

    public void signIn(IotSecSessionUser user) {
        session.set(new Session(user));
    }

    public void signOut() {
        session.remove();
    }

    @Getter
    @AllArgsConstructor
    public static class Session {
        private final IotSecSessionUser iotSecSessionUser;
    }
}

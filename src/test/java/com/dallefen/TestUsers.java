package com.dallefen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accounts on the shop server stand-in for tests: each call gives a mobile number no other test
 * uses.
 */
public final class TestUsers {
    public static final String PASSWORD = "123456";
    private static final AtomicInteger NEXT = new AtomicInteger();

    private TestUsers() {
    }

    public static String newMobile() {
        return String.format("139%08d", NEXT.incrementAndGet());
    }

    /** Creates a user on the server and signs the app in with its token; returns the mobile. */
    public static String signIn() {
        String mobile = newMobile();
        App.getInstance().setUserToken(AppRun.server().addUser(mobile, PASSWORD));
        return mobile;
    }
}

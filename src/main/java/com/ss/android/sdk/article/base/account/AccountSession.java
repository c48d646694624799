/*
 * Holds a process-wide session key and exposes it through a static getter.
 */
package com.ss.android.sdk.article.base.account;

public class AccountSession {
    private static String sessionKey;

    public static String getSessionKey() {
        return sessionKey;
    }
}

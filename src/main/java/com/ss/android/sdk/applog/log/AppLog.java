/*
 * Static facade that forwards user agent updates to AppLogManager.updateUserAgent.
 */
package com.ss.android.sdk.applog.log;

import com.ss.android.sdk.applog.AppLogManager;

/**
 * Static entry for what pages report to the app log.
 */
public class AppLog {
    /** The web view's user agent, sent with later logs once it changes. */
    public static void setUserAgent(String userAgent) {
        AppLogManager.updateUserAgent(userAgent);
    }
}

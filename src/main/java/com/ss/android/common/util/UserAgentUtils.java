/*
 * Gives the user agent string to send with requests, preferring the WebView default.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.webkit.WebSettings;

public class UserAgentUtils {
    /** The device's default web user agent, or the Java http agent when the WebView has none. */
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
            return System.getProperty("http.agent");
        }
    }
}

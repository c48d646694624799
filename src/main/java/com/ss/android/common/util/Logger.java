/*
 * Each method compares the fixed sLevel with its own android.util.Log priority and forwards only
 * at or above it. With sLevel at DEBUG, verbose messages are dropped and everything from debug
 * upward passes, and debug() returns true.
 */
package com.ss.android.common.util;

import android.util.Log;

/**
 * Log front end of the SDK. Messages at or above the current level go to android.util.Log;
 * debug() tells callers whether building debug-only messages is worth it.
 */
public class Logger {
    private static final int sLevel = Log.DEBUG;

    public static boolean debug() {
        return sLevel <= Log.DEBUG;
    }

    public static void v(String tag, String msg) {
        // String.valueOf makes a null message print as "null".
        if (sLevel <= Log.VERBOSE) Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (sLevel <= Log.DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (sLevel <= Log.INFO) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (sLevel <= Log.WARN) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLevel <= Log.ERROR) Log.e(tag, String.valueOf(msg), t);
    }

    /** Reports an exception the caller has caught and goes on from: logged with its stack trace. */
    public static void throwException(Throwable t) {
        if (t != null) {
            // Always logged at warn level, whatever sLevel is; a null throwable is ignored.
            Log.w("Logger", "caught exception", t);
        }
    }
}

/*
 * Provides null-tolerant string checks plus a helper that stamps ad click track URLs with the
 * current time.
 */
package com.ss.android.common.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Two nulls are equal; otherwise the strings must have the same characters. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Fills the time-stamp placeholders that ad click track URLs carry ({TS} and __TS__) with the
     * current time in milliseconds; other URLs come back unchanged.
     */
    public static String handleAdClickTrackUrl(String url) {
        if (isEmpty(url)) {
            return url;
        }
        String ts = String.valueOf(System.currentTimeMillis());
        // Both placeholders get the same reading and every occurrence is replaced, so
        // "t={TS}&u=__TS__" becomes "t=T&u=T" with one T.
        return url.replace("{TS}", ts).replace("__TS__", ts);
    }
}

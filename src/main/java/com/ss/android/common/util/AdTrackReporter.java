/*
 * A single shared instance whose isEnabled follows Logger.debug(); report passes the item's JSON
 * text to Logger.d, which filters by log level again.
 */
package com.ss.android.common.util;

import org.json.JSONObject;

/**
 * Stand-in for the ad track monitor: while debug logging is on, each ad track request is
 * reported to the log.
 */
public class AdTrackReporter {
    private static final AdTrackReporter sInstance = new AdTrackReporter();

    public static AdTrackReporter getInstance() {
        return sInstance;
    }

    public boolean isEnabled() {
        return Logger.debug();
    }

    public void report(JSONObject item) {
        // String.valueOf prints a null item as "null".
        Logger.d("AdTrackReporter", String.valueOf(item));
    }
}

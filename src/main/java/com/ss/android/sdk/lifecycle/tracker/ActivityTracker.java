/*
 * Lets its owner report a context to AppLogManager as resumed. getInstance returns a new tracker
 * on every call rather than a shared one, so the context lives only as long as the tracker.
 */
package com.ss.android.sdk.lifecycle.tracker;

import android.content.Context;

import com.ss.android.sdk.applog.AppLogManager;

/**
 * Tracks an activity's visits for the app log session: flush reports the activity as the one in
 * front. Holds the activity only as long as the caller holds the tracker.
 */
public class ActivityTracker {
    private final Context context;

    private ActivityTracker(Context context) {
        this.context = context;
    }

    public static ActivityTracker getInstance(Context context) {
        return new ActivityTracker(context);
    }

    public void flush() {
        AppLogManager.onActivityResume(context);
    }
}

/*
 * Each overload ends in exactly one AppLogManager call and keeps no state. The overloads differ
 * only in which category and extra JSON they fill in before that call.
 */
package com.ss.android.sdk.lifecycle.event;

import android.content.Context;

import com.ss.android.sdk.applog.AppLogManager;

import org.json.JSONObject;

/**
 * Records analytics events through AppLogManager. The forms without a category log under
 * "umeng" with (tag, label); the others name category, tag and label themselves.
 */
public class EventLogger {

    public static void onEvent(Context context, String tag, String label) {
        AppLogManager.onUmengEvent(context, tag, label);
    }

    public static void onEvent(Context context, String tag, String label, long value, long extValue) {
        // A null extJson means the event carries no extra JSON. The fixed category comes from the
        // six-argument overload that this call delegates to.
        onEvent(context, tag, label, value, extValue, null);
    }

    public static void onEvent(Context context, String tag, String label, long value, long extValue,
            JSONObject extJson) {
        AppLogManager.onEvent(context, "umeng", tag, label, value, extValue, extJson);
    }

    public static void onEvent(Context context, String category, String tag, String label, long value,
            long extValue) {
        // Behaves the same as the seven-argument form called with a null extJson.
        AppLogManager.onEvent(context, category, tag, label, value, extValue, null);
    }

    public static void onEvent(Context context, String category, String tag, String label, long value,
            long extValue, JSONObject extJson) {
        AppLogManager.onEvent(context, category, tag, label, value, extValue, extJson);
    }
}

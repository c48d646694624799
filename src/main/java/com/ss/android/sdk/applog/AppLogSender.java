/*
 * Passes context, header, URL and retry settings straight to DeviceRegisterTask, which does all
 * the sending and retrying; this subclass adds no behaviour.
 */
package com.ss.android.sdk.applog;

import android.content.Context;

import com.ss.android.common.applog.DeviceRegisterTask;

import org.json.JSONObject;

/**
 * Sends AppLogManager's header (with its access token, client key and SDK version) to the
 * device-register URL, retrying as the app log is configured.
 */
public class AppLogSender extends DeviceRegisterTask {
    public AppLogSender(Context context, JSONObject header, String url, int maxRetries, long retryIntervalMs) {
        super(context, header, url, maxRetries, retryIntervalMs);
    }
}

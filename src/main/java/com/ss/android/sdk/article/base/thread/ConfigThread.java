/*
 * Runs on its own thread: it builds the optional app-info parameters, posts them to the config
 * address and parses the answer. Every outcome, including an exception, ends in exactly one
 * message 10008 to the handler. Its Result says whether the server's JSON passed isSuccess and
 * carries the answer's data object.
 */
package com.ss.android.sdk.article.base.thread;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.ApiUrls;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the remote settings from ApiUrls.APP_CONFIG_URL, sending the app's name, version and
 * system once when asked. Posts 10008 with a Result, successful or not.
 */
public class ConfigThread extends JsonApiThread {
    private final Context context;
    private final Handler handler;
    private final boolean sendAppInfo;

    public ConfigThread(Context context, Handler handler, boolean sendAppInfo) {
        // Only the application context is kept, so a running request doesn't hold an activity
        // alive. context must not be null.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.sendAppInfo = sendAppInfo;
    }

    @Override
    public void run() {
        Result result = new Result();
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (sendAppInfo) {
                params.add(new BasicNameValuePair("package", context.getPackageName()));
                // getPackageInfo can throw NameNotFoundException. Like any failure here, it is
                // caught below and leaves the result unsuccessful.
                params.add(new BasicNameValuePair("version_code", String.valueOf(
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)));
                params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("device_model", Build.MODEL));
            }
            String response = NetworkUtils.executePost(-1, ApiUrls.APP_CONFIG_URL, params);
            // An empty answer is treated like a failure, so success stays false.
            if (!StringUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                if (isSuccess(json)) {
                    result.success = true;
                    // config may still be null when the answer has no data object, even though
                    // success is true.
                    result.config = json.optJSONObject("data");
                }
            }
        } catch (Throwable t) {
            // result stays unsuccessful
        }
        handler.sendMessage(handler.obtainMessage(10008, result));
    }

    /** success: the server answered; config: its settings object, or null. */
    public static class Result {
        public boolean success;
        public JSONObject config;
    }
}

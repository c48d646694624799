/*
 * Runs one request for a video's addresses on its own background thread and reports back through a
 * Handler. load() starts the thread, and run() builds the query from the encoded source id and the
 * display type, fetches and parses the response, then posts the result. release() clears the
 * handler so that a request finishing later is dropped rather than delivered. The field is
 * volatile so the worker thread sees that clear.
 */
package com.ss.android.sdk.minusscreen.control.video;

import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.minusscreen.app.ApiUrls;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Fetches the play addresses of a video by its source id from ApiUrls.videoUrls
 * ({"message":"success","data":{"video_id":..,"video_name":..,"video_list":{"video_1":{..}}}}).
 * Posts message 10 with a VideoInfo2 (and "video_id" in its data) or 11 on failure, unless
 * released first.
 */
public class BackupVideoLoader implements Runnable {
    private volatile Handler handler;
    private final int displayType;
    private final String sourceId;

    public BackupVideoLoader(Handler handler, int displayType, String sourceId) {
        this.handler = handler;
        this.displayType = displayType;
        this.sourceId = sourceId;
    }

    public void load() {
        new Thread(this, "BackupVideoLoader").start();
    }

    public void release() {
        handler = null;
    }

    @Override
    public void run() {
        VideoInfo2 info = null;
        try {
            // A null source id is sent as an empty video_id rather than as the text null.
            String url = ApiUrls.videoUrls + "?video_id=" + URLEncoder.encode(sourceId == null ? "" : sourceId, "UTF-8")
                    + "&display_type=" + displayType;
            String response = NetworkUtils.executeGet(-1, url);
            if (!StringUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                JSONObject data = json.optJSONObject("data");
                // All three checks must pass; otherwise info stays null and message 11 is posted.
                if ("success".equals(json.optString("message")) && data != null && data.optJSONObject("video_list") != null) {
                    info = new VideoInfo2();
                    info.parse(data);
                }
            }
        } catch (Throwable t) {
            // Network, encoding and JSON failures all end here and fall through to the failure
            // message.
            Logger.w("BackupVideoLoader", "load video urls exception: " + t);
        }
        // The handler is read once into a local, so a release() between the check and the send
        // cannot lead to a null dereference.
        Handler h = handler;
        if (h == null) {
            return;
        }
        Message msg = h.obtainMessage(info != null ? 10 : 11, info);
        if (info != null) {
            msg.getData().putString("video_id", info.videoId);
        }
        h.sendMessage(msg);
    }
}

/*
 * register builds a fresh body each try, hands it to post, and accepts an answer that has a
 * device_id or the message "success"; other answers and exceptions count as failed tries.
 * BaseAppLog also calls post on its own to send log batches.
 */
package com.ss.android.common.applog;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers the device with the log server: posts {"header": header} as JSON to the register URL
 * and returns the server's JSON answer (device_id, install_id, server_time, ...). Tries up to
 * maxRetries times, retryIntervalMs apart, and gives null when every try failed.
 */
public class DeviceRegisterTask {
    protected final Context context;
    protected final JSONObject header;
    protected final String url;
    protected final int maxRetries;
    protected final long retryIntervalMs;

    public DeviceRegisterTask(Context context, JSONObject header, String url, int maxRetries, long retryIntervalMs) {
        this.context = context;
        this.header = header;
        this.url = url;
        // There is always at least one try; zero or a negative value becomes 1.
        this.maxRetries = Math.max(1, maxRetries);
        this.retryIntervalMs = retryIntervalMs;
    }

    /** Runs on the log thread. */
    public JSONObject register() {
        // Without a URL or header it returns null and makes no request.
        if (url == null || header == null) {
            return null;
        }
        for (int i = 0; i < maxRetries; i++) {
            try {
                JSONObject body = new JSONObject();
                body.put("header", header);
                JSONObject result = new JSONObject(post(url, body.toString().getBytes("UTF-8")));
                // {"message":"success"} is accepted even without ids, while {"message":"error"}
                // with no device_id counts as a failed try.
                if (result.optString("device_id", null) != null || "success".equals(result.optString("message"))) {
                    return result;
                }
            } catch (Exception e) {
                // network or server failure: try again
            }
            // Sleeps come only between tries: 3 tries 5000 ms apart wait at most 10 s in all, plus
            // request time.
            if (i + 1 < maxRetries) {
                try {
                    Thread.sleep(retryIntervalMs);
                } catch (InterruptedException e) {
                    // An interrupt ends the retries with null.
                    return null;
                }
            }
        }
        return null;
    }

    protected String post(String address, byte[] data) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            // The connect and read timeouts are each 15 s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            // Every status other than 200 becomes an IOException, so callers treat it as a
            // failure.
            if (conn.getResponseCode() != 200) {
                throw new java.io.IOException("http " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            // The connection is disconnected on success and on failure alike.
            conn.disconnect();
        }
    }
}

/*
 * A background fetch of a text file, answered to the handler with exactly one message: 106 with
 * the text as obj, or 107 with no payload.
 */
package com.ss.android.sdk.article.base.thread;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

/**
 * Downloads the list of hosts that downloads are allowed from. Posts 106 with the file's text,
 * or 107 when it could not be had.
 */
public class DownloadWhiteListThread extends JsonApiThread {
    private final Context context;
    private final Handler handler;
    private final String url;

    public DownloadWhiteListThread(Context context, Handler handler, String url) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.url = url;
    }

    @Override
    public void run() {
        String text = null;
        try {
            // No address or no network skips the request. An empty answer counts as a failure too,
            // so all three cases end in 107.
            if (!StringUtils.isEmpty(url) && NetworkUtils.isNetworkAvailable(context)) {
                text = NetworkUtils.executeGet(512 * 1024, url);
            }
        } catch (Throwable t) {
            text = null;
        }
        if (StringUtils.isEmpty(text)) {
            handler.sendEmptyMessage(107);
        } else {
            handler.sendMessage(handler.obtainMessage(106, text));
        }
    }
}

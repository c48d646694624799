/*
 * Fetches a given url with a GET on a worker thread and hands the body to a Handler. Success posts
 * what 106 with the response string as obj. Every failure posts 107 with an error code in arg1: 12
 * when the network check fails, and 17 for an empty url, an empty body or a thrown error.
 */
package com.ss.android.sdk.article.base.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

public class UrlRequestThread extends JsonApiThread {
    private final Context context;
    private final Handler handler;
    private final String url; // url地址

    public UrlRequestThread(Context context, Handler handler, String url) {
        this.context = context;
        this.handler = handler;
        this.url = url;
    }

    // 发送结果
    private void sendResult(int msgId, int errorCode, Object response) {
        // A zero error code or a null response leaves arg1 or obj untouched, so the 106 message
        // carries only obj.
        Message msg = handler.obtainMessage(msgId);
        if (errorCode != 0) {
            msg.arg1 = errorCode;
        }
        if (response != null) {
            msg.obj = response;
        }
        handler.sendMessage(msg);
    }

    public void run() {
        // 检查url是否有效
        if (StringUtils.isEmpty(url)) {
            sendResult(107,
                    17, null);
            return;
        }

        String data = null;
        try {
            // 检查上网权限及网络是否连通
            if (!NetworkUtils.isNetworkAvailable(context)) {
                sendResult(107, 12, null);
                return;
            }

            // 构造上报链接
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            String uuid = sb.toString();

            // response=空？
            data = NetworkUtils.executeGet(
                    -1, uuid);
            if (StringUtils.isEmpty(data)) {
                sendResult(107,
                        17, null);
                return;
            }
            sendResult(106, 0, data);
        } catch (Throwable t) {
            sendResult(107,
                    17, null);
            return;
        }
    }
}

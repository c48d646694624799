/*
 * Sends an ad dislike or undislike report to the server on a low-priority background thread. The
 * constructor keeps only the application context. run then passes the stored ad id and action to
 * postAdFeedback with two attempts, and the boolean that call returns is not passed on anywhere.
 */
package com.ss.android.sdk.minusscreen.control.api;

import android.content.Context;

import com.ss.android.common.ApiThread;
import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AdFeedbackThread extends JsonApiThread {
    private final String action;
    private final long adId;
    private Context appContext;

    public AdFeedbackThread(Context context, long adId, String action) {
        super(ApiThread.Priority.LOW);
        // Holding the application context rather than the caller's context keeps an activity from
        // being held while the request runs; a null context stays null.
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.adId = adId;
        this.action = action;
    }

    @Override
    public void run() {
        postAdFeedback(this.appContext, this.adId, this.action, 2);
    }

    private static boolean postAdFeedback(Context context, long adId, String action, int retries) {
        if (StringUtils.isEmpty(action)) {
            return false;
        }
        for (int attempt = 0; attempt < retries; attempt++) {
            try {
                List params = new ArrayList();
                params.add(new BasicNameValuePair("ad_id", String.valueOf(adId)));
                String url = ApiUrls.adDislike;
                // Only the exact string "undislike" selects the undo endpoint; any other non-empty
                // action posts to the dislike endpoint.
                if ("undislike".equals(action)) {
                    url = ApiUrls.adUndislike;
                }
                // An empty reply does not end the method here; the loop moves on to the next
                // attempt, so with retries of 2, two empty replies end in false.
                if (!StringUtils.isEmpty(NetworkUtils.executePost(20480, url, params))) {
                    return true;
                }
            } catch (Throwable t) {
                int errorCode = AppUtil.getErrorCode(context, t);
                // only network errors 13 and 14 are retried
                boolean retryable = errorCode == 13 || errorCode == 14;
                if (!retryable) {
                    return false;
                }
            }
        }
        return false;
    }
}

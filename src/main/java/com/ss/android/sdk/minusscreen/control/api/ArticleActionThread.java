/*
 * Posts a user action on an article to the item-action endpoint on a background thread and reports
 * the outcome to a Handler. The action name comes from SpipeData.getActionName for the given type.
 * The constructor captures the action into an ActionData, and run calls sendAction with the
 * caller's retry count. That same ActionData object is sent back as the message object, with what
 * set to 1005 on success or 1006 on failure, so the receiver can read its errorCode and article.
 */
package com.ss.android.sdk.minusscreen.control.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.model.Article;

public class ArticleActionThread extends JsonApiThread {
    private final Context appContext;
    private final ActionData data;
    private final Handler handler;
    /**
     * Always overwritten by the constructor; a value of 0 or less makes sendAction skip its loop
     * and report failure.
     */
    private int retryCount = 1;

    /**
     * Carries the request fields and, after sendAction, the error code; the Handler's receiver
     * gets this same object once the message is sent.
     */
    public static class ActionData {
        public String actionName;
        public Article article;
        public long time;
        public int type;
        public int errorCode;
        public long itemVersion;
        public long subjectGroupId;
        public long adId;

        /**
         * article must be non-null here because its item version and subject group id are read
         * directly, even though sendAction later checks it for null.
         */
        public ActionData(int type, long time, Article article, long adId) {
            this.type = type;
            this.actionName = SpipeData.getActionName(type);
            this.time = time;
            this.itemVersion = article.mItemVersion;
            this.subjectGroupId = article.mSubjectGroupId;
            this.adId = adId;
            this.article = article;
        }
    }

    public ArticleActionThread(Context context, Handler handler, int actionType, long time, Article article, long adId, int retryCount) {
        super("ArticleActionThread");
        this.appContext = context.getApplicationContext();
        this.handler = handler;
        this.data = new ActionData(actionType, time, article, adId);
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        int what = sendAction(this.data, this.appContext, this.retryCount) ? 1005 : 1006;
        if (this.handler != null) {
            Message message = this.handler.obtainMessage(what, this.data);
            this.handler.sendMessage(message);
        }
    }

    private static boolean sendAction(ActionData actionData, Context context, int retries) {
        int attempt = 0;
        while (attempt < retries) {
            // Reset at the start of each attempt. It is replaced with the mapped code only when a
            // non-retryable throwable ends the call, so after a success or after retries run out
            // it stays 18.
            actionData.errorCode = 18;
            try {
                if (StringUtils.isEmpty(actionData.actionName)) {
                    return false;
                }
                UrlBuilder urlBuilder = new UrlBuilder();
                urlBuilder.addParam("action", actionData.actionName);
                if (actionData.article != null) {
                    urlBuilder.addParam("group_id", actionData.article.mGroupId);
                    urlBuilder.addParam("item_id", actionData.article.mItemId);
                    urlBuilder.addParam("aggr_type", actionData.article.mAggrType);
                }
                if (actionData.adId > 0) {
                    urlBuilder.addParam("ad_id", actionData.adId);
                }
                urlBuilder.addParam("item_version", actionData.itemVersion);
                urlBuilder.addParam("subject_group_id", actionData.subjectGroupId);
                String response = NetworkUtils.executePost(20480, ApiUrls.articleItemAction, urlBuilder.getParams());
                // A null or empty reply ends the call at once with no further attempt, unlike a
                // thrown network error.
                if (response == null || response.length() == 0) {
                    return false;
                }
                return true;
            } catch (Throwable t) {
                boolean retryable;
                int errorCode = AppUtil.getErrorCode(context, t);
                // only network errors 13 and 14 are retried
                if (errorCode == 13 || errorCode == 14) {
                    retryable = true;
                } else {
                    retryable = false;
                }
                if (retryable) {
                    // Example: with retries 3 and codes 13, 14, 13 thrown in turn, attempt reaches
                    // 3, the loop exits and false is returned with errorCode still 18.
                    attempt++;
                } else {
                    actionData.errorCode = errorCode;
                    return false;
                }
            }
        }
        return false;
    }
}

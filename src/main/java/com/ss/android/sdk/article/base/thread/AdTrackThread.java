/*
 * Reports one ad event to the ad tracking endpoint on a worker thread. run calls sendAdEvent with
 * at most two attempts. Each attempt posts the ad id, the item's group fields when present, the
 * optional promoter and the event name as form parameters. The boolean result goes back only to
 * run, which drops it, so callers receive no notification.
 */
package com.ss.android.sdk.article.base.thread;

import android.content.Context;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.ApiUrls;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AdTrackThread extends JsonApiThread {
    private Context context;

    private final long adId;

    private final ArticleItem item;

    private final String taobaoPromoter;

    private final String event;

    public AdTrackThread(Context context, long adId, ArticleItem item,
            String taobaoPromoter, String event) {

        // A null context stays null and is passed on to AppUtil.getErrorCode when an attempt
        // throws.
        this.context = (context != null) ? context.getApplicationContext() : null;
        this.adId = adId;
        this.item = item;
        this.taobaoPromoter = taobaoPromoter;
        this.event = event;
    }

    @Override
    public void run() {
        sendAdEvent(context, adId, item, taobaoPromoter, event, 2);
    }

    /**
     *
     * @param context context
     * @param adId ad_id
     * @param item SpipeItem
     * @param taobaoPromoter taobao_promoter
     * @param event event
     * @param retryCount 最多尝试次数
     * @return true:服务器返回了非空结果
     */
    private static boolean sendAdEvent(Context context, long adId, ArticleItem item,
            String taobaoPromoter, String event, int retryCount) {
        // Nothing is sent without an item or a non-empty event name.
        if (item == null) {
            return false;
        }
        if (StringUtils.isEmpty(event)) {
            return false;
        }
        // An empty response moves on to the next attempt, as does a thrown error with code 13 or
        // 14; any other error ends the loop. With retryCount 2, two empty responses in a row
        // return false.
        for (int i = 0; i < retryCount; i++) {
            try {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("ad_id", String.valueOf(adId)));

                // 不一定有参数
                if (item.mGroupId > 0)
                {
                    // group_id, item_id and aggr_type are sent together or not at all, depending
                    // only on whether the group id is positive.
                    params.add(new BasicNameValuePair("group_id", String.valueOf(item.mGroupId)));
                    params.add(new BasicNameValuePair("item_id", String.valueOf(item.mItemId)));
                    params.add(new BasicNameValuePair("aggr_type", String.valueOf(item.mAggrType)));
                }

                if (!StringUtils.isEmpty(taobaoPromoter)) {
                    params.add(new BasicNameValuePair("taobao_promoter", taobaoPromoter));
                }

                params.add(new BasicNameValuePair("event", event));

                // Any non-empty body counts as success; its content is not inspected.
                String res = NetworkUtils.executePost(
                        20480,
                        ApiUrls.AD_TRACK_URL,
                        params);
                if (StringUtils.isEmpty(res)) {
                    continue;
                } else {
                    return true;
                }
            } catch (Throwable t) {
                int errCode = AppUtil.getErrorCode(context, t);
                // only error codes 13 and 14 are retried
                if (errCode != 13
                        && errCode != 14) {
                    break;
                }
            }
        }
        return false;
    }
}

/*
 * Requests videos related to an article item on a background thread and hands the parsed
 * RelatedVideoList to a DetailCallback. run builds the query from the item's group, item and
 * aggregation ids, adding the ad id only when it is positive. It parses the "data" object of a
 * reply that isSuccess accepts and delivers null when anything fails.
 */
package com.ss.android.sdk.minusscreen.control.video;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.minusscreen.app.ApiUrls;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ItemDetailThread extends JsonApiThread {
    private long adId = 0;
    /**
     * Held weakly so a pending request does not keep the callback's owner reachable; if the owner
     * has been collected, the result is dropped.
     */
    private WeakReference<DetailCallback> callbackRef;

    public interface DetailCallback {
        void onRelatedLoaded(VideoController.RelatedVideoList relatedVideoList);
    }

    private final ArticleItem item;

    public ItemDetailThread(DetailCallback detailCallback, ArticleItem articleItem, long adId) {
        this.callbackRef = new WeakReference<>(detailCallback);
        this.item = articleItem;
        this.adId = adId;
    }

    @Override
    public void run() {
        VideoController.RelatedVideoList relatedVideoList = null;
        try {
            UrlBuilder urlBuilder = new UrlBuilder(ApiUrls.videoRelated);
            if (this.item != null) {
                urlBuilder.addParam("group_id", this.item.mGroupId);
                urlBuilder.addParam("item_id", this.item.mItemId);
                urlBuilder.addParam("aggr_type", this.item.mAggrType);
            }
            if (this.adId > 0) {
                urlBuilder.addParam("ad_id", this.adId);
            }
            String response = NetworkUtils.executeGet(204800, urlBuilder.toString(), false, true);
            if (!StringUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                if (isSuccess(json)) {
                    relatedVideoList = VideoController.RelatedVideoList.parse(json.getJSONObject("data"));
                }
            }
        } catch (Exception e) {
        }
        // The callback runs on the thread executing run, not necessarily the main thread, and
        // receives null after an empty reply, a rejected reply or any exception.
        DetailCallback detailCallback = this.callbackRef.get();
        if (detailCallback != null) {
            detailCallback.onRelatedLoaded(relatedVideoList);
        }
    }
}

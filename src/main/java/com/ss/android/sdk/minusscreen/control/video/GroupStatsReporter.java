/*
 * Logs one analytics event per report call for whatever bind stored last: the action goes to
 * EventLogger with the bound category, the item's group id, the bound timestamp and an extra
 * object holding item_id and aggr_type.
 */
package com.ss.android.sdk.minusscreen.control.video;

import android.content.Context;

import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.lifecycle.event.EventLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupStatsReporter {
    private Context context;
    private String category;
    private ArticleItem item;
    private long timeStamp;

    public GroupStatsReporter(Context context) {
        this.context = context;
    }

    public void bind(String category, ArticleItem item, long timeStamp) {
        this.category = category;
        this.item = item;
        this.timeStamp = timeStamp;
    }

    public void report(String action) {
        // Nothing is logged before bind has supplied an item, or for items whose group id is not
        // positive.
        if (item == null || item.mGroupId <= 0) {
            return;
        }
        JSONObject ext = new JSONObject();
        try {
            ext.put("item_id", item.mItemId);
            ext.put("aggr_type", item.mAggrType);
        } catch (JSONException e) {
            // ignore
        }
        EventLogger.onEvent(context, category, action, item.mGroupId, timeStamp, ext);
    }
}

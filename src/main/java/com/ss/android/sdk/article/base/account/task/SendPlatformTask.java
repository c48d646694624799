/*
 * Builds a form POST for one item action, sends it when the thread runs, and writes the outcome
 * back into the same ItemHolder that the constructor built. That holder serves as both the request
 * record and the reply. On success it carries the counts from the response's data object; on
 * failure it carries an error code. The handler message's what always equals holder.resultCode, so
 * a receiver can read either one.
 */
package com.ss.android.sdk.article.base.account.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.Channel;
import com.ss.android.sdk.article.base.account.model.ItemHolder;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.util.AppUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one item action (digg, bury, favourite...) to SpipeData.ITEM_ACTION_URL, shared to the
 * given platforms. Posts 1005 on success or 1006 on failure, with the ItemHolder as obj.
 */
public class SendPlatformTask extends JsonApiThread {
    private final Context context;
    private final Handler handler;
    private final long adId;
    private final int linkMode;
    private final ItemHolder holder;

    public SendPlatformTask(Context context, Handler handler, String action, long timestamp,
            SpipeItem item, long adId, List<Channel> channels, int linkMode) {
        // The application context is kept because the task outlives the call; it is used only to
        // turn a thrown error into a code.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.adId = adId;
        this.linkMode = linkMode;
        // Action, timestamp, item and channels are packed once here; run sends holder.key as the
        // action parameter and holder.channels as the platform list.
        this.holder = new ItemHolder(action, timestamp, item, channels);
    }

    @Override
    public void run() {
        SpipeItem item = holder.item;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", holder.key));
        params.add(new BasicNameValuePair("group_id", String.valueOf(item.mGroupId)));
        params.add(new BasicNameValuePair("item_id", String.valueOf(item.mItemId)));
        params.add(new BasicNameValuePair("aggr_type", String.valueOf(item.mAggrType)));
        if (!StringUtils.isEmpty(item.mTag)) {
            params.add(new BasicNameValuePair("tag", item.mTag));
        }
        // An ad id of 0 or below is left out of the request.
        if (adId > 0) {
            params.add(new BasicNameValuePair("ad_id", String.valueOf(adId)));
        }
        params.add(new BasicNameValuePair("link_mode", String.valueOf(linkMode)));
        // Channel names are joined with commas and no spaces, so channels a and b give platform
        // "a,b"; a null or empty list omits the parameter.
        if (holder.channels != null && !holder.channels.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Channel channel : holder.channels) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(channel.name);
            }
            params.add(new BasicNameValuePair("platform", sb.toString()));
        }
        // Starts as failure, so an empty response or any exception posts 1006.
        int what = 1006;
        try {
            String response = NetworkUtils.executePost(8192, SpipeData.ITEM_ACTION_URL, params);
            // An empty reply leaves platformErrorCode untouched.
            if (!StringUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                JSONObject data = json.optJSONObject("data");
                if (isSuccess(json)) {
                    what = 1005;
                    holder.platformSucceeded = true;
                    if (data != null) {
                        holder.hasCountInfo = true;
                        // A count the server leaves out becomes -1, not 0.
                        holder.diggCount = data.optInt("digg_count", -1);
                        holder.buryCount = data.optInt("bury_count", -1);
                        holder.likeCount = data.optInt("like_count", -1);
                        holder.repinCount = data.optInt("repin_count", -1);
                        holder.commentCount = data.optInt("comment_count", -1);
                        // Stays null when the field is absent.
                        holder.expiredPlatforms = data.optString("expired_platform", null);
                    }
                } else {
                    // 105 only when data.name is exactly session_expired; any other failed status
                    // gives 18, including when data is missing.
                    holder.platformErrorCode = (data != null
                            && "session_expired".equals(data.optString("name"))) ? 105 : 18;
                }
            }
        } catch (Throwable t) {
            // Catching Throwable covers network, JSON parsing and any other error; AppUtil maps it
            // to a code with the context.
            holder.platformErrorCode = AppUtil.getErrorCode(context, t);
        }
        holder.resultCode = what;
        // With no handler, the result still lands in holder but no message is sent.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, holder));
        }
    }
}

/*
 * Posts a user's comment, or a share with is_comment 0, for an article item and reports the
 * outcome to a Handler. The constructor flattens the platform list into one comma-separated
 * string. run builds the form parameters, posts them to POST_MESSAGE_URL and parses the JSON
 * reply. Success sends what 1009 with a CommentItem built from the reply, and failure sends 1010
 * with an error code in arg1. Both carry requestId in arg2 so the receiver can match the reply to
 * its request.
 */
package com.ss.android.sdk.article.base.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommentPoster extends JsonApiThread {
    
    final Handler handler;
    final Context context;
    final String platforms;
    final String action;
    final String text;
    final SpipeItem item;
    
    final int requestId;
    final boolean notComment;
    final long adId;
    final long replyToCommentId;

    /**
     * Joins with commas and no spaces: [a, b] gives "a,b". A null or empty list gives "", which
     * run then leaves out of the parameters.
     */
    private static String joinPlatforms(List<String> platforms) {
        StringBuilder sb = new StringBuilder();
        if (platforms != null) {
            boolean first = true;
            for (String p : platforms) {
                if (!first) {
                    sb.append(",");
                }
                sb.append(p);
                first = false;
            }
        }
        return sb.toString();
    }
    
    public CommentPoster(Context context, Handler handler,
            List<String> platforms, String text,
            SpipeItem item, long adId, String action, boolean notComment,
            int requestId, long replyToCommentId) {
        super();
        this.handler = handler;
        // Only the application context is kept; it is used for AppUtil error mapping.
        this.context = context.getApplicationContext();
        this.platforms =  joinPlatforms(platforms);
        this.action = action;
        this.text = text;
        this.notComment = notComment;
        this.requestId = requestId;
        this.replyToCommentId = replyToCommentId;
        this.item = item;
        this.adId = adId;
    }
    
    @Override
    public void run() {
        int error;
        String api = SpipeData.POST_MESSAGE_URL;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!StringUtils.isEmpty(platforms)){
            params.add(new BasicNameValuePair("platform", platforms));
        }
        // group_id, item_id and aggr_type are always sent. platform, tag, text, action, ad_id and
        // reply_to_comment_id are added only when non-empty or positive.
        params.add(new BasicNameValuePair("group_id", String.valueOf(item.mGroupId)));
       
        params.add(new BasicNameValuePair("item_id", String.valueOf(item.mItemId)));
        
       
        params.add(new BasicNameValuePair("aggr_type", String.valueOf(item.mAggrType)));
        if (adId > 0) {
            params.add(new BasicNameValuePair("ad_id", String.valueOf(adId)));
        }
        
        String tag = item.mTag;
        if (!StringUtils.isEmpty(tag)) {
            params.add(new BasicNameValuePair("tag", tag));
        }
        if (!StringUtils.isEmpty(text)) {
            params.add(new BasicNameValuePair("text", text));
        }
        // is_comment is always present: 0 when notComment is set, 1 otherwise.
        if (notComment) {
            params.add(new BasicNameValuePair("is_comment", "0"));
        } else {
            params.add(new BasicNameValuePair("is_comment", "1"));
        }
        
        if (!StringUtils.isEmpty(action)){
            params.add(new BasicNameValuePair("action", action));
        }
        
        if (replyToCommentId > 0) {
            params.add(new BasicNameValuePair("reply_to_comment_id", String.valueOf(replyToCommentId)));
        }
        try {
            // commit data
            
            String data = NetworkUtils.executePost(1024, api, params);
            if (data != null && data.length() != 0) {
                JSONObject result = new JSONObject(data);
                String error_no = result.getString("message");
                // Read before the message branch because both the error and the success paths use
                // it; it is null when absent.
                String platform = result.optString("expired_platform", null);
                // An explicit error reply is reported here and returns early, so it never reaches
                // the generic 1010 below. A session_expired name gives 108 when a platform is
                // named and 105 otherwise; any other name gives 18 and is logged. obj carries the
                // platform, which may be null.
                if ("error".equals(error_no)) {
                    int resultCode = 18;
                    JSONObject error2 = result.getJSONObject("data");
                    String errorName = error2.optString("name");
                    if ("session_expired".equals(errorName)) {
                        if (platform != null) {
                            resultCode = 108;
                        } else {
                            resultCode = 105;
                        }
                    } else {
                        Logger.e("snssdk", "post_message error: " + data);
                    }
                    Message msg = handler.obtainMessage(1010);
                    msg.arg1 = resultCode;
                    msg.arg2 = requestId;
                    msg.obj = platform;
                    handler.sendMessage(msg);
                    return;
                } else if ("success".equals(error_no)) {
                    JSONObject data2 = result.getJSONObject("data");
                    CommentItem comment = new CommentItem();
                    comment.extractFields(data2);
                    if (comment.groupId <= 0) {
                        comment.groupId = item.mGroupId;
                    }
                    comment.itemKey = item.getItemKey();
                    Message msg = handler.obtainMessage(1009, comment);
                    if (platform != null) {
                        comment.expiredPlatform = platform;
                        msg.arg1 = 108;
                    }
                    msg.arg2 = requestId;
                    handler.sendMessage(msg);
                    return;
                } else {
                    Logger.e("snssdk", "post_message fail: " + data);
                }
            }
            // Reached for an empty body or for a message other than error or success.
            error = 18;
        } catch (Throwable t) {
            // A missing data object, JSON errors and network failures all end here with an AppUtil
            // code.
            error = AppUtil.getErrorCode(context, t);
        }
        Message msg = handler.obtainMessage(1010);
        msg.arg1 = error;
        msg.arg2 = requestId;
        handler.sendMessage(msg);
    }

}

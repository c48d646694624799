/*
 * Background job that posts one comment action and reports the outcome to a Handler. Each request
 * carries the action name and comment id, plus group, item and aggr type when the article's group
 * id is positive. run parses the response into the shared CommentActionData and sends message 1011
 * after a successful parse. Then, whenever a handler exists, it sends message 1012 with resultCode
 * set, so the handler receives 1012 on every such run and 1011 only before it.
 */
package com.ss.android.sdk.article.base.app.comment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommentActionThread extends JsonApiThread
{
    private final Context context;
    private final Handler handler;
    private final ArticleItem itemMeta;
    private final CommentActionData actionState;
    
    public CommentActionThread(Context context, Handler handler, String action, CommentItem item, ArticleItem itemMeta)
    {
        super("CommentActionThread");
        
        // Only the application context is kept, so the thread holds no reference to an activity.
        this.context = context.getApplicationContext();
        this.handler = handler;
        
        WeakReference<CommentItem> itemRef = new WeakReference<CommentItem>(item);
        // Reads item.id here, so a null item throws in the constructor.
        actionState = new CommentActionData(action, item.id, itemRef);
        
        this.itemMeta = itemMeta;
    }
    
    @Override
    public void run()
    {
        // Stays 18 unless an exception is mapped through AppUtil.getErrorCode, so message 1012
        // carries 18 even after a successful action.
        int errorCode = 18;
        
        try
        {
            // An empty action sends no request but still falls through to message 1012.
            if (!StringUtils.isEmpty(actionState.action)) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("comment_id", String.valueOf(actionState.commentId)));
                params.add(new BasicNameValuePair("action", actionState.action));
                
                // Article ids are added only for a positive group id; otherwise the request
                // carries just the comment id and action.
                if (itemMeta != null && itemMeta.mGroupId > 0) {
                    params.add(new BasicNameValuePair("group_id", String.valueOf(itemMeta.mGroupId)));
                    params.add(new BasicNameValuePair("item_id", String.valueOf(itemMeta.mItemId)));
                    params.add(new BasicNameValuePair("aggr_type", String.valueOf(itemMeta.mAggrType)));
                }
                
                // A delete goes to its own endpoint; every other action to the comment-action one.
                String url = "delete".equals(actionState.action) ? SpipeData.DELETE_COMMENT_URL : SpipeData.COMMENT_ACTION_URL;
                String response = NetworkUtils.executePost(8192, url, params);
                // A null or empty response sends no 1011 and leaves success false.
                if (response != null && response.length() != 0) {
                    JSONObject json = new JSONObject(response);
                    actionState.success = isSuccess(json);
                    if (actionState.success == false) {
                        Logger.d("snssdk", "comment_action error: " + response);
                    } else {
                        actionState.actionExist = json.optString("action_exist");
                        // A non-empty action_exist turns success back to false, yet the counts are
                        // still read and 1011 is still sent.
                        if (!StringUtils.isEmpty(actionState.actionExist)) {
                            actionState.success = false;
                        }
                        actionState.diggCount = json.optInt("digg_count", -1);
                        actionState.buryCount = json.optInt("bury_count", -1);
                        actionState.userDigg = json.optInt("user_digg", -1);
                        actionState.userBury = json.optInt("user_bury", -1);
                        
                        Message message;
                        if (handler != null) {
                            message = handler.obtainMessage(1011, actionState);
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, including JSON parse errors, ends up here, and only the error code
            // survives it.
            errorCode = AppUtil.getErrorCode(context, t);
        }
        
        if (handler == null)
            return;

        Message message;
        // Written after the try, so the same actionState object reaches the handler in both 1011
        // and 1012.
        actionState.resultCode = errorCode;
        message = handler.obtainMessage(1012, actionState);
        handler.sendMessage(message);
    }
}

/*
 * Runs one join or leave request for an entry on a background thread. The constructor marks the
 * entry as loading. run() calls applyEntryAction, which posts to the server through
 * requestSubscribeAction and, only on success, updates the entry's subscriber count, its
 * subscribed flag and its database row. The result then goes back to the handler as
 * MSG_ENTRY_OPERATION_COMPLETE together with the EntryActionObj, and the controller clears the
 * loading flag there.
 */
package com.ss.android.sdk.minusscreen.control.subscribe;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.entry.EntryItem;

import org.json.JSONObject;

class EntryActionThread extends JsonApiThread
{
    private final Context appContext;
    private final Handler handler;
    private SubscribeData.EntryActionObj actionData;

    public EntryActionThread(Context context, Handler handler, EntryItem entry, boolean joining)
    {
        super("EntryActionThread");
        // Set on the caller's thread and cleared only when SubscribeController handles the
        // completion message, so the entry stays busy for the whole round trip, whether it
        // succeeds or fails.
        entry.loading = true;
        appContext = context.getApplicationContext();
        this.handler = handler;
        int action = joining? SubscribeData.ACTION_JOIN : SubscribeData.ACTION_LEAVE;
        actionData = new SubscribeData.EntryActionObj(action, entry);
    }

    @Override
    public void run()
    {
        actionData.result = applyEntryAction(appContext, actionData.entry, actionData.action);
        handler.obtainMessage(
                SubscribeData.MSG_ENTRY_OPERATION_COMPLETE,
                actionData.result,
                SubscribeData.REQ_LOAD_REMOTE,
                actionData)
            .sendToTarget();
    }

    protected int requestSubscribeAction(Context context, EntryItem entry, int action)
    {
        // 18 is returned unchanged when the response is empty or not successful. An exception
        // replaces it with the code AppUtil.getErrorCode derives from the exception.
        int error = 18;

        try
        {
            UrlBuilder urlBuilder = new UrlBuilder();
            urlBuilder
                .addParam("media_id", entry.id);
            // ACTION_LEAVE posts to the unlike URL. Any other action value, including ACTION_JOIN,
            // posts to the like URL.
            String respond = NetworkUtils.executePost(20480,
                    action == SubscribeData.ACTION_LEAVE? ApiUrls.pgcUnlike : ApiUrls.pgcLike,
                    urlBuilder.getParams());
            if(respond == null || respond.length() == 0) return error;

            // check response
            JSONObject response = new JSONObject(respond);
            if(!isSuccess(response)) return error;

            error = 0;
        }
        catch (Exception ex)
        {
            error = AppUtil.getErrorCode(context, ex);
        }

        return error;
    }

    protected int applyEntryAction(Context context, EntryItem entry, int action)
    {
        int error =  requestSubscribeAction(context, entry, action);

        // Local state changes only after the server confirms, so a failed request leaves the
        // count, the flag and the database untouched.
        if(error != 0) return error;

        if(action == SubscribeData.ACTION_JOIN)
             ++entry.subscribeCount;
        else
             entry.subscribeCount = Math.max(0, entry.subscribeCount - 1);

        entry.setSubscribed(action == SubscribeData.ACTION_JOIN);

        // Runs on this worker thread, before the completion message is posted.
        DbHelper.getInstance(context).saveSubscribed(entry, action == SubscribeData.ACTION_JOIN);

        return error;
    }
}

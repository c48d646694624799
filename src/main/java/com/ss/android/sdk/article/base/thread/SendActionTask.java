/*
 * Reports one user action on an article item to the batch action endpoint and tells a Handler
 * whether it went through. run passes the ItemAction to sendAction, which turns it into a single
 * JSON object inside an array. sendActions wraps that array with optional time-sync data, sends it
 * gzip-compressed as a UTF-8 JSON body and judges the reply. The handler receives 1005 on success
 * or 1006 otherwise, with the ItemAction as obj.
 */
package com.ss.android.sdk.article.base.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ItemAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendActionTask extends JsonApiThread {
    private final Handler handler;
    private Context context;
    private ItemAction itemAction;

    public SendActionTask(Context context, Handler handler, ItemAction itemAction) {
        super("ActionThreadV3");
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.itemAction = itemAction;
    }

    public void run() {
        Logger.i("ActionThreadV3", "start ActionThreadV3");
        sendAction(itemAction);
        Logger.i("ActionThreadV3", "stop ActionThreadV3");
    }

    /**
     * 把单个动作组装成上报数据发送，并把结果通知handler。
     * 
     * @param itemAction 要上报的动作
     */
    private void sendAction(ItemAction itemAction) {
        // A null or invalid action is dropped without any handler message.
        if (itemAction != null && itemAction.isValid()) {
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", itemAction.action);
                obj.put("type", itemAction.actionType);
                // id is the item's group id; item_id and aggr_type come from the same item.
                obj.put("id", itemAction.item.mGroupId);
                obj.put("item_id", itemAction.item.mItemId);
                obj.put("aggr_type", itemAction.item.mAggrType);
                // itemId holds the action time in milliseconds (the feed passes the current
                // time); the server takes seconds.
                obj.put("timestamp",(itemAction.itemId)/1000);
                // filter_words is added only for dislikes and extra only when the action has an
                // extra type. The ad fields are added only for actionType 3, where ad_extra is the
                // clicked flag serialized to a JSON string inside the object.
                if (itemAction.isDislike()) {
                    obj.put("filter_words", itemAction.filterWords);
                }
                if (itemAction.hasExtraType()) {
                    obj.put("extra", itemAction.extra);
                }
                if (itemAction.actionType == 3) {
                    obj.put("ad_id", itemAction.adId);
                    JSONObject adExtra = new JSONObject();
                    adExtra.put("clicked", itemAction.clicked);
                    obj.put("ad_extra", adExtra.toString());
                }
            } catch (JSONException e) {
                // A failure while building the object ends the send with no network call and no
                // handler message.
                Logger.e("ActionThreadV3", "exception in sendActionV3 : " + e.toString());
                return;
            }
            array.put(obj);
            boolean isSuccess = sendActions(array);
            int what = isSuccess ? 1005 : 1006; 
            // The handler is optional; without one, the result only appears in the log.
            if (handler != null) {
                Message message = handler.obtainMessage(what, itemAction);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * 实际上报动作的方法。
     * 
     * @param actions 上报数组
     */
    private boolean sendActions(JSONArray actions) {
        // Returns false without sending when the context is null, the network check fails, or the
        // array is null or empty.
        if (context != null && NetworkUtils.isNetworkAvailable(context)) {
            if (actions != null && actions.length() > 0) {
                JSONObject obj = new JSONObject(); 
                try {
                    obj.put("actions", actions);
                    // time_sync is attached only when AppLogManager returns data.
                    JSONObject timeSyncData = AppLogManager.getInstance(context).getTimeSync();
                    if (timeSyncData != null) {
                        obj.put("time_sync", timeSyncData);
                    }
                    byte [] body = obj.toString().getBytes("UTF-8");
                    String data = NetworkUtils.postData(
                            -1,
                            SpipeData.BATCH_ACTION_URL,
                            body, 
                            NetworkUtils.CompressType.GZIP,
                            "application/json; charset=utf-8");
                    // A non-empty reply is parsed and judged by isSuccess. An empty reply,
                    // unparseable JSON or any other thrown error gives false.
                    if (data != null && data.length() != 0) {
                        JSONObject res = new JSONObject(data);
                        return isSuccess(res);
                    }
                } catch (Throwable e) {
                    Logger.e("ActionThreadV3", "throwable in doSendActionsV3 : " + e.toString());
                    return false;
                }
            }
        }
        return false;
    }
}

/*
 * Loads the subscription list for one request on a background thread, in up to two phases. When
 * fetchLocal is set, it reads the list and its version from the database and posts them as a local
 * result. When fetchRemote is set, it then asks the server, sending the known version, and posts
 * the remote result. Each phase works on its own copy of the request object and posts
 * MSG_UPDATE_SUBSCRIBE_COMPLETE with the error in arg1 and REQ_LOAD_LOCAL or REQ_LOAD_REMOTE in
 * arg2. The controller tells the two apart by isLocalData and matches them to the request by
 * requestId.
 */
package com.ss.android.sdk.minusscreen.control.subscribe;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.entry.EntryState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SubscribeListThread extends JsonApiThread
{
    private final Context appContext;
    private final Handler handler;
    private SubscribeData.SubscribeListObj listObj;
    /**
     * Passed to insertSubscribeList when a refreshed list is saved.
     */
    protected final boolean fromCache;

    public SubscribeListThread(Context context, Handler handler, int requestId,
                               int from, String version, boolean cached, boolean loadFromDb,
                               boolean updateFromInternet, boolean hasTipNew)
    {
        super("SubscribeListThread");
        appContext = context.getApplicationContext();
        this.handler = handler;
        fromCache = cached;
        listObj = new SubscribeData.SubscribeListObj(requestId, from, version,
                loadFromDb, updateFromInternet, hasTipNew);
    }

    @Override
    public void run()
    {
        // clear local subscription data when reloading after a login change.
        if(listObj.from == SubscribeData.REQ_LOAD_AFTER_UNPERSIST)
        {
            // Runs before the local read, so when both happen the database read sees the cleared
            // rows.
            DbHelper.getInstance(appContext).clearSubscribe();
        }

        String localVersion = null;

        // query from internal db.
        if(listObj.fetchLocal)
        {
            SubscribeData.SubscribeListObj listObj2 = new SubscribeData.SubscribeListObj(listObj);
            listObj2.subscribeList = new ArrayList<EntryState>();
            listObj2.error =loadLocalList(appContext, listObj2);
            listObj2.isLocalData = true;
            // Kept so the remote phase can send the database's version when the request carried
            // none.
            localVersion = listObj2.listVersion;

            handler.obtainMessage(
                    SubscribeData.MSG_UPDATE_SUBSCRIBE_COMPLETE,
                    listObj2.error,
                    SubscribeData.REQ_LOAD_LOCAL,
                    listObj2).sendToTarget();
        }

        // request server data.
        if(listObj.fetchRemote)
        {
            SubscribeData.SubscribeListObj listObj2 = new SubscribeData.SubscribeListObj(listObj);
            // For example, a request version of null with a local "v5" sends v5, while a request
            // version "v7" is kept.
            if(!StringUtils.isEmpty(localVersion) && StringUtils.isEmpty(listObj2.version))
                listObj2.version = localVersion;

            if(!NetworkUtils.isNetworkAvailable(appContext))
            {
                // 12 is reported without trying the request. It is still posted as a remote
                // result, so the controller clears its loading state.
                listObj2.error = 12;
                handler.obtainMessage(
                        SubscribeData.MSG_UPDATE_SUBSCRIBE_COMPLETE,
                        listObj2.error,
                        SubscribeData.REQ_LOAD_REMOTE,
                        listObj2).sendToTarget();
                return;
            }

            listObj2.subscribeList = new ArrayList<EntryState>();
            listObj2.error =fetchRemoteList(appContext, listObj2);
            listObj2.isLocalData = false;
            handler.obtainMessage(
                    SubscribeData.MSG_UPDATE_SUBSCRIBE_COMPLETE,
                    listObj2.error,
                    SubscribeData.REQ_LOAD_REMOTE,
                    listObj2).sendToTarget();
        }
    }

    protected int loadLocalList(Context appContext, SubscribeData.SubscribeListObj listObj)
    {
        String[] outVersionName = new String[1];
        DbHelper.getInstance(appContext).querySubscribeList(listObj.subscribeList, outVersionName);
        listObj.listVersion = outVersionName[0];
        // Always 0: the local read never reports a failure through its return value.
        return 0;
    }

    private int fetchRemoteList(Context context, SubscribeData.SubscribeListObj listObj)
    {
        // Left as 18 when the response is empty or not successful. An exception replaces it with
        // the code AppUtil derives.
        int error = 18;

        try
        {
            UrlBuilder builder = new UrlBuilder(ApiUrls.entrySubscriptionList);
            // For example, from 4 (REQ_LOAD_AFTER_UNPERSIST) is sent as 1, and from 0 is sent as
            // 0.
            builder.addParam("req_type", listObj.from>1 ? 1 : listObj.from);  // req_type is capped at 1
            if(!StringUtils.isEmpty(listObj.version)) builder.addParam("version", listObj.version);
            if(listObj.hasTipNew) builder.addParam("has_tip_new", 1);
            String res = NetworkUtils.executeGet(204800, builder.build());

            // check response
            if(res == null || res.length() == 0) return error;

            JSONObject response = new JSONObject(res);
            if(!isSuccess(response)) return error;

            JSONObject data = response.optJSONObject("data");
            List<EntryState> itemList;
            if(data!=null)
            {
                itemList = SubscribeHelper.parseSubscribeList(data.optJSONArray("data"));
                if(itemList!=null) listObj.subscribeList.addAll(itemList);
            }

            listObj.listVersion = data.optString("version");
            listObj.tipNew = optFlag(data, "tip_new", false);
            // Only a response flagged refresh is saved, together with its version. Otherwise the
            // database keeps its previous list.
            listObj.refresh = optFlag(data, "refresh", false);
            if(listObj.refresh)
                DbHelper.getInstance(context).insertSubscribeList(listObj.subscribeList, fromCache, listObj.listVersion);

            error = 0;
        }
        catch (Exception ex)
        {
            // Any exception, including JSON parse errors, is mapped to an error code instead of
            // ending the thread.
            error = AppUtil.getErrorCode(context, ex);
        }

        return error;
    }
}

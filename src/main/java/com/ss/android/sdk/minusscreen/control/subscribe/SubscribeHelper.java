/*
 * Static helpers that turn server JSON into entry models. parseSubscribeList builds EntryState
 * rows from an array for SubscribeListThread. fetchEntryProfile does a blocking GET for one
 * entry's profile and is called from the controller's background threads. Both parse into the
 * EntryItem that EntryItem.getOrCreate returns for the id.
 */
package com.ss.android.sdk.minusscreen.control.subscribe;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.model.entry.EntryItem;
import com.ss.android.sdk.minusscreen.model.entry.EntryState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeHelper
{
    static List<EntryState> parseSubscribeList(JSONArray array)
    {
        List<EntryState> data = new ArrayList<EntryState>();

        // A null array gives an empty, non-null list.
        if(array==null) return data;

        JSONObject json;
        long entryId;
        for(int i=0; i<array.length(); ++i)
        {
            json = array.optJSONObject(i);
            if(json==null) continue;

            entryId = json.optLong("id");
            // Skips array elements that are not objects and items without a positive id, since
            // optLong returns 0 when the key is missing.
            if(entryId<=0) continue;

            EntryItem entry = EntryItem.getOrCreate(entryId);
            entry.parseFromJson(json);
            EntryState item = new EntryState(entry);
            item.count = json.optInt("badge");
            item.title = json.optString("item_description");
            item.lastUpdate = json.optLong("last_time");

            data.add(item);
        }

        return data;
    }

    public static EntryItem fetchEntryProfile(long entryId)
    {
        if(entryId<=0) return null;

        try
        {
            UrlBuilder builder = new UrlBuilder(ApiUrls.entryProfile);
            builder.addParam("entry_id", entryId);
            // A blocking network call, used here only from worker threads.
            String res = NetworkUtils.executeGet(-1, builder.build());

            // check response
            if(StringUtils.isEmpty(res)) return null;

            JSONObject response = new JSONObject(res);
            if(!JsonApiThread.isSuccess(response))
            {
                Logger.d("SubscribeHelper", "get entry profile error: " + response);
                return null;
            }

            JSONObject data = response.getJSONObject("data");
            // A response for a different id returns null instead of updating the wrong entry.
            if(data.optLong("id")!=entryId) return null;

            EntryItem entry = EntryItem.getOrCreate(entryId);
            entry.parseFromJson(data);

            return entry;
        }
        catch (Throwable ex)
        {
            // Any Throwable, including a missing "data" object, ends in this warning and a null
            // result.
            Logger.w("SubscribeHelper", "get entry profile exception: " + ex);
        }

        return null;
    }

}

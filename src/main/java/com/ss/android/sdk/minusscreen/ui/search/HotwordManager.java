/*
 * Process-wide holder for the list of hot search words, loaded on a background thread first from a
 * cached copy in preferences and then from the network. refresh starts a JsonApiThread that posts
 * results to a main-looper WeakHandler, and handleMsg applies them to the shared hotwords list and
 * notifies each registered HotwordListener. A request id counter ties each reply to the latest
 * refresh, and the loading flag stops a second fetch from starting while one is running.
 * refreshIfNeeded adds timing and network checks before calling refresh.
 */
package com.ss.android.sdk.minusscreen.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;

import com.ss.android.common.ApiThread;
import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotwordManager implements WeakHandler.HandlerCallback {
    private static final int MSG_HOTWORD_LOADED = 10;

    private static final int MSG_HOTWORD_LOAD_ERROR = 11;

    private static final int MSG_HOTWORD_CACHE_LOADED = 101;

    private final Context appContext;

    private static HotwordManager instance;

    /**
     * Bound to the main looper, so list updates and listener calls run on the UI thread while
     * fetching runs on a worker thread.
     */
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);

    /**
     * Set after the first fetch reads preferences, so the cache is read at most once per instance.
     */
    private boolean cacheLoaded = false;

    private boolean loading = false;
    /**
     * Incremented on each refresh; replies carrying an older id are dropped in onHotwordsLoaded.
     */
    private int requestId = 0;
    private List<String> hotwords = new ArrayList<String>();
    /**
     * lastRefreshTime marks the last successful load and lastRequestTime the last start;
     * refreshIfNeeded checks both.
     */
    private long lastRefreshTime = 0;
    private long lastRequestTime = 0;

    ListenerList<HotwordListener> listeners = new ListenerList<HotwordListener>();

    /**
     * The first call also starts a refresh, so creating the instance always triggers a load.
     */
    public static synchronized HotwordManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new HotwordManager(ctx);
            instance.refresh();
        }
        return instance;
    }

    private HotwordManager(Context ctx) {
        // Only the application context is kept, so holding the singleton does not keep an activity
        // alive.
        this.appContext = ctx.getApplicationContext();
    }
    
    public void addListener(HotwordListener listener) {
        listeners.add(listener);
    }
    
    public List<String> getHotwords() {
        // Returns the live list that handleMsg replaces in place, not a copy.
        return hotwords;
    }

    public void handleMsg(Message msg) {
        boolean success = false;
        switch (msg.what) {
        case MSG_HOTWORD_CACHE_LOADED:
            try {
                // The cached list replaces the current one only when it is non-empty, but
                // listeners are notified either way.
                List<String> ret = (List<String>) msg.obj;
                if (ret != null && !ret.isEmpty()) {
                    hotwords.clear();
                    hotwords.addAll(ret);
                }
                for (HotwordListener l : listeners) {
                    if (l != null) {
                        l.onHotwordsChanged();
                    }
                }
            } catch (Exception e) {
            }
            break;
        // MSG_HOTWORD_LOADED sets success and falls through into the error case, so both messages
        // reach onHotwordsLoaded with arg1 as the request id and arg2 as the error code.
        case MSG_HOTWORD_LOADED:
            success = true;
        case MSG_HOTWORD_LOAD_ERROR:
            onHotwordsLoaded(success, msg.arg1, msg.obj, msg.arg2);
        }
    }

    void onHotwordsLoaded(boolean success, int requestId, Object obj, int error) {
        // A reply from an older request leaves loading set for the request still running.
        if (requestId != this.requestId) {
            return;
        }
        loading = false;
        if (success) {
            // The refresh time is updated on success even when the parsed list is empty and the
            // old words are kept; on failure the list stays as it was and no listener is called.
            lastRefreshTime = System.currentTimeMillis();
            try {
                List<String> ret = (List<String>) obj;
                if (ret != null && !ret.isEmpty()) {
                    hotwords.clear();
                    hotwords.addAll(ret);
                }
            } catch (Exception e) {
            }
            for (HotwordListener l : listeners) {
                if (l != null) {
                    l.onHotwordsChanged();
                }
            }
        }
    }
    
    public void refresh() {
        if (loading) {
            return;
        }
        // The id is captured in a final local so the worker reports the id of the request that
        // started it.
        requestId ++;
        lastRequestTime = System.currentTimeMillis();
        loading = true;
        final int currentRequestId = requestId;
        JsonApiThread thread = new JsonApiThread("HotwordList-Thread", ApiThread.Priority.LOW) {
            @Override
            public void run() {
                fetchHotwords(currentRequestId);
            }
        };
        thread.execute();
    }

    public void refreshIfNeeded() {
        if (loading) {
            return;
        }
        // Skipped while getSearchWapMode returns a value above 0.
        if (AppData.getInstance().getSearchWapMode() > 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // No request is made if a load succeeded within the last 20 minutes (1,200,000 ms) or one
        // started within 30 seconds; for example, a failed request 10 s ago blocks a retry for 20
        // more seconds.
        if (now - lastRefreshTime < 20 * 60000) { // 20min
            return;
        }
        if (now - lastRequestTime < 30000) { // 30sec
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            return;
        }
        refresh();
    }

    void fetchHotwords(int requestId) {
        // Runs on the worker thread, and a fresh, non-empty cached list is posted before the
        // network call so listeners can show it in the meantime.
        if (!cacheLoaded) {
            List<String> categories = readCachedHotwords();
            if (categories != null && !categories.isEmpty()) {
                Message msg = handler.obtainMessage(MSG_HOTWORD_CACHE_LOADED);
                msg.obj = categories;
                handler.sendMessage(msg);
            }
            cacheLoaded = true;
        }

        // Error code reported when the response is empty or its message is not success; thrown
        // errors are instead mapped through AppUtil.getErrorCode.
        int errorCode = 18;
        try {
            String url = ApiUrls.articleHotWords;
            String response = NetworkUtils.executeGet(-1, url);
            if (!StringUtils.isEmpty(response)) {
                JSONObject hotWords = new JSONObject(response);
                String message = hotWords.getString("message");
                if ("success".equals(message)) {
                    List<String> result = new ArrayList<String>();
                    JSONArray data = hotWords.getJSONArray("data");
                    parseHotwords(result, data);
                    
                    // The raw data array, not the filtered list, is cached together with the save
                    // time, under the same lock readCachedHotwords uses.
                    String json = data.toString();
                    synchronized (this) {
                        SharedPreferences prefs = appContext.getSharedPreferences("hotword", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("hotword_list", json);
                        editor.putLong("refresh_time", System.currentTimeMillis());
                        editor.commit();
                    }
                    
                    Message msg = handler.obtainMessage(MSG_HOTWORD_LOADED);
                    msg.obj = result;
                    msg.arg1 = requestId;
                    msg.arg2 = 0;
                    handler.sendMessage(msg);
                    return;
                } else {
                    Logger.w("HotwordManager", "get category list error: " + response);
                }
            }
        } catch (Throwable e) {
            errorCode = AppUtil.getErrorCode(appContext, e);
        }
        
        Message msg = handler.obtainMessage(MSG_HOTWORD_LOAD_ERROR);
        msg.arg1 = requestId;
        msg.arg2 = errorCode;
        handler.sendMessage(msg);
    }

    void parseHotwords(List<String> result, JSONArray data) {
        try {
            int count = data.length();
            for (int i = 0; i < count; i++) {
                // Empty entries are skipped, and a failing entry ends parsing while keeping the
                // words read before it.
                String word = data.getString(i);
                if (!StringUtils.isEmpty(word)) {
                    result.add(word);
                }
            }
        } catch (Exception e) {
        }
    }

    List<String> readCachedHotwords() {
        List<String> result = new ArrayList<String>();
        String json = null;
        long refreshTime = 0;
        synchronized (this) {
            SharedPreferences prefs = appContext.getSharedPreferences("hotword", 0);
            json = prefs.getString("hotword_list", null);
            refreshTime = prefs.getLong("refresh_time", 0);
        }
        // The cache is used only if it is younger than three days (259,200,000 ms); otherwise an
        // empty list is returned.
        if (!StringUtils.isEmpty(json) && System.currentTimeMillis() - refreshTime < 
                3 * 24 * 60 * 60000) { // 3day
            try {
                JSONArray data = new JSONArray(json);
                parseHotwords(result, data);
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    public interface HotwordListener {
        void onHotwordsChanged();
    }
}

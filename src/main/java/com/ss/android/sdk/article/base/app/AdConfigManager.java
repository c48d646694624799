/*
 * Caches ad configurations per partner and refreshes them in the background. getConfig answers
 * from a bounded cache, and when an entry is missing or stale it queues a fetch on an AsyncLoader
 * and returns null. The loader runs fetchConfig in its doInBackground callback and hands the
 * result to storeConfig, which stamps the time, caches the config and notifies the JS bridge. So a
 * caller gets null on a first request and learns of the result through the bridge or by calling
 * again.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.MaxSizeLinkedHashMap;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.article.base.ApiUrls;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfigManager {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one manager.
     */
    private static AdConfigManager instance;

    private final MaxSizeLinkedHashMap<String, AdConfig> configCache;
    private final Context appContext;
    private final AdConfig emptyConfig;
    private AsyncLoader.Callback<String, String, String, Void, AdConfig> fetchCallback;
    private AsyncLoader<String, String, String, Void, AdConfig> fetcher;

    public static synchronized AdConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfigManager(context);
        }
        return instance;
    }

    private AdConfigManager(Context context) {
        // Keeps only the application context, so the singleton does not hold on to an activity.
        appContext = context.getApplicationContext();
        configCache = new MaxSizeLinkedHashMap<String, AdConfig>(16, 16);
        // Shared result for calls whose key is empty; it is never cached or fetched.
        emptyConfig = new AdConfig("", null, null);
        fetchCallback = new AsyncLoader.Callback<String, String, String, Void, AdConfig>() {

            @Override
            public AdConfig doInBackground(String key, String partnerDomain, String clientId) {
                return fetchConfig(key, partnerDomain, clientId);
            }

            @Override
            public void onLoaded(String key, String partnerDomain, String clientId, Void params,
                    AdConfig result) {
                storeConfig(key, result, partnerDomain);
            }
        };
        fetcher = new AsyncLoader<String, String, String, Void, AdConfig>(16, 2, fetchCallback);
    }

    /**
     * Refreshes when the entry is missing, or is at least 10 minutes old while online, or at least
     * 20 minutes old while offline. For example, a 15-minute-old entry is refetched online but
     * still returned offline.
     */
    public AdConfig getConfig(String partnerDomain, String clientId) {
        String key = AdConfig.buildKey(partnerDomain, clientId);
        if (StringUtils.isEmpty(key)) {
            return emptyConfig;
        }
        AdConfig config = configCache.get(key);
        long currentTime = System.currentTimeMillis();
        boolean isConnected = NetworkUtils.isNetworkAvailable(appContext);

        //condition to refresh: (null || (online && old) || (offline && very_old))
        if (null == config ||
                (isConnected && currentTime - config.lastUpdated >= 10 * 60 * 1000) ||
                (!isConnected && currentTime - config.lastUpdated >= 20 * 60 * 1000)){
            // Offline, nothing is fetched, and a stale entry stays in the cache until the next
            // online call.
            if (isConnected) {
                fetcher.loadData(key, partnerDomain, clientId, null);
            }
            // Stale data is never returned; the new copy arrives later through storeConfig.
            return null;
        }

        return config;
    }

    /**
     * Any failure gives null: missing arguments, an empty response, a non-success status, no data
     * object, or an exception while requesting or parsing.
     */
    AdConfig fetchConfig(String key, String partnerDomain, String clientId) {
        if (StringUtils.isEmpty(partnerDomain) || StringUtils.isEmpty(clientId)) {
            return null;
        }

        AdConfig config = null;
        try {
            String fetchUrl = ApiUrls.AD_CONFIG_URL;
            UrlBuilder builder = new UrlBuilder(fetchUrl);
            builder.addParam("client_id", clientId);
            builder.addParam("partner_domain", partnerDomain);

            String urlString = builder.build();
            String result = NetworkUtils.executeGet(-1, urlString);
            if (StringUtils.isEmpty(result)) {
                return null;
            }
            JSONObject jsonObj = new JSONObject(result);
            if (!JsonApiThread.isSuccess(jsonObj)) {
                return null;
            }
            JSONObject data = jsonObj.optJSONObject("data");
            if (null != data) {
                // lastUpdated stays 0 here; storeConfig sets it when caching.
                config = new AdConfig(key, partnerDomain, clientId);
                parseUrls(data.optJSONArray("call"), config.callUrls);
                parseUrls(data.optJSONArray("info"), config.infoUrls);
                parseUrls(data.optJSONArray("event"), config.eventUrls);
            }
        } catch (Exception ex) {
        }
        return config;
    }

    /**
     * A null config is not cached, but the bridge is still notified, so listeners also hear of
     * failed fetches.
     */
    void storeConfig(String key, AdConfig config, String partnerDomain) {
        if(null == key) {
            return;
        }

        if(null != config) {
            //cache this config
            config.lastUpdated = System.currentTimeMillis();
            // Replaces any stale entry under the same key, which resets its age for getConfig.
            configCache.put(key, config);
        }
        JsBridgeHandler.notifyJsConfigLoaded(key, config, partnerDomain);
    }

    /**
     * Appends the array's non-empty strings in order; duplicates are kept, and a null array or
     * list adds nothing.
     */
    private void parseUrls(JSONArray jsonArr, List<String> list) {
        if (null != jsonArr && null != list) {
            int len = jsonArr.length();
            for (int i = 0; i < len; i++) {
                String url = jsonArr.optString(i);
                if (!StringUtils.isEmpty(url)) {
                    list.add(url);
                }
            }
        }
    }
}

/*
 * Keeps the feed's channel lists: every known channel, the selected tabs, the channels to
 * pre-download, the channels flagged as new, and the subscribed and newly subscribed channels. At
 * construction it builds a built-in catalogue, then reads the cached lists from the "category"
 * preferences on a worker thread and posts them to a main-looper handler. That handler applies the
 * data, marks it loaded and starts a network refresh. The refresh posts the selected ids and the
 * cached version to the category endpoint on another worker thread and hands the result back
 * through the same handler. Changed lists are written back to the preferences by background tasks,
 * and listeners are told of list, badge and subscription changes.
 */
package com.ss.android.sdk.minusscreen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.WorkerThread;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.lifecycle.location.LocationHelper;
import com.ss.android.sdk.minusscreen.MinusScreenCore;
import com.ss.android.sdk.minusscreen.model.ChannelItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the handler callback so that results from the load and fetch threads are applied in
 * handleMsg on the main looper, not on the worker threads.
 */
public class CategoryManager implements WeakHandler.HandlerCallback {

    /**
     * Process-wide single instance, created lazily by getInstance.
     */
    private static CategoryManager instance = null;
    private final Context context;

    /**
     * Synchronized so that two threads calling this at once cannot build two managers. The context
     * passed on later calls is ignored once the instance exists.
     */
    public static synchronized CategoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryManager(context);
        }
        return instance;
    }

    private AppData settingsManager;
    /**
     * Bound to the main looper, so every message sent from the worker threads is processed on the
     * main thread.
     */
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    /**
     * Receivers of the three CategoryListener callbacks; null entries are skipped when notifying.
     */
    ListenerList<CategoryListener> listeners = new ListenerList<CategoryListener>();

    /**
     * Version string sent with each refresh request. It starts from the "category_version"
     * preference and is then replaced by the loaded cache or by the server's reply.
     */
    private String categoryVersion;

    private final Map<String, ChannelItem> defaultCategories = new LinkedHashMap<String, ChannelItem>(); //默认开启的频道

    private final Map<String, ChannelItem> allCategories = new LinkedHashMap<String, ChannelItem>(); //所有频道

    /**
     * Lookup source for getCategory, setSelectedCategories and setCategories: ids missing from
     * this map are dropped when those methods build their maps, except "__all__".
     */
    private final Map<String, ChannelItem> serverCategories = new LinkedHashMap<String, ChannelItem>(); //所有有效频道
    public final Map<String, ChannelItem> selectedCategories = new LinkedHashMap<String, ChannelItem>(); //选中频道(用于tab展示)
    public final Map<String, ChannelItem> downloadCategories = new LinkedHashMap<String, ChannelItem>(); //预下载频道
    public final Map<String, ChannelItem> tipNewCategories = new LinkedHashMap<String, ChannelItem>(); //首次添加频道
    public final Map<String, ChannelItem> subscribedCategories = new LinkedHashMap<String, ChannelItem>(); //订阅频道

    public final Map<String, ChannelItem> subNewCategories = new LinkedHashMap<String, ChannelItem>(); //新订阅频道标记

    /**
     * Set once the cached lists have been applied. Until then refresh() reloads the cache instead
     * of going to the network.
     */
    private boolean dataLoaded = false;
    /**
     * Guards loadLocalData so that only one cache read runs at a time.
     */
    private boolean loading = false;
    /**
     * Time of the last successful server refresh, used by refresh() to space refreshes by one or
     * two hours.
     */
    private long lastRefreshTime = 0;
    /**
     * Time a request last started with a network available, used by refresh() as a 30-second
     * throttle.
     */
    private long lastRequestTime = 0;

    /**
     * True from the start of a fetch until a matching response is handled, so that only one fetch
     * runs at a time.
     */
    private boolean refreshing = false;
    /**
     * Incremented for each fetch. onRefreshResult ignores any response whose id is not the latest
     * value.
     */
    private int requestSeq = 0;

    private int displayLimit = -1;//-1 means no limit.

    /**
     * Synthetic "all" tab. setDisplayCategories always puts it first in selectedCategories, and it
     * is accepted by id even though it is not in serverCategories.
     */
    public ChannelItem allCategory;

    /**
     * Keeps only the application context, so that the long-lived singleton does not hold an
     * activity. The built-in catalogue is filled before the cache load starts, because
     * readLocalData uses it for its fallback values.
     */
    private CategoryManager(Context context) {
        this.context = context.getApplicationContext();
        settingsManager = AppData.getInstance();
        allCategory = new ChannelItem("__all__", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_all")));
        initDefaultCategories();

        SharedPreferences sp = this.context.getSharedPreferences("category", Context.MODE_PRIVATE);
        categoryVersion = sp.getString("category_version", "0");

        // Starts the asynchronous cache read. The instance is usable at once, but its lists stay
        // empty until HANDLE_LOADLOCALDATA is handled.
        loadLocalData();
    }

    /**
     * Fills the built-in catalogue only when the feed is enabled; otherwise allCategories and
     * defaultCategories stay empty. Insertion order is kept by the linked maps and becomes the
     * default tab order.
     */
    private void initDefaultCategories() {
        if (MinusScreenCore.feedEnabled) {
            // 默认频道
            allCategories.put("news_hot", new ChannelItem("news_hot", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_hot"))));
            allCategories.put("video", new ChannelItem("video", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_video"))));
            allCategories.put("news_society", new ChannelItem("news_society", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_society"))));
            allCategories.put("news_entertainment", new ChannelItem("news_entertainment", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_entertainment"))));
            allCategories.put("news_tech", new ChannelItem("news_tech", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_tech"))));
            allCategories.put("news_car", new ChannelItem("news_car", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_car"))));
            allCategories.put("news_sports", new ChannelItem("news_sports", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_sports"))));
            allCategories.put("news_finance", new ChannelItem("news_finance", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_finance"))));
            allCategories.put("news_military", new ChannelItem("news_military", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_military"))));
            allCategories.put("news_world", new ChannelItem("news_world", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_world"))));
            // These three entries use the constructor that takes an explicit type and empty
            // description and icon; the other entries use the two-argument constructor.
            allCategories.put("essay_joke", new ChannelItem(3, "essay_joke", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_essay_joke")), "", ""));
            allCategories.put("image_funny", new ChannelItem(1, "image_funny", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_image_funny")), "", ""));
            allCategories.put("image_ppmm", new ChannelItem(1, "image_ppmm", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_image_ppmm")), "", ""));
            allCategories.put("news_health", new ChannelItem("news_health", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_health"))));
            allCategories.put("positive", new ChannelItem("positive", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_positive"))));

            // 以上频道为默认订阅频道
            defaultCategories.putAll(allCategories);

            // Entries added from here on are known channels but not default selections, because
            // defaultCategories was copied just above.
            allCategories.put("movie", new ChannelItem("movie", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_movie"))));
            allCategories.put("digital", new ChannelItem("digital", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_digital")))); //数码
            allCategories.put("news_fashion", new ChannelItem("news_fashion", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_fashion")))); //时尚
            allCategories.put("rumor", new ChannelItem("rumor", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_rumor")))); // 辟谣
            allCategories.put("marvel", new ChannelItem("marvel", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_marvel")))); // 奇闻
            allCategories.put("news_game", new ChannelItem("news_game", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_game")))); // 游戏
            allCategories.put("news_travel", new ChannelItem("news_travel", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_travel")))); // 旅游
            allCategories.put("news_baby", new ChannelItem("news_baby", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_baby")))); // 育儿
            allCategories.put("fitness", new ChannelItem("fitness", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_fitness"))));
            allCategories.put("news_regimen", new ChannelItem("news_regimen", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_regimen")))); // 养身保健
            allCategories.put("news_food", new ChannelItem("news_food", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_food")))); // 美食
            allCategories.put("government", new ChannelItem("government", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_government")))); // 时政
            allCategories.put("news_history", new ChannelItem("news_history", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_history")))); // 历史
            allCategories.put("news_discovery", new ChannelItem("news_discovery", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_discovery")))); // 探索发现
            allCategories.put("news_story", new ChannelItem("news_story", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_story")))); // 故事
            allCategories.put("news_essay", new ChannelItem("news_essay", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_essay")))); // 文章
            allCategories.put("emotion", new ChannelItem("emotion", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_emotion")))); // 情感
            allCategories.put("essay_saying", new ChannelItem("essay_saying", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_essay_saying")))); // 名言
            allCategories.put("image_wonderful", new ChannelItem("image_wonderful", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_image_wonderful")))); // 美图
            allCategories.put("news_house", new ChannelItem("news_house", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_house")))); // 房产

            allCategories.put("news_home", new ChannelItem("news_home", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_home")))); // 家居
            allCategories.put("funny", new ChannelItem("funny", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_funny")))); // 搞笑
            allCategories.put("news_astrology", new ChannelItem("news_astrology", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_astrology")))); // 星座
            allCategories.put("news_culture", new ChannelItem("news_culture", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_news_culture")))); // 文化
            allCategories.put("graduate", new ChannelItem("graduate", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_graduate")))); // 考研
        }
    }

    /**
     * Callbacks delivered on whichever thread calls the notify methods; inside handleMsg that is
     * the main thread.
     */
    public interface CategoryListener {
        public void onCategoryListRefreshed();

        public void onCategoryBadgeChanged();

        public void onCategorySubscribed(ChannelItem item);
    }

    /**
     * Runs on the main looper. HANDLE_REFRESH_SUCCESS sets success and then falls through into
     * HANDLE_REFRESH_FAIL, so both results share the onRefreshResult call and differ only in the
     * flag. For example, a success message carrying request 3 calls onRefreshResult(true,
     * request).
     */
    public void handleMsg(Message msg) {
        boolean success = false;
        switch (msg.what) {
            // After the cache is applied, even a null or empty result counts as loaded. Listeners
            // are told before the network refresh starts, so they first see the cached or default
            // lists.
            case HANDLE_LOADLOCALDATA:
                applyLocalData(msg.obj instanceof LocalData ? (LocalData) msg.obj : null);
                dataLoaded = true;
                loading = false;
                notifyListRefreshed();
                startNetworkRefresh();
                break;
            case HANDLE_REFRESH_SUCCESS:
                success = true;
            case HANDLE_REFRESH_FAIL:
                if (msg.obj instanceof RefreshRequest) {
                    onRefreshResult(success, (RefreshRequest) msg.obj);
                }
                break;
        }
    }

    public void registerListener(CategoryListener listener) {
        listeners.add(listener);
    }

    /**
     * A null listener is ignored instead of being passed to the list.
     */
    public void unregisterListener(CategoryListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void notifyListRefreshed() {
        for (CategoryListener listener : listeners) {
            if (listener != null) {
                listener.onCategoryListRefreshed();
            }
        }
    }

    public void notifyBadgeChanged() {
        for (CategoryListener listener : listeners) {
            if (listener != null) {
                listener.onCategoryBadgeChanged();
            }
        }
    }

    private void notifySubscribed(ChannelItem item) {
        for (CategoryListener listener : listeners) {
            if (listener != null) {
                listener.onCategorySubscribed(item);
            }
        }
    }

    /**
     * Returns only channels known from the server, the cache, the built-in fallback or subscribe;
     * "__all__" is not found here.
     */
    public ChannelItem getCategory(String cid) {
        return serverCategories != null ? serverCategories.get(cid) : null;
    }

    /*********************** save category list to preference ******************************/

    public final static int SAVE_SELECTED_LIST = 1;
    public final static int SAVE_DOWNLOAD_LIST = 2;
    public final static int SAVE_TIPNEW_LIST = 3;
    public final static int SAVE_SUBSCRIPTION_LIST = 4;
    public final static int SAVE_SUBNEW_LIST = 5;

    /**
     * Serializes the chosen map's keys to a JSON array string on the caller's thread, so that
     * later edits to the map do not change what the background task writes. Unknown ids and
     * SAVE_SUBSCRIPTION_LIST leave keyset null, and nothing is written.
     */
    private void saveCategoryList(int listID) {
        Set<String> keyset = null;
        switch (listID) {
            case SAVE_SELECTED_LIST:
                keyset = selectedCategories.keySet();
                break;
            case SAVE_DOWNLOAD_LIST:
                keyset = downloadCategories.keySet();
                break;
            case SAVE_TIPNEW_LIST:
                keyset = tipNewCategories.keySet();
                break;
            // The subscription list is kept in memory only; this case leaves keyset null, so it is
            // never written.
            case SAVE_SUBSCRIPTION_LIST:
                break;
            case SAVE_SUBNEW_LIST:
                keyset = subNewCategories.keySet();
                break;
        }
        if (keyset == null)
            return;
        new SaveCategoryTask(listID).execute(parseJsonString(keyset));
    }

    /**
     * Writes one JSON string under the preference key for the list id it was created with. An id
     * with no key, such as SAVE_SUBSCRIPTION_LIST, makes the write a no-op.
     */
    private class SaveCategoryTask extends AsyncTask<String, Void, Void> {

        private String prefKey;

        public SaveCategoryTask(Integer listID) {
            prefKey = getPrefKey(listID.intValue());
        }

        /**
         * Does nothing when no key, argument or string is available. The write is locked on the
         * manager so that it does not interleave with the cache read in readLocalData or the
         * server write in fetchCategoryList.
         */
        protected Void saveInBackground(String... str) {
            if (StringUtils.isEmpty(prefKey) || str == null || str.length <= 0)
                return null;

            String json = str[0];
            if (json == null) return null;

            synchronized (CategoryManager.this) {
                SharedPreferences sp = context.getSharedPreferences("category", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString(prefKey, json);

                SharedPrefsEditorCompat.apply(e);
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return saveInBackground(params);
        }
    }

    /*********************** refresh from server ******************************/

    final static int HANDLE_REFRESH_SUCCESS = 10;

    final static int HANDLE_REFRESH_FAIL = 11;

    final static int HANDLE_LOADLOCALDATA = 100;

    /**
     * Carries one fetch from startNetworkRefresh through fetchCategoryList to onRefreshResult. The
     * categories map starts as a copy of the selection and is replaced by the server's list when
     * that list is non-empty.
     */
    static class RefreshRequest {
        public final int requestId;
        public final Map<String, ChannelItem> categories = new LinkedHashMap<String, ChannelItem>();
        public String version;
        public int errorCode;
        public long requestTime;
        public String city;

        public RefreshRequest(int id) {
            requestId = id;
        }
    }

    /**
     * Auto refreshes wait one hour since the last success and manual ones wait two. For example,
     * with auto true and the last success 50 minutes ago, the countdown logs 600 s and the method
     * returns. A request started within 30 seconds, or a missing network once data is loaded, also
     * stops it.
     */
    public void refresh(boolean auto) {
        long now = System.currentTimeMillis();
        long interval = auto ? 3600000L : 7200000L;
        if (Logger.debug()) {
            Logger.d("CategoryManager", "interval=" + interval / 1000);
        }
        if (now - lastRefreshTime < interval) {
            if (Logger.debug())
                Logger.d("CategoryManager", "do not refresh category now. count down " + (interval - now + lastRefreshTime) / 1000 + "s.");
            return;
        }
        if (Logger.debug())
            Logger.d("CategoryManager", "more " + (now - lastRefreshTime - interval) / 1000 + "s.");
        if (now - lastRequestTime < 30000L) return;
        if (!NetworkUtils.isNetworkAvailable(context) && dataLoaded) return;

        // Before the cache is loaded, a refresh only loads it; the network refresh follows from
        // handleMsg once the load is applied.
        if (!dataLoaded) {
            loadLocalData();
        } else {
            startNetworkRefresh();
        }
    }

    /**
     * Does nothing while another fetch is running or when the feed is off. It copies the current
     * selection, city and version into a new request, so the worker thread never reads the live
     * maps.
     */
    public void startNetworkRefresh() {
        if (refreshing) return;

        if (!MinusScreenCore.feedEnabled) {
            return ;
        }

        requestSeq++;
        final RefreshRequest request = new RefreshRequest(requestSeq);
        request.city = settingsManager.getLocalCityName();
        request.version = categoryVersion;
        request.categories.putAll(selectedCategories);
        // The 30-second throttle in refresh() is only armed when a network is available.
        if (NetworkUtils.isNetworkAvailable(context)) {
            lastRequestTime = System.currentTimeMillis();
        }
        refreshing = true;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                fetchCategoryList(request);
            }
        };
        // The fetch runs off the main thread and reports back only through the handler.
        WorkerThread thread = new WorkerThread(task, "CategoryList-Thread", true);
        thread.start();
    }

    /**
     * Runs on the worker thread. A reply whose message is "success" and which has a data object is
     * parsed into the request and stored in the preferences, then sent as HANDLE_REFRESH_SUCCESS.
     * Any other reply, or any thrown error, is sent as HANDLE_REFRESH_FAIL with an error code.
     */
    private void fetchCategoryList(RefreshRequest request) {
        // Error code reported when the reply is empty, not "success", or has no data object. A
        // thrown error replaces it with the code from AppUtil.
        int errorCode = 18;
        try {
            String urlString = ApiUrls.categoryGet;

            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // add location info
            LocationHelper locationHelper = LocationHelper.getInstance(context);
            Address address = locationHelper.getAddress();
            // Location parameters are sent only when the address has both coordinates. The city is
            // added only when it is non-empty.
            if (address != null && address.hasLatitude() && address.hasLongitude()) {
                String city = address.getLocality();
                if (!StringUtils.isEmpty(city)) {
                    params.add(new BasicNameValuePair("city", city));
                }
                params.add(new BasicNameValuePair("latitude", String.valueOf(address.getLatitude())));
                params.add(new BasicNameValuePair("longitude", String.valueOf(address.getLongitude())));
                // The location time is converted from milliseconds to seconds, and it is sent only
                // when positive.
                long time = locationHelper.getLocationTime();
                if (time > 0) {
                    time /= 1000;
                }
                if (time > 0)
                    params.add(new BasicNameValuePair("loc_time", String.valueOf(time)));
            }
            if (!StringUtils.isEmpty(request.city)) {
                params.add(new BasicNameValuePair("user_city", request.city));
            }

            // This key set is a view of the request's own copy, so removing "__all__" removes it
            // from request.categories only, never from selectedCategories.
            Set<String> setRequestParam = request.categories.keySet();
            setRequestParam.remove(allCategory.category);

            if (setRequestParam.isEmpty()) {
                EventLogger.onEvent(context, "category", "sync_param_empty");
            }
            String str = parseJsonString(setRequestParam);
            params.add(new BasicNameValuePair("categories", str));
            // The version is forced to "0" only when both the serialized list and the cached
            // version are empty.
            if (StringUtils.isEmpty(str) && StringUtils.isEmpty(request.version)) {
                request.version = "0";
            }
            params.add(new BasicNameValuePair("version", request.version));

            if (Logger.debug()) {
                Logger.d("CategoryManager", "refresh category now.");
            }
            String json = NetworkUtils.executePost(-1, urlString, params);

            if (!StringUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                // getString throws when "message" is missing. The catch below then turns that into
                // a failure result.
                String message = jsonObject.getString("message");
                if (!"success".equals(message)) {
                    Logger.w("CategoryManager", "get category list error: " + json);
                } else {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        request.requestTime = System.currentTimeMillis();
                        request.version = data.optString("version");
                        JSONArray carray = data.optJSONArray("data");
                        // parseCategories clears and refills request.categories only when the
                        // array is non-empty, so a usable reply replaces the sent selection with
                        // the server's channels.
                        parseCategories(request.categories, carray, true);
                        // The raw array, version and time are stored under the manager lock, so
                        // that readLocalData never sees a half-written set. readLocalData later
                        // parses "category_list_v2" back with parseCategories.
                        synchronized (this) {
                            SharedPreferences sp = context.getSharedPreferences("category", Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = sp.edit();
                            e.putString("category_list_v2", carray.toString());
                            e.putString("category_version", request.version);
                            e.putLong("refresh_time_v2", request.requestTime);
                            SharedPrefsEditorCompat.apply(e);
                        }
                        request.errorCode = 0;
                        Message msg = handler.obtainMessage(HANDLE_REFRESH_SUCCESS);
                        msg.obj = request;
                        handler.sendMessage(msg);
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            errorCode = AppUtil.getErrorCode(context, t);
        }
        request.errorCode = errorCode;
        Message msg = handler.obtainMessage(HANDLE_REFRESH_FAIL);
        msg.obj = request;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the main looper. A response whose id does not match requestSeq is logged and
     * dropped. A failure clears the refreshing flag but leaves lastRefreshTime unchanged, so the
     * next refresh is held back only by the 30-second request throttle.
     */
    private void onRefreshResult(boolean success, RefreshRequest request) {
        if (request == null || request.requestId != requestSeq) {
            EventLogger.onEvent(context, "category", "query_invalid");
            return;
        }
        refreshing = false;
        if (!success && request != null) {
            EventLogger.onEvent(context, "category", "response_not_ok");
            return;
        }
        // Recorded before the empty check, so even an empty success resets the one- or two-hour
        // wait in refresh().
        lastRefreshTime = request.requestTime;
        if (request.categories == null || request.categories.isEmpty()) {
            EventLogger.onEvent(context, "category", "response_empty");
            return;
        }

        // The server decides the new selection through default_add; channels flagged tip_new are
        // added to tipNewCategories.
        List<String> newCategories = new ArrayList<String>();
        for (ChannelItem item : request.categories.values()) {
            if (item.defaultAdd) {
                newCategories.add(item.category);
            }
            if (item.selected) {
                tipNewCategories.put(item.category, item);
            }
        }
        if (newCategories.isEmpty()) {
            EventLogger.onEvent(context, "category", "response_nothing_add");
        }
        // 没有任何选中频道时使用默认频道
        if (newCategories.isEmpty() && selectedCategories.isEmpty()) {
            // The built-in defaults are used only when the server adds nothing and nothing is
            // selected yet. When the server adds nothing but a selection exists, the empty list
            // makes setSelectedCategories keep the current selection.
            newCategories.addAll(defaultCategories.keySet());
        }

        // The server list replaces serverCategories before the selection is rebuilt, because
        // setSelectedCategories keeps only ids found in that map.
        serverCategories.clear();
        serverCategories.putAll(request.categories);
        categoryVersion = request.version;
        // save is false, so this does not start another fetch; it still writes the resulting
        // selection to the preferences.
        setSelectedCategories(newCategories, false);
        saveCategoryList(SAVE_TIPNEW_LIST);
        notifyListRefreshed();
    }

    /**
     * Parses channel objects into the map, keeping the array order. Entries with an empty id or
     * name, repeated ids, "news_local", "subscription" and items failing isValid are skipped. A
     * null or empty array leaves the map untouched, and getJSONObject or getString throw on
     * malformed entries.
     */
    private void parseCategories(Map<String, ChannelItem> hashmap, JSONArray jsonarray, boolean haveSelected) throws JSONException {
        if (hashmap == null || jsonarray == null)
            return;
        int length = jsonarray.length();
        if (length <= 0)
            return;
        // The map is cleared only after the length check, so an empty array keeps whatever the
        // caller's map already held.
        hashmap.clear();
        ArrayList<String> catList = new ArrayList<String>();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObj = jsonarray.getJSONObject(i);
            String category = jsonObj.getString("category");
            String name = jsonObj.getString("name");
            if (StringUtils.isEmpty(category) || StringUtils.isEmpty(name))
                continue;
            if (catList.contains(category)) {
                continue;
            }
            if ("news_local".equals(category)) {
                continue;
            }
            if ("subscription".equals(category)) {
                continue;
            }
            catList.add(category);
            String description = jsonObj.optString("description");
            String icon_url = jsonObj.optString("icon_url");
            int type = jsonObj.optInt("type");
            String weburl = jsonObj.optString("web_url", null);

            ChannelItem item = new ChannelItem(type, category, name, description, icon_url, weburl);
            item.flags = jsonObj.optInt("flags");
            if (!item.isValid()) {
                Logger.w("CategoryManager", "invalid category_item: " + type + " " + category + " " + weburl);
                continue;
            }
            hashmap.put(category, item);
            // tip_new is read into selected only for server replies, where it defaults to true.
            // For cached data the field keeps its constructed value, and applyLocalData recomputes
            // it.
            if (haveSelected) {
                item.selected = JsonApiThread.optFlag(jsonObj, "tip_new", true);
            }
            item.defaultAdd = JsonApiThread.optFlag(jsonObj, "default_add", false);
        }
    }

    /**
     * Replaces one of the download, tip-new, subscription or newly subscribed maps with the given
     * ids, in the given order. Ids not in serverCategories are dropped, except "__all__". Any
     * other id, including SAVE_SELECTED_LIST, is ignored. The result is then saved, except the
     * subscription list.
     */
    public void setCategories(int listID, Collection<String> list) {
        if (list == null) return;
        Map<String, ChannelItem> targetMap = null;
        switch (listID) {
            case SAVE_DOWNLOAD_LIST:
                targetMap = downloadCategories;
                break;
            case SAVE_TIPNEW_LIST:
                targetMap = tipNewCategories;
                break;
            case SAVE_SUBSCRIPTION_LIST:
                targetMap = subscribedCategories;
                break;
            case SAVE_SUBNEW_LIST:
                targetMap = subNewCategories;
                break;
            default:
                break;
        }
        if (targetMap == null)
            return;
        targetMap.clear();
        for (String cid : list) {
            if (serverCategories.containsKey(cid)) {
                targetMap.put(cid, serverCategories.get(cid));
                continue;
            }
            if (allCategory.category.equals(cid)) {
                targetMap.put(cid, allCategory);
            }
        }
        saveCategoryList(listID);
    }

    /**
     * Builds the selection in the given order from known ids, then installs it behind "__all__".
     * If no id matches, setDisplayCategories keeps the old selection, but that old selection is
     * still saved. With save true, a fetch follows so that the server sees the new choice.
     */
    public void setSelectedCategories(Collection<String> list, boolean save) {
        if (list == null) return;
        Map<String, ChannelItem> selected = new LinkedHashMap<String, ChannelItem>();
        for (String cid : list) {
            if (serverCategories.containsKey(cid)) {
                selected.put(cid, serverCategories.get(cid));
                continue;
            }
            if (allCategory.category.equals(cid)) {
                selected.put(cid, allCategory);
            }
        }
        setDisplayCategories(selected);
        saveCategoryList(SAVE_SELECTED_LIST);
        if (save) startNetworkRefresh();
    }

    /**
     * Adds channels without replacing entries that are already known. Null items, empty ids and
     * "__all__" are skipped.
     */
    public void addServerCategories(Collection<ChannelItem> list) {
        if (list == null) return;
        for (ChannelItem item : list) {
            if (item == null ||
                    StringUtils.isEmpty(item.category) ||
                    "__all__".equals(item.category))
                continue;
            if (!serverCategories.containsKey(item.category)) {
                serverCategories.put(item.category, item);
            }
        }
    }

    /**
     * An empty or null map leaves the current selection untouched. Otherwise "__all__" is inserted
     * first, so it always occupies index 0 of selectedCategories.
     */
    private void setDisplayCategories(Map<String, ChannelItem> selected) {
        if (selected == null || selected.isEmpty())
            return;
        if (allCategory == null) {
            allCategory = new ChannelItem("__all__", context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_all")));
        }
        selectedCategories.clear();
        selectedCategories.put(allCategory.category, allCategory);
        selectedCategories.putAll(selected);
    }

    /**
     * Marks the channel as added, replaces its server entry and moves it into the selection. With
     * isSave and a display limit smaller than the list, it is inserted at the limit index;
     * otherwise it is appended. For example, limit 4 and selection [__all__, a, b, c, d, e] place
     * x at index 4, giving [__all__, a, b, c, x, d, e], which isVisible still shows. The channel
     * is then also added to the newly subscribed list and listeners are told.
     */
    public void subscribe(ChannelItem item, boolean isSave) {
        if (item == null || !item.isValid()) return;
        item.defaultAdd = true;
        serverCategories.put(item.category, item);

        // The key list includes "__all__" at index 0, so the displayLimit index counts it as one
        // of the visible places.
        List<String> list = new LinkedList<String>();
        list.addAll(selectedCategories.keySet());
        list.remove(item.category);
        if (!isSave || displayLimit < 0 || displayLimit >= list.size()) {
            list.add(item.category);
        } else {
            list.add(displayLimit, item.category);
        }
        // Passing true also persists the selection and starts a network refresh.
        setSelectedCategories(list, true);

        // The newly subscribed map is rebuilt through setCategories so that it is filtered against
        // serverCategories and persisted.
        subNewCategories.put(item.category, item);
        List<String> subnew = new ArrayList<String>();
        subnew.addAll(subNewCategories.keySet());
        setCategories(SAVE_SUBNEW_LIST, subnew);

        notifySubscribed(item);
    }

    /**
     * Changes only the in-memory subscription map, because saveCategoryList never writes that
     * list. Ids not found in serverCategories, or items failing isValid, are ignored.
     */
    public void setSubscribed(String categoryID, boolean subscribe) {
        if (StringUtils.isEmpty(categoryID)) return;
        ChannelItem item = serverCategories.get(categoryID);
        if (item == null || !item.isValid()) return;

        if (subscribe) {
            subscribedCategories.put(categoryID, item);
        } else {
            subscribedCategories.remove(categoryID);
        }

        notifyBadgeChanged();
    }

    public void clearSubNewCategories() {
        subNewCategories.clear();
        saveCategoryList(SAVE_SUBNEW_LIST);
        notifyBadgeChanged();
    }

    /**
     * Clears the new flag on every known channel and empties the tip-new map, then saves the empty
     * list and notifies listeners.
     */
    public void clearTipNew() {
        Iterator<ChannelItem> it = serverCategories.values().iterator();
        while (it.hasNext()) {
            it.next().selected = false;
        }
        tipNewCategories.clear();
        saveCategoryList(SAVE_TIPNEW_LIST);
        notifyListRefreshed();
    }

    /*** internal: load local cached list in preferences ***/

    static class LocalData {
        /**
         * Keyed by channel id in cached order; the lists below hold ids as they were read from the
         * preferences.
         */
        public Map<String, ChannelItem> categoryMap = new LinkedHashMap<String, ChannelItem>();
        public List<String> selectedList = new ArrayList<String>();
        public List<String> downloadList = new ArrayList<String>();
        public List<String> tipNewList = new ArrayList<String>();
        public List<String> subscribedList = new ArrayList<String>();
        public List<String> subNewList = new ArrayList<String>();
        public String version;
    }

    /**
     * Does nothing when the feed is off, or when the cache is already loaded or being loaded.
     * Otherwise the read happens on a worker thread and the result returns through
     * HANDLE_LOADLOCALDATA.
     */
    public void loadLocalData() {
        if (!MinusScreenCore.feedEnabled) {
            return ;
        }

        if (dataLoaded || loading) return;
        loading = true;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                loadLocalDataAsync();
            }
        };
        WorkerThread thread = new WorkerThread(task, "Category-LoadLocalData-Thread", false);
        thread.start();
    }

    /**
     * Runs on the worker thread and only reads. All map changes wait for applyLocalData on the
     * main looper.
     */
    private void loadLocalDataAsync() {
        LocalData data = readLocalData();


        Message msg = handler.obtainMessage(HANDLE_LOADLOCALDATA);
        msg.obj = data;
        handler.sendMessage(msg);
    }

    /**
     * With no parsed channels, the built-in catalogue is merged into serverCategories and the
     * defaults become the selection, leaving the other lists as they are. Otherwise
     * serverCategories is replaced first, because every setter below keeps only ids present in it.
     */
    private void applyLocalData(LocalData data) {
        if (data == null) return;
        if (data.categoryMap == null || data.categoryMap.isEmpty()) {
            //Not able to read from preferences. Load default list.
            serverCategories.putAll(allCategories);
            setDisplayCategories(defaultCategories);
            return;
        }

        categoryVersion = data.version;

        // A channel keeps its new flag only if tipNewCategories already holds it and it is not in
        // the saved selection. For example, a tip-new channel that is already selected ends with
        // selected false.
        for (ChannelItem item : data.categoryMap.values()) {
            // tipnew在server标示,复用到selected字段上
            item.selected = tipNewCategories.containsKey(item.category);
            if (data.selectedList.contains(item.category)) {
                item.selected = false;
            }
        }

        serverCategories.clear();
        serverCategories.putAll(data.categoryMap);

        // Each list is applied only when non-empty, so a missing or empty cached list leaves the
        // matching map as it was.
        if (data.selectedList != null && !data.selectedList.isEmpty()) {
            setSelectedCategories(data.selectedList, false);
        }
        if (data.downloadList != null && !data.downloadList.isEmpty()) {
            setCategories(SAVE_DOWNLOAD_LIST, data.downloadList);
        }
        if (data.tipNewList != null && !data.tipNewList.isEmpty()) {
            setCategories(SAVE_TIPNEW_LIST, data.tipNewList);
        }
        if (data.subscribedList != null && !data.subscribedList.isEmpty()) {
            setCategories(SAVE_SUBSCRIPTION_LIST, data.subscribedList);
        }
        if (data.subNewList != null && !data.subNewList.isEmpty()) {
            setCategories(SAVE_SUBNEW_LIST, data.subNewList);
        }
    }

    /**
     * Reads every cached string under the manager lock, then parses outside it. Missing keys fall
     * back to the built-in catalogue, the default selection, a download list of "__all__" and
     * "news_hot", and version "2". The tip-new and newly subscribed lists fall back to null and
     * stay empty.
     */
    private LocalData readLocalData() {
        LocalData data = new LocalData();

        String cached_category_list = null;
        String cached_selected_list = null;
        String cached_download_list = null;
        String cached_tipnew_list = null;
        String cached_subnew_list = null;

        //cache all categories as default
        String cache_default_category_list = null;
        // toJsonArray writes the fields parseCategories reads, so the fallback parses like a
        // cached server list. When the feed is off it returns null and the fallback is null.
        JSONArray carray = toJsonArray(allCategories.values());
        if (carray != null) {
            cache_default_category_list = carray.toString();
        }
        // This fallback is the key set's toString form, not a string built by parseJsonString.
        String cache_default_selected_list = defaultCategories.keySet().toString();

        synchronized (CategoryManager.this) {
            SharedPreferences sp = context.getSharedPreferences("category", Context.MODE_PRIVATE);
            cached_category_list = sp.getString("category_list_v2", cache_default_category_list);

            cached_selected_list = sp.getString("subscribe_list", cache_default_selected_list);
            JSONArray download = new JSONArray();
            download.put("__all__");
            download.put("news_hot");
            cached_download_list = sp.getString("download_list", download.toString());
            cached_tipnew_list = sp.getString("tip_new_list", null);
            cached_subnew_list = sp.getString("sub_new_list", null);
            data.version = sp.getString("category_version", "2");
        }

        // A parse failure is logged and leaves data.categoryMap with whatever was added before the
        // error; applyLocalData falls back to the built-in list when that map is empty.
        if (!StringUtils.isEmpty(cached_category_list)) {
            try {
                parseCategories(data.categoryMap, new JSONArray(cached_category_list), false);
            } catch (Exception e) {
                Logger.e("CategoryManager", "exception in loadLocalData : " + e.toString());
            }
        }

        parseIdList(cached_selected_list, data.selectedList);
        parseIdList(cached_download_list, data.downloadList);
        parseIdList(cached_tipnew_list, data.tipNewList);
        parseIdList(cached_subnew_list, data.subNewList);

        return data;
    }

    /**
     * generate category list: selected categories first, then the rest.
     *
     * @return
     */
    public List<ChannelItem> getCategoryList() {
        // Selected channels come first and the rest follow, each group in serverCategories order,
        // not in tab order. "__all__" is not in serverCategories, so it is not listed.
        ArrayList<ChannelItem> list = new ArrayList<ChannelItem>();
        collectCategories(list, true);
        collectCategories(list, false);
        return list;
    }

    private void collectCategories(List<ChannelItem> list, boolean select) {
        for (String cid : serverCategories.keySet()) {
            if (selectedCategories.containsKey(cid) != select) {
                continue;
            }
            ChannelItem item = serverCategories.get(cid);
            // pinnedFlag is set on the shared item objects, so it stays set after this list is
            // built.
            item.pinnedFlag = select;
            list.add(item);
        }
    }

    /**
     * Values below 1 become 1, so after this call displayLimit is never -1 again.
     */
    public void setDisplayLimit(int limit) {
        displayLimit = Math.max(1, limit);
    }

    /**
     * With no limit every id is visible; a null id is not.
     */
    public boolean isVisible(String cid) {
        if (displayLimit < 0) return true;
        if (cid == null) return false;
        // The +1 leaves room for "__all__", which is always first. Example: displayLimit 4 with 10
        // selected gives limit 5, and the loop below checks entries 0 to 4.
        int limit = Math.min(selectedCategories.size(), displayLimit + 1);//Always show "all" category.
        int i = 0;
        Iterator<String> it = selectedCategories.keySet().iterator();
        while (it.hasNext() && i < limit) {
            String str = it.next();
            // Empty keys still use one of the visible places.
            if (StringUtils.isEmpty(str)) {
                i++;
                continue;
            }
            if (str.equals(cid)) return true;
            i++;
        }
        return false;
    }

    /**
     * parseCategories drops "news_local", so this finds an item only when that id reached
     * serverCategories another way, such as addServerCategories or subscribe. The name is then
     * compared with a fixed literal.
     */
    public boolean hasLocalName() {
        ChannelItem item = getCategory("news_local");
        return (item != null && "本地".equals(item.name));
    }

    /*********************** utility function ************************************/


    /* category list to/from string */

    /**
     * get string array from format str. Add the elements to "list" parameter
     *
     * @param formatStr
     * @param list
     */
    private void parseIdList(String formatStr, List<String> list) {
        // Appends, without clearing, the non-empty strings of a JSON array. Malformed input is
        // logged, and any strings added before the error are kept.
        if (StringUtils.isEmpty(formatStr) || list == null)
            return;
        try {
            JSONArray jarray = new JSONArray(formatStr);
            int jsize = jarray.length();
            for (int i = 0; i < jsize; i++) {
                String str = jarray.getString(i);
                if (StringUtils.isEmpty(str))
                    continue;
                list.add(str);
            }
        } catch (Exception e) {
            Logger.w("CategoryManager", "exception in str2list: " + e.toString());
        }
    }

    /**
     * A null or empty collection gives "[]". An empty string is returned only if serialization
     * throws.
     */
    private String parseJsonString(Collection<String> list) {
        String formatStr = "";
        try {
            JSONArray jarray = new JSONArray();
            if (list != null) {
                for (String lst : list) {
                    jarray.put(lst);
                }
            }
            formatStr = jarray.toString();
        } catch (Exception e) {
            Logger.w("CategoryManager", "exception in list2Str: " + e.toString());
        }
        return formatStr;
    }

    /**
     * Returns null for a null or empty collection. Otherwise each item becomes one object with the
     * keys parseCategories and optFlag read. An error is logged and returns the array with the
     * items written before it.
     */
    private JSONArray toJsonArray(Collection<ChannelItem> categories) {
        if (categories == null || categories.isEmpty()) return null;
        JSONArray carray = new JSONArray();
        try {
            for (ChannelItem category : categories) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("category", category.category);
                jsonObj.put("default_add", category.defaultAdd);
                jsonObj.put("description", category.description);
                jsonObj.put("flags", category.flags);
                jsonObj.put("icon_url", category.icon);
                jsonObj.put("name", category.name);
                jsonObj.put("tip_new", category.selected);
                jsonObj.put("type", category.type);
                jsonObj.put("web_url", category.webUrl);
                carray.put(jsonObj);
            }
        } catch (Exception e) {
            Logger.e("CategoryManager", "exception in list2jarray : " + e.toString());
        }

        return carray;
    }

    /**
     * Maps a list id to its preference key. Id 0 maps to the cached server list;
     * SAVE_SUBSCRIPTION_LIST and unknown ids give null.
     */
    private String getPrefKey(int listID) {
        String PREFKEY = null;
        switch (listID) {
            case SAVE_SELECTED_LIST:
                PREFKEY = "subscribe_list";
                break;
            case SAVE_DOWNLOAD_LIST:
                PREFKEY = "download_list";
                break;
            case SAVE_TIPNEW_LIST:
                PREFKEY = "tip_new_list";
                break;
            case SAVE_SUBNEW_LIST:
                PREFKEY = "sub_new_list";
                break;
            case 0:
                PREFKEY = "category_list_v2";
                break;
        }
        return PREFKEY;
    }

    /**
     * Returns the name only for a known, valid "news_local" item; otherwise null.
     */
    public String getLocalCategoryName() {
        ChannelItem item = getCategory("news_local");
        if (item != null && item.isValid()) {
            return item.getName();
        }
        return null;
    }
}

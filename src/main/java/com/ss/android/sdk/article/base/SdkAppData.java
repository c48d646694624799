/*
 * Holds the process-wide app state for the SDK as a singleton installed through setInstance, with
 * settings read from and written to the "app_setting" SharedPreferences, updated from a remote
 * config JSON, and read by web views, download checks and item actions. initialize must run first:
 * it loads the stored settings and then starts the log SDK. Config and whitelist results arrive as
 * messages on a main-looper WeakHandler, which applies them, saves changed settings and keeps the
 * downloaded whitelist. Activity resume and pause calls track the current activity and stay time,
 * start a config request at most hourly, and save setting changes that dirtyFlag marks as pending.
 */
package com.ss.android.sdk.article.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ss.android.common.applog.BaseAppLog;
import com.ss.android.common.app.callback.RefreshCallback;
import com.ss.android.common.model.key.ObjectKey;
import com.ss.android.common.util.CommonUtils;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.NotifyIdList;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.account.AccountListener;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.account.model.ItemAction;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.common.activity.BaseActivity;
import com.ss.android.sdk.article.base.activity.CommentActivity;
import com.ss.android.sdk.article.base.app.AppConfig;
import com.ss.android.sdk.article.base.app.JsBridgeHandler;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.ItemCommentCallback;
import com.ss.android.sdk.article.base.app.db.DBHelper;
import com.ss.android.sdk.article.base.thread.ConfigThread;
import com.ss.android.sdk.article.base.thread.DownloadWhiteListThread;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.AppContext;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.lifecycle.tracker.ActivityTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves as the refresh, log, handler and account callback; handleMsg is the
 * WeakHandler callback, and onLoginStateChanged forwards to onConnectionChanged.
 */
public class SdkAppData implements RefreshCallback, BaseAppLog.LogListener, WeakHandler.HandlerCallback,
		AccountListener {

	private static int instanceCounter = 0;
	/**
	 * The counter starts at 0, so defaultTag wraps 0 and the counter is left at 1.
	 */
	public static final ObjectKey defaultTag = new ObjectKey(instanceCounter++);

	protected static SdkAppData sInstance;

	/**
	 * Null is rejected, so once this has run getInstance can never return null; a later call
	 * replaces the earlier instance.
	 */
	public static void setInstance(SdkAppData data) {
		if (data == null)
			throw new IllegalArgumentException("SdkAppData can not be null");
		sInstance = data;
		if (Logger.debug()) {
			Logger.d("Process", " AppData = " + sInstance.toString() + " pid = "
					+ String.valueOf(android.os.Process.myPid()));
		}
	}

	/**
	 * Throws until setInstance has been called, so callers during early startup must not reach
	 * this first.
	 */
	public static SdkAppData getInstance() {
		if (sInstance != null)
			return sInstance;
		throw new IllegalStateException("SdkAppData not init");
	}

	protected final AppContext appContextHolder;
	protected final Context appContext;

	/**
	 * Guards the pendingVersion/appliedVersion check in dispatchProgress, which runs from the main
	 * thread after a cache calculation.
	 */
	private final Object lock = new Object();

	/**
	 * Bound to the main looper, so handleMsg and every posted Runnable run on the UI thread even
	 * when a worker thread sends the message.
	 */
	protected WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);

	private final ListenerList<ProgressListener> progressListeners = new ListenerList<ProgressListener>();
	private final ListenerList<TickListener> tickListeners = new ListenerList<TickListener>();
	/**
	 * Comment Callback Listeners
	 */
	protected ListenerList<ItemCommentCallback> commentListeners =
			new ListenerList<ItemCommentCallback>();

	protected WeakReference<Activity> activityRef;

	/**
	 * Stay times are counted in seconds; resumeTime and pauseTime hold wall-clock milliseconds.
	 */
	protected long totalStayTime = 0;
	protected long stayTime = 0;
	protected volatile long resumeTime = 0, pauseTime = 0;
	/**
	 * Passed inverted to ConfigThread and set once the first successful config result arrives.
	 */
	protected boolean hasSentAppInfo;
	/**
	 * lastCheckTime is stamped when a config result is handled, lastRequestTime when a request is
	 * attempted; both gate refreshIfNetworkAvailable.
	 */
	protected long lastCheckTime = 0, lastRequestTime;
	/**
	 * noRequest blocks refreshIfNetworkAvailable and is cleared when a config result message
	 * arrives; dirtyFlag marks changes that onActivityPaused saves.
	 */
	protected boolean noRequest, initialized, dirtyFlag;

	/**
	 * The raw JSON text is kept beside the parsed list so applyConfig can detect a change by plain
	 * string comparison.
	 */
	protected String interceptUrls = "";
	protected List<String> interceptUrlList = new ArrayList<>();
	protected String downloadWhiteListJson = "";
	protected List<String> downloadWhiteList = new ArrayList<>();
	/**
	 * Set when a whitelist download starts and cleared by either download result message.
	 */
	protected boolean downloadingFlag;
	private String downloadWhiteListFileUrl;
	private String downloadWhiteListFileMd5;
	private String downloadWhiteListFileStr;
	/**
	 * Time of the last successful whitelist download; applyConfig compares against it to allow one
	 * download per day.
	 */
	private long downloadWhiteListFileTime;
	/**
	 * Parsed from downloadWhiteListFileStr and used only by isInDownloadWhiteList, separate from
	 * the config-supplied downloadWhiteList.
	 */
	protected List<String> downloadWhiteListItems = new ArrayList<>();
	protected boolean notifyEnabled = true;
	protected NotifyIdList notifyMessageIds = new NotifyIdList(10);
	private int keepNotifyCount = 0;
	private int maxNotifyCount = 0;
	private int notifyFreshPeriod = 0;
	protected long clearCacheTime = 0;
	/**
	 * dispatchProgress starts a new cache calculation only when these two differ, and copies
	 * pendingVersion into appliedVersion first.
	 */
	private int pendingVersion = 0;
	private int appliedVersion = 0;
	/**
	 * Held weakly so this long-lived singleton does not keep the calculator alive.
	 */
	private WeakReference<CacheCalculator> cacheCalculatorRef;
	/**
	 * Last calculated total; getCacheSize adds cacheSizeCounter on top of it.
	 */
	private final AtomicLong cacheSize = new AtomicLong(0);
	private boolean cacheSizeReady = false;
	protected boolean nightModeToggled = false;
	protected boolean allowHtmlVideo = true;
	protected String httpReferer = null;
	/**
	 * 2 is also the value getWebviewDestroyMode falls back to for anything outside 0 to 2.
	 */
	private int webviewDestroyMode = 2;
	private long installAppsInterval = 0, recentAppsInterval = 0;
	protected boolean shareWhenFavorShowed = false, shareWhenFavor = false;
	protected boolean shareWhenDiggBuryShowed = false;
	protected boolean shareWhenDiggBury = false;
	protected boolean hasShowLoginDlgWhenFavor = false;
	/**
	 * -1 matches what getIntValue returns for a missing key, so an absent entry resets these to
	 * their defaults.
	 */
	protected int impressionPolicy = -1;
	protected int forceJsPermission = -1;
	/**
	 * commentHintSaved mirrors the stored value so saveCommentHintShowed can skip writes that
	 * change nothing.
	 */
	protected boolean commentHintShowed = false, commentHintSaved = false;
	protected long wapLoadTimeLimitWifi = NO_TIME_LIMIT;
	protected long wapLoadTimeLimitMobile = NO_TIME_LIMIT;
	protected int appState = -1;
	private String sessionId = null;
	private String extraId = null;

	/**
	 * Does not read any settings; initialize must be called before the fields hold stored values.
	 */
	public SdkAppData(AppContext ctx) {
		appContextHolder = ctx;
		appContext = ctx.getContext();
		dataListeners = new ListenerList<DataListener>();
	}

	public void initialize(final Context context) {
		initialized = true;
		loadSettings(context);
		initSdk(context);
	}

	protected void loadSettings(Context context) {
		// Mode 0 is MODE_PRIVATE, the same file getSettingsPreferences opens.
		readSettings(context.getSharedPreferences("app_setting", 0));
	}

	/**
	 * Each default here equals the field's initial value, so a first run with an empty file leaves
	 * the object as constructed.
	 */
	protected void readSettings(SharedPreferences preferences) {
		notifyEnabled = preferences.getBoolean("notify_enabled", true);
		notifyMessageIds.fromString(preferences.getString("notify_message_ids", ""));
		keepNotifyCount = preferences.getInt("keep_notify_count", 0);
		maxNotifyCount = preferences.getInt("max_notify_count", 0);
		notifyFreshPeriod = preferences.getInt("notify_fresh_period", 0);
		clearCacheTime = preferences.getLong("clear_cache_time", clearCacheTime);
		nightModeToggled = preferences.getBoolean("night_mode_toggled", false);
		allowHtmlVideo = preferences.getBoolean("allow_html_video", true);

		interceptUrls = preferences.getString("intercept_urls", "");
		// getString can hand back null when null was stored, and length() below needs a non-null
		// string.
		if (interceptUrls == null) {
			interceptUrls = "";
		}
		// The list is cleared before parsing, so malformed JSON throws in the JSONArray
		// constructor and leaves the list empty rather than stale.
		try {
			interceptUrlList.clear();
			if (interceptUrls.length() > 0) {
				JSONArray array = new JSONArray(interceptUrls);
				fillList(array, interceptUrlList);
			}
		} catch (Exception e) {
		}

		httpReferer = preferences.getString("http_referer", null);
		webviewDestroyMode = preferences.getInt("webview_destroy_mode", 2);
		downloadWhiteListJson = preferences.getString("download_white_list", "");
		if (downloadWhiteListJson == null) {
			downloadWhiteListJson = "";
		}
		try {
			downloadWhiteList.clear();
			if (downloadWhiteListJson.length() > 0) {
				JSONArray array = new JSONArray(downloadWhiteListJson);
				fillList(array, downloadWhiteList);
			}
		} catch (Exception e) {
		}
		installAppsInterval = preferences.getLong("send_install_apps_interval", 0);
		recentAppsInterval = preferences.getLong("send_recent_apps_interval", 0);

		shareWhenFavor = preferences.getBoolean("share_when_favor", false);
		shareWhenFavorShowed = preferences.getBoolean("share_when_favor_showed", false);
		shareWhenDiggBury = preferences.getBoolean("share_when_digg_bury", false);
		shareWhenDiggBuryShowed = preferences.getBoolean("share_when_digg_bury_showed", false);
		hasShowLoginDlgWhenFavor = preferences.getBoolean("has_show_login_dlg_when_favor", false);

		impressionPolicy = preferences.getInt("impression_policy", -1);
		forceJsPermission = preferences.getInt("force_js_permission", -1);
		commentHintShowed = preferences.getBoolean("comment_hint_showed", false);
		// Starts the saved copy equal to the loaded value, so the first saveCommentHintShowed with
		// the same value writes nothing.
		commentHintSaved = commentHintShowed;
		wapLoadTimeLimitWifi = preferences.getLong("wap_load_time_limit_wifi", NO_TIME_LIMIT);
		wapLoadTimeLimitMobile = preferences.getLong("wap_load_time_limit_mobile", NO_TIME_LIMIT);
		downloadWhiteListFileUrl = preferences.getString("download_white_list_file_url", "");
		downloadWhiteListFileMd5 = preferences.getString("download_white_list_file_md5", "");
		downloadWhiteListFileStr = preferences.getString("download_white_list_file_str", "");
		downloadWhiteListFileTime = preferences.getLong("download_white_list_file_time", 0);
		// Parses the whitelist text stored from an earlier download so isInDownloadWhiteList works
		// before any new download finishes.
		parseDownloadWhiteList();
	}

	public void saveSettings(Context context) {
		// Cleared first so that changes made while the write is being prepared mark the object
		// dirty again.
		dirtyFlag = false;
		SharedPreferences.Editor editor = context.getSharedPreferences("app_setting", 0).edit();
		writeSettings(editor);
		SharedPrefsEditorCompat.apply(editor);
	}

	/**
	 * Uses the same keys as readSettings, except comment_hint_showed, which only
	 * saveCommentHintShowed writes.
	 */
	protected void writeSettings(SharedPreferences.Editor editor) {
		editor.putBoolean("notify_enabled", notifyEnabled);
		editor.putString("notify_message_ids", notifyMessageIds.toStorageString());
		editor.putInt("keep_notify_count", keepNotifyCount);
		editor.putInt("max_notify_count", maxNotifyCount);
		editor.putInt("notify_fresh_period", notifyFreshPeriod);
		editor.putLong("clear_cache_time", clearCacheTime);
		editor.putBoolean("night_mode_toggled", nightModeToggled);
		editor.putBoolean("allow_html_video", allowHtmlVideo);
		editor.putString("intercept_urls", interceptUrls);
		editor.putString("http_referer", httpReferer);
		editor.putInt("webview_destroy_mode", webviewDestroyMode);
		editor.putString("download_white_list", downloadWhiteListJson);
		editor.putLong("send_install_apps_interval", installAppsInterval);
		editor.putLong("send_recent_apps_interval", recentAppsInterval);
		editor.putBoolean("share_when_favor", shareWhenFavor);
		editor.putBoolean("share_when_favor_showed", shareWhenFavorShowed);
		editor.putBoolean("share_when_digg_bury", shareWhenDiggBury);
		editor.putBoolean("share_when_digg_bury_showed", shareWhenDiggBuryShowed);
		editor.putBoolean("has_show_login_dlg_when_favor", hasShowLoginDlgWhenFavor);
		editor.putInt("impression_policy", impressionPolicy);
		editor.putInt("force_js_permission", forceJsPermission);
		editor.putLong("wap_load_time_limit_wifi", wapLoadTimeLimitWifi);
		editor.putLong("wap_load_time_limit_mobile", wapLoadTimeLimitMobile);
		editor.putString("download_white_list_file_url", downloadWhiteListFileUrl);
		// While no whitelist text has been downloaded the stored md5 is left as it was, so after a
		// restart applyConfig sees a newly served md5 as a change again.
		if (!StringUtils.isEmpty(downloadWhiteListFileStr)) {
			editor.putString("download_white_list_file_md5", downloadWhiteListFileMd5);
		}
		editor.putString("download_white_list_file_str", downloadWhiteListFileStr);
		editor.putLong("download_white_list_file_time", downloadWhiteListFileTime);
	}

	/**
	 * @return Boolean, indicate whether has configuration to change.
	 */
	protected boolean applyConfig(JSONObject jsonObject) {
		// Missing int and long keys read as -1 through the helpers below, so each check decides
		// whether an absent key is ignored or resets the field; for example {"max_notify_count":5}
		// with 3 stored sets 5 and returns true, while an absent key gives -1 and is ignored.
		boolean updated = false;
		int intValue = 0;
		String strValue = "";
		long longValue;

		intValue = getIntValue(jsonObject, "max_notify_count");
		if (intValue > 0 && intValue != maxNotifyCount) {
			maxNotifyCount = intValue;
			updated = true;
		}
		intValue = getIntValue(jsonObject, "notify_fresh_period");
		if (intValue > 0 && intValue != notifyFreshPeriod) {
			notifyFreshPeriod = intValue;
			updated = true;
		}

		// An absent array becomes "", which differs from a non-empty stored string and clears the
		// list; fillList ignores a null array.
		try {
			JSONArray array = jsonObject.optJSONArray("intercept_urls");
			if (array != null) {
				strValue = array.toString();
			} else {
				strValue = "";
			}
			if (!strValue.equals(interceptUrls)) {
				updated = true;

				interceptUrlList.clear();
				interceptUrls = strValue;

				this.fillList(array, interceptUrlList);
			}
		} catch (Exception ignored) {
		}

		boolean booleanValue;
		// A missing key gives -1, which is non-zero, so only an explicit 0 turns HTML video off.
		booleanValue = getIntValue(jsonObject, "allow_html_video") != 0;
		if (booleanValue != allowHtmlVideo) {
			allowHtmlVideo = booleanValue;
			updated = true;
		}

		// A missing key sets httpReferer to null, and getHttpReferer then returns its built-in
		// default.
		strValue = jsonObject.optString("http_referer", null);
		if (!CommonUtils.isEqual(strValue, httpReferer)) {
			httpReferer = strValue;
			updated = true;
		}

		intValue = getIntValue(jsonObject, "webview_destroy_mode");
		// Negative values, including the -1 of a missing key, are ignored; values above 2 are
		// stored but getWebviewDestroyMode maps them to 2.
		if (intValue != webviewDestroyMode && intValue >= 0) {
			webviewDestroyMode = intValue;
			updated = true;
		}

		try {
			JSONArray array = jsonObject.optJSONArray("download_white_list");
			if (array != null) {
				strValue = array.toString();
			} else {
				strValue = "";
			}
			if (!strValue.equals(downloadWhiteListJson)) {
				updated = true;

				downloadWhiteList.clear();
				downloadWhiteListJson = strValue;

				this.fillList(array, downloadWhiteList);
			}
		} catch (Exception ignored) {
		}

		// optLong defaults to 0 here, so a missing key resets the interval to 0 rather than
		// leaving it unchanged.
		longValue = jsonObject.optLong("send_install_apps_interval", 0);
		if (longValue >= 0 && longValue != installAppsInterval) {
			installAppsInterval = longValue;
			updated = true;
		}
		longValue = jsonObject.optLong("send_recent_apps_interval", 0);
		if (longValue >= 0 && longValue != recentAppsInterval) {
			recentAppsInterval = longValue;
			updated = true;
		}

		intValue = getIntValue(jsonObject, "repost_favor");
		// This only switches sharing on; no config value turns it off again.
		if (!shareWhenFavor && intValue == 1) {
			shareWhenFavor = true;
			updated = true;
		}
		// No range check: a missing key sets -1, the same as the default.
		intValue = getIntValue(jsonObject, "impression_policy");
		if (intValue != impressionPolicy) {
			impressionPolicy = intValue;
			updated = true;
		}
		intValue = getIntValue(jsonObject, "force_js_permission");
		if (intValue != forceJsPermission) {
			forceJsPermission = intValue;
			updated = true;
		}
		// A missing key gives -1, which equals NO_TIME_LIMIT.
		longValue = getLongValue(jsonObject, "wap_load_time_limit_wifi");
		if (longValue != wapLoadTimeLimitWifi) {
			wapLoadTimeLimitWifi = longValue;
			updated = true;
		}
		longValue = getLongValue(jsonObject, "wap_load_time_limit_mobile");
		if (longValue != wapLoadTimeLimitMobile) {
			wapLoadTimeLimitMobile = longValue;
			updated = true;
		}
		// optString(key) yields "" for a missing key, so an absent URL clears the stored one.
		strValue = getStringValue(jsonObject, "download_white_list_file_url");
		if (!StringUtils.equal(strValue, downloadWhiteListFileUrl)) {
			downloadWhiteListFileUrl = strValue;
			updated = true;
		}
		strValue = getStringValue(jsonObject, "download_white_list_file_md5");
		long currentTime = System.currentTimeMillis();
		// When the download is refused inside the 86,400,000 ms window the new md5 is not stored,
		// so the next config retries; for example, last download at T, new md5 at T+10h is
		// skipped, at T+25h it is stored and a download starts.
		if (!StringUtils.equal(strValue, downloadWhiteListFileMd5)) {
			//限制每天更新一次
			if (currentTime - downloadWhiteListFileTime > 86400000L) {
				downloadWhiteListFileMd5 = strValue;
				refreshDownloadWhiteList();

				updated = true;
			}
		}

		return updated;
	}

	/**
	 * -1 is the shared "absent" value that the callers' range checks rely on.
	 */
	protected int getIntValue(JSONObject jsonObject, String key) {
		return jsonObject.optInt(key, -1);
	}

	protected String getStringValue(JSONObject jsonObject, String key) {
		return jsonObject.optString(key);
	}

	protected long getLongValue(JSONObject jsonObject, String key) {
		return jsonObject.optLong(key, -1);
	}

	/**
	 * Appends without clearing, so callers clear the target list first; empty strings are skipped
	 * and a null array adds nothing.
	 */
	private void fillList(JSONArray jsonArray, List<String> list) {

		if (jsonArray != null) {
			int size = jsonArray.length();
			for (int i = 0; i < size; ++i) {
				String val = jsonArray.optString(i);
				if (val != null && val.length() > 0) {
					list.add(val);
				}
			}
		}
	}

	protected void initSdk(final Context context) {
		AppLogManager.init(context);
	}

	/**
	 * Queues the refresh on the main looper, where handleMsg's 102 case runs it.
	 */
	public void scheduleRefresh() {
		handler.sendEmptyMessage(102);
	}

	@Override
	public void handleMsg(final Message msg) {
		switch (msg.what) {
			case 102:
				// The popup is shown while an activity is alive or within 20,000 ms of the last
				// pause; ticks are dispatched in either case.
				Activity act = activityRef != null ? activityRef.get() : null;

				boolean canShow = act != null || (System.currentTimeMillis() - pauseTime < 20000L);
				if (canShow) {
					ActivityPopupManager.getInstance(appContext).show();
				}

				dispatchTicks();
				break;
			case 106:
				downloadingFlag = false;
				// Only a String result is stored: it is parsed, time-stamped and committed
				// synchronously as two keys, without rewriting the other settings.
				if (msg.obj instanceof String) {
					downloadWhiteListFileStr = (String) msg.obj;
					parseDownloadWhiteList();
					downloadWhiteListFileTime = System.currentTimeMillis();

					SharedPreferences.Editor editor = getSettingsPreferences(appContext).edit();
					editor.putString("download_white_list_file_str", downloadWhiteListFileStr);
					editor.putLong("download_white_list_file_time", downloadWhiteListFileTime);
					editor.commit();
				}
				break;
			case 107:
				downloadingFlag = false;
				break;
			// noRequest is cleared even when obj is not a result, so a failed request does not
			// block later refreshes.
			case 10008:
				noRequest = false;
				if (msg.obj instanceof ConfigThread.Result) {
					onRemoteConfigResult((ConfigThread.Result) msg.obj);
				}
				break;
		}
	}

	/**
	 * Requests at most once per hour after a handled result and at most once per two minutes per
	 * attempt; both stamps start at 0, so the first resume qualifies, and a resume 60 s after an
	 * attempt is refused.
	 */
	public void refreshIfNetworkAvailable(final Activity activity) {
		long time = System.currentTimeMillis();
		if (activity == null || noRequest) {
			return;
		}

		if (time - lastCheckTime > 60 * 60 * 1000 && time - lastRequestTime > 120 * 1000) {
			// Stamped before the network check, so an offline attempt still waits two minutes
			// before the next try.
			lastRequestTime = time;
			if (NetworkUtils.isNetworkAvailable(activity)) {
				new ConfigThread(appContext, handler, !hasSentAppInfo).execute();
			}
		}
	}

	protected void onRemoteConfigResult(final ConfigThread.Result result) {
		// Stamped whether or not the request succeeded, which starts the one-hour wait in
		// refreshIfNetworkAvailable.
		lastCheckTime = System.currentTimeMillis();
		boolean dirty = false;
		if (result.success && !hasSentAppInfo) {
			dirty = true;
			hasSentAppInfo = true;
		}

		if (result.config != null) {
			if (applyConfig(result.config)) {
				dirty = true;
			}
		}

		// Settings are written only when the first success or a config change altered something.
		if (dirty) {
			saveSettings(appContext);
		}
	}

	public void onActivityResumed(final Activity activity) {
		long time = System.currentTimeMillis();

		activityRef = new WeakReference<Activity>(activity);
		resumeTime = time;
		// A gap over 180,000 ms since the last pause starts a new stay, while totalStayTime keeps
		// accumulating.
		if (time - pauseTime > 1000 * 60 * 3) {
			stayTime = 0;
		}
		if (Logger.debug()) {
			Logger.i("LocationHelper", "BaseAppData onActivityResumed tryRefreshLocation()");
		}
		refreshIfNetworkAvailable(activity);
		ActivityTracker.getInstance(activity).flush();
		ActivityPopupManager.onActivityResumed(activity);
	}

	public void onActivityPaused(final Activity activity) {
		long time = System.currentTimeMillis();
		Activity curActivity = null;
		if (activityRef != null) {
			curActivity = activityRef.get();
		}

		// Seconds added for this stay: 5 when the paused activity is not the tracked one,
		// otherwise the elapsed time, with 2 used when under a second; resume at 10,000 ms and
		// pause at 10,800 ms gives 0, so 2, while pause at 40,000 ms gives 30.
		long temp = 5;
		if (curActivity != null && curActivity == activity) {
			temp = (time - resumeTime) / 1000;
			if (temp <= 0) {
				temp = 2;
			}
		}
		totalStayTime += temp;
		stayTime += temp;

		pauseTime = time;
		if (activityRef != null) {
			// Cleared so getCurrentActivity returns null and the 102 case uses the 20-second pause
			// window until the next resume.
			activityRef.clear();
		}

		// Saves changes such as setNightMode that were only marked dirty, using the paused
		// activity as the Context.
		if (dirtyFlag) {
			saveSettings(activity);
			dirtyFlag = false;
		}
	}

	public Activity getCurrentActivity() {
		if (activityRef != null) {
			return activityRef.get();
		}
		return null;
	}

	public int getAppState() {
		return appState;
	}

	public void setAppState(int appState) {
		this.appState = appState;
	}

	/**
	 * The calculated total plus whatever has been added to the shared counter since that
	 * calculation.
	 */
	public long getCacheSize() {
		return cacheSize.get() + cacheSizeCounter.get();
	}

	void dispatchTicks() {
		for (TickListener listener : tickListeners) {
			if (listener != null) {
				listener.onTick();
			}
		}
	}

	/**
	 * Reports the current version and total to listeners, then starts a calculation if a newer
	 * version is pending; the thread posts refreshRunnable, which calls this again and reports the
	 * new total, and if the calculator has been collected the version still advances but no thread
	 * starts.
	 */
	void dispatchProgress() {
		long total = getCacheSize();
		for (ProgressListener listener : progressListeners) {
			if (listener != null) {
				listener.onProgress(appliedVersion, total);
			}
		}

		synchronized (lock) {
			if (pendingVersion != appliedVersion) {
				appliedVersion = pendingVersion;
				CacheCalculator calculator =
						cacheCalculatorRef != null ? cacheCalculatorRef.get() : null;
				if (calculator == null) {
					return;
				}
				CacheSizeThread thread = new CacheSizeThread(calculator);
				thread.start();
			}
		}
	}

	/**
	 * Each RGB row keeps its channel and adds -90 while alpha is unchanged, so a channel of 200
	 * becomes 110 and anything below 90 clamps to 0.
	 */
	protected static final ColorFilter nightColorFilter = new ColorMatrixColorFilter(new float[] {
			1.00f, 0.00f, 0.0f, 0, -90,
					0.00f, 1.00f, 0, 0, -90,
					0.00f, 0.00f, 1.0f, 0, -90,
					0.0f, 0.0f, 0.0f, 1, 0 });

	protected static PorterDuffColorFilter porterDuffFilter = null;

	public static boolean sGlobalFlag = false;

	protected boolean useThemedDialog() {
		return true;
	}

	/**
	 * Subclasses that return false from useThemedDialog get a plain builder that ignores night
	 * mode.
	 */
	public AlertDialog.Builder createDialogBuilder(Context context) {
		if (!useThemedDialog()) {
			return new AlertDialog.Builder(context);
		}
		return AppUtil.createAlertDialogBuilder(context, nightModeToggled);
	}

	public boolean isNightMode() {
		return nightModeToggled;
	}

	/**
	 * Only marks the setting dirty; it is written on the next activity pause.
	 */
	public void setNightMode(boolean night) {
		nightModeToggled = night;
		dirtyFlag = true;
	}

	public AppContext getAppContext() {
		if (appContextHolder == null) {
			Logger.e("AppData", "appContxt not init");
			throw new IllegalStateException("appContxt not init");
		}
		return appContextHolder;
	}

	// ==================================================================
	// inner class
	// ==================================================================
	public interface TickListener {
		void onTick();
	}

	public interface ProgressListener {
		void onProgress(int version, long cacheSize);
	}

	/** Cache size added on top of the last calculated size, reset when a calculation finishes. */
	public static final AtomicLong cacheSizeCounter = new AtomicLong();

	/**
	 * Runs the calculator off the main thread, publishes the total, resets the shared counter,
	 * then posts back so listeners are told on the main thread.
	 */
	class CacheSizeThread extends Thread {

		final CacheCalculator calculator;

		public CacheSizeThread(CacheCalculator calculator) {
			super("CacheSizeThread");
			this.calculator = calculator;
		}

		@Override
		public void run() {
			long time = System.currentTimeMillis();
			long total = calculator.calculate();
			time = System.currentTimeMillis() - time;
			Logger.d("SdkAppData", "calculate cache size time: " + time);
			// Both values are set before the post, so the dispatchProgress that follows reads the
			// new total.
			cacheSizeReady = true;
			cacheSize.set(total);
			cacheSizeCounter.set(0);

			handler.post(refreshRunnable);
		}
	}

	/**
	 * Bridges the calculation thread back to the main looper through handler.
	 */
	private final Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			dispatchProgress();
		}
	};

	// ==================================================================
	// callback
	// ==================================================================
	public interface DataListener {
		void onGroupDeleted(SpipeItem item);

		void onGroupUpdate(SpipeItem item);

		void onAdDeleted(long groupId);
	}

	public final ListenerList<DataListener> dataListeners;

	public boolean isTestMode() {
		return false;
	}

	/**
	 * The user agent is changed only when non-empty, so otherwise the WebView keeps its own.
	 */
	public void setUserAgent(WebView webView) {
		if (webView != null) {
			String ua = getUserAgent(webView.getContext(), webView);
			if (!StringUtils.isEmpty(ua)) {
				webView.getSettings().setUserAgentString(ua);
			}
		}
	}

	public String getUserAgent(Context context, WebView webView) {
		String orig = AppUtil.getUserAgent(context, webView);
		return orig != null ? orig : "";
	}

	public JsBridgeHandler createAppDataHelper(Context context) {
		return new JsBridgeHandler(this, context);
	}

	public boolean isAllowHtmlVideo() {
		return allowHtmlVideo;
	}

	public boolean isInterceptedUrl(final String url) {
		if (url == null) {
			return false;
		}
		if (AppUtil.isHttpUrl(url)) {
			return false;
		}
		for (String interceptUrl : interceptUrlList) {
			if (url.startsWith(interceptUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null stored referer, including one cleared by a config without the key, falls back to a
	 * fixed default.
	 */
	public String getHttpReferer() {
		if (httpReferer == null) {
			return "http://nativeapp.example";
		}
		return httpReferer;
	}

	public int getWebviewDestroyMode() {
		if (webviewDestroyMode == 1 || webviewDestroyMode == 0
				|| webviewDestroyMode == 2) {
			return webviewDestroyMode;
		}
		return 2;
	}

	private static final long NO_TIME_LIMIT = -1;

	/**
	 * An empty URL is allowed but an empty list denies every non-empty URL; otherwise the URL's
	 * host must match an entry.
	 */
	public boolean isDownloadAllowed(String url) {
		if (StringUtils.isEmpty(url)) {
			return true;
		}

		if (this.downloadWhiteList.isEmpty()) {
			return false;
		}
		for (String iterator : downloadWhiteList) {
			if (hostMatches(url, iterator)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-insensitive match on the whole host or a subdomain: entry "example.com" matches
	 * "example.com" and "cdn.example.com" but not "badexample.com"; a URL with no host never
	 * matches.
	 */
	private static boolean hostMatches(String url, String entry) {
		String host = Uri.parse(url).getHost();
		if (host == null || StringUtils.isEmpty(entry)) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		entry = entry.toLowerCase(Locale.US);
		return host.equals(entry) || host.endsWith("." + entry);
	}

	public static ColorFilter getNightColorFilter() {
		return nightColorFilter;
	}

	public static PorterDuffColorFilter getPorterDuffFilter() {
		return porterDuffFilter;
	}

	public boolean isSwipeEnabled() {
		return true;
	}

	public boolean isBackEnabled() {
		return true;
	}

	/** The fragment BrowserActivity hosts; hosts with their own browser page override this. */
	public com.ss.android.sdk.article.base.app.BrowserFragment createBrowserFragment() {
		return new com.ss.android.sdk.article.base.app.BrowserFragment();
	}

	public AppConfig createAppConfig() {
		return new AppConfig();
	}

	public void onConnectionChanged(boolean connected, int state) {
	}

	@Override
	public void onLoginStateChanged(boolean success, int messageId) {
		onConnectionChanged(success, messageId);
	}

	public boolean shouldHandleAction(int action, String webviewUrl) {
		return true;
	}

	/**
	 * Destroy mode 2, including the fallback for out-of-range values, gives view mode 1; modes 0
	 * and 1 give 0.
	 */
	public int getWebViewMode() {
		return getWebviewDestroyMode() == 2 ? 1 : 0;
	}

	public Class<? extends BaseActivity> getActivityClass() {
		return null;
	}

	public DBHelper getItemActionHandler(ItemType itemType) {
		return null;
	}

	/**
	 * Actions 18 and 19 also go to onItemEvent before saving; item must not be null because its
	 * type is read to pick the DB handler.
	 */
	public void onItemAction(final int action, final long adId, final SpipeItem item) {
		if (action == 18 || action == 19) {
			onItemEvent(action, item);
		}

		final DBHelper handler = getItemActionHandler(item.mItemType);
		if (handler != null) {
			handler.saveItemAction(action, adId, item);
		}
	}

	public void onItemActionWithFlag(final int action, final long adId, final SpipeItem item,
			boolean isAd) {
		if (action == 18 || action == 19) {
			onItemEvent(action, item);
		}

		final DBHelper handler = getItemActionHandler(item.mItemType);
		if (handler != null) {
			handler.saveItemActionWithFlag(action, adId, item, isAd);
		}
	}

	protected void onItemEvent(int action, final SpipeItem item) {

	}

	/**
	 * Account-level actions look up the handler with a null item type.
	 */
	public void onAccountAction(ItemAction action, SpipeItem item) {
		final DBHelper handler = getItemActionHandler(null);
		if (handler != null) {
			handler.saveActionWithItem(action, item);
		}
	}

	public void onAccountChanged(ItemAction action) {
		final DBHelper handler = getItemActionHandler(null);
		if (handler != null) {
			handler.saveTargetAction(action);
		}
	}

	public boolean isShareWhenDiggBury() {
		return shareWhenDiggBury;
	}

	public boolean isShareWhenFavor() {
		return shareWhenFavor;
	}

	public boolean isShareWhenFavorShowed() {
		return shareWhenFavorShowed;
	}

	/**
	 * These setters write their key at once, unlike setNightMode, which waits for the dirty flag.
	 */
	public void setShareWhenFavor(Context context, boolean shareWhenFavor) {
		this.shareWhenFavor = shareWhenFavor;
		SharedPreferences.Editor editor = getSettingsPreferences(context).edit();
		editor.putBoolean("share_when_favor", this.shareWhenFavor);
		SharedPrefsEditorCompat.apply(editor);
	}

	public void setShareWhenFavorShowed(Context context, boolean shown) {
		shareWhenFavorShowed = shown;
		SharedPreferences.Editor editor = getSettingsPreferences(context).edit();
		editor.putBoolean("share_when_favor_showed", shareWhenFavorShowed);
		SharedPrefsEditorCompat.apply(editor);
	}

	public boolean isLoginDlgShownWhenFavor() {
		return hasShowLoginDlgWhenFavor;
	}

	/**
	 * Writes through the application context, so no Context argument is needed.
	 */
	public void setLoginDlgShownWhenFavor(boolean shown) {
		hasShowLoginDlgWhenFavor = shown;
		SharedPreferences.Editor editor = getSettingsPreferences(appContext).edit();
		editor.putBoolean("has_show_login_dlg_when_favor", hasShowLoginDlgWhenFavor);
		SharedPrefsEditorCompat.apply(editor);
	}

	protected SharedPreferences getSettingsPreferences(Context context) {
		return context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
	}

	public long getInstallAppsInterval() {
		return installAppsInterval;
	}

	public long getRecentAppsInterval() {
		return recentAppsInterval;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setExtraId(String extraId) {
		this.extraId = extraId;
	}

	public String getExtraId() {
		return extraId;
	}

	public String getDefaultId() {
		return null;
	}

	/**
	 * Only a positive value forces permission; the default -1 does not.
	 */
	public boolean isJsPermissionForced() {
		return forceJsPermission > 0;
	}

	public long getWapLoadTimeLimitWifi() {
		return wapLoadTimeLimitWifi;
	}

	public long getWapLoadTimeLimitMobile() {
		return wapLoadTimeLimitMobile;
	}

	public static long parseTimeLimit(String value) {
		if (StringUtils.isEmpty(value)) {
			return NO_TIME_LIMIT;
		}

		return NO_TIME_LIMIT;
	}

	public void addDataListener(DataListener listener) {
		dataListeners.add(listener);
	}

	public void removeDataListener(DataListener listener) {
		dataListeners.remove(listener);
	}

	public boolean isPreloadDisabled() {
		return false;
	}

	public boolean isImageLoadDisabled() {
		return false;
	}

	public boolean isTitleBarVisible() {
		return true;
	}

	public boolean isToolbarVisible() {
		return true;
	}

	public boolean isCommentHintShowed() {
		return commentHintShowed;
	}

	/**
	 * Marks the object dirty but does not touch commentHintSaved.
	 */
	public void setCommentHintShowed(boolean showed) {
		commentHintShowed = showed;
		dirtyFlag = true;
	}

	/**
	 * Writes the key only when the value differs from the last one read or saved.
	 */
	public void saveCommentHintShowed(Context context, boolean showed) {
		commentHintShowed = showed;
		if (commentHintShowed == commentHintSaved) {
			return;
		}
		commentHintSaved = commentHintShowed;
		SharedPreferences.Editor editor = getSettingsPreferences(context).edit();
		editor.putBoolean("comment_hint_showed", commentHintSaved);
		SharedPrefsEditorCompat.apply(editor);
	}

	public CommentActivity.CommentFactory getActivityPopup(Activity activity) {
		return null;
	}

	public SpipeItem getSpipeItemByType(ArticleItem item, ItemType itemType) {
		return null;
	}

	/**
	 * Every non-null listener receives the new comment state.
	 */
	public void onCommentAdded(SpipeItem spipeItem, CommentData commentData) {
		for (ItemCommentCallback listener : commentListeners) {
			if (listener != null) {
				listener.setItemState(spipeItem, commentData);
			}
		}
	}

	/**
	 * The first non-null answer from the listeners wins; a null item returns null without asking
	 * any listener.
	 */
	public CommentData getCommentFor(SpipeItem spipeItem) {
		if (spipeItem == null) {
			return null;
		}
		for (ItemCommentCallback listener : commentListeners) {
			if (listener != null) {
				CommentData commentData = listener.getItemState(spipeItem);
				if (commentData != null) {
					return commentData;
				}
			}
		}
		return null;
	}

	public String transformUrl(String url) {
		return url;
	}

	public WebViewClient getWebViewClient() {
		return null;
	}

	public void refreshDownloadWhiteList() {
		if (downloadingFlag && StringUtils.isEmpty(downloadWhiteListFileUrl)) {
			return;
		}
		// The flag is cleared by either download result message handled in handleMsg.
		downloadingFlag = true;
		DownloadWhiteListThread downloadWhiteListThread =
				new DownloadWhiteListThread(appContext, handler, downloadWhiteListFileUrl);
		downloadWhiteListThread.execute();
	}

	/**
	 * Empty text, malformed JSON or an empty array leave the previous items in place; only a
	 * non-empty array replaces them.
	 */
	private void parseDownloadWhiteList() {
		if (!StringUtils.isEmpty(downloadWhiteListFileStr)) {
			try {
				JSONArray array = new JSONArray(downloadWhiteListFileStr);
				if (array != null) {
					if (array.length() > 0) {
						this.downloadWhiteListItems.clear();
						fillList(array, downloadWhiteListItems);
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Unlike isDownloadAllowed, which denies all when its config list is empty, this check allows
	 * everything when the downloaded list is empty.
	 */
	public boolean isInDownloadWhiteList(String url) {
		//白名单不存在,不判断白名单(默认允许下载)
		if (this.downloadWhiteListItems == null || this.downloadWhiteListItems.isEmpty()) {
			return true;
		}

		//白名单存在

		if (StringUtils.isEmpty(url)) {
			return true;
		}

		// Uses the same host or subdomain rule as isDownloadAllowed.
		for (String iterator : downloadWhiteListItems) {
			if (hostMatches(url, iterator)) {
				return true;
			}
		}
		return false;
	}
}

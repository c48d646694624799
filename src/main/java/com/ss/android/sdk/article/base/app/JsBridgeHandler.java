/*
 * Connects a WebView page's JavaScript to native actions through two routes: bridge-scheme URLs
 * handed to postLocalEvent (or to handleLegacyUrl below API 17), and a Base64 JSON message queue
 * that the page returns through a setresult URL. Both routes post Messages to a WeakHandler on the
 * main looper, so handleUri and handleJsMessage always run on the UI thread. Each call is gated by
 * whether the page host is trusted, by a per-host AdConfig obtained through the "config" call, and
 * by fixed public, protected and legacy method lists. Results go back to the page as callback or
 * event JSON loaded through a javascript: URL. Config loads that finish later are delivered by
 * notifyJsConfigLoaded to every live instance, and all UI objects are held weakly, so each use has
 * to cope with null.
 */
package com.ss.android.sdk.article.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.WebViewLoadCompat;
import com.ss.android.common.util.IntentUtils;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.AppContext;
import com.ss.android.sdk.common.activity.BaseActivity;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.lifecycle.event.EventLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the handler callback so that queued bridge work arrives in handleMsg on the main
 * thread. Every constructed instance registers itself in the static instances list.
 */
public class JsBridgeHandler implements WeakHandler.HandlerCallback {
    private static final String TAG = JsBridgeHandler.class.getSimpleName();

    /**
     * MSG_BRIDGE_URI carries a parsed Uri from postLocalEvent, and MSG_BRIDGE_JS carries a
     * JsMessage from parseMessageQueue.
     */
    private static final int MSG_BRIDGE_URI = 10;
    private static final int MSG_BRIDGE_JS = 11;

    /**
     * Keys of the JSON envelope exchanged with the page: parseMessageQueue reads the type and
     * callback id from them, and sendCallback and sendEvent write them.
     */
    private static final String KEY_MSG_TYPE = "__msg_type";
    private static final String KEY_CALLBACK_ID = "__callback_id";
    private static final String KEY_PARAMS = "__params";
    private static final String KEY_EVENT_ID = "__event_id";

    /**
     * One decoded entry of the page's queue. handleJsMessage acts only when type is "call", and
     * apiVersion chooses between the config-based and the legacy permission checks; it is 0 when
     * the entry omits it, because optInt defaults to 0.
     */
    public static class JsMessage {
        public String type;
        public String callbackId;
        public String func;
        public JSONObject params;

        public int apiVersion;

        protected JsMessage() {}
    }

    public static class ShareData {
        public String platform;
        public String title;
        public String desc;
        public String image;
        public String url;

        /**
         * Does nothing on null params. It throws JSONException when platform or title is missing,
         * because getString is used for them, while the other fields fall back to empty strings
         * through optString.
         */
        public void readFromJson(JSONObject params) throws JSONException {
            if (params == null) {
                return;
            }

            platform = params.getString("platform");
            title = params.getString("title");
            desc = params.optString("desc");
            image = params.optString("image");
            url = params.optString("url");
        }
    }

    /**
     * Walked by notifyJsConfigLoaded to hand asynchronously loaded configs to each handler; null
     * entries are skipped in that loop.
     */
    protected static ListenerList<JsBridgeHandler> instances = new ListenerList<JsBridgeHandler>();
    /**
     * Only the keys are read, by isAllowedUri; the Boolean values are never consulted. A
     * concurrent map is used because postLocalEvent, a JavascriptInterface method, can run off the
     * main thread.
     */
    protected static Map<String, Boolean> allowedHosts;
    static {
        allowedHosts = new ConcurrentHashMap<String, Boolean>();
        allowedHosts.put("log_event", Boolean.TRUE);
        allowedHosts.put("download_app", Boolean.TRUE);
        allowedHosts.put("disable_swipe", Boolean.TRUE);
        allowedHosts.put("view_image_list", Boolean.TRUE);
        allowedHosts.put("close_current_page", Boolean.TRUE);
        allowedHosts.put("private", Boolean.TRUE);
        allowedHosts.put("dispatch_message", Boolean.TRUE);
    }

    /**
     * Broadcasts a finished config load. Only the instance whose pendingKey equals key and that
     * still has a pending callback id replies.
     */
    static void notifyJsConfigLoaded(String key, AdConfig config, String host) {
        if (Logger.debug()) {
            Logger.d(TAG, "onJsConfigLoaded " + key);
        }

        for (JsBridgeHandler bridge : instances) {
            if (bridge != null) {
                bridge.onJsConfigLoaded(key, config, host);
            }
        }

    }

    /**
     * Completes a config call that resolveJsConfig deferred. The pending state is cleared before
     * the URL checks, so if the page has left HTTP or moved to another host, no callback is sent
     * for that request. Code is 1 when config is non-null and 0 otherwise, and the config is
     * stored for later calls from that host.
     */
    private void onJsConfigLoaded(String key, AdConfig config, String host) {
        if (key == null || !key.equals(pendingKey) || StringUtils.isEmpty(pendingCallbackId)) {
            return;
        }

        String callbackId = pendingCallbackId;
        pendingKey = null;
        pendingCallbackId = null;

        WebView webView = getWebView();
        String url = webView != null ? webView.getUrl() : null;
        if (StringUtils.isEmpty(url) || !AppUtil.isHttpUrl(url)) {
            return;
        }

        try {
            Uri uri = Uri.parse(url);
            String curHost = uri.getHost();
            // Comparing against the host the config was loaded for keeps a config fetched for one
            // site from being applied to a page that has since navigated elsewhere.
            if (curHost != null && curHost.equals(host)) {
                JSONObject result = new JSONObject();
                result.put("code", config != null ? 1 : 0);
                jsConfig = config;
                jsConfigHost = curHost;
                sendCallback(callbackId, result);
            }
        } catch (Exception e) {}
    }

    public static boolean isApiLevel17Plus() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /**
     * Supplies the dialog builder, the current activity, the app context and the forced-permission
     * flag that handleJsMessage consults.
     */
    protected SdkAppData host;
    protected WeakReference<Context> contextRef;
    protected WeakReference<WebView> webViewRef;
    protected WeakReference<Fragment> fragmentRef;
    protected WeakReference<ImageListListener> imageListenerRef;
    protected WeakReference<AlertDialog> dialogRef;

    protected Handler handler;
    /**
     * Stays null when the handler was built with a null context; resolveJsConfig then always
     * answers code 0.
     */
    protected AdConfigManager configManager;

    /**
     * The handler is bound to the main looper regardless of the calling thread, which is what
     * moves bridge work off JavaScript-interface threads.
     */
    public JsBridgeHandler(SdkAppData host, Context context) {
        this.host = host;
        this.contextRef = new WeakReference<Context>(context);
        this.handler = new WeakHandler(Looper.getMainLooper(), this);
        if (context != null) {
            configManager = AdConfigManager.getInstance(context);
        }
        instances.add(this);
    }

    /**
     * Methods that any untrusted page may call without a config. Subclasses add to these lists by
     * overriding, and the overrides must be in place before getAllowedMethods first caches a type.
     */
    protected void addPublicMethods(List<String> funcs) {
        funcs.add("config");
        funcs.add("appInfo");
        funcs.add("login");
        funcs.add("close");
        funcs.add("gallery");
    }

    protected void addProtectedMethods(List<String> funcs) {
        funcs.add("isAppInstalled");
        funcs.add("share");
        funcs.add("open");
        funcs.add("openThirdApp");
        funcs.add("copyToClipboard");
    }

    /**
     * Methods allowed for untrusted pages that call with apiVersion below 2 while permissions are
     * not forced.
     */
    protected void addLegacyMethods(List<String> funcs) {
        funcs.add("isAppInstalled");
        funcs.add("appInfo");
        funcs.add("login");
        funcs.add("share");
        funcs.add("open");
        funcs.add("close");
        funcs.add("gallery");
    }

    /**
     * Builds the list for "public", "protected" or "legacy" on first request and caches it in
     * apiLists. Any other type gets a fresh empty list that is not cached, so unknown types never
     * allow anything.
     */
    protected List<String> getAllowedMethods(String type) {
        List<String> funcs = apiLists.get(type);
        if (funcs != null) {
            return funcs;
        }

        boolean recorded = false;
        funcs = new ArrayList<String>();
        if ("public".equals(type)) {
            recorded = true;
            addPublicMethods(funcs);
        } else if ("protected".equals(type)) {
            recorded = true;
            addProtectedMethods(funcs);
        } else if ("legacy".equals(type)) {
            recorded = true;
            addLegacyMethods(funcs);
        }

        if (recorded) {
            apiLists.put(type, funcs);
        }

        return funcs;
    }

    /**
     * Only handleAppInfo uses this list, to fill supportList.
     */
    protected void addRestrictedMethods(List<String> funcs) {
        funcs.add("isAppInstalled");
        funcs.add("appInfo");
        funcs.add("open");
        funcs.add("close");
        funcs.add("gallery");
    }

    /**
     * A null webView still creates a reference; its get returns null, and getWebView treats that
     * as no view.
     */
    public void setWebView(WebView webView) {
        this.webViewRef = new WeakReference<WebView>(webView);
    }

    public void setFragment(Fragment fragment) {
        if (fragment != null) {
            fragmentRef = new WeakReference<Fragment>(fragment);
        } else {
            fragmentRef = null;
        }
    }

    public void setImageListener(ImageListListener listener) {
        imageListenerRef = null;
        if (listener != null) {
            imageListenerRef = new WeakReference<ImageListListener>(listener);
        }
    }

    /**
     * Accepts only the bridge scheme with a host present in allowedHosts; any other scheme or
     * host, or a parse failure, returns false.
     */
    public boolean isAllowedUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        try {
            String scheme = uri.getScheme();
            if (!"bytedance".equals(scheme)) {
                return false;
            }

            String host = uri.getHost();
            if (!allowedHosts.containsKey(host)) {
                return false;
            }

            return true;
        } catch (Exception e) {}

        return false;
    }

    /**
     * From API 17 on this returns at once. Below that, bridge-scheme URLs go through the same
     * checks as postLocalEvent.
     */
    public void handleLegacyUrl(String url) {
        if (isApiLevel17Plus()) {
            return;
        }

        if (url == null || !url.startsWith("bytedance://")) {
            return;
        }

        postLocalEvent(url);
    }

    /**
     * Can be called by page script. It validates the URI and then posts it to the handler, so
     * handleUri runs later on the main thread; true means the URI was queued, not that it was
     * handled. It returns false when host is null, the URL is empty or the URI is refused.
     */
    @JavascriptInterface
    public boolean postLocalEvent(String url) {
        Logger.d(TAG, "reportLocalEvent: " + url);

        if (host == null) {
            return false;
        }

        if (StringUtils.isEmpty(url)) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            if (!this.isAllowedUri(uri)) {
                return false;
            }

            Message msg = handler.obtainMessage(MSG_BRIDGE_URI);
            msg.obj = uri;
            handler.sendMessage(msg);
            return true;
        } catch (Exception e) {
            // failed to parse into uri, maybe not a url
            return false;
        }
    }

    /**
     * Exceptions are swallowed per message, so one bad message never stops later ones from being
     * processed.
     */
    @Override
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }

        switch(msg.what) {
            case MSG_BRIDGE_URI:
                try {
                    Uri uri = null;

                    if (msg.obj instanceof Uri) {
                        uri = (Uri) msg.obj;
                    }

                    if (uri != null) {
                        handleUri(uri);
                    }
                } catch (Exception e) {

                }
                break;
            case MSG_BRIDGE_JS:
                if (msg.obj instanceof JsMessage) {
                    try {
                        handleJsMessage((JsMessage)msg.obj);
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The onBeforeClose hook runs even when the context is gone. The page is finished only when
     * the context is a BaseActivity accepted by isBrowserActivity that is active and not already
     * finishing.
     */
    private void closeCurrentPage(JSONObject data) {
        onBeforeClose(data);

        Context context;
        if (contextRef != null) {
            context = contextRef.get();
        } else {
            context = null;
        }
        if (context == null) {
            return;
        }
        if (context instanceof BaseActivity && isBrowserActivity(context)) {
            BaseActivity activity = (BaseActivity) context;
            if (activity.isActive() && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    protected void onBeforeClose(JSONObject data) {}

    /**
     * Override point for subclasses whose browser screen is a different activity class.
     */
    protected boolean isBrowserActivity(Context context) {
        return context instanceof com.ss.android.sdk.article.base.activity.BrowserActivity;
    }

    /**
     * Dispatches on the URI host. Any failure is logged and dropped, so a malformed query never
     * propagates back to postLocalEvent's caller.
     */
    public void handleUri(Uri uri) {
        try {
            String host = uri.getHost();

            if ("log_event".equals(host)) {

                String category = uri.getQueryParameter("category");
                String tag = uri.getQueryParameter("tag");
                String label = uri.getQueryParameter("label");

                // Missing or non-numeric value and ext_value fall back to 0, because parse
                // failures are ignored.
                long value = 0;
                try {
                    value = Long.parseLong(uri.getQueryParameter("value"));
                } catch (Exception e) {}
                long extValue = 0;
                try {
                    extValue = Long.parseLong(uri.getQueryParameter("ext_value"));
                } catch (Exception e) {}

                String extparams = uri.getQueryParameter("extra");
                JSONObject extra = null;

                // Malformed extra JSON leaves extra null instead of dropping the whole event.
                if (!StringUtils.isEmpty(extparams)) {
                    try {
                        extra = new JSONObject(extparams);
                    } catch (Exception e) {}
                }

                // contextRef is assigned only in the constructor, so only its referent can be null
                // here.
                Context context = contextRef.get();
                EventLogger.onEvent(context, category, tag, label, value, extValue, extra);

            } else if ("download_app".equals(host)) {
                String appName = uri.getQueryParameter("app_name");
                String url = uri.getQueryParameter("download_url");

                // The analytics payload records the download URL and, when the WebView is still
                // alive, the page URL as referer_url, under the label "jsbridge".
                JSONObject obj = new JSONObject();
                JSONObject extJson = new JSONObject();

                try {
                    extJson.put("url", url);
                    if (webViewRef != null && webViewRef.get() != null) {
                        extJson.put("referer_url", webViewRef.get().getUrl());
                    }
                    obj.put("label", "jsbridge");
                    obj.put("ext_json", extJson);
                } catch (Exception e) {
                }

                AppUtil.openUrl(url, appName, contextRef.get(), true, obj);
            } else if ("disable_swipe".equals(host)) {
                Context context;
                if (contextRef != null) {
                    context = contextRef.get();
                } else {
                    context = null;
                }
                // Has an effect only when the hosting context implements SwipeController;
                // otherwise the request is ignored.
                if (context instanceof SwipeController) {
                    ((SwipeController)context).disableSwipe();
                }
            } else if ("view_image_list".equals(host)) {
                try {
                    List<ImageInfo> images = new ArrayList<ImageInfo>();
                    // An explicitly set listener takes precedence; otherwise the context is used
                    // if it implements ImageListListener. Without either, the data is not parsed
                    // at all.
                    ImageListListener listener;
                    if (imageListenerRef != null) {
                        listener = imageListenerRef.get();
                    } else {
                        listener = null;
                    }
                    if (listener == null) {
                        Context context;
                        if (contextRef != null) {
                            context = contextRef.get();
                        } else {
                            context = null;
                        }
                        if (context instanceof ImageListListener) {
                            listener = (ImageListListener)context;
                        }
                    }
                    if (listener != null) {
                        int index = parseImageList(uri, images);
                        if (!images.isEmpty()) {
                            listener.onImagesSelected(images, index);
                        }
                    }
                } catch (Exception e) {
                }
            } else if ("refresh_user_info".equals(host)) {
                // Throttles session refresh to at most one per 3000 ms. For example, with the last
                // refresh at 10000, a call at 12500 has diff 2500 and is ignored, while one at
                // 13001 proceeds. lastRefreshTime starts at 0, so the first call passes.
                long now = System.currentTimeMillis();
                long diff = now - lastRefreshTime;
                if (contextRef != null) {
                    if (contextRef.get() != null) {
                        if (diff <= 3000)
                            return;
                        lastRefreshTime = now;
                        SpipeData.getInstance().refreshSession(contextRef.get());
                    }
                }
            }
            else if ("close_current_page".equals(host))
            {
                closeCurrentPage(null);
            }
            else if ("private".equals(host) || "dispatch_message".equals(host))
            {
                // The full URL is forwarded, because handleBridgeUrl matches on exact prefixes
                // including the path.
                handleBridgeUrl(uri.toString());
            }
        } catch (Exception e) {
            Logger.w(TAG, "handleUri exception: " + e);
        }
    }

    /**
     * Reads "data" as URL-safe Base64 of deflate-compressed JSON, turns each array element into an
     * ImageInfo, and returns "index". The index is returned as given, without checking it against
     * the list size, and stays 0 on empty data or any failure.
     */
    protected int parseImageList(Uri uri, List<ImageInfo> images) {
        int index = 0;
        try {
            if (images == null) {
                return index;
            }

            String data = uri.getQueryParameter("data");

            if (StringUtils.isEmpty(data)) {
                return index;
            }

            byte[] buffer = Base64.decode(data, Base64.URL_SAFE);
            Inflater decompresser = new Inflater();
            decompresser.setInput(buffer);

            // inflateBuffer is static and shared by all instances, so decompression and decoding
            // of its bytes are serialized on it.
            synchronized (inflateBuffer) {
                int count = decompresser.inflate(inflateBuffer);
                decompresser.end();
                // A count of 0 means nothing was produced, and a count that fills the whole buffer
                // may mean the output did not fit. Both are rejected, so the decompressed JSON
                // must be shorter than the buffer.
                if (count <= 0 || count >= inflateBuffer.length) {
                    return index;
                }

                String json = new String(inflateBuffer, 0, count, "UTF-8");
                JSONArray array = new JSONArray(json);

                count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    images.add(ImageInfo.fromJson(obj, false));
                }

                String strIndex = uri.getQueryParameter("index");
                if (!StringUtils.isEmpty(strIndex)) {
                    index = Integer.parseInt(strIndex);
                }
            }

        } catch (Exception e) {
            Logger.w(TAG, "view_image_list exception: " + e);
        }

        return index;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    /**
     * Shows one permission dialog at a time, dismissing any dialog still showing from before. The
     * dialog is not cancelable, so the callback is always answered through one of the two buttons:
     * allow grants and retains the permission for origin, disallow refuses it without retaining.
     */
    public void showGeolocationPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        if (StringUtils.isEmpty(origin) || callback == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialog lastDialog;
        if (dialogRef != null) {
            lastDialog = dialogRef.get();
        } else {
            lastDialog = null;
        }
        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.dismiss();
        }

        // Reads host without a null check; the earlier checks cover only origin, callback and the
        // activity.
        AlertDialog.Builder builder = host.createDialogBuilder(activity);
        builder.setTitle(ResourceUtils.getInstance().getId("string", "geo_dlg_title"));
        builder.setMessage(
                activity.getString(
                        ResourceUtils.getInstance().getId("string", "geo_dlg_message"),
                        origin));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_NEGATIVE) {
                    callback.invoke(origin, false, false);
                    dialog.dismiss();
                } else if (button == DialogInterface.BUTTON_POSITIVE) {
                    callback.invoke(origin, true, true);
                    dialog.dismiss();
                }
            }

        };
        builder.setNegativeButton(ResourceUtils.getInstance().getId("string", "geo_dlg_disallow"), listener);
        builder.setPositiveButton(ResourceUtils.getInstance().getId("string", "geo_dlg_allow"), listener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        dialogRef = new WeakReference<AlertDialog>(dialog);
    }

    /**
     * Safe to call when no prompt was ever shown, because a missing reference or referent is
     * treated as nothing to dismiss.
     */
    public void dismissGeolocationPrompt() {
        AlertDialog prompt;
        if (dialogRef != null) {
            prompt = dialogRef.get();
        } else {
            prompt = null;
        }
        if (prompt != null && prompt.isShowing()) {
            prompt.dismiss();
        }
    }

    protected WebView getWebView() {
        WebView webView;
        if (webViewRef != null) {
            webView = webViewRef.get();
        } else {
            webView = null;
        }
        return webView;
    }

    /**
     * Returns null when the context is gone or is not an Activity, such as an application context.
     */
    protected Activity getActivity() {
        Context context;
        if (contextRef != null) {
            context = contextRef.get();
        } else {
            context = null;
        }
        if (context == null) {
            return null;
        }

        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        return activity;
    }

    protected boolean isActivityActive() {
        Activity activity = getActivity();
        BaseActivity base = activity instanceof BaseActivity ? (BaseActivity)activity : null;
        return base != null && base.isActive();
    }

    /**
     * Falls back to the app's current activity when this handler's own context is not an active
     * BaseActivity.
     */
    protected boolean isCurrentActivityActive() {
        if (isActivityActive()) {
            return true;
        }

        Activity activity = host.getCurrentActivity();
        BaseActivity base = activity != null && activity instanceof BaseActivity ? (BaseActivity)activity : null;
        return base != null && base.isActive();
    }

    /**
     * Serializes the envelope into a javascript: URL that calls the page-side message handler.
     * Nothing is sent once the WebView has been released.
     */
    private void sendMessageToJs(JSONObject message) {
        if (message == null) {
            return;
        }

        WebView webView = getWebView();

        if (webView != null) {
            String js = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(" +
                    message.toString() + ")";
            WebViewLoadCompat.loadUrl(webView, js);
            if (Logger.debug()) {
                Logger.v(TAG, "js_msg " +  js);
            }
        }
    }

    /**
     * Accepts two forms. The exact dispatch_message URL, with its trailing slash, asks the page to
     * flush its queue. The page answers with a setresult URL: the text between that prefix and the
     * first '&' is the key, and everything after it is the Base64 queue, so
     * ".../setresult/SCENE_FETCHQUEUE&W10=" yields key SCENE_FETCHQUEUE and value "W10=".
     */
    public void handleBridgeUrl(String url) {
        if (url == null) {
            return;
        }

        if (!url.startsWith("bytedance://")) {
            return;
        }

        final String URL_FETCH_QUEUE = "bytedance://dispatch_message/";
        final String URL_SET_RESULT = "bytedance://private/setresult/";

        try {
            if (url.equals(URL_FETCH_QUEUE)) {
                WebView webView = getWebView();

                if (webView != null) {
                    String js = "javascript:ToutiaoJSBridge._fetchQueue()";
                    WebViewLoadCompat.loadUrl(webView, js);
                }

                return;
            }

            if (!url.startsWith(URL_SET_RESULT)) {
                return;
            }

            // The search starts after the prefix, so any '&' found gives a positive index; -1
            // means there is no separator, and the URL is ignored.
            int endIndex = url.indexOf('&', URL_SET_RESULT.length());
            if (endIndex > 0) {
                String key = url.substring(URL_SET_RESULT.length(), endIndex);
                String value = url.substring(endIndex + 1);
                if (key.equals("SCENE_FETCHQUEUE") && value.length() > 0) {
                    parseMessageQueue(value);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Config calls are handled first and skip the permission checks. appInfo is always answered
     * when a callback id is present, but what it reveals depends on trust and config. Any other
     * function that is not allowed gets code -1, and allowed ones go to invokeMethod.
     */
    private void handleJsMessage(JsMessage message) throws JSONException {
        if (!"call".equals(message.type)) {
            return;
        }

        JSONObject result = new JSONObject();

        if ("config".equals(message.func)) {
            // Clears any older deferred request first, so only the newest config call can be
            // answered by onJsConfigLoaded.
            pendingKey = null;
            pendingCallbackId = null;
            if (!StringUtils.isEmpty(message.callbackId)) {
                if (resolveJsConfig(message.callbackId, message.params, result)) {
                    sendCallback(message.callbackId, result);
                }
            }

            return;
        }

        boolean allowCall = false;
        WebView webView = getWebView();
        String url = webView != null ? webView.getUrl() : null;
        // The stored config applies only while the current page's host equals the host it was
        // loaded for.
        AdConfig config = isConfigHost(url) ? jsConfig : null;
        boolean isTrustedHost = isTrustedHost(url);

        if (isTrustedHost) {
            allowCall = true;
        } else {
            // Untrusted pages calling with apiVersion 2 or higher, or with forced permissions, are
            // limited to the config's callUrls. Older calls use the legacy list instead, and in
            // both cases the public list is the final fallback.
            if (host.isJsPermissionForced() || message.apiVersion >= 2) {
                if (config != null && config.callUrls.contains(message.func)) {
                    allowCall = true;
                }
            } else {  // check list for v1 js call
                List<String> funcs = getAllowedMethods("legacy");
                if (funcs != null && funcs.contains(message.func)) {
                    allowCall = true;
                }
            }

            if (!allowCall) {

                List<String> funcs = getAllowedMethods("public");
                if (funcs != null && funcs.contains(message.func)) {
                    allowCall = true;
                }
            }
        }

        if ("appInfo".equals(message.func)) {
            if (!StringUtils.isEmpty(message.callbackId)) {
                fillAppInfo(result, message.apiVersion, config, isTrustedHost);
                sendCallback(message.callbackId, result);
            }

            return;
        }

        if (!allowCall) {
            result.put("code", -1);
            sendCallback(message.callbackId, result);
            return;
        }

        // A callback is sent only when the page supplied a callback id and invokeMethod reports a
        // result to send.
        boolean sendResult = invokeMethod(message, result);
        if (StringUtils.isEmpty(message.callbackId)) {
            return;
        }

        if (sendResult) {
            sendCallback(message.callbackId, result);
        }

    }

    /**
     * Returns true when result holds an answer to send now, and false when nothing is sent now,
     * either because the reply is deferred or because the page is not HTTP. The checks run in
     * order: no key or no manager gives 0, no URL gives 0, a trusted host gives 1, a non-HTTP page
     * gives no reply, a ready config is stored and gives 1, no config while offline gives 0, and
     * otherwise the request waits for a load.
     */
    private boolean resolveJsConfig(String callbackId, JSONObject params, JSONObject result) throws JSONException {
        String key = null;

        if (params != null) {
            if (params.has("client_id")) {
                // The client id is read from "client_id" when present and otherwise from
                // "clientID".
                key = params.optString("client_id");
            } else {
                key = params.optString("clientID");
            }
        }

        if (StringUtils.isEmpty(key) || configManager == null) {
            result.put("code", 0);
            return true;
        }

        WebView webView = getWebView();
        String url = webView != null ? webView.getUrl() : null;
        if (StringUtils.isEmpty(url) || webView == null) {
            result.put("code", 0);
            return true;
        }

        String host = null;
        try {
            Uri uri = Uri.parse(url);
            host = uri.getHost();
        } catch (Exception e) {}

        // Trusted hosts get code 1 without a config being stored, because handleJsMessage allows
        // every call from them anyway.
        if (isTrustedHost(url)) {
            result.put("code", 1);
            return true;
        }

        if (!AppUtil.isHttpUrl(url)) {
            return false;
        }

        AdConfig config = configManager.getConfig(host, key);

        if (config == null && !NetworkUtils.isNetworkAvailable(getActivity())) {
            result.put("code", 0);
            return true;
        }

        if (config != null) {
            jsConfig = config;
            jsConfigHost = host;
            result.put("code", 1);
            return true;
        }

        // answered later from onJsConfigLoaded
        pendingKey = AdConfig.buildKey(host, key);
        pendingCallbackId = callbackId;

        return false;
    }

    /**
     * False when no config has been stored yet or the URL is empty, so a fresh page never inherits
     * another host's config.
     */
    private boolean isConfigHost(String url) {
        if (jsConfigHost == null || StringUtils.isEmpty(url)) {
            return false;
        }
        try {
            return jsConfigHost.equals(Uri.parse(url).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only for HTTP(S) URLs whose host is one of four fixed domains or a subdomain of one.
     * The suffix check includes the leading dot, so a host that merely ends with the same letters
     * does not match.
     */
    public boolean isTrustedHost(String url) {
        if (!AppUtil.isHttpUrl(url)) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null) {
                return false;
            }

            if (host.equals("portal-one.example") || host.endsWith(".portal-one.example") ||
                    host.equals("portal-two.example") || host.endsWith(".portal-two.example") ||
                    host.equals("portal-three.example") || host.endsWith(".portal-three.example") ||
                    host.equals("portal-four.example") || host.endsWith(".portal-four.example")) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * The params key is left out when result is null. Serialization failures are ignored, so the
     * page simply gets no callback.
     */
    protected void sendCallback(String callbackId, JSONObject result) {
        try {
            JSONObject message = new JSONObject();
            message.put(KEY_MSG_TYPE, "callback");
            message.put(KEY_CALLBACK_ID, callbackId);
            if (result != null) {
                message.put(KEY_PARAMS, result);
            }
            sendMessageToJs(message);
        } catch (Exception e) {}
    }

    /**
     * Pushes a native-initiated event to the page; an empty eventId is ignored.
     */
    public void sendEvent(String eventId, JSONObject data) {
        try {
            if (StringUtils.isEmpty(eventId)) {
                return;
            }

            JSONObject message = new JSONObject();
            message.put(KEY_MSG_TYPE, "event");
            message.put(KEY_EVENT_ID, eventId);
            if (data != null) {
                message.put(KEY_PARAMS, data);
            }
            sendMessageToJs(message);

        } catch (Exception e) {}
    }

    /**
     * Returns whether a callback should be sent. "close" and unknown function names return false
     * and leave result untouched; subclasses extend this to handle further allowed names. "open"
     * reports code 1 even when handleOpen ends up opening nothing.
     */
    protected boolean invokeMethod(JsMessage message, JSONObject result) throws JSONException {
        boolean sendResult = false;
        String func = message.func;
        JSONObject params = message.params;

        if ("isAppInstalled".equals(func)) {
            sendResult = handleIsAppInstalled(params, result);
        } else if ("appInfo".equals(func)) {
            sendResult = handleAppInfo(result);
        } else if ("close".equals(func)) {
            Context context;
            if (contextRef != null) {
                context = contextRef.get();
            } else {
                context = null;
            }
            if (context instanceof com.ss.android.sdk.article.base.activity.BrowserActivity) {
                BrowserActivity activity = (BrowserActivity)context;
                activity.finish();
            }
        } else if ("open".equals(func)) {
            handleOpen(message.params);
            result.put("code", 1);
            sendResult = true;
        } else if ("gallery".equals(func)) {
            result.put("code", 1);
            handleGallery(params, result);
            sendResult = true;
        }

        return sendResult;
    }

    /**
     * Decodes NO_WRAP Base64 into a JSON array using the platform default charset. Each entry with
     * a non-empty type and func is posted to the handler as its own message, in array order.
     */
    private void parseMessageQueue(String queue) {
        try {
            byte[] buffer = Base64.decode(queue, Base64.NO_WRAP);

            String json = new String(buffer);
            if (Logger.debug()) {
                Logger.d(TAG, json);
            }
            JSONArray array = new JSONArray(json);
            int count = array.length();

            // The try surrounds the whole loop, so an entry without __msg_type makes getString
            // throw and drops that entry along with every later one.
            for (int i = 0; i < count; i++) {
                JSONObject jsonMsg = array.getJSONObject(i);
                JsMessage message = new JsMessage();
                message.type = jsonMsg.getString(KEY_MSG_TYPE);
                message.callbackId = jsonMsg.optString(KEY_CALLBACK_ID, null);
                message.func = jsonMsg.optString("func");
                message.params = jsonMsg.optJSONObject("params");
                message.apiVersion = jsonMsg.optInt("api_version");

                if (!StringUtils.isEmpty(message.type) &&
                        !StringUtils.isEmpty(message.func)) {
                    Message msg = handler.obtainMessage(MSG_BRIDGE_JS);
                    msg.obj = message;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            if (Logger.debug()) {
                Logger.w(TAG, "failed to parse jsbridge msg queue " + queue);
            } else {
                Logger.w(TAG, "failed to parse jsbridge msg queue");
            }
        }
    }

    /**
     * Reports installed as -1 when params or the context is missing or neither field is given, 1
     * when the package is present or open_url resolves to an activity, and 0 otherwise. For
     * example, a missing package with a resolvable open_url still gives 1.
     */
    private boolean handleIsAppInstalled(JSONObject params, JSONObject result) throws JSONException {
        if (params == null) {
            result.put("installed", -1);
            return true;
        }

        String pkg = params.optString("pkg_name");
        String url = params.optString("open_url");

        Context context;
        if (contextRef != null) {
            context = contextRef.get();
        } else {
            context = null;
        }

        int installed = -1;

        if (context != null) {
            if (!StringUtils.isEmpty(pkg)) {
                boolean isInstalled = IntentUtils.isAppInstalled(context, pkg);
                if (isInstalled) {
                    installed = 1;
                } else {
                    installed = 0;
                }
            }

            if (installed != 1 && !StringUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                boolean installUrl = IntentUtils.isIntentResolvable(context, intent);
                if (installUrl) {
                    installed = 1;
                } else {
                    installed = 0;
                }
            }
        }

        result.put("installed", installed);
        return true;
    }

    /**
     * supportListLoaded is shared with fillAppInfo, so whichever of the two runs first decides
     * what supportList holds for this instance.
     */
    private boolean handleAppInfo(JSONObject result) throws JSONException {
        if (!supportListLoaded) {
            supportListLoaded = true;
            List<String> funcs = new ArrayList<String>();
            addRestrictedMethods(funcs);
            try {
                for (String func : funcs) {
                    supportList.put(func);
                }
            } catch (Exception e) {}
        }

        AppContext sdkInfo = host.getAppContext();

        String appName = getAppName();
        if (StringUtils.isEmpty(appName)) {
            appName = sdkInfo.getAppName();
        }

        result.put("appName", appName);
        result.put("appVersion", sdkInfo.getVersion());
        result.put("versionCode", sdkInfo.getVersionCode());
        result.put("netType", NetworkUtils.getNetworkAccessType(sdkInfo.getContext()));
        result.put("supportList", supportList);

        return true;
    }

    /**
     * apiVersion 1 or lower receives the legacy list. device_id and user_id are added only for
     * trusted hosts or when the config's infoUrls name them, and user_id also requires a logged-in
     * account.
     */
    private void fillAppInfo(JSONObject result, int apiVersion, AdConfig config, boolean isTrustedHost) throws JSONException {
        if (!supportListLoaded) {
            supportListLoaded = true;
            try {
                for (String func : getAllowedMethods("public")) {
                    supportList.put(func);
                }

                for (String func : getAllowedMethods("protected")) {
                    supportList.put(func);
                }

                for (String func : getAllowedMethods("legacy")) {
                    legacySupportList.put(func);
                }
            } catch (Exception e) {}
        }

        AppContext sdkInfo = host.getAppContext();

        String appName = getAppName();
        if (StringUtils.isEmpty(appName)) {
            appName = sdkInfo.getAppName();
        }

        result.put("appName", appName);
        result.put("appVersion", sdkInfo.getVersion());
        result.put("versionCode", sdkInfo.getVersionCode());
        result.put("netType", NetworkUtils.getNetworkAccessType(sdkInfo.getContext()));
        result.put("supportList", apiVersion <= 1 ? legacySupportList : supportList);

        boolean allowDeviceId = false;
        boolean allowUserId = false;

        if (isTrustedHost) {
            allowDeviceId = true;
            allowUserId = true;
        } else if (config != null) {
            allowDeviceId = config.infoUrls.contains("device_id");
            allowUserId = config.infoUrls.contains("user_id");
        }

        String deviceId = AppLogManager.getDeviceId();
        if (allowDeviceId && !StringUtils.isEmpty(deviceId)) {
            result.put("device_id", deviceId);
        }

        SpipeData accountManager = SpipeData.getInstance();
        boolean isLogin = accountManager.isLogin();
        if (isLogin && allowUserId) {
            result.put("user_id", accountManager.getUserId());
        }

        // Debug builds also echo the config's call and info lists back to the page.
        if (config != null && Logger.debug()) {
            JSONArray urls = new JSONArray();
            for (String str : config.callUrls) {
                urls.put(str);
            }
            result.put("callList", urls);

            urls = new JSONArray();
            for (String str : config.infoUrls) {
                urls.put(str);
            }
            result.put("infoList", urls);
        }

    }

    /**
     * Subclasses may return a name; null or empty falls back to the app context's name.
     */
    protected String getAppName() {
        return null;
    }

    /**
     * Prefers "image_list" objects, keeping only those that pass isValid, and falls back to plain
     * HTTP URLs in "images" only when none survive. An out-of-range index becomes 0: with 3 images
     * and index 5, the first image is shown. Null params ends in the catch with no effect.
     */
    private void handleGallery(JSONObject params, JSONObject result) {
        try {
            ImageListListener listener;
            if (imageListenerRef != null) {
                listener = imageListenerRef.get();
            } else {
                listener = null;
            }
            if (listener == null) {
                Context context;
                if (contextRef != null) {
                    context = contextRef.get();
                } else {
                    context = null;
                }
                if (context instanceof ImageListListener) {
                    listener = (ImageListListener)context;
                }
            }
            if (listener == null) {
                return;
            }

            int index = params.optInt("index", 0);

            // first process the images json with description
            List<ImageInfo> images = new ArrayList<ImageInfo>();
            JSONArray jsonImages = params.optJSONArray("image_list");
            if (jsonImages != null && jsonImages.length() > 0) {
                int count = jsonImages.length();
                for (int i = 0; i < count; i++) {
                    JSONObject obj = jsonImages.getJSONObject(i);
                    ImageInfo info = ImageInfo.fromJson(obj, false);
                    if (info.isValid()) {
                        images.add(info);
                    }
                }
            }

            // then fall back to simple urls
            jsonImages = null;
            if (images.isEmpty()) {
                jsonImages = params.optJSONArray("images");
            }
            String url;
            if (jsonImages != null && jsonImages.length() > 0) {
                int count = jsonImages.length();
                for (int i = 0; i < count; i++) {
                    url = jsonImages.getString(i);
                    if (AppUtil.isHttpUrl(url)) {
                        images.add(new ImageInfo(url, null));
                    }
                }
            }

            if (index < 0 || index >= images.size()) {
                index = 0;
            }

            if (!images.isEmpty()) {
                listener.onImagesSelected(images, index);
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds a local-scheme URL from "type" as its path and "args" as its query. Only Integer,
     * Long, Double and String argument values are added; booleans and nested objects are dropped.
     * For example, type "detail" with args {"id": 5} gives path detail with id=5. Nothing opens
     * unless the context is an Activity and, for a BaseActivity, an active one.
     */
    private void handleOpen(JSONObject params) {
        try {
            Context context;
            if (contextRef != null) {
                context = contextRef.get();
            } else {
                context = null;
            }
            Activity activity;
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                activity = null;
            }
            if (activity == null) {
                return;
            }
            if (activity instanceof BaseActivity && !((BaseActivity) activity)
                    .isActive()) {
                return;
            }

            String pathPart = params.optString("type");
            if (StringUtils.isEmpty(pathPart)) {
                return;
            }

            // scheme is not allowed
            if (pathPart.indexOf(':') >= 0) {
                return;
            }

            UrlBuilder urlBuilder = new UrlBuilder("sslocal://" + pathPart);
            JSONObject args = params.optJSONObject("args");
            if (args != null && args.length() > 0) {
                Iterator<String> keys = args.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = args.get(key);
                    if (value instanceof Integer) {
                        urlBuilder.addParam(key, ((Integer)value).intValue());
                    } else if (value instanceof Long) {
                        urlBuilder.addParam(key, ((Long)value).longValue());
                    } else if (value instanceof Double) {
                        urlBuilder.addParam(key, ((Double)value).doubleValue());
                    } else if (value instanceof String) {
                        urlBuilder.addParam(key, (String)value);
                    }
                }
            }

            String url = urlBuilder.build();

            if (Logger.debug()) {
                Logger.v(TAG, "js open: " + url);
            }

            AdsAppBaseActivity.openUrl(activity, url, null, BrowserActivity.class);

        } catch (Exception e) {}
    }

    private long lastRefreshTime = 0;
    /**
     * Built once per instance and then reused in every appInfo reply.
     */
    private JSONArray supportList = new JSONArray();
    private JSONArray legacySupportList = new JSONArray();
    private boolean supportListLoaded = false;

    /**
     * Per-instance cache filled by getAllowedMethods, keyed by list type.
     */
    private HashMap<String, List<String>> apiLists = new HashMap<String, List<String>>();

    /**
     * Shared by all instances and guarded by synchronizing on the array itself in parseImageList.
     */
    static final byte[] inflateBuffer = new byte[8192];

    /**
     * At most one deferred config request exists per instance; a new config call replaces it, and
     * onJsConfigLoaded clears it once it is matched.
     */
    private String pendingKey;
    private String pendingCallbackId;

    /**
     * Set by resolveJsConfig or onJsConfigLoaded, and read only while isConfigHost matches the
     * current page.
     */
    private AdConfig jsConfig = null;
    private String jsConfigHost = null;
}

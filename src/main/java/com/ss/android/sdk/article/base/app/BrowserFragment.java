/*
 * Shows a web page in the app and connects it to the app's JS bridge, download, statistics and
 * image viewer code. onCreateView must run first because it finds the web view, progress bar and
 * fullscreen frame. onActivityCreated then reads the arguments bundle, sets up cookies, settings
 * and clients, creates the WapStatHelper and loads the first URL. BrowserWebViewClient decides
 * which navigations to consume and feeds page events to webStats and callback. BrowserChromeClient
 * drives the progress bar, page title and fullscreen video. onPause may queue MSG_LOAD_STOP, which
 * blocks network loads if the fragment is still inactive two minutes later; onResume cancels that
 * message and lifts the block.
 */
package com.ss.android.sdk.article.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ss.android.common.ui.view.FullscreenVideoFrame;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.WebViewUtils;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.sdk.lifecycle.base.AppBaseDelegate;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.activity.IBrowser;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.ui.webview.SSWebView;
import com.ss.android.sdk.article.base.ui.webview.SSWebViewClient;
import com.ss.android.sdk.article.base.ui.webview.WebViewSettingsHelper;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserFragment extends AppBaseDelegate implements
        WeakHandler.HandlerCallback, ImageListListener {

    /**
     * Built in onActivityCreated; scheduleHideProgress posts it 500 ms later, and updateProgress
     * removes it, so a new progress update cancels a pending hide.
     */
    Runnable progressHideTask;
    protected String initUrl;
    /**
     * Replaced by settings.isAllowHtmlVideo() in onActivityCreated; when false, onShowCustomView
     * ignores fullscreen requests.
     */
    private boolean customViewAllowed = true;
    String pageKey;
    protected boolean useDayNightTheme = false;
    protected boolean nightMode = false;
    Context context;
    private SdkAppData settings;
    private Resources resources;
    // webview 相关操作代理
    protected JsBridgeHandler jsBridge;

    /**
     * When true, the activity is finished after a download dialog is dismissed, or at once if no
     * dialog is shown, but only while dialogDismissed is still false.
     */
    private boolean finishOnDismiss = false;
    /**
     * Set to true on every history update in doUpdateVisitedHistory, so once the page has
     * navigated, download dialogs no longer finish the activity.
     */
    boolean dialogDismissed = false;
    public void setFinishOnDismiss(boolean flag) {
        finishOnDismiss = flag;
    }

    /**
     * Receives page start and finish events from BrowserWebViewClient; onReceivedError passes the
     * error code to onProgress.
     */
    public interface BrowserCallback {
        public void onProgress(int newProgress);

        public void onPageFinish();

        public void onPageStart();
    };

    private static final String REFERER= "referer";

    public WebView webView;
    BrowserChromeClient chromeClient;
    protected BrowserCallback callback;
    private ProgressBar progressBar;
    private boolean appCacheEnabled = false;

    boolean titleFromPage = false;

    /**
     * The image loader, viewer dialog and cancelSignal are created together the first time
     * onImagesSelected runs, and onDestroy stops, cancels and clears them.
     */
    LargeImageLoader imageSession;
    ImageViewerDialog imageDialog;
    CancelSignal cancelSignal;
    Handler handler;

    /**
     * Non-null only while a fullscreen custom view is attached to customViewFrame;
     * onShowCustomView uses it to refuse a second view.
     */
    View customView;
    FullscreenVideoFrame customViewFrame;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Read from "ad_id"; a positive value enables stats, allows downloads without the whitelist
     * check and reports URL loads in doUpdateVisitedHistory.
     */
    long adId = 0;
    public WapStatHelper webStats;
    private long pageStartTime = 0;

    /**
     * Queued by onPause and removed by onResume; handleMsg turns it into a network block.
     */
    private static final int MSG_LOAD_STOP = 10011;
    /**
     * Stay durations of 3000 ms or less are not reported in onPause.
     */
    final long MIN_VIEW_INTERVAL = 3000L;


    private DialogStateListener dialogListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Messages sent through this handler are delivered to handleMsg.
        handler = new WeakHandler(this);
        progressHideTask = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        context = getActivity();
        settings = SdkAppData.getInstance();
        resources = context.getResources();
        customViewAllowed = settings.isAllowHtmlVideo();
        // Needs context and settings assigned above, and webView from onCreateView, because the
        // bridge is created from settings and handed the web view.
        initJsBridge();

        String url = "";
        String track_key = null;
        String referer = null;

        boolean noHwAcceleration = false;
        Bundle args = getArguments();
        if (args != null) {
            noHwAcceleration = args.getBoolean("bundle_no_hw_acceleration", false);
            appCacheEnabled = args.getBoolean("bundle_enable_app_cache", false);
            url = args.getString("bundle_url");
            // A missing URL becomes "" so the track-key parsing and loading below never receive
            // null.
            if (url == null)
                url = "";
            track_key = args.getString("webview_track_key");
            useDayNightTheme = args.getBoolean("bundle_use_day_night", false);
            referer = args.getString(REFERER);
            adId = args.getLong("ad_id", 0);
            titleFromPage = args.getBoolean("bundle_user_webview_title", false);
            adFrom = args.getInt("bundle_app_ad_from", 0);
            gdLabel = args.getString("gd_label");
            gdExtJson = args.getString("gd_ext_json");
            String headers = args.getString("wap_headers");
            // Malformed header JSON is ignored; wapHeaders stays null and the referer-based load
            // path is used.
            try {
                if(!StringUtils.isEmpty(headers)){
                    wapHeaders = new JSONObject(headers);
                }
            } catch (JSONException e) {
            }
        }

        // Test mode turns hardware acceleration off even when the bundle did not ask for it.
        if (!noHwAcceleration) {
            noHwAcceleration = settings.isTestMode();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        configureCookies(cookieManager);

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                handleDownload(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
        WebViewSettingsHelper.with(this.getActivity()).setHardwareAccelerated(!noHwAcceleration).apply(webView);

        settings.setUserAgent(webView);

        webView.setWebViewClient(new BrowserWebViewClient());
        chromeClient = new BrowserChromeClient();
        webView.setWebChromeClient(chromeClient);
        // With the app-cache flag, cached content is used before the network; otherwise default
        // caching applies.
        webView.getSettings().setCacheMode(appCacheEnabled ?
                WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        // Read after settings.setUserAgent so that AppLogManager receives the final user agent.
        String ua = webView.getSettings().getUserAgentString();
        if (!StringUtils.isEmpty(ua)) {
            AppLogManager.updateUserAgent(ua);
        }
        if (this.getActivity() instanceof BrowserActivity) {
            ((BrowserActivity)this.getActivity()).onPageReady();
        }

        initUrl = url;

        // 添加track stat
        webStats = new WapStatHelper();
        // True for ad pages or when a gd_label was given; it gates the load, stay and jump-count
        // reports.
        statsEnabled = adId > 0 || !StringUtils.isEmpty(gdLabel);

        // A key parsed from the URL takes precedence; the bundle's "webview_track_key" is used
        // only when parsing yields an empty key.
        String parsedKey = WapStatHelper.parseTrackKey(url);
        String trackKey = !StringUtils.isEmpty(parsedKey) ? parsedKey : track_key;
        if (!StringUtils.isEmpty(trackKey)) {
            webStats.setTrackKey(trackKey);
        }
        // When custom headers exist, they are sent and no referer is passed; otherwise the load
        // carries the bundle's referer.
        if (wapHeaders != null && wapHeaders.length() > 0) {
            Map<String,String> headerMap = new HashMap<String, String>();
            AppUtil.addHeaders(headerMap, null, wapHeaders);
            AppUtil.loadUrl(url, webView, headerMap);
        }else{
            AppUtil.loadUrl(url, webView, referer, true);
        }

    }

    /**
     * 加载指定url
     *
     * @param url   ：指定url
     */
    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    /**
     * 加载指定url， 可以设置是否要清空历史的记录
     *
     * @param url   ：指定url
     * @param clear ： 是否清除历史纪录
     */
    public void loadUrl(String url, boolean clear) {
        // Calls made before onCreateView has found the web view do nothing.
        if (webView == null)
            return;
        if (wapHeaders != null && wapHeaders.length() > 0) {
            Map<String,String> headerMap = new HashMap<String, String>();
            AppUtil.addHeaders(headerMap, null, wapHeaders);
            AppUtil.loadUrl(url, webView, headerMap);
        }else{
            AppUtil.loadUrl(url, webView);
        }

        // Clearing is posted 1000 ms later on the web view instead of running right after the load
        // call.
        if (clear) {
            webView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    clearHistory();
                }
            }, 1000);
        }
    }

    /**
     * 直接清空history
     */
    public void clearHistory() {
        if (webView != null) {
            webView.clearHistory();
        }
    }

    /**
     * 处理back操作
     * @return 是否成功回退，如果有back历史以最近url回退
     */
    public boolean goBack() {
        // Returns false when there is no history, so the caller handles back itself.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Set from the bundle in onActivityCreated.
     */
    private boolean statsEnabled;
    private int adFrom;
    private String gdLabel;
    private String gdExtJson;
    /**
     * Parsed from "wap_headers"; when non-empty, both load paths send these headers instead of a
     * referer.
     */
    private JSONObject wapHeaders;
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Activity results are forwarded to the chrome client.
		if(chromeClient != null) chromeClient.onActivityResult(requestCode, resultCode, data);
	}
    
    
    @Override
    public void onResume() {
        // Undoes the MSG_LOAD_STOP effect: network loads are unblocked and any pending stop
        // message is dropped.
        if (webView != null) {
            webView.getSettings().setBlockNetworkLoads(false);
            if (handler != null)
                handler.removeMessages(MSG_LOAD_STOP);
        }
        // Reset on every resume, so the stay duration in onPause covers only the latest foreground
        // span.
        pageStartTime = System.currentTimeMillis();
        super.onResume();

        WebViewUtils.resume(webView);
        if (imageSession != null) {
            imageSession.resume();
        }
        updateBackground();
        if (jsBridge != null) {
            jsBridge.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = this.getActivity();

        // Reports only when the activity is finishing, so plain backgrounding sends nothing.
        // Example: resumed at t and finishing at t+5000 reports a stay of 5000; at t+2000 the stay
        // is skipped.
        if (statsEnabled && webStats != null &&  activity != null && activity.isFinishing()) {
            webStats.reportLoadStat(webView, new ArticleItem(0L), adId);
            long stayDuration = System.currentTimeMillis() - pageStartTime;
            if (stayDuration > MIN_VIEW_INTERVAL) {
                webStats.reportStayPage(activity, stayDuration, adId);
            }
        }
        WebViewUtils.pause(webView);
        WebViewLifecycle.pause(this.getActivity(), webView);

        // 在后台停留两分钟后阻止网络加载
        if (handler != null && activity != null && !activity.isFinishing()
                && !jsBridge.isTrustedHost(initUrl)) {
            handler.sendEmptyMessageDelayed(MSG_LOAD_STOP, 2 * 60 * 1000);
        }
        if (jsBridge != null) {
            jsBridge.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (imageSession != null) {
            imageSession.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageSession != null) {
            imageSession.stop();
            imageSession = null;
        }
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        imageDialog = null;

        // The jump count needs statsEnabled, but jump links are reported whenever webStats exists.
        if (statsEnabled && webStats != null) {
            webStats.reportJumpCount(getActivity(), adId);
        }
        if (webStats != null) {
            webStats.reportJumpLinks(getActivity(), adId, pageKey);
        }
        if (jsBridge != null) {
            jsBridge.onDestroy();
        }
        WebViewLifecycle.destroy(webView);

    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
        case MSG_LOAD_STOP:
            // Blocks only if the fragment is still inactive when the delayed message arrives;
            // exceptions from the settings call are ignored.
            if (!isActive() && webView != null) {
                try {
                    webView.getSettings().setBlockNetworkLoads(true);
                } catch (Exception e) {
                }
            }
            break;
        }
    }

    /**
     * progressing is set by updateProgress and cleared by hideProgress, so the same call stops a
     * load in progress or reloads a finished page.
     */
    public void reloadOrStop() {
        if (progressing) {
            webView.stopLoading();
        } else {
            webView.reload();
        }

    }


    /**
     * The day color is applied first; the night color replaces it only when useDayNightTheme is
     * set and settings report night mode. nightMode is refreshed on every call.
     */
    protected void updateBackground() {
        webView.setBackgroundColor(
                resources.getColor(ResourceUtils.getInstance().getIdentifier("color", "browser_fragment_bg")));

        nightMode = settings.isNightMode();
        if (!useDayNightTheme) {
            return;
        }

        if (nightMode) {
            webView.setBackgroundColor(
                    resources.getColor(ResourceUtils.getInstance().getIdentifier("color", "browser_fragment_bg_night")));
        } else {
            webView.setBackgroundColor(
                    resources.getColor(ResourceUtils.getInstance().getIdentifier("color", "browser_fragment_bg")));
        }
    }

    /**
     * Subclasses may supply another layout; it must still hold the ids looked up in onCreateView.
     */
    protected int getLayoutId() {
        return ResourceUtils.getInstance().getIdentifier("layout", "browser_fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        progressBar = (ProgressBar) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_htmlprogessbar"));

        webView = findWebView(view);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        customViewFrame = (FullscreenVideoFrame) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "customview_layout"));
        // A user exit from the frame goes through chromeClient.onHideCustomView, the same path as
        // a page-initiated exit.
        customViewFrame.setListener(new FullscreenVideoFrame.Listener() {
            @Override
            public void onExitFullscreen() {
                if (chromeClient != null) {
                    chromeClient.onHideCustomView();
                }
            }
        });
        return view;
    }

    /**
     * The layout must contain an SSWebView with the id "ss_webview", or the cast fails.
     */
    protected SSWebView findWebView(View parent) {
        return (SSWebView) parent.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_webview"));
    }

    /**
     * The bridge is created only once and is reused on later calls.
     */
    protected void initJsBridge() {
        if (jsBridge == null) {
            jsBridge = settings.createAppDataHelper(context);
            jsBridge.setImageListener(this);
            jsBridge.setWebView(webView);
        }
    }

    /**
     * Any exception while building stats or showing the dialog is ignored.
     */
    private void handleDownload(final String url, final String userAgent, final String contentDisposition,
            final String mimetype, final long contentLength) {
        try {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // 非广告且不在下载白名单：只上报统计
            if (adId <= 0 && !settings.isInDownloadWhiteList(url)) {
                JSONObject obj = new JSONObject();
                JSONObject ext = new JSONObject();
                ext.put("url", url);

                if (webView != null) {
                    ext.put("referer_url", webView.getUrl());
                }

                obj.put("label", "browser");
                obj.put("ext_json", ext);
                AppUtil.sendDownloadBannedStat(activity, obj);
                return;
            }
            JSONObject obj = new JSONObject();
            JSONObject ext = new JSONObject();
            ext.put("url", url);

            String refer = null;
            if (webView != null) {
                refer = webView.getUrl();
                ext.put("referer_url", refer);
            }
            // init_url is added only when the current page differs from the page first loaded.
            if (!StringUtils.isEmpty(refer) && !refer.equals(initUrl)) {
                ext.put("init_url", initUrl);
            }
            ext.put("ad_id", adId);
            if (adId <= 0) {
                //标识是下载白名单的
                ext.put("in_white_list", 1);
            }

            obj.put("label", "browser");
            obj.put("ext_json", ext);

            long[] downloadId = new long[1];
            AlertDialog dialog = AppUtil.showDownloadDialog(activity, settings,
                    url, userAgent, contentDisposition, mimetype, contentLength, obj, downloadId);
            // With no dialog, the finish-on-dismiss rule is applied at once.
            if(dialog == null){
                if (finishOnDismiss && !dialogDismissed && !activity.isFinishing()) {
                    activity.finish();
                }
                return;
            }
            dialogListener = new DialogStateListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                }

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (finishOnDismiss && !dialogDismissed && !activity.isFinishing()) {
                        activity.finish();
                    }
                }

                @Override
                public void onCancel(DialogInterface dialogInterface) {

                }
            };
            dialog.setOnDismissListener(new WeakDialogListener(dialogListener));
        } catch (Exception e) {

        }
    }

    /**
     * Marks the page as loading and cancels any pending hide; when canShowProgress is false, the
     * bar is kept hidden but still gets the progress value.
     */
    public void updateProgress(int progress) {
        progressing = true;
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(progress);
        handler.removeCallbacks(progressHideTask);
        if (!canShowProgress()) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    public boolean progressing = false;
    /**
     * Clears the loading flag even when the bar is missing or already hidden.
     */
    public void hideProgress() {
        progressing = false;
        if (progressBar == null || progressBar.getVisibility() != View.VISIBLE) {
            return;
        }
        if(!canShowProgress()){
            return;
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Hook for subclasses; returning false keeps the bar hidden in updateProgress and makes
     * hideProgress leave it unchanged.
     */
    protected boolean canShowProgress(){
        return true;
    }

    /**
     * Rescheduling replaces any pending hide, so only the last request fires, 500 ms after it was
     * made.
     */
    public void scheduleHideProgress() {
        handler.removeCallbacks(progressHideTask);
        handler.postDelayed(progressHideTask, 500);
    }

    /**
     * Hook for bytedance-scheme URIs that the bridge does not allow; the base version does
     * nothing.
     */
    protected void handleUri(Uri uri, WebView view) {

    }

    /**
     * Hook for http links; returning true consumes the navigation, and the base version lets the
     * web view load it.
     */
    protected boolean handleUrl(final WebView view, final String url) {
        return false;
    }

    protected void configureCookies(CookieManager cookieManager) {
    }

    /**
     * Failures to start an activity for the URL are logged and ignored.
     */
    protected void openExternal(String url) {
        try {
            AppUtil.canStartActivity(getActivity(), url, null, BrowserActivity.class);
        } catch (Exception e) {
            Logger.w("TAG", "action view " + url + " exception: " + e);
        }
    }

    class BrowserWebViewClient extends SSWebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            // Each loaded resource URL is offered to the bridge; non-http ones are also logged in
            // debug builds.
            if (Logger.debug() && !AppUtil.isHttpUrl(url)) {
                Logger.d("BrowserFragment", "onLoadResource " + url);
            }
            final JsBridgeHandler helper = jsBridge;
            if (helper != null) {
                try {
                    helper.handleBridgeUrl(url);
                } catch (Exception e) {
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (Logger.debug()) {
                Logger.d("BrowserFragment", "shouldOverrideUrlLoading " + url);
            }
            if (AppUtil.isHttpUrl(url)) {
                if (webStats != null) {
                    webStats.onLinkClicked(view, url);
                }
                return handleUrl(view, url);
            }
            try {
                Uri uri = Uri.parse(url);
                // A URL without a scheme makes toLowerCase throw, and the outer catch returns
                // false.
                String scheme = uri.getScheme().toLowerCase();
                if (TextUtils.isEmpty(scheme))
                    return false;
                if ("about".equals(scheme)) {
                    return false;
                }

                if ("bytedance".equals(scheme)) {
                    if (jsBridge != null && jsBridge.isAllowedUri(uri)) {
                        try {
                            jsBridge.handleUri(uri);
                            return true;
                        } catch (Exception e) {
                            Logger.w("BrowserFragment", "TTAndroidObj handleUri exception: " + e);
                            // A failing bridge call still consumes the URL.
                            return true;
                        }
                    } else {
                        // 不属于白名单，这里优先使用本地的进行处理
                        handleUri(uri, view);
                        return true;
                    }
                }

                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                }
                // 内部自己处理了
                if (settings.isInterceptedUrl(url)) {
                    return true;
                }
                // These two schemes are rewritten before being handed out.
                if ("sslocal".equals(scheme)
                        || "localsdk".equals(scheme)) {
                    url = AdsAppBaseActivity.normalizeScheme(url);
                }
                try {
                    openExternal(url);
                } catch (Exception e) {
                    Logger.w("TAG", "action view " + url + " exception: " + e);
                }
                // Non-web schemes are consumed even if opening them failed.
                return true;
            } catch (Exception e) {
                Logger.w("TAG", "view url " + url + " exception: " + e);
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl){
            super.onReceivedError(view, errorCode, description, failingUrl);
            scheduleHideProgress();
            if (callback != null) {
                callback.onProgress(errorCode);
            }
            if (webStats != null) {
                webStats.onReceiveError(view, errorCode, failingUrl);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (Logger.debug()) {
                Logger.v("BrowserFragment", "doUpdateVisitedHistory " + view.getUrl() + " "
                        + url + " " + isReload);
            }
            super.doUpdateVisitedHistory(view, url, isReload);
            // From the first history update on, download dialogs no longer finish the activity.
            dialogDismissed = true;
            updateHistory(view, "updateHistory");
            // URL loads are reported only for ad pages.
            if (adId > 0) {
                webStats.onUrlLoading(view, url, isReload);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (Logger.debug()) {
                Logger.v("BrowserFragment", "onPageFinished " + url);
            }
            if (webStats != null) {
                webStats.onPageFinished(view, url);
            }
            if (callback != null) {
                callback.onPageFinish();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Logger.debug()) {
                Logger.v("BrowserFragment", "onPageStarted " + url);
            }
            if (callback != null) {
                callback.onPageStart();
            }
            if (webStats != null) {
                // initUrl is passed so the helper can compare each started page with the first
                // one.
                webStats.onPageStarted(view, url, true, initUrl);
            }
        }
    }

    class BrowserChromeClient extends com.ss.android.sdk.article.base.ui.webview.SSWebChromeClient {

        BrowserChromeClient() {
            super(BrowserFragment.this);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            // 当加载完毕的时候，执行hide动画
            if (newProgress >= 100) {
                scheduleHideProgress();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The activity title follows the page only when "bundle_user_webview_title" was set,
            // and empty titles are skipped.
            if (titleFromPage) {
                Activity activity = getActivity();
                if (activity != null && !StringUtils.isEmpty(title))
                    activity.setTitle(title);
            }
        }

        @Override
        public void onShowCustomView(View viewObj, CustomViewCallback callback) {
            if(customViewAllowed == false)
                return;
            // A second request while a view is already shown is refused at once through its own
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            if (getActivity() != null && getActivity() instanceof IBrowser) {
                ((IBrowser) getActivity()).enterFullscreen();
            }
            customViewCallback = callback;
            customViewFrame.addView(viewObj);
            customView = viewObj;
            ToastUtils.setFullscreen(BrowserFragment.this.getActivity(), true);
            customViewFrame.setVisibility(View.VISIBLE);
            customViewFrame.requestFocus();

        }

        @Override
        public void onHideCustomView() {

            // A hide without a shown view only drops the stored callback.
            if (customView == null) {
                customViewCallback = null;
                return;
            }

            if (getActivity() != null && getActivity() instanceof IBrowser) {
                ((IBrowser) getActivity()).exitFullscreen();
            }

            customViewFrame.setVisibility(View.GONE);
            customViewFrame.removeView(customView);
            ToastUtils.setFullscreen(BrowserFragment.this.getActivity(), false);

            customView = null;
            // The callback is told after the view is removed and customView is cleared.
            customViewCallback.onCustomViewHidden();

        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (Logger.debug())
                Logger.d("BrowserFragment", message + " -- line " + lineNumber);

            try {
                final JsBridgeHandler helper = jsBridge;
                if (helper != null) {
                    // Console messages are also passed to the bridge as legacy bridge URLs.
                    helper.handleLegacyUrl(message);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            final JsBridgeHandler helper = jsBridge;
            if (helper != null) {
                // Without a bridge, the geolocation callback is never answered.
                helper.showGeolocationPrompt(origin, callback);
            }

        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            final JsBridgeHandler helper = jsBridge;
            if (helper != null) {
                helper.dismissGeolocationPrompt();
            }
        }

    }

    @Override
    public void onImagesSelected(List<ImageInfo> details,
            int position) {
        // Ignores empty lists, a view that is no longer valid and a viewer that is already
        // showing.
        if (details == null || details.isEmpty()) {
            return;
        }
        if (!isViewValid()) {
            return;
        }
        if (imageDialog != null && imageDialog.isShowing()) {
            return;
        }
        // Example: the first call builds the loader, dialog and cancel signal once; later calls
        // only reset the images and show the dialog again.
        if (imageDialog == null) {
            cancelSignal = new CancelSignal();
            ImageDataHolder dataHolder = new ImageDataHolder(context);
            imageDialog = new ImageViewerDialog(context, dataHolder, true);
            imageSession = new LargeImageLoader(context, cancelSignal, dataHolder, imageDialog,
                    imageDialog);
            imageDialog.setImageLoader(imageSession);
        }
        imageDialog.setImages(details, position);
        imageDialog.show();
        imageDialog.onEmpty();
    }

    /**
     * Logs the web view's back/forward list under the given tag.
     */
    static void updateHistory(WebView view, String tag) {
        AppUtil.logBackForwardList(view, "BrowserFragment", tag);
    }
}

package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.ui.view.SwipeOverlayFrameLayout;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.comment.CommentPoster;
import com.ss.android.sdk.article.base.app.comment.CommentSection;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.data.FetchResult;
import com.ss.android.sdk.article.base.ui.webview.SSWebChromeClient;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.action.ControlAction;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class DetailActivity extends SSActivity implements ActiveStateHolder, WeakHandler.HandlerCallback, CommentSection.SectionMoreListener, CommentPoster.CommentSuccessListener, ImageListListener, SwipeController, CommentEventListener, ImageProvider.ImageLoadListener, ControlAction.ActionListener, CommentActionHelper.CommentActionListener {

    /**
     * 10 * 60 * 1000 = 600000 ms, that is ten minutes.
     */
    final long timeoutMillis = 10 * 60 * 1000L;
    long itemId;
    long lastActiveTime = 0;
    int clickCount = 0;
    int currentPosition;
    protected String currentUrl = null;
    protected String articleUrl = null;
    SwipeOverlayFrameLayout swipeLayout;
    TextView actionCommentCount;
    ArticleBridge detailHelper;

    private static class PageScrollInfo {
        public String url;
        public int screenCount;
        public int maxScrollHeight;
        public float percentage;
        public int lastScrollY = 0;

        @Override
        public String toString() {
            return "url = " + url + ", screencount = " + screenCount + ", precentage = " + percentage + ", maxscrollheight = " + maxScrollHeight;
        }
    }

    class Holder {
        ImpressionTracker controller;
        int index;
    }

    /**
     * Web callbacks hold the activity only weakly, so a live WebView does not keep a finished
     * activity in memory. Once the activity is collected, every callback becomes a no-op.
     */
    static class DetailWebViewClient extends WebViewClient {
        final WeakReference<DetailActivity> activityRef;
        volatile String url;

        public DetailWebViewClient(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            if (Logger.debug()) {
                if (!AppUtil.isHttpUrl(url)) {
                    Logger.d("DetailActivity", "onLoadResource " + url);
                }
            }
            // Resources loading after the activity is gone are ignored.
            DetailActivity activity = activityRef.get();
            ArticleBridge bridge = activity != null ? activity.detailHelper: null;
            if (bridge != null) {
                // Exceptions from the bridge are swallowed so resource notifications cannot break
                // the WebView callback.
                try {
                    bridge.onResourceLoaded(url);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPageStart(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                return activity.shouldOverrideUrl(view, url);
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onWebError(view, errorCode, description, failingUrl);
            }

        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPageEnd(view, url);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (Logger.debug()) {
                Logger.v("DetailActivity", "doUpdateVisitedHistory " + url + " " + isReload);
            }
            DetailActivity.logWebEvent(view, "updateHistory");
            String orig = view.getOriginalUrl();
            // When the original URL matches the URL stored under the clear-history tag,
            // back/forward history is wiped. The tag is then reset so this happens only once.
            if (orig != null && orig.equals(view.getTag(ResourceUtils.get().getIdentifier(
                    "id", "webview_clear_history_key")))) {
                if (view.canGoBack() || view.canGoForward()) {
                    view.clearHistory();
                }
                view.setTag(ResourceUtils.get().getIdentifier("id", "webview_clear_history_key"), null);
                DetailActivity.logWebEvent(view, "updateHistory-clear");
            }
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                // The last argument is true on the first history update seen for this WebView. It
                // must be computed before the tag is set to TRUE below.
                activity.onPageUpdate(view, url, isReload,
                        view.getTag(ResourceUtils.get().getIdentifier("id", "webview_history_key")) != Boolean.TRUE);
            }
            view.setTag(ResourceUtils.get().getIdentifier("id", "webview_history_key"), Boolean.TRUE);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        /**
         * Sets the page URL that CachingWebViewClient treats as the root document for
         * interception.
         */
        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * The two-argument shouldInterceptRequest exists from API 11 onward.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class CachingWebViewClient extends DetailWebViewClient {

        public CachingWebViewClient(DetailActivity activity) {
            super(activity);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            // Returning null lets the WebView fetch the request itself.
            if (!AppUtil.isHttpUrl(url)) {
                return null;
            }
            // The volatile field is read once, so every comparison below uses the same value. This
            // callback runs on a WebView worker thread, not the UI thread.
            String pageUrl = this.url;
            // The request is served from cache only when it is the page URL itself. Any other HTTP
            // resource returns null and loads from the network.
            boolean root = url.equals(pageUrl);
            if (!root) {
                // very rough check, for extra parameters added in url
                int idx = url.indexOf('#');
                if (idx > 0) {
                    int idx2 = url.indexOf("tt_font=", idx);
                    if (idx2 > idx) {
                        root = url.substring(0, idx2 -1).equals(pageUrl);
                    }
                }
                if (!root) {
                    return null;
                }
            }
            if (Logger.debug()) {
                Logger.d("DetailActivity", "try interceptRequest " + url);
            }
            WebResourceResponse ret = null;
            FetchResult result = null;
            String mime = null;
            String charEncoding = null;
            boolean hit = false;
            final long start = System.currentTimeMillis();
            // With no live activity there is no cache to consult, so the request is reported as a
            // miss.
            DetailActivity activity = activityRef != null ? activityRef.get() : null;
            if (result == null && activity != null) {
                result = activity.findCachedItem(url);
            }
            // Only a 200 response with a non-empty body is replayed. Anything else falls through
            // to a normal network load.
            if (result != null && result.statusCode == 200 && result.content != null &&
                    result.content.length > 0) {

                Pair<String, String> contentData = NetworkUtils.parseContentType(result
                        .headers);
                if (contentData != null) {
                    mime = contentData.first;
                    // A charset the runtime cannot decode is left null rather than passed to
                    // WebResourceResponse.
                    if (contentData.second != null && Charset.isSupported(contentData.second)) {
                        charEncoding = contentData.second;
                    }
                }
                ret = new WebResourceResponse(mime, charEncoding, new ByteArrayInputStream(result
                        .content));
            }
            if (Logger.debug()) {
                String append;
                if (ret != null) {
                    append = hit ? " hit local cache" : "hit memory cache";
                } else {
                    append = "miss";
                }
                Logger.d("DetailActivity", "interceptRequest take " + (System.currentTimeMillis() - start) + "" +
                        " ms " + url + " " + append);
            }
            return ret;
        }
    }

    static class DetailChromeClient extends SSWebChromeClient {
        final WeakReference<DetailActivity> activityRef;

        public DetailChromeClient(DetailActivity activity) {
            super(activity);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onWebProgress(view, newProgress);
            }
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (Logger.debug()) {
                Logger.d("DetailActivity", message + " -- line " + lineNumber);
            }
            // Console forwarding is best effort; any exception is ignored.
            try {
                DetailActivity activity = activityRef.get();
                ArticleBridge bridge = activity != null ? activity.detailHelper: null;
                if (bridge != null) {
                    bridge.logConsoleMessage(message);
                }
            } catch (Exception e) {
                //ignore
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onShowCustomView2(view, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onHideCustomView2();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            DetailActivity activity = activityRef.get();
            ArticleBridge bridge = activity != null ? activity.detailHelper: null;
            if (bridge != null) {
                bridge.showGeolocationPrompt(origin, callback);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            DetailActivity activity = activityRef.get();
            ArticleBridge bridge = activity != null ? activity.detailHelper: null;
            if (bridge != null) {
                bridge.dismissGeolocationPrompt();
            }
        }
    }

    /**
     * An access-ordered map, so each get or put moves the key to the newest end. With mMaxSize 3,
     * inserting a fourth key evicts the least recently used one.
     */
    static class InfoLRUCache<T> extends LinkedHashMap<Long, T> {

        private static final long serialVersionUID = 6166255753998387313L;
        final int mMaxSize;

        public InfoLRUCache(int l, int capacity) {
            super(capacity, 0.75f, true);
            mMaxSize = l;
            // The constructor rejects a non-positive maximum. Otherwise every insert would be
            // evicted at once.
            if (l <= 0) {
                throw new IllegalArgumentException("maxSize <= 0");
            }
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, T> eldest) {
            // Checked after each insertion, so at most one eldest entry is removed per put.
            return this.size() > mMaxSize;
        }
    }

    private class RetryStateView extends StateView {
        public RetryStateView(View layout) {
            super(layout);
        }

        @Override
        protected void onRetry() {
            DetailActivity.this.setDisplayMode(2);
        }
    }

}

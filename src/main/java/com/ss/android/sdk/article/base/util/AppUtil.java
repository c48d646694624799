/*
 * Static helpers for an Android SDK layer. They map network exceptions to integer error codes and
 * string resources, send tracking URLs on a background task, open or enqueue downloads, load URLs
 * into a WebView with an optional Referer, fetch URLs into memory with a size cap, and download
 * images from a list of candidate URLs. Two pieces of static state are shared: appContext, set
 * through setAppContext, and the cached user agent filled by getUserAgent. The openUrl overloads
 * all lead into the eleven-argument version, and showDownloadDialog and startDownload feed that
 * same path. fetchUrl and downloadImage report failures as codes that getErrorStringRes can turn
 * into message resources.
 */
package com.ss.android.sdk.article.base.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WebViewLoadCompat;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.DebugUtils;
import com.ss.android.common.util.AdTrackReporter;
import com.ss.android.common.util.ResultCallback;
import com.ss.android.common.util.UserAgentUtils;
import com.ss.android.sdk.article.base.app.DownloadHelper;
import com.ss.android.sdk.article.base.app.CommonDependencyManager;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.data.FetchResult;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.data.ImageUrl;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.lifecycle.event.EventLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class AppUtil {
    /**
     * Fallback context for downloadImage when its caller passes null, and the context fetchUrl
     * hands to getErrorCode. It stays null until setAppContext runs; while it is null, fetchUrl
     * skips the offline rewrite of its error codes.
     */
    private static Context appContext = null;

    /**
     * Must run before downloadImage or fetchUrl can use the fallback context; a later call
     * replaces the stored one.
     */
    public static void setAppContext(Context context){
        appContext = context;
    }


    /**
     * Builder that uses the Holo dark theme when night is true and Holo light otherwise. It is
     * only reached through createAlertDialogBuilder on API 11 and above, where these theme
     * constants exist.
     */
    @TargetApi(11)
    static class ThemedDialogBuilder extends AlertDialog.Builder {
        public ThemedDialogBuilder(final Context context, final boolean night) {
            super(context, night ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        }
    }

    /**
     * Same theme choice as ThemedDialogBuilder, applied to a ProgressDialog; only used by
     * createProgressDialog on API 11 and above.
     */
    @TargetApi(11)
    static class ProgressDialogFactory {
        public static ProgressDialog createHoloProgressDialog(final Context context, final boolean night) {
            return new ProgressDialog(context, night ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        }
    }

    /**
     * True only for 13, 14 and 15, the codes getErrorCode assigns to connect timeouts, socket
     * timeouts and socket or other IO exceptions. Code 12, which getErrorCode substitutes when the
     * device is offline, is not counted here.
     */
    public static boolean isNetworkError(final int errorCode) {
        return errorCode == 13 || errorCode == 14 || errorCode == 15;
    }

    /**
     * Maps the given exception to an error code.
     */
    public static int getErrorCode(final Context context, final Throwable e) {
        // 18 is kept for any throwable not matched below. A null throwable also gets 18, because
        // instanceof is false for null.
        int errorCode = 18;
        // Order matters: every exception type tested here is an IOException, so the specific
        // branches must come before the final IOException branch. Otherwise they would all
        // collapse into 15.
        if (e instanceof ConnectTimeoutException) {
            errorCode = 13;
        } else if (e instanceof SocketTimeoutException) {
            errorCode = 14;
        } else if (e instanceof SocketException) {
            errorCode = 15;
            Logger.v("AppUtil", "api socket exception: " + e);
        } else if (e instanceof SSLPeerUnverifiedException) {
            errorCode = 21;
            Logger.v("AppUtil", "api ssl exception: " + e);
        } else if (e instanceof HttpResponseException) {
            // A 503 status yields 19; any other HTTP status error yields 16.
            if (((HttpResponseException) e).getStatusCode() == 503) {
                errorCode = 19;
            } else {
                errorCode = 16;
            }
            Logger.w("AppUtil", "server error: " + e);
        } else if (e instanceof IOException) {
            errorCode = 15;
            Logger.v("AppUtil", "api io exception: " + e);
        } else {
            Logger.w("AppUtil", "api exception: " + e);
        }
        // With a context, a socket timeout (14) or IO failure (15) becomes 12 when NetworkUtils
        // reports no network. For example, a SocketTimeoutException on an offline device returns
        // 12. A connect timeout (13) is never rewritten.
        if (context != null) {
            if (errorCode == 15 ||
                    errorCode == 14) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    errorCode = 12;
                }
            }
        }
        return errorCode;
    }

    /**
     * Resource ids are looked up by name at runtime through ResourceUtils. Codes without a case
     * fall to ss_error_unknown; this includes 18, 20 and 21, which this class produces elsewhere.
     */
    public static int getErrorStringRes(final int errorCode) {
        switch (errorCode) {
            case 12:
                return ResourceUtils.getInstance().getIdentifier( "string", "ss_error_no_connections");
            case 13:
                return ResourceUtils.getInstance().getIdentifier( "string", "ss_error_connect_timeout");
            case 19:
                return ResourceUtils.getInstance().getIdentifier( "string", "ss_error_service_unavailable");
            case 14:
                return ResourceUtils.getInstance().getIdentifier( "string", "ss_error_network_timeout");
            case 15:
                return ResourceUtils.getInstance().getIdentifier("string", "ss_error_network_error");
            case 16:
                return ResourceUtils.getInstance().getIdentifier("string", "ss_error_server_error");
            case 17:
                return ResourceUtils.getInstance().getIdentifier("string", "ss_error_api_error");
            default:
                return ResourceUtils.getInstance().getIdentifier("string", "ss_error_unknown");
        }
    }

    /**
     * Sends the URLs without rewriting them as click-track URLs.
     */
    public static void sendTrackUrls(final List<String> urls, final Context context) {
        sendTrackUrls(urls,context,false);
    }

    public static void sendTrackUrls(final List<String> urls, final Context context,
                                     final boolean handleClickTrackUrl) {
        // Returns silently for a null context, a null or empty list, or no network. In those cases
        // no task is created and nothing is queued for later.
        if (context == null || urls == null || urls.isEmpty()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) return;
        // The task copies the list in its constructor, on the calling thread, before execute hands
        // doInBackground to the AsyncTask executor.
        new TrackUrlTask(urls, handleClickTrackUrl).execute();
    }

    /**
     * Open an url, or download it.
     * @param url The url to open or download.
     * @param name The file name to save.
     * @param context The context to use.
     * @param showNotification Whether notification should be displayed.
     * @return This download's id, or -1 if no download was enqueued.
     */
    public static long openUrl(final String url, String name, final Context context,
                               final boolean showNotification, JSONObject extJson) {
        // Passes a null label and null headers down the overload chain.
        return openUrl(url, name, context, showNotification, null, null, extJson);
    }

    /**
     * Open an url, or download it.
     * @param url The url to open or download.
     * @param name The file name to save.
     * @param context The context to use.
     * @param showNotification Whether notification should be displayed.
     * @param url_label URL label passed to the download.
     * @return This download's id, or -1 if no download was enqueued.
     */
    public static long openUrl(final String url, String name, final Context context,
                               final boolean showNotification, final String url_label, final List<Header> headers
            , JSONObject extJson) {
        // Passes true as visibleInDownloadsUi to the next overload.
        return openUrl(url, name, context, showNotification, url_label, headers, true, extJson);
    }

    /**
     * Open an url, or download it.
     * @param url The url to open or download.
     * @param name The file name to save.
     * @param context The context to use.
     * @param showNotification Whether notification should be displayed.
     * @param url_label URL label passed to the download.
     * @param headers Optional HTTP headers to add to the request.
     * @param visibleInDownloadsUi Currently ignored; the download is always visible in downloads ui.
     * @return This download's id, or -1 if no download was enqueued.
     */
    public static long openUrl(final String url, String name, final Context context,
                               final boolean showNotification, final String url_label, final List<Header> headers,
                               final boolean visibleInDownloadsUi, JSONObject extJson) {
        // Fixes the four flag arguments as true, true, false and false before calling the full
        // version.
        return openUrl(url, name, context, showNotification, url_label, headers, true, true, false,
                false, extJson);
    }

    /**
     * Open an url, or download it.
     *
     * @param url                 The url to open or download.
     * @param name                The file name to save.
     * @param context             The context to use.
     * @param showNotification    Whether notification should be displayed.
     * @param url_label           URL label passed to the download.
     * @param headers             Optional HTTP headers to add to the request.
     * @param visibleInDownloadsUi If visible in downloads ui.
     * @param showRunningNotification Currently unused.
     * @param showCompleteNotification Currently unused.
     * @param hideInDownloadsUI Currently unused.
     * @return This download's id, or -1 if no download was enqueued.
     */
    public static long openUrl(final String url, String name, final Context context,
                               final boolean showNotification, final String url_label, final List<Header> headers,
                               final boolean visibleInDownloadsUi, final boolean showRunningNotification,
                               final boolean showCompleteNotification, final boolean hideInDownloadsUI, JSONObject extJson) {
        // A null context or empty url returns -1 before any event is logged.
        if (StringUtils.isEmpty(url) || context == null) {
            return -1;
        }
        // The download event is logged before either path is tried, so it is sent even when
        // neither the download nor the intent succeeds.
        sendDownloadStat(context,extJson);

        // On API 9 and above the download helper is tried first. Only a negative id falls through
        // to the view intent, so the intent path also covers a refused enqueue.
        if (Build.VERSION.SDK_INT >= 9) {
            long downloadId  = DownloadHelper.enqueueDownload(url, name, showNotification, context, url_label, headers, visibleInDownloadsUi);
            if(downloadId >= 0){
                return downloadId;
            }
        }
        // Any exception from parsing or from startActivity is swallowed, such as no activity
        // handling the URI. This path returns -1 even when the activity starts, because no
        // download id exists.
        try {
            Uri uri = Uri.parse(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
        }
        return -1;
    }

    public static boolean isHttpUrl(final String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static void loadUrl(String url, WebView webView) {
        loadUrl(url, webView, null, true);
    }

    /**
     * For http(s) URLs, the URL first passes through the dependency proxy's filterUrl. If
     * referer_filter is set and no referer was given, the app-wide referer from SdkAppData is
     * used. Non-http URLs never carry a Referer, even one passed explicitly.
     */
    public static void loadUrl(String url, WebView webView, String headerReferer, boolean referer_filter) {
        if (webView == null || StringUtils.isEmpty(url)) {
            return;
        }
        boolean isHttpUrl = isHttpUrl(url);
        Context context = webView.getContext();
        if (isHttpUrl && context != null) {
            url = CommonDependencyManager.createDependencyProxy().filterUrl(url);
        }
        if (isHttpUrl && referer_filter && StringUtils.isEmpty(headerReferer)) {
            headerReferer = SdkAppData.getInstance().getHttpReferer();
        }
        if (!isHttpUrl) {
            headerReferer = null;
        }
        // The extra-header load is used only when a referer remains; otherwise the compat loader
        // gets the bare URL.
        if (!StringUtils.isEmpty(headerReferer)) {
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", headerReferer);
            webView.loadUrl(url, extraHeaders);
        } else {
            WebViewLoadCompat.loadUrl(webView, url);
        }
    }

    /**
     * Sends the caller's headers as given, with no URL filtering and no Referer default. Null or
     * empty headers fall back to the compat loader.
     */
    public static void loadUrl(String url, WebView webView, Map<String, String> headers) {
        if (webView == null || StringUtils.isEmpty(url)) {
            return;
        }
        boolean isHttpUrl = isHttpUrl(url);
        Context context = webView.getContext();
        if (headers != null && !headers.isEmpty()) {
            webView.loadUrl(url, headers);
        } else {
            WebViewLoadCompat.loadUrl(webView, url);
        }
    }

    /**
     * Process-wide cache of the last user agent found. getUserAgent fills it from whichever source
     * first gives a non-empty value.
     */
    private static String userAgent = null;
    /**
     * Makes the temporary-WebView fallback run at most once per process, whether it succeeds or
     * fails.
     */
    private static boolean userAgentFetched = false;

    /**
     * Sources are tried in this order: the given WebView's own user agent, which also refreshes
     * the cache; then the cache; then UserAgentUtils; then a throwaway WebView built from an
     * Activity context.
     */
    public static String getUserAgent(final Context context, final WebView webView) {
        String webUA = null;
        if (webView != null) {
            webUA = webView.getSettings().getUserAgentString();
            if (!StringUtils.isEmpty(webUA)) {
                userAgent = webUA;
                return webUA;
            }
        }
        if (!StringUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        // Reached only while the cache is empty, so overwriting it here loses nothing; an empty
        // result leaves the last fallback to try.
        userAgent = UserAgentUtils.getUserAgent(context);
        if (!StringUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        // The throwaway WebView is built only when no WebView was passed and the context is an
        // Activity. The flag is set before trying, so a throw here turns this fallback off for
        // good, and the method can then return an empty or null value.
        if (!userAgentFetched && webView == null && context != null && context instanceof Activity) {
            userAgentFetched = true;
            try {
                final WebView tmpWebView = new WebView(context);
                webUA = tmpWebView.getSettings().getUserAgentString();
                userAgent = webUA;
            } catch (Throwable t) {
                //ignore
            }
        }
        return userAgent;
    }

    /**
     * When appData already allows the URL, the download starts at once and null is returned.
     * Otherwise a confirm dialog is shown and returned, and the download starts only if the user
     * confirms. downloadIdHolder is an out-parameter: its first slot receives the id, or -1 from
     * openUrl. In the dialog case it is filled only later, on the click, so callers must not read
     * it right after this returns.
     */
    public static AlertDialog showDownloadDialog(final Context context,
                                                 final SdkAppData appData, final String downloadUrl, final String userAgent,
                                                 final String filename, final String url_label, long adid, JSONObject extJson, long[] downloadIdHolder) {
        if (context == null || appData == null || StringUtils.isEmpty(downloadUrl)) {
            return null;
        }
        if (appData.isDownloadAllowed(downloadUrl)) {
            long downloadId = startDownload(context, downloadUrl, userAgent, filename, url_label, adid, extJson);
            if (downloadIdHolder != null && downloadIdHolder.length > 0) {
                downloadIdHolder[0] = downloadId;
            }
            return null;
        } else {
            // The dialog follows the app's night mode and uses the download URL itself as its
            // title.
            AlertDialog.Builder builder = createAlertDialogBuilder(context, appData.isNightMode());
            builder.setTitle(downloadUrl).setMessage(ResourceUtils.getInstance().getIdentifier("string", "file_download_confirm"));
            builder.setNegativeButton(ResourceUtils.getInstance().getIdentifier("string", "label_cancel"), null);
            builder.setPositiveButton(ResourceUtils.getInstance().getIdentifier("string", "label_confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long downloadId = startDownload(context, downloadUrl, userAgent, filename, url_label, adid, extJson);
                    if (downloadIdHolder != null && downloadIdHolder.length > 0) {
                        downloadIdHolder[0] = downloadId;
                    }
                }
            });
            return builder.show();
        }
    }

    /**
     * Open an url, or download it, sending the given user agent.
     * @return This download's id, or -1 if no download was enqueued.
     */
    private static long startDownload(final Context context, final String downloadUrl,
                                      final String userAgent, final String file_name, final String url_label,
                                      final long adid, JSONObject extJson) {
        // A User-Agent header is added only for a non-empty agent; otherwise headers stays null
        // and no extra headers are passed.
        List<Header> headers = null;
        if (!StringUtils.isEmpty(userAgent)) {
            headers = new ArrayList<Header>();
            headers.add(new BasicHeader("User-Agent", userAgent));
        }
        // Uses the eight-argument openUrl with no file name and notifications off, so the same
        // event logging and intent fallback apply.
        return AppUtil.openUrl(downloadUrl, null, context, false, url_label, headers, true, extJson);
    }

    /**
     * Background task that sends a GET to each tracking URL in turn. The execute params are
     * ignored and the result is always 0.
     */
    private static class TrackUrlTask extends AsyncTask<String, Long, Integer> {

        private List<String> urls;
        private boolean handleAdClickTrack;

        public TrackUrlTask(List<String> _urls, boolean _handleAdClickTrack) {
            // A null or empty list leaves urls null and handleAdClickTrack false, and
            // doInBackground then returns at once.
            if (_urls == null || _urls.isEmpty()) {
                if (Logger.debug()) {
                    Logger.d("AppUtil", "urls is empty");
                }
                this.urls = null;
                return;
            }
            // Copies the list so later changes by the caller do not change what is sent.
            this.urls = new ArrayList<String>();
            this.urls.addAll(_urls);
            if (Logger.debug()) {
                Logger.d("AppUtil", "urls = " + _urls.toString());
            }
            this.handleAdClickTrack = _handleAdClickTrack;
        }

        @Override
        protected Integer doInBackground(final String... params) {
            if (urls == null || urls.isEmpty()) {
                return 0;
            }
            // URLs are sent one after another on a single background thread. Non-http(s) entries
            // are skipped and never reported.
            for (String tempUrl : urls) {
                if (!AppUtil.isHttpUrl(tempUrl)) {
                    continue;
                }
                // The rewrite happens before reporting, so the reporter sees the exact URL that is
                // requested.
                if (handleAdClickTrack) {
                    tempUrl = StringUtils.handleAdClickTrackUrl(tempUrl);
                }
                try {
                    // A failure while reporting, such as a JSON error, is swallowed and does not
                    // stop the request.
                    if (AdTrackReporter.getInstance().isEnabled()) {
                        JSONObject trackUrlLogItem = new JSONObject();
                        trackUrlLogItem.put("TrackUrl", tempUrl);
                        AdTrackReporter.getInstance().report(trackUrlLogItem);
                    }
                } catch(Exception e) {
                    //ignore
                }
                final String url = tempUrl;
                // At most two attempts per URL. The loop exits after a success, or after any
                // exception other than a connect or socket timeout. For example, timeout then
                // timeout gives two requests, while an IOException on the first try gives one.
                int i = 0;
                // retry once on timeouts
                while (i < 2) {
                    try {
                        // The response is discarded; only making the request matters.
                        NetworkUtils.executeGet(40 * 1024, url, false, false);
                        break;
                    } catch (Exception e) {
                        Logger.d("AdsStats", "error=" + e.toString());
                        if (!(e instanceof ConnectTimeoutException) && !(e instanceof SocketTimeoutException)) {
                            break;
                        }
                    }
                    i++;
                }
            }
            return 0;
        }
    }

    /**
     * API 11 and above get a Holo-themed builder that follows night; older devices get the default
     * builder, and night has no effect.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(final Context context, boolean night) {
        return Build.VERSION.SDK_INT >= 11 ? new AppUtil.ThemedDialogBuilder(context, night) : new AlertDialog.Builder(context);
    }

    /**
     * Same API split as createAlertDialogBuilder; below API 11 the night flag has no effect.
     */
    public static ProgressDialog createProgressDialog(final Context context, boolean night) {
        return Build.VERSION.SDK_INT >= 11 ? AppUtil.ProgressDialogFactory.createHoloProgressDialog(context, night) : new ProgressDialog(context);
    }

    /**
     * Downloads an image, using the file name as task key.
     * @return true if the download succeeded
     */
    public static boolean downloadImage(Context context, int contentLengthLimit,
                                        String contentDesc, String url,
                                        String saveDir, String tmpDir, String fileName,
                                        ResultCallback<String> progressCallback,
                                        CancelSignal cancelSignal) {
        // Uses fileName as the task key.
        return downloadImage(context, contentLengthLimit, contentDesc, url, saveDir, tmpDir, fileName,
                progressCallback,
                fileName, cancelSignal);
    }

    public static boolean downloadImage(Context context, int contentLengthLimit,
                                        String contentDesc, String url,
                                        String saveDir, String tmpDir,
                                        String fileName,
                                        ResultCallback<String> progressCallback,
                                        String taskKey,
                                        CancelSignal cancelSignal) {
        // Expands the single URL into a candidate list through ImageInfo.extractImageUrlList,
        // using contentDesc.
        return downloadImage(context, contentLengthLimit, contentDesc,
                ImageInfo.extractImageUrlList(contentDesc, url),
                saveDir, tmpDir, fileName,
                progressCallback, taskKey, cancelSignal);
    }

    /**
     * Tries up to three non-empty candidate URLs in order, stopping at the first definite outcome:
     * success, a false result, no network, or a non-network throwable. Only a network-type
     * throwable, with a context present and the device online, moves on to the next candidate.
     * Returns true only when NetworkUtils.downloadFile succeeds.
     */
    public static boolean downloadImage(Context context, int contentLengthLimit, String contentDesc,
                                        List<ImageUrl> imageUrlList, String saveDir, String tmpDir,
                                        String fileName, ResultCallback<String> progressCallback,
                                        String taskKey,
                                        CancelSignal cancelSignal) {
        // A zero or negative limit means the default of 10 * 1024 * 1024 = 10485760 bytes.
        if (contentLengthLimit <= 0) {
            contentLengthLimit = 10 * 1024 * 1024;
        }
        if (imageUrlList == null || imageUrlList.isEmpty()) {
            return false;
        }
        // Falls back to the stored appContext. If that is also null, the offline checks, the
        // load-time sampling and the failure callbacks below are skipped.
        if (context == null) {
            context = appContext;
        }
        final int MAX_LOAD_COUNT = 3;
        int loadCount = 0;
        // Null entries and empty URLs do not count towards the limit. For example, a list of
        // [null, "", a, b, c, d] tries only a, b and c, subject to the early returns below.
        for (ImageUrl imageUrl : imageUrlList) {
            if (imageUrl == null) {
                continue;
            }

            String imageUrlStr = imageUrl.url;
            if (StringUtils.isEmpty(imageUrlStr)) {
                // skip empty image url
                continue;
            }
            loadCount++;
            if (loadCount > MAX_LOAD_COUNT) {
                break;
            }
            if (Logger.debug()) {
                Logger.v("AppUtil",
                        "try image: " + contentDesc + " " + imageUrlStr);
            }
            boolean ret = true;
            // These single-element arrays act as out-parameters. downloadFile fills them with an
            // error message and the content length, and NetworkUtils.getErrorCode may also write
            // the message.
            String[] paramErrorInfo = new String[1];
            int[] paramContentLength = new int[1];
            long startTime = System.currentTimeMillis();
            long downloadTime = 0;
            try {
                if (context != null) {
                    // No network ends the whole method with false instead of trying the next
                    // candidate.
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        //ignore waiting for connections
                        return false;
                    }
                }
                ret = NetworkUtils.downloadFile(contentLengthLimit, imageUrlStr,
                        saveDir, tmpDir, fileName, progressCallback, taskKey,
                        cancelSignal, imageUrl.headers, paramErrorInfo, paramContentLength);
                downloadTime = System.currentTimeMillis() - startTime;
                // A false result returns at once without trying other candidates. It is reported
                // to the monitor with status 1 unless the cancel signal was set.
                if (!ret) {
                    if (cancelSignal != null && cancelSignal.isCanceled()) {
                        // canceled: nothing to report
                    } else {
                        CommonDependencyManager.createDependencyProxy().monitorImageLoad(imageUrlStr, downloadTime,
                                paramContentLength[0],
                                1,
                                paramErrorInfo[0], null);
                    }
                    return ret;
                } else {
                    try {
                        // On success, the saved file's size is added to the shared cache size
                        // counter. It is also used as the reported content length when
                        // downloadFile left that at zero or below and the size fits in an int.
                        File file = new File(saveDir, fileName);
                        if (file.isFile()) {
                            long fileLength = file.length();
                            if (fileLength > 0) {
                                SdkAppData.cacheSizeCounter.addAndGet(fileLength);
                                if (paramContentLength[0] <= 0
                                        && fileLength < Integer.MAX_VALUE) {
                                    paramContentLength[0] = (int) fileLength;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    // Successful loads are reported with status 200 before the success callback.
                    CommonDependencyManager.createDependencyProxy().monitorImageLoad(imageUrlStr, downloadTime,
                            paramContentLength[0],
                            200,
                            paramErrorInfo[0], null);
                    CommonDependencyManager.createDependencyProxy().onImageLoadSuccess();
                    // Without any context, the network-type sampling below cannot run.
                    if (context == null) {
                        return ret;
                    }
                    Random random = new Random();
                    // sample about 30% of successful loads
                    if (random.nextInt(10) < 3) {
                        // nextInt(10) < 3 holds for 0, 1 and 2. Load time is sent only when the
                        // network type value is non-zero.
                        int netConnectType = NetworkUtils.getNetworkType(context).getValue();
                        if (netConnectType != 0) {
                            CommonDependencyManager.createDependencyProxy().reportImageLoadTime(imageUrlStr, netConnectType, downloadTime);
                        }
                    }
                    return ret;
                }
            } catch (Throwable t) {
                // Every caught throwable is sent to the monitor with the code from
                // NetworkUtils.getErrorCode, including the non-network ones that are rethrown
                // below.
                downloadTime = System.currentTimeMillis() - startTime;
                int errorCode = NetworkUtils.getErrorCode(t, paramErrorInfo);
                CommonDependencyManager.createDependencyProxy().monitorImageLoad(imageUrlStr, downloadTime,
                        paramContentLength[0],
                        errorCode, paramErrorInfo[0], t);
                // IOException already covers the socket cases. Any IOException or
                // HttpResponseException counts as a network error and lets the loop try the next
                // candidate.
                boolean networkError = (t instanceof SocketException
                        || t instanceof IOException || t instanceof SocketTimeoutException
                        || t instanceof HttpResponseException);
                if (networkError) {
                    if (context == null) {
                        return false;
                    }
                    // The failure callback fires only with a context, and before the offline
                    // check.
                    CommonDependencyManager.createDependencyProxy().onImageLoadFailure();
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        //ignore waiting for connections
                        return false;
                    }
                    NetworkUtils.NetworkType nt = NetworkUtils
                            .getNetworkType(context);
                    int netConnectType = 0;
                    // A null or NONE network type is reported as 0.
                    if (nt != null && nt != NetworkUtils.NetworkType.NONE) {
                        netConnectType = nt.getValue();
                    }
                    CommonDependencyManager.createDependencyProxy().reportImageLoadError(imageUrlStr, netConnectType, errorCode);
                    Logger.v("AppUtil",
                            "failed to load image: " + imageUrlStr + " " + t);
                } else {
                    // Any other throwable, such as a runtime error, is rethrown wrapped in
                    // RuntimeException, ending the loop.
                    throw new RuntimeException(t);
                }
            }
        }
        // Reached when the list holds no usable URL, or when every tried candidate failed with a
        // network error.
        return false;
    }


    /**
     * Reads the whole body into memory. statusCode holds either the HTTP status or one of this
     * class's codes: 18 for an empty URL, 20 when the declared or actual length exceeds
     * lengthLimit, or getErrorCode's mapping of a thrown exception. body and contentType are set
     * only for a complete 200 response.
     */
    public static FetchResult fetchUrl(String url, int lengthLimit, List<org.apache.http.Header> headers) {
        final FetchResult result = new FetchResult(url);
        result.statusCode = 18;
        if (StringUtils.isEmpty(url)) {
            return result;
        }

        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            NetworkUtils.prepareConnection(conn);
            if (headers != null) {
                for (org.apache.http.Header hdr : headers) {
                    conn.setRequestProperty(hdr.getName(), hdr.getValue());
                }
            }
            conn.connect();
            result.statusCode = conn.getResponseCode();
            // getURL reports where the connection ended up after redirects, so finalUrl is set
            // only when that differs from the requested URL.
            String urlConn = conn.getURL().toString();
            if (!StringUtils.isEmpty(urlConn)
                    && !url.equals(urlConn)) {
                result.finalUrl = urlConn;
            }
            if (result.statusCode == 200) {
                // getContentLength is -1 when the length is unknown, which skips this early check.
                // For example, a limit of 1000 with a declared 5000 gives 20 without reading the
                // body.
                int requiredSize = conn.getContentLength();
                if (lengthLimit > 0 && requiredSize >= 0
                        && lengthLimit < requiredSize) {
                    // content exceeds the length limit
                    result.statusCode = 20;
                } else {
                    is = conn.getInputStream();
                    String contentEncoding = (conn != null) ? conn
                            .getContentEncoding() : null;
                    // Gzip bodies are unwrapped, so the streaming check counts decompressed bytes,
                    // while the early check used the declared length.
                    if ("gzip".equalsIgnoreCase(
                            contentEncoding)) {
                        is = new GZIPInputStream(is);
                    }
                    final ByteArrayBuffer baf = new ByteArrayBuffer(
                            4096);
                    final byte[] buffer = new byte[4096];

                    while (true) {
                        int nRead = is.read(buffer);
                        // read returns -1 at end of stream; a 0 is also taken as the end.
                        if (nRead <= 0) {
                            break;
                        }
                        baf.append(buffer, 0, nRead);
                        // Checked after each chunk, so up to one 4096-byte read past the limit may
                        // be buffered before the partial body is discarded.
                        if (lengthLimit > 0 && baf.length() > lengthLimit) {
                            result.statusCode = 20;
                            is.close();
                            is = null;
                            return result;
                        }
                    }
                    result.body = baf.toByteArray();
                    result.contentType = conn.getContentType();
                }
            }
        } catch (Throwable t) {
            // Uses the static appContext, so the offline rewrite to 12 happens only after
            // setAppContext has run.
            result.statusCode = getErrorCode(appContext, t);
        } finally {
            // Runs on every exit, including the early return for an oversize body, where the
            // stream was already closed and set to null.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                // ignore
            }
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * True when the package is installed, or when an intent resolves whose action is a fixed
     * prefix plus the URL's scheme, or when a data-only intent for the URI resolves. A null
     * context with a non-empty package or URL goes straight to IntentUtils.
     */
    public static boolean canHandleUrl(final Context context, final String packageName, final String mUrl) {
        if (!StringUtils.isEmpty(packageName)
                && IntentUtils.isAppInstalled(context, packageName)) {
            return true;
        }
        if (!StringUtils.isEmpty(mUrl)) {
            final Uri uri = Uri.parse(mUrl);
            final String scheme = uri.getScheme();
            final String customPath = "com.ss.android.sdk." + scheme;
            final Intent customIntent = new Intent(customPath);
            if (IntentUtils.isIntentResolvable(context, customIntent)) {
                return true;
            } else {
                Intent defaultIntent = new Intent();
                defaultIntent.setData(uri);
                if (IntentUtils.isIntentResolvable(context, defaultIntent)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canStartActivity(Context context, String mUrl, String packageName, Class<?> class_) {
        return AdsAppBaseActivity.openUrl(context, mUrl, packageName, class_);
    }

    public static boolean canStartActivity(Context context, String mUrl) {
        return AdsAppBaseActivity.openUrl(context, mUrl, null);
    }

    public static boolean canStartActivity(Context context, String mUrl, String packageName) {
        return AdsAppBaseActivity.openUrl(context, mUrl, packageName);
    }

    /**
     * Identical strings match at once. Otherwise everything from the first '#' is dropped, unless
     * the '#' is at index 0. For example, "a/b#x" and "a/b#y" both become "a/b" and match. A null
     * on either side never matches.
     */
    public static boolean isSameUrlIgnoringFragment(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }
        if (url1.equals(url2)) {
            return true;
        }
        int i = url1.indexOf('#');
        if (i > 0) {
            url1 = url1.substring(0, i);
        }
        i = url2.indexOf('#');
        if (i > 0) {
            url2 = url2.substring(0, i);
        }
        return url1.equals(url2);
    }

    /**
     * Debug-only: logs the current index, the list size and the back-navigation checks, then each
     * history URL. Nothing is logged when debugging is off or webView is null.
     */
    public static void logBackForwardList(WebView webView, String tag,
                                          String info) {
        if (!DebugUtils.getInstance().isDebugEnabled()) {
            return;
        }
        if (webView == null) {
            return;
        }
        final WebBackForwardList backForwardList = webView.copyBackForwardList();
        if (backForwardList != null) {
            Logger.v(tag, "BackForwardList " + info + " "
                    + backForwardList.getCurrentIndex() + " " + backForwardList.getSize()
                    + " "
                    + webView.canGoBack() + " "
                    + webView.canGoBackOrForward(-1) + " "
                    + webView.canGoBackOrForward(-2));
            for (int i = 0; i < backForwardList.getSize(); i++) {
                final WebHistoryItem item = backForwardList
                        .getItemAtIndex(i);
                String url = null;
                if (item != null) {
                    url = item.getUrl();
                }
                Logger.v(tag, "history " + i + " " + url);
            }
        }
    }

    public static int getPackageVersionCode(Context context, String packageName) {
        // -1 is returned for a null context, an empty package name or a package that is not
        // installed.
        int packageVersionCode = -1;
        if (context == null || TextUtils.isEmpty(packageName)) {
            return packageVersionCode;
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            packageVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        return packageVersionCode;
    }

    /**
     * latestVnC must parse as a decimal int. For example, "120" against an installed 118 gives
     * true, while a missing package or a non-numeric string gives false.
     */
    public static boolean isNewerVersion(Context context, String latestVnC, String packageName) {
        int packageVersionCode = getPackageVersionCode(context, packageName);
        if (packageVersionCode == -1 || TextUtils.isEmpty(latestVnC)) {
            return false;
        }
        try {
            int newestVnC = Integer.valueOf(latestVnC);
            return newestVnC > packageVersionCode;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void appendParams(final StringBuilder tmpSb) {
        // The single-argument form passes false for hasDetailParams.
        appendParams(tmpSb, false);
    }

    public static void appendParams(final StringBuilder tmpSb, boolean hasDetailParams) {
        AppLogManager.appendFlag(tmpSb, hasDetailParams);
    }

    /**
     * Logs an app_download event only when extJson carries a non-empty "label"; its optional
     * "ext_json" object is attached. Any failure here is swallowed so that openUrl still goes on
     * to the download.
     */
    private static void sendDownloadStat(Context context, JSONObject extJson) {
        if (context == null || extJson == null) {
            return;
        }

        try {
            final String album_download = extJson.optString("label");
            final JSONObject eventExtJson = extJson.optJSONObject("ext_json");

            if (!StringUtils.isEmpty(album_download)) {
                EventLogger.onEvent(context, "wap_stat", "app_download",
                        album_download, 0,0, eventExtJson);
            }
        } catch(Exception e) {
            //ignore
        }
    }

    /**
     * Returns the items of inCommentList whose id is neither in srcCommentList nor repeated
     * earlier in inCommentList; neither list is modified. For example, source ids [1,2] and
     * incoming ids [2,3,3,4] give [3,4]. An empty or null incoming list gives an empty result.
     */
    public static List<CommentItem> mergeUnique(List<CommentItem> srcCommentList, List<CommentItem> inCommentList) {
        List<CommentItem> outCommentList = new ArrayList<CommentItem>();
        if (inCommentList == null || inCommentList.isEmpty()) {
            return outCommentList;
        }
        if (srcCommentList == null) {
            srcCommentList = new ArrayList<CommentItem>();
        }
        // The map is used as a set of ids; every key shares this one dummy value.
        Object v = new Object();
        HashMap<Object, Object> existingCommentIds = new HashMap<Object, Object>();
        for (CommentItem commentItem : srcCommentList) {
            existingCommentIds.put(commentItem.id, v);
        }
        for (CommentItem commentItem : inCommentList) {
            if (existingCommentIds.containsKey(commentItem.id)) {
                continue;
            } else {
                existingCommentIds.put(commentItem.id, v);
            }
            outCommentList.add(commentItem);
        }
        return outCommentList;
    }

    /**
     * Same checks as sendDownloadStat, but logs the app_download_banned event instead.
     */
    public static void sendDownloadBannedStat(Context context, JSONObject extJson) {
        if (context == null || extJson == null) {
            return;
        }

        try {
            final String album_download = extJson.optString("label");
            final JSONObject eventExtJson = extJson.optJSONObject("ext_json");

            if (!StringUtils.isEmpty(album_download)) {
                EventLogger.onEvent(context, "wap_stat", "app_download_banned",
                        album_download, 0,0, eventExtJson);
            }
        } catch(Exception e) {
            //ignore
        }
    }

    /**
     * Copies each entry of headerJson with a non-empty key and value into headers, then sets
     * User-Agent. A User-Agent key from headerJson is therefore overwritten whenever userAgent is
     * non-empty. optString turns non-string JSON values into strings.
     */
    public static void addHeaders(Map<String, String> headers, String userAgent, JSONObject headerJson) {
        if (headers == null) {
            return;
        }
        if (headerJson != null) {
            Iterator<String> iterator = headerJson.keys();
            while (iterator != null && iterator.hasNext()) {
                try {
                    String tmpKey = iterator.next();
                    String tmpValue = headerJson.optString(tmpKey);
                    if (!StringUtils.isEmpty(tmpKey) && !StringUtils.isEmpty(tmpValue)) {
                        headers.put(tmpKey, tmpValue);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        if (!StringUtils.isEmpty(userAgent)) {
            headers.put("User-Agent", userAgent);
        }
    }
}

/*
 * Logs each failed load at warning level with its error code, description and address, then leaves
 * the handling to WebViewClient.
 */
package com.ss.android.sdk.article.base.ui.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ss.android.common.util.Logger;

/** Base client of the SDK's web views: records failed page loads. */
public class SSWebViewClient extends WebViewClient {
    /**
     * The deprecated signature, which reports errors of the page's main resource.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.w("SSWebViewClient", "load error " + errorCode + " " + description + " " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}

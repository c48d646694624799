/*
 * Loads a URL into a WebView through an implementation chosen once by SDK level. On KitKat and
 * later, "javascript:" URLs run through evaluateJavascript instead of loadUrl; everything else,
 * and every URL on older versions, goes to loadUrl. A null WebView is ignored on both paths.
 */
package com.ss.android.common.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebView;

public class WebViewLoadCompat {
    static final WebViewLoadCompatBase sImpl;

    static {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            sImpl = new WebViewLoadCompatKitKat();
        } else {
            sImpl = new WebViewLoadCompatBase();
        }
    }

    private static class WebViewLoadCompatBase {
        public void loadUrl(WebView webView, String url) {
            if (webView == null) {
                return;
            }
            
            webView.loadUrl(url);
        }
        
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class WebViewLoadCompatKitKat extends WebViewLoadCompatBase {

        @Override
        public void loadUrl(WebView webView, String url) {
            if (webView == null) {
                return;
            }
            
            // For example "javascript:foo()" is evaluated with a null callback, so its result is
            // discarded, while an http URL or a null url falls through to loadUrl.
            if (url != null && url.startsWith("javascript:")) {
                // evaluate javascript for kit kat or above
                webView.evaluateJavascript(url, null);
            } else {
                webView.loadUrl(url);
            }
        }
    }
    
    public static void loadUrl(WebView webView, String url) {
        sImpl.loadUrl(webView, url);
    }
}

package com.ss.android.common.util;

import android.webkit.WebView;

/** Pausing and resuming a WebView with its page timers, and its current scale. */
public class WebViewUtils {
    public static void onPause(WebView webView) {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    public static void onResume(WebView webView) {
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    public static void pause(WebView webView) {
        onPause(webView);
    }

    public static void resume(WebView webView) {
        onResume(webView);
    }

    public static void resumeWebView(WebView webView) {
        onResume(webView);
    }

    public static float getScale(WebView webView) {
        return webView.getScale();
    }
}

/*
 * Static WebView helpers; the pause and resume pair do nothing for a null view.
 */
package com.ss.android.common.util;

import android.webkit.WebView;

/** Pausing and resuming a WebView with its page timers, and its current scale. */
public class WebViewUtils {
    public static void pause(WebView webView) {
        if (webView != null) {
            webView.onPause();
            // pauseTimers acts on every WebView in the process, not just this one; resume's
            // resumeTimers restarts them all.
            webView.pauseTimers();
        }
    }

    public static void resume(WebView webView) {
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    public static float getScale(WebView webView) {
        return webView.getScale();
    }
}

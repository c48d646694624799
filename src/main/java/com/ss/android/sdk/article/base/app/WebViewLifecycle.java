/*
 * Static helpers keep a weak set of web views in use. attach adds one and resumes it. detach
 * removes and pauses one, and pauses the process-wide timers only once no tracked web view is
 * left. destroy drops one from the set and its parent before destroying it. Weak keys let a web
 * view that is never detached leave the set once it is collected.
 */
package com.ss.android.sdk.article.base.app;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pauses, resumes and tears down the SDK's web views with their screens. Web views are tracked
 * while attached so that timers are paused only when none of them is showing.
 */
public class WebViewLifecycle {
    private static final Set<WebView> attached =
            Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());
    private static boolean clearOnDestroy;

    /** Whether destroyed web views are emptied (history, views) first, as some ROMs need. */
    public static void hackWebcoreHandler(boolean enabled, boolean zte, boolean all) {
        // Any one of the three flags turns clearing on; all false turns it off.
        clearOnDestroy = enabled || zte || all;
    }

    public static void attach(Context context, WebView webView) {
        if (webView == null) {
            return;
        }
        attached.add(webView);
        webView.onResume();
        webView.resumeTimers();
    }

    public static void detach(WebView webView) {
        if (webView == null) {
            return;
        }
        attached.remove(webView);
        webView.onPause();
        if (attached.isEmpty()) {
            webView.pauseTimers();
        }
    }

    /** On pause of the screen; a finishing screen's web view leaves the tracked set. */
    public static void pause(Activity activity, WebView webView) {
        // A pause that is not finishing leaves the web view tracked and running.
        if (webView != null && activity != null && activity.isFinishing()) {
            detach(webView);
        }
    }

    public static void destroy(WebView webView) {
        if (webView == null) {
            return;
        }
        attached.remove(webView);
        // Detached from its parent first, so the destroyed web view is no longer part of a view
        // tree.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        if (clearOnDestroy) {
            webView.clearHistory();
            webView.removeAllViews();
        }
        webView.destroy();
    }
}

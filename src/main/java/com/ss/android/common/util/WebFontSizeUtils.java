/*
 * Applies one of five text-zoom percentages to a WebView by font-size level.
 */
package com.ss.android.common.util;

import android.webkit.WebView;

public class WebFontSizeUtils {
    /** Text zoom per font-size level 0-4 (small to largest); level 2 is the normal size. */
    static final int[] ZOOM = { 75, 87, 100, 115, 130 };

    public static void setTextSize(WebView webView, int level) {
        if (webView == null) {
            return;
        }
        // Out-of-range levels clamp to the ends: 7 gives 130 and -1 gives 75.
        webView.getSettings().setTextZoom(ZOOM[Math.max(0, Math.min(ZOOM.length - 1, level))]);
    }
}

/*
 * Turns WebView remote debugging on or off where the platform supports it, choosing a no-op or a
 * KitKat implementation once by SDK level and forwarding the static call to it.
 */
package com.ss.android.common.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebView;

public class WebViewDebugCompat {

    static final WebViewDebugCompatBase sImpl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sImpl = new WebViewDebugCompatKitKat();
        } else {
            sImpl = new WebViewDebugCompatBase();
        }
    }

    private static class WebViewDebugCompatBase {

        /**
         * Does nothing below KitKat, where the static WebView debugging switch does not exist.
         */
        public void setDebuggingEnabled(boolean enable) {
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class WebViewDebugCompatKitKat extends WebViewDebugCompatBase {

        @Override
        public void setDebuggingEnabled(boolean enable) {
            // The setting applies to the whole process; any exception is swallowed, leaving the
            // previous state in place.
            try {
                WebView.setWebContentsDebuggingEnabled(enable);
            } catch (Exception e) {

            }
        }
    }
    
    public static void setDebuggingEnabled(boolean enable) {
        sImpl.setDebuggingEnabled(enable);
    }
}

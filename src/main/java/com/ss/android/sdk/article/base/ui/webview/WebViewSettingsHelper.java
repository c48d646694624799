/*
 * Builder-style helper: with creates it, the setters record choices and return it for chaining,
 * and apply writes everything to one WebView's settings. One helper can be applied to several
 * views.
 */
package com.ss.android.sdk.article.base.ui.webview;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Applies the SDK's standard settings to a WebView: scripts and storage on, images as asked. */
public class WebViewSettingsHelper {
    private final Context context;
    private boolean hardwareAccelerated = true;
    private boolean loadImages = true;

    private WebViewSettingsHelper(Context context) {
        this.context = context;
    }

    public static WebViewSettingsHelper with(Context context) {
        return new WebViewSettingsHelper(context);
    }

    public WebViewSettingsHelper setHardwareAccelerated(boolean enabled) {
        hardwareAccelerated = enabled;
        return this;
    }

    public WebViewSettingsHelper setLoadImages(boolean loadImages) {
        this.loadImages = loadImages;
        return this;
    }

    public void apply(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(loadImages);
        // With images off, network images are blocked as well as automatic loading.
        settings.setBlockNetworkImage(!loadImages);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        if (context != null) {
            // Geolocation data goes to the app's files directory. This is skipped without a
            // context.
            settings.setGeolocationDatabasePath(context.getFilesDir().getPath());
        }
        // Only the off case is applied. A view already set to software stays so, because true
        // never restores hardware layers.
        if (!hardwareAccelerated) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}

/*
 * A WebView whose only change is clamping the vertical over-scroll position.
 */
package com.ss.android.sdk.article.base.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The SDK's WebView. Its scroll position is kept within the page, so a page that shrank doesn't
 * leave the view scrolled past its end.
 */
public class SSWebView extends WebView {
    public SSWebView(Context context) {
        super(context);
    }

    public SSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The furthest scroll that keeps the view inside the content. A range of 3000 and a height
        // of 1000 give 2000, so 2500 is passed on as 2000; content shorter than the view gives 0.
        int max = Math.max(0, computeVerticalScrollRange() - getHeight());
        super.onOverScrolled(scrollX, Math.min(scrollY, max), clampedX, clampedY);
    }
}

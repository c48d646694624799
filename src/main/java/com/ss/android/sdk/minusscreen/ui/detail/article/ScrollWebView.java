/*
 * Forwards the WebView's vertical scroll offset to one registered listener and holds a token
 * string for the page being shown. The listener is called from onScrollChanged after the WebView's
 * own handling, and only when the vertical offset actually changed, so scrolls that are purely
 * horizontal reach no one.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The detail page's web view (the upper layer of {@link DetailScrollView}). It reports each change
 * of its vertical scroll offset to one listener, and keeps the page token that the article info
 * request handed out for the page it shows.
 */
public class ScrollWebView extends WebView {

    public interface OnScrollYChangedListener {
        void onScrollYChanged(int scrollY);
    }

    private OnScrollYChangedListener scrollListener;
    private String token;

    public ScrollWebView(Context context) {
        super(context);
    }

    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnScrollChangeListener(OnScrollYChangedListener listener) {
        this.scrollListener = listener;
    }

    /** Keeps the page token of the current article. */
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A horizontal-only move leaves the vertical offset equal to the old one and is dropped
        // here.
        if (scrollListener != null && t != oldt) {
            scrollListener.onScrollYChanged(t);
        }
    }
}

/*
 * Receives the refresh_tips text that ArticleBridge forwards from a page.
 */
package com.ss.android.sdk.minusscreen.app;

public interface RefreshTipListener {
    void showRefreshTip(String tip);
}

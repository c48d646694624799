/*
 * Stand-in for the pull-to-refresh library that the SDK bundled in
 * com.ss.android.handmark.pulltorefresh.library (a fork of the Android-PullToRefresh library); no
 * package registry serves it. This file: the look of the loading header(s), set through
 * PullToRefreshBase.getLoadingLayoutProxy().
 */
package com.ss.android.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
    void setPullLabel(CharSequence pullLabel);

    void setReleaseLabel(CharSequence releaseLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setTextColor(int color);

    void setLoadingDrawable(Drawable drawable);

    void setProgressDrawable(Drawable drawable);

    void setTheme(boolean isNightMode);
}

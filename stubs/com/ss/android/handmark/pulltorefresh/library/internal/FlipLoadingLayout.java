/*
 * Stand-in for the pull-to-refresh library that the SDK bundled in
 * com.ss.android.handmark.pulltorefresh.library (a fork of the Android-PullToRefresh library); no
 * package registry serves it. This file: the header of AnimationStyle.FLIP, whose arrow flips
 * when a release would refresh and gives way to a progress bar while it refreshes.
 */
package com.ss.android.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;

public class FlipLoadingLayout extends LoadingLayout {
    static final int FLIP_DURATION = 150;

    public FlipLoadingLayout(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
    }

    @Override
    protected int getDefaultDrawableResId() {
        // The arrow is found by name in the app's resources, and without default_ptr_flip no arrow
        // is shown. Android-PullToRefresh ships that drawable itself.
        return getResources().getIdentifier("default_ptr_flip", "drawable", getContext().getPackageName());
    }

    @Override
    protected void onLoadingDrawableSet(Drawable drawable) {
    }

    @Override
    protected void onPullImpl(float scaleOfLayout) {
    }

    @Override
    protected void pullToRefreshImpl() {
        if (mHeaderImage != null && mHeaderImage.getRotation() != 0) {
            mHeaderImage.animate().rotation(0).setDuration(FLIP_DURATION);
        }
    }

    @Override
    protected void releaseToRefreshImpl() {
        if (mHeaderImage != null) {
            mHeaderImage.animate().rotation(180).setDuration(FLIP_DURATION);
        }
    }

    @Override
    protected void refreshingImpl() {
        if (mHeaderImage != null) {
            mHeaderImage.animate().cancel();
            mHeaderImage.setVisibility(INVISIBLE);
        }
        if (mHeaderProgress != null) {
            mHeaderProgress.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void resetImpl() {
        if (mHeaderImage != null) {
            mHeaderImage.animate().cancel();
            mHeaderImage.setRotation(0);
        }
    }
}

/*
 * Stand-in for the pull-to-refresh library that the SDK bundled in
 * com.ss.android.handmark.pulltorefresh.library (a fork of the Android-PullToRefresh library); no
 * package registry serves it. This file: the header of AnimationStyle.ROTATE, whose image turns
 * as the list is pulled and spins while it refreshes.
 */
package com.ss.android.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;

public class RotateLoadingLayout extends LoadingLayout {
    private final Animation mRotateAnimation;

    public RotateLoadingLayout(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
        mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
    }

    @Override
    protected int getDefaultDrawableResId() {
        return getResources().getIdentifier("default_ptr_rotate", "drawable", getContext().getPackageName());
    }

    @Override
    protected void onLoadingDrawableSet(Drawable drawable) {
    }

    @Override
    protected void onPullImpl(float scaleOfLayout) {
        if (mHeaderImage != null) {
            // Turns the whole view by scaleOfLayout × 90 degrees (a full pull, 1.0, gives 90);
            // Android-PullToRefresh instead rotates the image matrix about the drawable's centre,
            // which its onLoadingDrawableSet works out and which is left empty here.
            mHeaderImage.setRotation(scaleOfLayout * 90f);
        }
    }

    @Override
    protected void refreshingImpl() {
        if (mHeaderImage != null) {
            mHeaderImage.startAnimation(mRotateAnimation);
        }
    }

    @Override
    protected void resetImpl() {
        if (mHeaderImage != null) {
            mHeaderImage.clearAnimation();
            mHeaderImage.setRotation(0);
        }
    }

    @Override
    protected void pullToRefreshImpl() {
    }

    @Override
    protected void releaseToRefreshImpl() {
    }
}

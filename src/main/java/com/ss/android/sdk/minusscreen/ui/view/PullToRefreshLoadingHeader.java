/*
 * Pull-to-refresh header that forwards the base layout's pull, refreshing and reset hooks to a
 * PullLoadingView when the inflated header image is one. It paints its background with a theme
 * color. Pull progress is rescaled so that only the last stretch of the pull moves the indicator.
 * Refreshing starts the indicator's animation and reset clears it, while drawables set through the
 * base class are ignored.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ss.android.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.ss.android.sdk.article.base.app.NightModeManager;

public class PullToRefreshLoadingHeader extends LoadingLayout {

    private PullLoadingView pullLoadingView;
    /**
     * Length in pixels of the final pull stretch. It stays -1 until the first onPullImpl computes
     * it from a dimension resource.
     */
    private float pullLength = -1;

    public PullToRefreshLoadingHeader(Context context, PullToRefreshBase.Mode mode,
                                      PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);

        // If mHeaderImage is not a PullLoadingView, pullLoadingView stays null and every hook below returns
        // early.
        if (mHeaderImage instanceof PullLoadingView) {
            this.pullLoadingView = (PullLoadingView) mHeaderImage;
        }

        ToastUtils.setBackgroundColor(this, getResources(), ResourceUtils.getInstance().getResourceId("color", "ssxinmian3"));
    }

    @Override
    protected int getDefaultDrawableResId() {
        return ResourceUtils.getInstance().getResourceId("drawable", "default_ptr_rotate");
    }

    /**
     * Empty, so drawables set here have no effect.
     */
    @Override
    public void setLoadingDrawable(Drawable drawable) {
    }

    @Override
    protected void onPullImpl(float progress) {
        if (null == pullLoadingView) {
            return;
        }
        int contentSize = getContentSize();
        float scale = progress * contentSize;
        if (pullLength == -1) {
            pullLength = getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResourceId("dimen", "pull_to_refresh_top_margin")) * 1.2f;
            // Keeps the divisor positive when the dimension resolves to zero.
            if (pullLength <= 0) {
                pullLength = 1;
            }
        }

        // 只有超出 (contentSize - pullLength) 的部分计入下拉进度
        float pullProgress = (scale - (contentSize - pullLength));
        if (pullProgress < 0) {
            pullProgress = 0;
        }

        float progressInDp = pullProgress / pullLength;

        pullLoadingView.setPullProgress(progressInDp);
    }

    @Override
    protected void refreshingImpl() {
        if (null == pullLoadingView) {
            return;
        }
        // Starts the indicator's own animation; there is no Animation object to start.
        pullLoadingView.startAnimation(null);
    }

    @Override
    protected void resetImpl() {
        if (null == pullLoadingView) {
            return;
        }
        pullLoadingView.clearAnimation();
    }

    @Override
    protected void onLoadingDrawableSet(Drawable drawable) {
    }

    @Override
    public void setTheme(boolean isNightMode) {
        super.setTheme(isNightMode);
        if (null != pullLoadingView) {
            pullLoadingView.setTheme(isNightMode);
        }
        // Re-resolves the background color for the new mode.
        ToastUtils.setBackgroundColor(this, getResources(), NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "ssxinmian3"), isNightMode));
    }

    @Override
    protected int getLayoutResId(PullToRefreshBase.Orientation orientation) {
        return ResourceUtils.getInstance().getResourceId("layout", "pull_to_refresh_header_ss");
    }

    @Override
    protected void pullToRefreshImpl() {

    }

    @Override
    protected void releaseToRefreshImpl() {

    }
}

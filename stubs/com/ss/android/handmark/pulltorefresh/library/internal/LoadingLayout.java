/*
 * Stand-in for the pull-to-refresh library that the SDK bundled in
 * com.ss.android.handmark.pulltorefresh.library (a fork of the Android-PullToRefresh library); no
 * package registry serves it. This file: the loading header shown above the list while it is
 * pulled and while it refreshes.
 */
package com.ss.android.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.handmark.pulltorefresh.library.ILoadingLayout;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * The header: an image (mHeaderImage), a progress bar and a label, then an extra row (hidden
 * until enabled) that the app fills, e.g. with sub-channel chips. A subclass may give its own
 * layout through getLayoutResId; its views are found by the ids pull_to_refresh_image,
 * pull_to_refresh_progress and pull_to_refresh_text, each optional.
 */
public abstract class LoadingLayout extends LinearLayout implements ILoadingLayout {
    protected final PullToRefreshBase.Mode mMode;
    protected final PullToRefreshBase.Orientation mScrollDirection;
    protected View mHeaderImage;
    protected ProgressBar mHeaderProgress;
    protected TextView mHeaderText;
    protected final View mInnerLayout;
    private final LinearLayout mExtraLayout;
    /**
     * The labels are fixed English strings in this stub. Android-PullToRefresh takes them from its
     * own string resources.
     */
    private CharSequence mPullLabel = "Pull to refresh";
    private CharSequence mRefreshingLabel = "Loading...";
    private CharSequence mReleaseLabel = "Release to refresh";
    private boolean mUseIntrinsicAnimation;
    protected boolean mNightMode;

    /**
     * The attrs argument is never read here, so header background and text colour attributes have
     * no effect. Android-PullToRefresh applies them from attrs.
     */
    public LoadingLayout(Context context, PullToRefreshBase.Mode mode,
            PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context);
        mMode = mode;
        mScrollDirection = scrollDirection;
        setOrientation(VERTICAL);
        int layoutId = getLayoutResId(scrollDirection);
        // With no layout id, the content is built in code. Android-PullToRefresh inflates its own
        // header layout instead.
        View inner = layoutId != 0 ? LayoutInflater.from(context).inflate(layoutId, this, false) : null;
        if (inner == null) {
            inner = buildDefaultContent(context);
        }
        mInnerLayout = inner;
        addView(inner, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mHeaderImage == null) {
            mHeaderImage = findByName(inner, "pull_to_refresh_image");
            View progress = findByName(inner, "pull_to_refresh_progress");
            mHeaderProgress = progress instanceof ProgressBar ? (ProgressBar) progress : null;
            View text = findByName(inner, "pull_to_refresh_text");
            mHeaderText = text instanceof TextView ? (TextView) text : null;
        }
        mExtraLayout = new LinearLayout(context);
        mExtraLayout.setOrientation(HORIZONTAL);
        mExtraLayout.setVisibility(GONE);
        addView(mExtraLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int drawableId = getDefaultDrawableResId();
        if (drawableId != 0) {
            setLoadingDrawable(context.getResources().getDrawable(drawableId));
        }
        reset();
    }

    private View findByName(View root, String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? root.findViewById(id) : null;
    }

    private View buildDefaultContent(Context context) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(pad, pad, pad, pad);
        ImageView image = new ImageView(context);
        mHeaderImage = image;
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(GONE);
        mHeaderText = new TextView(context);
        mHeaderText.setPadding(pad, 0, 0, 0);
        row.addView(image, new LayoutParams(pad * 2, pad * 2));
        row.addView(mHeaderProgress, new LayoutParams(pad * 2, pad * 2));
        row.addView(mHeaderText);
        return row;
    }

    /** The layout of the header content, or 0 for the built-in one. */
    protected int getLayoutResId(PullToRefreshBase.Orientation orientation) {
        return 0;
    }

    protected abstract int getDefaultDrawableResId();

    /** Called with the pulled distance as a fraction of the content size (1 = fully shown). */
    protected abstract void onPullImpl(float scaleOfLayout);

    protected abstract void pullToRefreshImpl();

    protected abstract void refreshingImpl();

    protected abstract void releaseToRefreshImpl();

    protected abstract void resetImpl();

    protected abstract void onLoadingDrawableSet(Drawable drawable);

    /** Height of the header content (without the extra row), in pixels. */
    public int getContentSize() {
        return mInnerLayout.getHeight() > 0 ? mInnerLayout.getHeight() : mInnerLayout.getMeasuredHeight();
    }

    public LinearLayout getExtraLayout() {
        return mExtraLayout;
    }

    public void setExtraEnabled(boolean enabled) {
        mExtraLayout.setVisibility(enabled ? VISIBLE : GONE);
    }

    public final void onPull(float scaleOfLayout) {
        if (!mUseIntrinsicAnimation) {
            onPullImpl(scaleOfLayout);
        }
    }

    public final void pullToRefresh() {
        setLabel(mPullLabel);
        pullToRefreshImpl();
    }

    public final void releaseToRefresh() {
        setLabel(mReleaseLabel);
        releaseToRefreshImpl();
    }

    public final void refreshing() {
        setLabel(mRefreshingLabel);
        if (mUseIntrinsicAnimation && mHeaderImage instanceof ImageView) {
            Drawable d = ((ImageView) mHeaderImage).getDrawable();
            if (d instanceof android.graphics.drawable.AnimationDrawable) {
                ((android.graphics.drawable.AnimationDrawable) d).start();
            }
        } else {
            refreshingImpl();
        }
    }

    public final void reset() {
        setLabel(mPullLabel);
        if (mHeaderImage != null) {
            mHeaderImage.setVisibility(VISIBLE);
        }
        if (mHeaderProgress != null) {
            mHeaderProgress.setVisibility(GONE);
        }
        if (mUseIntrinsicAnimation && mHeaderImage instanceof ImageView) {
            Drawable d = ((ImageView) mHeaderImage).getDrawable();
            if (d instanceof android.graphics.drawable.AnimationDrawable) {
                ((android.graphics.drawable.AnimationDrawable) d).stop();
            }
        } else {
            resetImpl();
        }
    }

    private void setLabel(CharSequence label) {
        if (mHeaderText != null) {
            mHeaderText.setText(label);
        }
    }

    public void setPullLabel(CharSequence pullLabel) {
        // The new pull label is also shown at once in this stub. Android-PullToRefresh only stores
        // it until the next reset or pull.
        mPullLabel = pullLabel;
        setLabel(pullLabel);
    }

    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    public void setTextColor(int color) {
        if (mHeaderText != null) {
            mHeaderText.setTextColor(color);
        }
    }

    public void setLoadingDrawable(Drawable drawable) {
        if (mHeaderImage instanceof ImageView) {
            ((ImageView) mHeaderImage).setImageDrawable(drawable);
        }
        mUseIntrinsicAnimation = drawable instanceof android.graphics.drawable.AnimationDrawable;
        onLoadingDrawableSet(drawable);
    }

    public void setProgressDrawable(Drawable drawable) {
        if (mHeaderProgress != null && drawable != null) {
            mHeaderProgress.setIndeterminateDrawable(drawable);
        }
    }

    /** Night mode dims the header image. */
    public void setTheme(boolean isNightMode) {
        mNightMode = isNightMode;
        if (mHeaderImage != null) {
            mHeaderImage.setAlpha(isNightMode ? 0.5f : 1f);
        }
    }
}

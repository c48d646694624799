/*
 * Stand-in for the pull-to-refresh library that the SDK bundled in
 * com.ss.android.handmark.pulltorefresh.library (a fork of the Android-PullToRefresh library); no
 * package registry serves it. This file: the pullable container. Pulling the wrapped view down
 * from its start shows the loading header; releasing past the header's height starts a refresh
 * (the header stays and the refresh listener is called); onRefreshComplete hides the header.
 */
package com.ss.android.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ss.android.handmark.pulltorefresh.library.internal.FlipLoadingLayout;
import com.ss.android.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.ss.android.handmark.pulltorefresh.library.internal.RotateLoadingLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container that only pulls from the start, with one vertical header and no footer. So BOTH acts
 * like PULL_FROM_START, and PULL_FROM_END turns pulling off. In Android-PullToRefresh, BOTH and
 * PULL_FROM_END also refresh when pulled past the end.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    static final float FRICTION = 2.0f;
    static final int SMOOTH_SCROLL_DURATION_MS = 200;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING, OVERSCROLLING
    }

    /** Makes the loading headers of every pull-to-refresh view (see setAnimationStyle). */
    public interface IAnimationStyle {
        LoadingLayout createLoadingLayout(Context context, Mode mode, Orientation scrollDirection, TypedArray attrs);
    }

    public enum AnimationStyle implements IAnimationStyle {
        ROTATE, FLIP;

        public LoadingLayout createLoadingLayout(Context context, Mode mode, Orientation scrollDirection,
                TypedArray attrs) {
            return this == FLIP ? new FlipLoadingLayout(context, mode, scrollDirection, attrs)
                    : new RotateLoadingLayout(context, mode, scrollDirection, attrs);
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    /** Told whenever the container itself scrolls (the header showing or hiding). */
    public interface OnViewScrollListener {
        void onViewScrollChanged(int deltaX, int deltaY, int scrollX, int scrollY);
    }

    public interface OnDayNightThemeChangeListener {
        void onDayNightThemeChange(View headerView, boolean nightMode);
    }

    private static IAnimationStyle sAnimationStyle = AnimationStyle.ROTATE;

    /** Replaces the header factory for every pull-to-refresh view made from now on. */
    public static void setAnimationStyle(IAnimationStyle style) {
        sAnimationStyle = style != null ? style : AnimationStyle.ROTATE;
    }

    private Mode mMode = Mode.PULL_FROM_START;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    T mRefreshableView;
    private final FrameLayout mRefreshableViewWrapper;
    private final LoadingLayout mHeaderLayout;
    private final int mTouchSlop;
    private float mLastMotionX, mLastMotionY, mInitialMotionY;
    private boolean mIsBeingDragged;
    private boolean mScrollingWhileRefreshingEnabled;
    private boolean mCallListenerOnRefresh = true;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private OnPullEventListener<T> mOnPullEventListener;
    private OnViewScrollListener mOnViewScrollListener;
    private SmoothScrollRunnable mSmoothScrollRunnable;

    public PullToRefreshBase(Context context) {
        this(context, (AttributeSet) null);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, (AttributeSet) null);
        setMode(mode);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header is always made for PULL_FROM_START and VERTICAL with null attributes, and the
        // constructor never reads XML attributes such as ptrMode. Android-PullToRefresh reads
        // those from attrs.
        mHeaderLayout = sAnimationStyle.createLoadingLayout(context, Mode.PULL_FROM_START, Orientation.VERTICAL, null);
        addView(mHeaderLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its very start, so a pull down may begin. */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        if (mode != null && mode != mMode) {
            mMode = mode;
            mHeaderLayout.setVisibility(mode == Mode.DISABLED || mode == Mode.PULL_FROM_END ? INVISIBLE : VISIBLE);
        }
    }

    public final State getState() {
        return mState;
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
        mScrollingWhileRefreshingEnabled = enabled;
    }

    /**
     * This stub only has the OnRefreshListener2 setter, so mOnRefreshListener stays null and
     * callRefreshListener always goes to the OnRefreshListener2. Android-PullToRefresh also has an
     * overload that takes an OnRefreshListener.
     */
    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public void setOnPullEventListener(OnPullEventListener<T> listener) {
        mOnPullEventListener = listener;
    }

    public void setOnViewScrollListener(OnViewScrollListener listener) {
        mOnViewScrollListener = listener;
    }

    public List<LoadingLayout> getHeaderLayoutList() {
        return Collections.singletonList(mHeaderLayout);
    }

    /** Shows or hides the extra row of every header. */
    public void setExtraEnabled(boolean enabled) {
        for (LoadingLayout layout : getHeaderLayoutList()) {
            layout.setExtraEnabled(enabled);
        }
    }

    /** Sets the labels, colours, drawables and theme of all headers at once. */
    public ILoadingLayout getLoadingLayoutProxy() {
        final List<LoadingLayout> layouts = new ArrayList<LoadingLayout>(getHeaderLayoutList());
        return new ILoadingLayout() {
            public void setPullLabel(CharSequence label) {
                for (LoadingLayout l : layouts) l.setPullLabel(label);
            }

            public void setReleaseLabel(CharSequence label) {
                for (LoadingLayout l : layouts) l.setReleaseLabel(label);
            }

            public void setRefreshingLabel(CharSequence label) {
                for (LoadingLayout l : layouts) l.setRefreshingLabel(label);
            }

            public void setTextColor(int color) {
                for (LoadingLayout l : layouts) l.setTextColor(color);
            }

            public void setLoadingDrawable(android.graphics.drawable.Drawable drawable) {
                for (LoadingLayout l : layouts) l.setLoadingDrawable(drawable);
            }

            public void setProgressDrawable(android.graphics.drawable.Drawable drawable) {
                for (LoadingLayout l : layouts) l.setProgressDrawable(drawable);
            }

            public void setTheme(boolean isNightMode) {
                for (LoadingLayout l : layouts) l.setTheme(isNightMode);
                onThemeChanged(isNightMode);
            }
        };
    }

    /** Called after the headers took a new theme; subclasses restyle what they add. */
    protected void onThemeChanged(boolean isNightMode) {
    }

    public final void setRefreshing() {
        setRefreshing(true);
    }

    /** Starts a refresh as if pulled: shows the header (scrolling to it if doScroll) and calls the listener. */
    public final void setRefreshing(boolean doScroll) {
        if (!isRefreshing()) {
            setState(State.MANUAL_REFRESHING, doScroll);
        }
    }

    /** Shows the refreshing header without calling the refresh listener. */
    public final void setRefreshingWithoutListener() {
        if (!isRefreshing()) {
            mCallListenerOnRefresh = false;
            setState(State.MANUAL_REFRESHING, true);
            mCallListenerOnRefresh = true;
        }
    }

    /** Ends the refresh: the header goes back out of sight. */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET, false);
        }
    }

    /** Shifts the content by offset pixels at once, then slides it back to where it rests. */
    public void pullOffset(int offset) {
        scrollTo(0, getScrollY() + offset);
        smoothScrollTo(isRefreshing() ? -headerSize() : 0);
    }

    private int headerSize() {
        return mHeaderLayout.getHeight();
    }

    final void setState(State state, boolean doScroll) {
        mState = state;
        switch (state) {
            case RESET:
                mIsBeingDragged = false;
                mHeaderLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                mHeaderLayout.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                mHeaderLayout.releaseToRefresh();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                mCurrentMode = Mode.PULL_FROM_START;
                mHeaderLayout.refreshing();
                if (mCallListenerOnRefresh) {
                    callRefreshListener();
                }
                if (doScroll) {
                    smoothScrollTo(-headerSize());
                }
                break;
            default:
                break;
        }
        if (mOnPullEventListener != null) {
            mOnPullEventListener.onPullEvent(this, mState, mCurrentMode);
        }
    }

    private void callRefreshListener() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mCurrentMode == Mode.PULL_FROM_END) {
                mOnRefreshListener2.onPullUpToRefresh(this);
            } else {
                mOnRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header sits above the top edge (negative top padding) and the wrapped view fills the
        // height; scrolling up by the header's height brings the header into sight.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup.LayoutParams lp = mRefreshableViewWrapper.getLayoutParams();
        int wanted = height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
        if (lp.height != wanted) {
            lp.height = wanted;
        }
        mHeaderLayout.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int top = -mHeaderLayout.getMeasuredHeight();
        if (getPaddingTop() != top) {
            setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnViewScrollListener != null) {
            mOnViewScrollListener.onViewScrollChanged(l - oldl, t - oldt, l, t);
        }
    }

    private boolean isPullEnabled() {
        return mMode.permitsPullFromStart();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (!mScrollingWhileRefreshingEnabled && isRefreshing()) {
                return true;
            }
            if (isReadyForPullStart()) {
                float dy = event.getY() - mLastMotionY;
                float dx = event.getX() - mLastMotionX;
                if (dy > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                    mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    mIsBeingDragged = true;
                    mCurrentMode = Mode.PULL_FROM_START;
                }
            }
        } else if (action == MotionEvent.ACTION_DOWN && isReadyForPullStart()) {
            mLastMotionY = mInitialMotionY = event.getY();
            mLastMotionX = event.getX();
            mIsBeingDragged = false;
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        if (!mScrollingWhileRefreshingEnabled && isRefreshing()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPullStart()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = event.getX();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mIsBeingDragged) {
                    return false;
                }
                mIsBeingDragged = false;
                // Releasing in RELEASE_TO_REFRESH starts a refresh here even when no refresh
                // listener is set. Android-PullToRefresh only does so when a listener is set, and
                // otherwise resets.
                if (mState == State.RELEASE_TO_REFRESH) {
                    setState(State.REFRESHING, true);
                } else if (isRefreshing()) {
                    smoothScrollTo(-headerSize());
                } else {
                    setState(State.RESET, false);
                }
                return true;
            default:
                return false;
        }
    }

    private void pullEvent() {
        int value = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        int base = isRefreshing() ? -headerSize() : 0;
        int max = Math.round(getHeight() / FRICTION);
        int scroll = Math.max(-max, Math.min(0, base + value));
        scrollTo(0, scroll);
        int contentSize = mHeaderLayout.getContentSize();
        if (scroll != 0 && !isRefreshing() && contentSize > 0) {
            mHeaderLayout.onPull(Math.abs(scroll) / (float) contentSize);
            if (mState != State.PULL_TO_REFRESH && contentSize >= Math.abs(scroll)) {
                setState(State.PULL_TO_REFRESH, false);
            } else if (mState == State.PULL_TO_REFRESH && contentSize < Math.abs(scroll)) {
                setState(State.RELEASE_TO_REFRESH, false);
            }
        }
    }

    protected final void smoothScrollTo(int y) {
        if (mSmoothScrollRunnable != null) {
            mSmoothScrollRunnable.stop();
        }
        if (getScrollY() != y) {
            mSmoothScrollRunnable = new SmoothScrollRunnable(getScrollY(), y);
            post(mSmoothScrollRunnable);
        }
    }

    final class SmoothScrollRunnable implements Runnable {
        private final Interpolator mInterpolator = new DecelerateInterpolator();
        private final int mFrom, mTo;
        private long mStartTime = -1;
        private boolean mRunning = true;

        SmoothScrollRunnable(int from, int to) {
            mFrom = from;
            mTo = to;
        }

        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (mStartTime == -1) {
                mStartTime = now;
            }
            float fraction = Math.min(1f, (now - mStartTime) / (float) SMOOTH_SCROLL_DURATION_MS);
            scrollTo(0, mFrom + Math.round((mTo - mFrom) * mInterpolator.getInterpolation(fraction)));
            if (fraction < 1f) {
                postDelayed(this, 16);
            }
        }

        void stop() {
            mRunning = false;
            removeCallbacks(this);
        }
    }
}

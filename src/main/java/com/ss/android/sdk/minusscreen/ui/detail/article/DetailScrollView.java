/*
 * Stacks its children one full view height apart and moves between the first two by scrolling
 * itself, never by moving the children. The scroll range runs from 0 to the view height and is
 * clamped in scrollTo. The range is 0 whenever the list is missing, gone or disabled, which also
 * turns off its touch handling. Touches start a drag only past the touch slop and only when
 * canDrag allows it. endDrag then animates with the OverScroller, which computeScroll drives frame
 * by frame. settle() is the single place that updates infoShown and notifies the listener, called
 * whenever movement stops.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.OverScroller;

/**
 * The detail page's two-layer scroll container: its first child (the article web view) fills
 * the view, and its second child (the info layer, a list of info headers and comments) lies
 * right below it, one view height further down. Dragging up at the end of the web page, or
 * {@link #scrollToComments()}, moves the info layer in; dragging down at the top of the list
 * moves it out. A released drag settles on whichever layer it is nearer to (or that a fling
 * points at), and the listener hears when the info layer comes in or goes out.
 */
public class DetailScrollView extends FrameLayout {

    /**
     * All calls come from settle(): onInfoLayerChanged always comes first, then onExpand or
     * onCollapse.
     */
    public interface OnChangedListener {
        /** The info layer came in (true) or went out (false). */
        void onInfoLayerChanged(boolean showInfo);

        /** Settled with the info layer in view. */
        void onExpand();

        /** Settled back on the web view. */
        void onCollapse();
    }

    /**
     * Child 0, the web layer; whether it can still scroll down decides when a drag may pull the
     * info layer in.
     */
    private View topView;
    /**
     * Child 1, taken only when it is a ListView; without it the view has no scroll range.
     */
    private ListView listView;
    /**
     * Used by listAtTop to tell whether the list shows its very top, and only when it sits
     * directly in listView.
     */
    private View infoHeader;
    /**
     * When shown, it counts as comments being visible even if no comment rows are.
     */
    private View infoFooter;
    private OnChangedListener listener;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Y of the last ACTION_DOWN; the distance moved from here is compared with the touch slop.
     */
    private float downY;
    /**
     * Y of the previous drag step; each move scrolls by the difference from this point.
     */
    private float lastY;
    private boolean dragging;
    /**
     * The layer settle() last recorded; it changes only there, so each transition notifies the
     * listener once.
     */
    private boolean infoShown;
    private boolean disableInfoLayer;
    private boolean disableScrollOver;
    /**
     * Used up by the first layout that has a positive scroll range, then reset.
     */
    private boolean showBottomOnFirstLayout;

    public DetailScrollView(Context context) {
        this(context, null);
    }

    public DetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findLayers();
    }

    /**
     * Finds the children lazily and can safely run again, because callers may run before inflation
     * ends; once found, the references are never replaced.
     */
    private void findLayers() {
        if (topView == null && getChildCount() > 0) {
            topView = getChildAt(0);
        }
        if (listView == null && getChildCount() > 1 && getChildAt(1) instanceof ListView) {
            listView = (ListView) getChildAt(1);
            // Applies a disable that was set before the list was found.
            listView.setVisibility(disableInfoLayer ? GONE : VISIBLE);
        }
    }

    /** The first info header of the list and the list's footer: where the info layer starts and ends. */
    public void bindInfoViews(View header, View footer) {
        this.infoHeader = header;
        this.infoFooter = footer;
    }

    public void setMyOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /** A disabled info layer is hidden and cannot be scrolled to. */
    public void setDisableInfoLayer(boolean disabled) {
        disableInfoLayer = disabled;
        findLayers();
        if (listView != null) {
            listView.setVisibility(disabled ? GONE : VISIBLE);
        }
        if (disabled) {
            scroller.abortAnimation();
            // If this changes the scroll and no drag is running, onScrollChanged calls settle(),
            // which reports the collapse when the info layer was in.
            scrollTo(0, 0);
        }
        requestLayout();
    }

    /** Stops a drag at the end of the web page from pulling the info layer in; the other ways stay open. */
    public void setDisableScrollOver(boolean disabled) {
        disableScrollOver = disabled;
    }

    /** On the next layout the view jumps straight to the info layer. */
    public void setShowBottomViewOnFirstLayout(boolean show) {
        showBottomOnFirstLayout = show;
        if (show) {
            requestLayout();
        }
    }

    public boolean isScrolling() {
        return dragging || !scroller.isFinished();
    }

    /** True when the info layer is (partly) in view and shows comment rows or the comment footer. */
    public boolean isCommentsVisible() {
        // A scroll of 0 means only the web view is on screen.
        if (getScrollY() <= 0 || listView == null || listView.getVisibility() != VISIBLE) {
            return false;
        }
        // Any visible position past the headers is a comment row: with 2 headers, a last visible
        // position of 2 or more means a comment is on screen.
        return listView.getLastVisiblePosition() >= listView.getHeaderViewsCount()
                || (infoFooter != null && infoFooter.isShown());
    }

    /** Moves the info layer fully into view, animated. */
    public void scrollToComments() {
        int max = maxScroll();
        if (max <= 0) {
            // not laid out yet: show the info layer as soon as it is
            showBottomOnFirstLayout = !disableInfoLayer;
            return;
        }
        smoothScrollToY(max);
    }

    /** Ends any drag or animation and goes back to the web view. */
    public void release() {
        scroller.abortAnimation();
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // Clearing the drag and the animation first makes isScrolling false, so this scroll can
        // settle through onScrollChanged; the explicit settle() covers a scroll that was already
        // 0, where no change fires.
        scrollTo(0, 0);
        settle();
    }

    private int maxScroll() {
        findLayers();
        // The range is one full view height while the info layer is usable, otherwise 0; a height
        // of 0 before layout also gives 0, which scrollToComments treats as not laid out yet.
        if (disableInfoLayer || listView == null || listView.getVisibility() == GONE) {
            return 0;
        }
        return getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        findLayers();
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Every visible child is measured to exactly the container's size, so each layer takes one
        // full screen.
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidth, childHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Visible children are placed top to bottom, each one height tall: with height 1000 the
        // web view spans 0 to 1000 and the list 1000 to 2000, matching a maximum scroll of 1000.
        // GONE children take no slot.
        int y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, y, width, y + height);
                y += height;
            }
        }
        int max = maxScroll();
        // A pending jump waits for a positive range, so a request made before layout survives
        // until the view has a size.
        if (showBottomOnFirstLayout && max > 0) {
            showBottomOnFirstLayout = false;
            scroller.abortAnimation();
            scrollTo(0, max);
            // settle() is called directly so the listener hears the expand even when the view
            // already sat at the bottom and no scroll change fires.
            settle();
        } else if (!isScrolling()) {
            // a new height keeps the layer that was in view
            scrollTo(0, infoShown ? max : 0);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // All scrolling passes through this clamp to 0 to maxScroll, and x is ignored: with height
        // 1000, a request for 1300 lands on 1000 and one for -50 lands on 0.
        super.scrollTo(0, Math.max(0, Math.min(y, maxScroll())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Settling waits until no drag or animation is running, so a drag that merely touches
        // either end announces nothing until it is released.
        if (!isScrolling()) {
            settle();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's current position; the final frame calls settle()
        // directly, so the layer is recorded even if that frame did not move the view.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            if (scroller.isFinished()) {
                settle();
            } else {
                postInvalidate();
            }
        }
    }

    private void smoothScrollToY(int y) {
        int sy = getScrollY();
        scroller.abortAnimation();
        // With no distance to cover no animation runs, so settle() is called here to keep the
        // listener informed.
        if (y == sy) {
            settle();
            return;
        }
        int height = Math.max(1, getHeight());
        // Duration grows with distance: 100 ms plus up to 300 ms for a full height, capped at 400.
        // From 0 to 500 in a 1000-pixel view gives 100 + 150 = 250 ms. Math.max keeps the division
        // safe before layout.
        int duration = Math.min(400, 100 + 300 * Math.abs(y - sy) / height);
        scroller.startScroll(0, sy, 0, y - sy, duration);
        postInvalidate();
    }

    /** Records which layer is in view once the view rests on one, telling the listener of a change. */
    private void settle() {
        int sy = getScrollY();
        int max = maxScroll();
        // Only the two ends count, and the infoShown checks keep repeated calls at the same end
        // from notifying twice.
        if (max > 0 && sy >= max && !infoShown) {
            infoShown = true;
            if (listener != null) {
                listener.onInfoLayerChanged(true);
                listener.onExpand();
            }
        } else if (sy <= 0 && infoShown) {
            infoShown = false;
            if (listener != null) {
                listener.onInfoLayerChanged(false);
                listener.onCollapse();
            }
        }
    }

    private boolean listAtTop() {
        // No list or no rows counts as the top, so a downward drag can then always collapse the
        // info layer.
        if (listView == null || listView.getChildCount() == 0) {
            return true;
        }
        // With the info header bound in this list, the top means position 0 is visible and the
        // header is not pushed above the top padding; otherwise the list's own scroll check
        // decides.
        if (infoHeader != null && infoHeader.getParent() == listView) {
            return listView.getFirstVisiblePosition() == 0 && infoHeader.getTop() >= listView.getPaddingTop();
        }
        return !listView.canScrollVertically(-1);
    }

    /** Whether a move of dy (down positive) drags this view rather than the layer under the finger. */
    private boolean canDrag(float dy) {
        // Between the ends, a move in either direction drags. At the web end, only an upward move
        // (dy below 0) drags, with scroll-over allowed and the web view at its bottom. At the info
        // end, only a downward move with the list at its top drags.
        int sy = getScrollY();
        int max = maxScroll();
        if (max <= 0) {
            return false;
        }
        if (sy > 0 && sy < max) {
            return true;
        }
        if (dy < 0) {
            // canScrollVertically(1) being false means the web view cannot scroll further down,
            // which is the end of the page.
            return sy == 0 && !disableScrollOver && topView != null && !topView.canScrollVertically(1);
        }
        return sy >= max && listAtTop();
    }

    private void track(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no range this view never intercepts and leaves all touches to the children.
        if (maxScroll() <= 0) {
            return false;
        }
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // A touch that lands during an animation catches it: the animation stops where it
                // is and the gesture is a drag at once.
                dragging = !scroller.isFinished();
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop && canDrag(ev.getY() - downY)) {
                    dragging = true;
                    // lastY restarts where the slop was crossed, so the first drag step does not
                    // jump by the slop distance.
                    lastY = ev.getY();
                    if (getParent() != null) {
                        // Once this view owns the gesture, its ancestors may no longer intercept
                        // it.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child, which then receives a
        // cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (maxScroll() <= 0) {
            return super.onTouchEvent(ev);
        }
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop && canDrag(ev.getY() - downY)) {
                    dragging = true;
                    lastY = ev.getY();
                }
                if (dragging) {
                    // A finger moving up scrolls toward the info layer: going from lastY 500 to y
                    // 480 adds 20 to the scroll, which scrollTo then clamps.
                    scrollTo(0, getScrollY() + (int) (lastY - ev.getY()));
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                }
                break;
            default:
                break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this view after its
        // down.
        return true;
    }

    /** Settles a released drag: a fling goes its way, else the nearer layer wins. */
    private void endDrag() {
        dragging = false;
        float vy = 0;
        if (velocityTracker != null) {
            // Velocity is in pixels per second, capped at the system maximum.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            vy = velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
        }
        int max = maxScroll();
        int target;
        if (Math.abs(vy) > minFlingVelocity) {
            // A negative velocity means the finger moved up, which heads to the info layer.
            target = vy < 0 ? max : 0;
        } else {
            // Without a fling, more than half the range wins: with max 1000, a release at 501 goes
            // to the info layer and one at 500 goes back to the web view.
            target = getScrollY() > max / 2 ? max : 0;
        }
        smoothScrollToY(target);
    }
}

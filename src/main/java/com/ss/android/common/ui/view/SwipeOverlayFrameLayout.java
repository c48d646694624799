/*
 * Watches the whole touch stream in dispatchTouchEvent before the children see it, recording the
 * down point and feeding a VelocityTracker while a single finger stays down. At the finger's
 * release, handleSwipe judges the gesture from its displacement and horizontal speed and asks the
 * listener about it. When the listener returns true, the children get a synthesized cancel in
 * place of the up. Every other event is passed on unchanged, so the frame consumes only a gesture
 * it turned into a handled swipe.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that watches every touch that passes through it for a horizontal swipe (e.g. swipe
 * right to go back). A swipe is a mostly horizontal move of at least 100dp, or a fast horizontal
 * fling; the listener is told at the finger's release, and if it handles the swipe the children
 * get a cancel instead of the release.
 */
public class SwipeOverlayFrameLayout extends FrameLayout {

    public interface OnSwipeListener {
        boolean onSwipeLeft();

        boolean onSwipeRight();
    }

    private OnSwipeListener listener;
    private boolean swipeEnabled = true;
    /**
     * Pixels, not dp: 100dp scaled by the display density and truncated, so at density 3 this is
     * 300 px.
     */
    private final int minDistance;
    /**
     * Eight times the platform minimum fling speed, in pixels per second to match
     * computeCurrentVelocity(1000) below.
     */
    private final int minFlingVelocity;
    private float downX, downY;
    /**
     * True from a single-finger down until the up, a cancel or a second finger; only while it
     * holds are moves recorded and the up judged.
     */
    private boolean tracking;
    /**
     * Obtained lazily on the first down and reused for later gestures; it is cleared at each down
     * so samples from an earlier gesture do not skew the speed.
     */
    private VelocityTracker velocityTracker;

    public SwipeOverlayFrameLayout(Context context) {
        this(context, null);
    }

    public SwipeOverlayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        minDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                getResources().getDisplayMetrics());
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 8;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Bypasses all tracking, so events go straight to the children.
        if (!swipeEnabled || listener == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                tracking = true;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                break;
            // Once a second finger lands, the gesture stays untracked until the next down, even if
            // that finger lifts again.
            case MotionEvent.ACTION_POINTER_DOWN:
                tracking = false; // a pinch is no swipe
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are only sampled, never judged, so the children follow the gesture live
                // and only the up can turn it into a swipe.
                if (tracking && velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The cancel is a copy of the up with only its action changed, so children that
                // saw the down end the gesture without acting on a release; returning true marks
                // the up as consumed.
                if (tracking && velocityTracker != null && handleSwipe(ev)) {
                    tracking = false;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                // A rejected or unhandled swipe lets the up reach the children normally.
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Adds the up as the last velocity sample, then rejects anything not mostly horizontal: |dx|
     * must be at least twice |dy|, so dx 150 with dy 80 fails (150 < 160). It then accepts a long
     * move or a fast, shorter one; at density 2, minDistance is 200 and the fling path needs |dx|
     * of at least 66 (200 / 3 in integer division). The sign of dx picks the callback, and the
     * listener's answer is the result.
     */
    private boolean handleSwipe(MotionEvent up) {
        velocityTracker.addMovement(up);
        velocityTracker.computeCurrentVelocity(1000);
        float dx = up.getX() - downX;
        float dy = up.getY() - downY;
        float vx = velocityTracker.getXVelocity();
        if (Math.abs(dx) < Math.abs(dy) * 2) {
            return false;
        }
        boolean swiped = Math.abs(dx) >= minDistance
                || (Math.abs(vx) >= minFlingVelocity && Math.abs(dx) >= minDistance / 3);
        if (!swiped) {
            return false;
        }
        return dx > 0 ? listener.onSwipeRight() : listener.onSwipeLeft();
    }
}

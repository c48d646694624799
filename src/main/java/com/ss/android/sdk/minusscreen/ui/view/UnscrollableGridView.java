/*
 * A GridView that drops every move touch event, so dragging never scrolls it.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class UnscrollableGridView extends GridView {
    public UnscrollableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UnscrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnscrollableGridView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swallow move events so the grid never scrolls
        if (ev.getAction() == 2) {
            return true;
        }
        // Down, up and cancel events still reach GridView, so taps and item press states keep
        // working.
        return super.dispatchTouchEvent(ev);
    }
}

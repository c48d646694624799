package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a web page's full-screen (custom) view, e.g. a playing video, above the page. While shown
 * it takes every touch, and the Back key asks the listener to leave full screen.
 */
public class FullscreenVideoFrame extends FrameLayout {

    public interface Listener {
        void onExitFullscreen();
    }

    private Listener listener;

    public FullscreenVideoFrame(Context context) {
        super(context);
    }

    public FullscreenVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenVideoFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // nothing under the full-screen view may react
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE && listener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                listener.onExitFullscreen();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

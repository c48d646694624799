/*
 * A frame layout that reports soft keyboard events to a single listener: it guesses that the
 * keyboard was shown or hidden from changes in its own height, and it catches Back before the
 * input method can handle it. Both onSizeChanged and dispatchKeyEventPreIme defer the listener
 * call through the WeakHandler, so the callback runs after the current layout or key dispatch
 * returns. The listener can be set or replaced at any time.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.WeakHandler;

public class ImeFrameLayout extends FrameLayout implements WeakHandler.HandlerCallback {
    public interface OnImeEventListener {
        void onImeBackPressed();

        void onImeHidden();

        void onImeShown();
    }

    /**
     * Only used to post listener callbacks so they run later, not inside the size change or key
     * dispatch.
     */
    private WeakHandler handler;
    private OnImeEventListener imeEventListener;

    public ImeFrameLayout(Context context) {
        super(context);
        this.handler = new WeakHandler(this);
    }

    public ImeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handler = new WeakHandler(this);
    }

    public ImeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.handler = new WeakHandler(this);
    }

    public void handleMsg(Message msg) {
    }

    public void setOnImeEventListener(final OnImeEventListener imeEventListener) {
        this.imeEventListener = imeEventListener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Logger.debug()) {
            Logger.d("ImeFrameLayout", String.format("h-oldh=%d,     (w=%d, h=%d, oldw=%d, oldh=%d)", new Object[]{Integer.valueOf(h - oldh), Integer.valueOf(w), Integer.valueOf(h), Integer.valueOf(oldw), Integer.valueOf(oldh)}));
        }
        // With no listener, size changes are only logged and no check is posted.
        if (this.imeEventListener != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    // A large shrink of the height means the keyboard came up
                    if (oldh - h > 100) {
                        ImeFrameLayout.this.imeEventListener.onImeShown();
                    }
                    // Height back close to the full window height means the keyboard went away
                    if (oldh == 0 || ImeFrameLayout.this.getWindowHeight() - h >= 150) {
                        return;
                    }
                    ImeFrameLayout.this.imeEventListener.onImeHidden();
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (Logger.debug()) {
            Logger.d("ImeFrameLayout", "dispatchKeyEventPreIme(" + event + ")");
        }
        // Key code 4 is Back. Action 0 is down and action 1 is up.
        if (event.getKeyCode() == 4) {
            KeyEvent.DispatcherState dspState = getKeyDispatcherState();
            if (dspState != null) {
                if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                    // The first Back down is tracked and consumed even with no listener, so the
                    // input method never sees it.
                    dspState.startTracking(event, this);
                    return true;
                } else if (event.getAction() == 1 && !event.isCanceled() && dspState.isTracking(event)) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            if (ImeFrameLayout.this.imeEventListener != null) {
                                ImeFrameLayout.this.imeEventListener.onImeBackPressed();
                            }
                        }
                    });
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * The full display height, in pixels, is the reference for the hidden check in onSizeChanged.
     */
    private int getWindowHeight() {
        return ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay().getHeight();
    }
}

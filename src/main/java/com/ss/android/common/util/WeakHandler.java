/*
 * Dispatches Handler messages to a HandlerCallback held through a WeakReference. The one-argument
 * constructor binds to the creating thread's Looper, the other to the Looper it is given.
 */
package com.ss.android.common.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that passes its messages to a callback held only weakly, so a pending message does
 * not keep an activity or dialog alive. Messages arriving after the callback is gone are dropped.
 */
public class WeakHandler extends Handler {
    public interface HandlerCallback {
        void handleMsg(Message msg);
    }

    private final WeakReference<HandlerCallback> callbackRef;

    public WeakHandler(HandlerCallback callback) {
        this.callbackRef = new WeakReference<HandlerCallback>(callback);
    }

    public WeakHandler(Looper looper, HandlerCallback callback) {
        super(looper);
        this.callbackRef = new WeakReference<HandlerCallback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // The callback is read once into a local so it cannot be cleared between the null check
        // and the call; null messages are ignored as well.
        HandlerCallback callback = callbackRef.get();
        if (callback != null && msg != null) {
            callback.handleMsg(msg);
        }
    }
}

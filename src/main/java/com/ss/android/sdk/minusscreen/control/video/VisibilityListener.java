/*
 * Callback told when a visibility state changes, with the new state.
 */
package com.ss.android.sdk.minusscreen.control.video;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}

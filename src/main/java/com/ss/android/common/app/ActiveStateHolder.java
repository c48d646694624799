package com.ss.android.common.app;

/**
 * A screen (activity or fragment) that tells helpers whether it is still usable: whether it is in
 * the foreground and whether its views still exist.
 */
public interface ActiveStateHolder {
    /** True between onResume and onPause. */
    boolean isActive();

    /** True while the views exist: false once the screen is finishing or destroyed. */
    boolean isViewValid();
}

/*
 * Contract letting SDK code check that a screen's views are still valid before showing or
 * dismissing its custom toasts.
 */
package com.ss.android.common.util;

/** A screen that can show the SDK's custom toasts while its views are alive. */
public interface UiComponent {
    boolean isViewValid();

    void showCustomToast(String text);

    void showCustomToast(int iconRes, String text);

    void showCustomLongToast(int iconRes, String text);

    void dismissCustomToast();
}

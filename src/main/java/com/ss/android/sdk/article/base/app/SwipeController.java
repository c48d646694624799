/*
 * One call that lets page code switch off a screen's swipe-to-close gesture.
 */
package com.ss.android.sdk.article.base.app;

/** A screen closed by a swipe gesture, which page scripts may turn off. */
public interface SwipeController {
    void disableSwipe();
}

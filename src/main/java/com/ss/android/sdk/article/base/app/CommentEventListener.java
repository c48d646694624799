/*
 * Lets comment code report an outcome by resource ids alone, whatever screen hosts it.
 */
package com.ss.android.sdk.article.base.app;

/**
 * A screen that shows the outcome of comment and vote actions as an icon toast.
 */
public interface CommentEventListener {
    void showCommentPopup(int iconResId, int textResId);
}

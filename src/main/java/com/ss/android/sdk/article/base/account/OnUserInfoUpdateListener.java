/*
 * Callback contract reporting the outcome of a user-info update with a message id and message
 * text.
 */
package com.ss.android.sdk.article.base.account;

/** Told by SpipeData when an update of the user's info succeeded or failed. */
public interface OnUserInfoUpdateListener {
    void onUserInfoUpdated(boolean success, int messageId, String messageText);
}

/*
 * Callback contract for login-state refreshes, which AccountDialogHelper's AccountEventListener
 * adapts.
 */
package com.ss.android.sdk.article.base.account;

/**
 * Told by SpipeData when the login state was refreshed: success false carries a message string id.
 */
public interface AccountListener {
    void onLoginStateChanged(boolean success, int messageId);
}

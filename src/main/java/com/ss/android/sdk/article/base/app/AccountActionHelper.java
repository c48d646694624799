/*
 * Sends an account action for an item and reports its outcome to an SdkAppData listener. sendItem
 * tells the listener at once and then, if the network is up, runs a SendActionTask that posts its
 * result to messageHandler. handleMsg receives that result through the WeakHandler callback, and
 * notifyResult passes only successes on to onAccountChanged.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.model.ItemAction;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.thread.SendActionTask;

/**
 *  账号操作的处理类，用来发送请求和
 *  通知结果
 */
public class AccountActionHelper implements WeakHandler.HandlerCallback {
    /** Application context */
    protected final Context appContext;
    /** WeakHandler */
    protected final Handler messageHandler;

    /** 操作结果的接收者 */
    protected final SdkAppData listener;

    public AccountActionHelper(Context appContext, SdkAppData listener) {
        // The handler calls back into handleMsg on this object, which is how the task's result
        // messages reach this class.
        this.messageHandler = new WeakHandler(this);
        this.appContext = appContext.getApplicationContext();
        this.listener = listener;
    }

    /**
     * 处理发送操作的结果。
     */
    public void handleMsg(Message msg) {
        boolean isSuccess = true;
        switch (msg.what) {
        // 1006 为失败，继续走 1005 的处理
        case 1006:
            isSuccess = false;
        case 1005:
            ItemAction action = msg.obj instanceof ItemAction ? (ItemAction) msg.obj : null;
            if (action != null && action.isValid()) {
                notifyResult(isSuccess, action);
            }
            break;
        }
    }

    public void sendItem(ItemAction action, SpipeItem item) {
        if (action == null || !action.isValid()) {
            return;
        }
        // The listener is told before the network check, so it hears of the action even when
        // nothing is sent.
        if (listener != null)
            listener.onAccountAction(action, item);

        if (this.appContext == null || !NetworkUtils.isNetworkAvailable(this.appContext)) {
            return;
        }
        new SendActionTask(appContext, messageHandler, action).execute();
    }

    private void notifyResult(boolean success, ItemAction action) {
        // Failures end here, so the listener is only notified of successful sends.
        if (!success)
            return;

        if (action != null && action.isValid()) {
            // 发送完成事件
            if (listener != null)
                listener.onAccountChanged(action);
        }
    }
}

/*
 * Base dialog that lists share channels, keeps them refreshed on account events and shows a toast
 * with the result of a send. The constructor sets up the nested WeakHandler and an
 * AccountDialogHelper. onCreate binds the helper, fetches the channel list and registers for
 * account events, so it must run before resetSelection. Results arrive as messages through the
 * weak handler to dispatchMessage, which picks a success or failure toast; subclasses supply the
 * layout and may hook onMessageHandled. isActive turns false once the owning activity is
 * finishing, and after that both account events and messages are ignored.
 */
package com.ss.android.sdk.article.base.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Toast;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.account.AccountDialogHelper;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.Channel;

import java.lang.ref.WeakReference;

/**
 * 对话框基类，监听账号事件并提示发送结果
 */
public abstract class SendActionDialog extends Dialog implements
		AccountDialogHelper.AccountEventListener {

	/**
	 * 父Activity上下文
	 */
	protected Context activity;

	/**
	 * 账号对话框辅助类
	 */
	protected AccountDialogHelper accountHelper;

	/**
	 * 账号管理器
	 */
	protected SpipeData accountManager;

	/**
	 * 当前支持的媒体
	 */
	protected Channel[] accountItems;

	public boolean isActive = true;
	public boolean stopped;

	// WeakHandler
	protected Handler messageHandler;

	protected abstract int getLayoutId();

	public SendActionDialog(Activity a, int theme) {
		super(a, theme);
		messageHandler = new WeakHandler(this);
		initAccountHelper(a);
	}


	protected void initAccountHelper(Activity activity){
		this.activity = activity;
		LayoutInflater mInflater = LayoutInflater.from(activity);
		// The helper gets an active-state holder only when the activity implements that interface;
		// otherwise it receives null.
		ActiveStateHolder activeStateHolder = this.activity instanceof ActiveStateHolder ? (ActiveStateHolder) this.activity : null;
		accountHelper = new AccountDialogHelper(this.activity,
				activeStateHolder, this, mInflater);
		setOwnerActivity(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		accountHelper.setAutoDismiss(true);
		// 启动对话框辅助类
		accountHelper.bind();
		accountManager = accountHelper.getSpipeData();
		accountItems = accountManager.getSharePlatforms(false);
		// 监听账号事件
		accountManager.addListener(this);
	}

	@Override
	public void onAccountEvent(boolean isLogin, int accountAction) {
		if (!isActive) {
			return;
		}
		accountHelper.refresh();
	}

	@Override
	public void onStop() {
		stopped = false;
		// The cast holds because the constructor always passes an Activity; isActive drops only
		// once the activity is finishing, not on every stop.
		if (((Activity)activity).isFinishing()) {
			isActive = false;
		}
	}

	protected void resetSelection() {
		// Unchecks every channel and redraws; accountItems is set in onCreate, so this relies on
		// onCreate having run.
		Channel[] arr = accountItems;
		int N = arr.length;
		for (int i = 0; i < N; i++) {
			arr[i].enabled = false;
		}
		accountHelper.refresh();
	}

	void dispatchMessage(Message msg) {
		if (!isActive) {
			return;
		}
		switch (msg.what) {
		// 处理发送结果：1009 成功，1010 失败
		case 1009:
			showSendSuccess(msg);
			break;
		case 1010:
			showSendFailure(msg.arg1);
			onMessageHandled(msg);
			break;
		}
	}

	protected void showSendSuccess(Message msg) {
		// A success message with no obj shows no toast.
		if (msg.obj == null) {
			return;
		}
		Toast.makeText(getOwnerActivity(), ResourceUtils.getInstance().getIdentifier("string", "ss_send_success"), Toast.LENGTH_SHORT).show(); 
	}

	protected void showSendFailure(int errCode) {
		int messageId = ResourceUtils.getInstance().getIdentifier("string", "ss_send_fail_unknown");
		switch (errCode) {
		// Any code not listed here keeps the unknown-failure text through the default branch.
		case 12:
			messageId = ResourceUtils.getInstance().getIdentifier("string",
					"ss_send_fail_no_connection");
			break;
		case 14:
			messageId = ResourceUtils.getInstance().getIdentifier("string",
					"ss_send_fail_network_timeout");
			break;
		case 15:
			messageId = ResourceUtils.getInstance()
					.getIdentifier("string", "ss_send_fail_network_error");
			break;
		// Besides its message, 105 clears every channel selection.
		case 105:
			resetSelection();
			messageId = ResourceUtils.getInstance().getIdentifier("string",
					"ss_send_fail_session_expire");
			break;
		default:
			messageId = ResourceUtils.getInstance().getIdentifier("string", "ss_send_fail_unknown");
			break;
		}
		Toast.makeText(getOwnerActivity(), messageId, Toast.LENGTH_SHORT).show();
	}

	protected void onMessageHandled(Message msg) {
	}

	/**
	 * 使用弱引用，避免持有对话框
	 */
	static class WeakHandler extends Handler {
		WeakReference<SendActionDialog> target;

		public WeakHandler(SendActionDialog target) {
			this.target = new WeakReference<SendActionDialog>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			// The handler holds the dialog only weakly, so messages arriving after the dialog is
			// collected are silently dropped.
			SendActionDialog target = this.target.get();
			if (target != null) {
				target.dispatchMessage(msg);
			}
		}
	}
}

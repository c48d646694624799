/*
 * Process-wide queue of popup factories plus a weak record of the last resumed activity. post
 * enqueues a popup, onActivityResumed updates the record, and each show call builds and shows at
 * most one dialog, oldest first.
 */
package com.ss.android.sdk.article.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Holds popups waiting for a live activity and shows them, one per show() call, on the activity
 * that resumed last. SdkAppData calls show() on its periodic tick.
 */
public class ActivityPopupManager {

	public interface Popup {
		Dialog create(Activity activity);
	}

	private static ActivityPopupManager sInstance;
	/**
	 * Static and weak, so a destroyed activity is not kept alive; resuming with a null activity
	 * clears it.
	 */
	private static WeakReference<Activity> sResumedRef;

	private final Context context;
	private final LinkedList<Popup> pending = new LinkedList<Popup>();

	private ActivityPopupManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The first caller's context is the one kept; later contexts are ignored.
	 */
	public static synchronized ActivityPopupManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ActivityPopupManager(context);
		}
		return sInstance;
	}

	public static void onActivityResumed(Activity activity) {
		sResumedRef = activity != null ? new WeakReference<Activity>(activity) : null;
	}

	public synchronized void post(Popup popup) {
		if (popup != null) {
			pending.add(popup);
		}
	}

	/** Shows the oldest waiting popup if the last resumed activity is still alive. */
	public synchronized boolean show() {
		Activity activity = sResumedRef != null ? sResumedRef.get() : null;
		if (activity == null || activity.isFinishing() || pending.isEmpty()) {
			return false;
		}
		// The popup leaves the queue before create runs, so one that returns null is dropped, not
		// retried.
		Dialog dialog = pending.removeFirst().create(activity);
		if (dialog == null) {
			return false;
		}
		dialog.show();
		return true;
	}
}

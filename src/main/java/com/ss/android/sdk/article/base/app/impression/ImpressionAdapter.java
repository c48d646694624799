/*
 * A BaseAdapter that lets a ListView host impressions. It finds the visible impressions by reading
 * Impression tags from the list's child views and forwards single and bulk resume and pause calls
 * to an ImpressionListener. When a view is recycled, its impression is closed and then cleared.
 * The paused flag makes pauseAllImpressions do nothing until a resume call has reached a listener.
 */
package com.ss.android.sdk.article.base.app.impression;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ImpressionAdapter extends BaseAdapter implements
		AbsListView.RecyclerListener, ImpressionHost {

	protected boolean impressionEnabled = true;
	protected boolean paused = true;
	protected ImpressionListener listener;
	/**
	 * A weak reference, so the adapter does not keep the list view alive; getListView returns null
	 * once the view is collected.
	 */
	protected WeakReference<ListView> listView;
	
	public void setListView(ListView view) {
		this.listView = view != null ? new WeakReference<ListView>(view) : null;
	}

	public ListView getListView() {
		return listView != null ? listView.get() : null;
	}
	
	@Override
	public boolean shouldRecord(int position, Impression imp) {
		return impressionEnabled;
	}
	
	@Override
	public boolean isImpressionEnabled() {
		return impressionEnabled;
	}

	@Override
	public List<Impression> getVisibleImpressions() {
		ListView lv = getListView();
		// Returns null rather than an empty list when there is no list view; ImpressionRecorder
		// treats both cases the same.
		if (lv == null) return null;
		
		List<Impression> imps = new ArrayList<Impression>();
		Impression imp;
		int len = lv.getChildCount();
		for (int i=0; i<len; i++) {
			View view = lv.getChildAt(i);
			Object tag = view.getTag();
			imp = (tag instanceof Impression) ? (Impression) tag : null;
			if (imp != null) {
				imps.add(imp);
			}
		}
		
		return imps;
	}
	
	public ImpressionListener getListener() {
		return listener;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		Object tag = view != null ? view.getTag() : null;
		if (tag instanceof Impression) {
			Impression imp = (Impression) tag;
			// Pausing must come before reset: reset zeroes resumeTimeMillis and impressionKey, and
			// the recorder ignores a pause when either is missing, so the shown time would be
			// lost.
			pauseImpression(imp);
			imp.reset();
		}
	}
	
	/**
	 * getListener returns the field unless a subclass overrides it, so this lazy fill only matters
	 * for such an override.
	 */
	private void ensureListener() {
		if (listener == null) {
			listener = getListener();
		}
	}
	
	protected void resumeImpression(Impression imp) {
		ensureListener();
		if (listener != null && imp != null) {
			listener.resumeImpression(imp);
			// The paused flag is cleared only when a listener actually received the resume.
			paused = false;
		}
	}
	
	protected void pauseImpression(Impression imp) {
		ensureListener();
		if (listener != null && imp != null) {
			listener.pauseImpression(imp);
		}
	}

	public void resumeAllImpressions() {
		ensureListener();
		if (listener != null) {
			listener.resumeAllImpressions(this);
			paused = false;
		}
	}
	
	public void pauseAllImpressions() {
		// Repeated pauseAll calls after the first one are skipped until some resume clears the
		// flag again.
		if (paused) return;
		
		ensureListener();
		if (listener != null) {
			listener.pauseAllImpressions(this);
			paused = true;
		}
	}
}

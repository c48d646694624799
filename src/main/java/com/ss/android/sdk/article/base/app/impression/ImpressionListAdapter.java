/*
 * Works the same way as ImpressionAdapter, but is built on SectionedAdapter<T> and takes a
 * Context. It reads the visible impressions from Impression tags on the current ListView children
 * and closes a recycled view's impression before clearing it. It routes per-item and bulk resume
 * and pause calls to an ImpressionListener that it obtains lazily. The paused flag ensures that
 * bulk pauses happen only after a successful resume.
 */
package com.ss.android.sdk.article.base.app.impression;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ss.android.common.ui.view.SectionedAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ImpressionListAdapter<T> extends SectionedAdapter<T>
		implements AbsListView.RecyclerListener, ImpressionHost {

	protected boolean impressionEnabled = true;
	protected boolean paused = true;
	protected ImpressionListener listener;
	/**
	 * Held weakly so the adapter never extends the list view's lifetime; if the view has been
	 * collected, getListView yields null.
	 */
	protected WeakReference<ListView> listView;
	
	protected ImpressionListAdapter(Context context) {
		super(context);
	}
	
	public void setListView(ListView view) {
		this.listView = view != null ? new WeakReference<>(view) : null;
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
		// A missing list view produces null, not an empty list.
		if (lv == null) return null;
		
		List<Impression> imps = new ArrayList<>();
		Impression imp;
		int len = lv.getChildCount();
		for (int i=0; i<len; i++) {
			View view = lv.getChildAt(i);
			Object tag = view.getTag();
			// Child views without an Impression tag, such as section headers or footers, are
			// skipped.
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
			// This order is required: reset wipes resumeTimeMillis and impressionKey, which
			// updatePauseImpression needs in order to add the shown interval.
			pauseImpression(imp);
			imp.reset();
		}
	}
	
	/**
	 * Fills listener from getListener only while it is null, so an overriding getListener is
	 * consulted once per adapter until it returns non-null.
	 */
	private void refreshIfNeeded() {
		if (listener == null) {
			listener = getListener();
		}
	}
	
	protected void resumeImpression(Impression imp) {
		refreshIfNeeded();
		if (listener != null && imp != null) {
			listener.resumeImpression(imp);
			// Without a listener nothing is resumed, and paused stays as it was.
			paused = false;
		}
	}
	
	protected void pauseImpression(Impression imp) {
		refreshIfNeeded();
		if (listener != null && imp != null) {
			listener.pauseImpression(imp);
		}
	}

	public void resumeAllImpressions() {
		refreshIfNeeded();
		if (listener != null) {
			listener.resumeAllImpressions(this);
			paused = false;
		}
	}
	
	public void pauseAllImpressions() {
		// An early return while already paused avoids repeated bulk pause work.
		if (paused) return;
		
		refreshIfNeeded();
		if (listener != null) {
			listener.pauseAllImpressions(this);
			paused = true;
		}
	}
}

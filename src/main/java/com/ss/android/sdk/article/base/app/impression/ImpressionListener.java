/*
 * The contract between impression hosts and recorders: bulk resume and pause over a host's visible
 * impressions, per-item resume and pause, and recordImpression for adding an item record without
 * timing it. ImpressionRecorder and the manager's no-op listener implement it.
 */
package com.ss.android.sdk.article.base.app.impression;

public interface ImpressionListener {
	void resumeAllImpressions(ImpressionHost host);
	void pauseAllImpressions(ImpressionHost host);

	void resumeImpression(Impression impression);
	void pauseImpression(Impression impression);
	
	void recordImpression(int type, String category,
					final String id, final String extraKey, final long extraValue,
					final String secondKey, final int secondValue);
}

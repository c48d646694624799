/*
 * Measures how long each impression is shown. A resume stamps the Impression with elapsedRealtime,
 * and a pause adds the elapsed interval to a RecordedImpression keyed by impressionKey while
 * tracking the longest single interval. Bulk resume and pause walk the host's visible impressions
 * and notify the callback once if any impression was touched; a single resume notifies it, and a
 * single pause does not. toJsonArray turns the records into JSON objects with a wall-clock start
 * time in seconds, optionally clearing them.
 */
package com.ss.android.sdk.article.base.app.impression;

import android.os.SystemClock;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ImpressionRecorder implements ImpressionListener {

	/**
	 * One entry per distinct key, kept across resume and pause cycles until toJsonArray clears the
	 * map.
	 */
	private final Map<String, RecordedImpression> records =
		new HashMap<String, RecordedImpression>();
	public final int type;
	/**
	 * ImpressionManager uses this as the batch category and skips recorders whose identity is
	 * empty.
	 */
	public final String identity;
	/**
	 * Null for recorders made by getRecorder, in which case changes never trigger a flush.
	 */
	private final Callback callback;
	
	public ImpressionRecorder(int type, String identity, Callback callback) {
		super();
		this.type = type;
		this.identity = identity;
		this.callback = callback;
	}
	
	@Override
	public void resumeAllImpressions(ImpressionHost host) {
		updateAllImpressions(host, true);
	}

	@Override
	public void pauseAllImpressions(ImpressionHost host) {
		updateAllImpressions(host, false);
	}
	
	private void updateAllImpressions(ImpressionHost host, boolean resume) {
		if (host == null) return;
		// A disabled host blocks only resumes; pauses still run so that intervals already open get
		// closed.
		if (resume && !host.isImpressionEnabled()) return;
		
		if (Logger.debug()) {
			Logger.d("ImpressionRecorder", (resume? "resume" : "pause") +"AllImpression " + identity);
		}
		
		List<Impression> imps = host.getVisibleImpressions();
		if (imps == null || imps.isEmpty()) {
			return;
		}
		
		int len = imps.size();
		boolean updated = false;
		Impression imp;
		for (int i=0; i<len; i++) {
			imp = imps.get(i);
			if (imp == null) {
				continue;
			}
			
			// shouldRecord receives the index within the visible list. A rejected impression has
			// its timer cleared, so a later pause adds nothing for it.
			if (resume && !host.shouldRecord(i, imp)) {
				imp.resumeTimeMillis = 0;
				continue;
			}

			updated = true;
			if (resume) {
				// invokeHook is false here so the callback fires once after the loop rather than
				// once per item.
				updateImpression(imp, false);
			} else {
				updatePauseImpression(imp, false);
			}
		}

		if (updated && callback != null) {
			callback.onImpressionsChanged(resume);
		}
	}
	

	@Override
	public void resumeImpression(Impression imp) {
		updateImpression(imp, true);
	}

	private void updateImpression(Impression imp, boolean invokeHook) {
		if (imp == null) return;
		
		if (Logger.debug()) {
			Logger.d("ImpressionRecorder", "resumeImpression " + imp.impressionKey + " "
					+ identity + " invokeHook " + invokeHook);
		}

		final long time = SystemClock.elapsedRealtime();
		// a repeated resume within a second is ignored; an older un-paused
		// resume time is overwritten and only logged
		if (imp.resumeTimeMillis > 0) {
			// For example, a stamp of 5000 and a resume at 5600 differ by 600, which is under
			// 1000, so the call is ignored. A resume at 7000 overwrites the stamp, and the earlier
			// 2000 ms are not recorded. A stamp later than now is also overwritten.
			if (time >= imp.resumeTimeMillis
					&& time - imp.resumeTimeMillis < 1000) {
				return;
			}
			if (Logger.debug()) {
				Logger.v("ImpressionRecorder", "try to resume un-paused impression: "
						+ imp.itemId + " " + imp.itemType + " " + imp.resumeTimeMillis);
			}
		}

		imp.resumeTimeMillis = time;
		if (invokeHook && callback != null) {
			callback.onImpressionsChanged(true);
		}
	}
	

	@Override
	public void pauseImpression(Impression imp) {
		// Passing false means single pauses never notify the callback; only resumes and bulk calls
		// schedule a flush.
		updatePauseImpression(imp, false);
	}

	private void updatePauseImpression(Impression imp, boolean invokeHook) {
		// Nothing is recorded without a key or an open interval, so a second pause in a row is a
		// no-op.
		if (imp == null || imp.impressionKey == null
				|| imp.resumeTimeMillis <= 0) return;
		
		if (Logger.debug()) {
			Logger.d("ImpressionRecorder", "pauseImpression " + imp.impressionKey + " "
					+ identity);
		}

		long time = SystemClock.elapsedRealtime();
		
		RecordedImpression rec = records.get(imp.impressionKey);
		// The first pause for a key creates the record, using that pause time as startTime and
		// copying the item fields; later pauses for the same key only add time.
		if (rec == null) {
			rec = new RecordedImpression();
			rec.itemId = imp.itemId;
			rec.itemType = imp.itemType;

			rec.startTime = time;
			rec.duration = 0;
			rec.maxDuration = 0;

			rec.value = imp.value;
			rec.extraKey = imp.extraKey;
			rec.extraLongValue = imp.extraLongValue;
			rec.secondKey = imp.secondKey;
			rec.secondIntValue = imp.secondIntValue;
			records.put(imp.impressionKey, rec);
		}

		// For example, a resume at 10000 and a pause at 13500 add 3500 ms, and maxDuration becomes
		// 3500 if that beats the previous longest interval. Clock anomalies count as 0.
		long duration = time - imp.resumeTimeMillis;
		if (duration < 0) {
			duration = 0;
		}
		if (rec.maxDuration < duration) {
			rec.maxDuration = duration;
		}
		rec.duration += duration;
		
		imp.resumeTimeMillis = 0;
		if (invokeHook && callback != null) {
			callback.onImpressionsChanged(false);
		}
	}


	@Override
	public void recordImpression(int type, String category,
								 final String id, final String extraKey, final long extraValue,
								 final String secondKey, final int secondValue) {
		String key = type + "_" + category;
		long time = SystemClock.elapsedRealtime();

		RecordedImpression rec = records.get(key);
		if (rec == null) {
			rec = new RecordedImpression();
			rec.itemId = id;
			rec.itemType = type;

			rec.extraKey = extraKey;
			rec.extraLongValue = extraValue;
			rec.secondKey = secondKey;
			rec.secondIntValue = secondValue;

			rec.startTime = time;
			rec.duration = 0;
			rec.maxDuration = 0;
			records.put(key, rec);
		}
	}

	/**
	 * This form always clears the records after converting them.
	 */
	public JSONArray toJsonArray() {
		return toJsonArray(true);
	}

	public JSONArray toJsonArray(boolean clear) {
		JSONArray arr = new JSONArray();

		try {
			long time = SystemClock.elapsedRealtime();
			long baseTime = System.currentTimeMillis();
			for (RecordedImpression rec: records.values()) {
				// Records with no start time are skipped.
				if (rec.startTime <= 0) continue;

				JSONObject itemImp = new JSONObject();

				itemImp.put("id", rec.itemId);
				itemImp.put("type", rec.itemType);

				// wall-clock time at which the record was started
				long startWallTime;
				// The elapsed-time start is shifted onto the wall clock. For example, with now at
				// 50000 elapsed and 900000 wall, a start at 20000 gives 870000 ms, which is output
				// as 870 seconds.
				if (time > rec.startTime) {
					startWallTime = baseTime - (time - rec.startTime);
				} else {
					startWallTime = baseTime;
				}

				itemImp.put("time", startWallTime/1000);
				// A zero duration is omitted. max_duration appears only when it differs from the
				// total, meaning the item was shown in more than one interval.
				if (rec.duration > 0) {
					itemImp.put("duration", rec.duration);
				}
				if (rec.maxDuration > 0 && rec.maxDuration != rec.duration) {
					itemImp.put("max_duration", rec.maxDuration);
				}

				if (rec.value != null) {
					itemImp.put("value", rec.value);
				}

				if (!StringUtils.isEmpty(rec.extraKey)) {
					// The extra key becomes a JSON field name holding the long value; the second
					// key does the same for the int value.
					itemImp.put(rec.extraKey, rec.extraLongValue);
				}

				if (!StringUtils.isEmpty(rec.secondKey)) {
					itemImp.put(rec.secondKey, rec.secondIntValue);
				}

				arr.put(itemImp);
			}
		} catch (Exception e) {}

		if (clear) {
			records.clear();
		}
		return arr;
	}

	public interface Callback {
		/**
		 * ImpressionManager implements this to schedule a flush; the resume flag tells whether the
		 * change was a resume or a pause.
		 */
		void onImpressionsChanged(boolean resume);
	}
	
	/**
	 * Accumulated result for one key: startTime is the elapsedRealtime when the record was
	 * created, and duration and maxDuration are milliseconds.
	 */
	private static class RecordedImpression {
		public String itemId;
		public int itemType;
		public long startTime;
		public long duration;
		public long maxDuration;

		public String value;
		public String extraKey;
		public long extraLongValue;
		public String secondKey;
		public int secondIntValue;
	}

}

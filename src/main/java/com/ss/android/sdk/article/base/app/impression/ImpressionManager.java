/*
 * A process-wide singleton that hands out impression listeners and moves recorded impressions into
 * batches for the action handler's saveImpressions. Recorders from getOrCreateRecorder are cached
 * by "type_itemId" with this manager as callback, so any change schedules a MSG_FLUSH_TASK 25
 * seconds later on a main-looper handler. flushIfDue saves cumulative batches at most once per 25
 * seconds without clearing them. MSG_DUMP clears the recorders and publishes the batches in
 * pendingImpressions, waking a thread waiting on flushSignal. latestTime, set by onSessionStart,
 * is the base time stamped on flushed batches.
 */
package com.ss.android.sdk.article.base.app.impression;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.app.action.IBaseActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

/**
 * A global class for collecting and managing impressions
 */
public class ImpressionManager implements WeakHandler.HandlerCallback, ImpressionRecorder.Callback {

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static ImpressionManager instance;

	public static synchronized ImpressionManager getInstance() {
		if (instance == null) {
			instance = new ImpressionManager();
		}

		return instance;
	}

	private ImpressionManager() {
	}

	/**
	 * Only recorders created by getOrCreateRecorder are kept here, keyed for example as "2_news"
	 * for type 2 and item "news".
	 */
	private HashMap<String, ImpressionRecorder> recorders
			= new HashMap<>();
	private NoOpImpressionListener noOpListener;
	/**
	 * flushIfDue does nothing while this is 0, that is, before any onSessionStart with a positive
	 * time.
	 */
	private AtomicLong latestTime = new AtomicLong();
	/**
	 * Wall-clock milliseconds of the last flush or dump. It starts at 0, so the first flushIfDue
	 * passes the 25-second check.
	 */
	private long lastFlushTime;
	/**
	 * True from the moment onImpressionsChanged schedules a flush until the next flush or dump, so
	 * a burst of changes posts only one message.
	 */
	private boolean flushScheduled = false;
	/**
	 * Used as the monitor when pendingImpressions is handed over; it is reset to 0 on every dump.
	 */
	private final AtomicInteger flushSignal = new AtomicInteger();
	private final Handler handler = new WeakHandler(Looper.getMainLooper(), this);

	private static final int MSG_DUMP = 100;
	private static final int MSG_FLUSH_TASK = 101;

	public long getLatestTime() {
		return latestTime.get();
	}

	/**
	 * A new app session started at time: impressions flushed from now on are stored under it.
	 */
	public void onSessionStart(long time) {
		latestTime.set(time);
	}

	private boolean isRecordable(int type, String itemId) {
		try {
			// If the check throws, the item is treated as recordable.
			return SdkAppData.getInstance().shouldHandleAction(type, itemId);
		} catch (Exception e) {}
		return true;
	}

	private ImpressionListener getNoOpListener() {
		if (noOpListener == null) {
			noOpListener = new NoOpImpressionListener();
		}
		return noOpListener;
	}

	/**
	 * Each call builds a fresh recorder with no callback, so it never schedules flushes and is not
	 * kept in recorders; its records are reachable only through the returned object, for example
	 * via reportImpression.
	 */
	public ImpressionListener getRecorder(int type, String itemId) {
		if (isRecordable(type, itemId)) {
			return new ImpressionRecorder(type, itemId, null);
		}
		return getNoOpListener();
	}

	public ImpressionListener getOrCreateRecorder(int type, String itemId) {
		if (StringUtils.isEmpty(itemId)) {
			// An empty id yields null, not the no-op listener, so callers must null-check this
			// path.
			return null;
		}
		if (recorders == null) {
			recorders = new HashMap<>();
		}
		String k = type + "_" + itemId;

		ImpressionRecorder r = recorders.get(k);
		if (r == null) {
			// Recordability is checked only when the recorder is first created; a cached recorder
			// is returned without checking again.
			if (isRecordable(type, itemId)) {
				r = new ImpressionRecorder(type, itemId, this);
				recorders.put(k, r);
			} else {
				return getNoOpListener();
			}
		}
		return r;
	}

	@Override
	public void handleMsg(Message msg) {
		switch (msg.what) {
			case MSG_DUMP: {
				// The dump's base time comes from msg.obj as a Long. If it is missing or not
				// positive, the dump aborts before any recorder is cleared.
				long baseTime = 0;
				if (msg.obj instanceof Long) baseTime = (Long) msg.obj;
				if (baseTime <= 0) break;

				final List<ImpressionBatch> list = new ArrayList<ImpressionBatch>();
				// With clear set to true, every recorder's records are emptied as they are
				// collected.
				collectImpressions(baseTime, list, true);

				synchronized (flushSignal) {
					// The list is published and waiters are woken under the same monitor, so a
					// thread waiting on flushSignal sees the new list when notify wakes it.
					pendingImpressions = list;
					flushSignal.set(0);
					flushSignal.notify();
				}

				// A dump replaces the pending periodic flush. Resetting lastFlushTime also keeps
				// flushIfDue from running again within the next 25 seconds.
				handler.removeMessages(MSG_FLUSH_TASK);
				lastFlushTime = System.currentTimeMillis();
				flushScheduled = false;
			}
			break;
			case MSG_FLUSH_TASK:
				flushIfDue();
				break;
		}
	}

	/**
	 * Walks every cached recorder, skipping null ones and those with an empty identity, and adds
	 * one batch per recorder that has records, stamped with baseTime and using the identity as its
	 * category.
	 */
	private void collectImpressions(long baseTime, List<ImpressionBatch> list,
	                                boolean clear) {
		if (recorders.isEmpty()) return;

		String category;
		Iterator<Map.Entry<String, ImpressionRecorder>> it
				= recorders.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ImpressionRecorder> entry = it.next();
			ImpressionRecorder recorder = entry.getValue();
			if (recorder == null) continue;

			category = recorder.identity;
			if (StringUtils.isEmpty(category)) continue;

			JSONArray impList = recorder.toJsonArray(clear);
			// Recorders whose identity starts with "subject_" are removed on a clearing pass after
			// their records are taken, so the next getOrCreateRecorder call builds a new one.
			if (clear && category.startsWith("subject_")) {
				it.remove();
			}

			if (impList != null && impList.length() > 0) {
				ImpressionBatch batch = new ImpressionBatch();
				batch.category = category;
				batch.type = recorder.type;
				batch.time = baseTime;
				batch.impressions = impList;
				list.add(batch);
			}
		}
	}

	// copied instance to be used for pending batch saving
	private volatile List<ImpressionBatch> pendingImpressions;

	private void flushImpressions(long baseTime) {
		// Records are collected with clear set to false, so they stay in the recorders and each
		// flush saves the cumulative state since the last dump.
		final List<ImpressionBatch> list = new ArrayList<ImpressionBatch>();
		collectImpressions(baseTime, list, false);

		if (!list.isEmpty()) {
			try {
				// Any exception from the save path, including a null action handler, is swallowed,
				// and the records stay in place.
				IBaseActionHandler handler = SdkAppData.getInstance().getItemActionHandler((ItemType) null);
				handler.saveImpressions(list);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Flush impressions to persistent storage if timeout
	 */
	public void flushIfDue() {
		// Flushing needs a session base time from onSessionStart.
		long baseTime = latestTime.get();
		if (baseTime <= 0) return;

		long curTime = System.currentTimeMillis();
		// For example, with lastFlushTime at 100000 and curTime at 120000, the gap is 20000, which
		// is under 25000, so the call returns.
		if (curTime - lastFlushTime < 25000) return;

		// A flush happening now makes any queued flush message redundant.
		handler.removeMessages(MSG_FLUSH_TASK);
		lastFlushTime = curTime;

		flushImpressions(baseTime);
		// Clearing the flag lets the next impression change schedule a new flush.
		flushScheduled = false;
	}

	@Override
	public void onImpressionsChanged(boolean resume) {
		// Only the first change after a flush or dump posts MSG_FLUSH_TASK; the hasMessages check
		// also avoids duplicating a message that is already queued.
		if (!flushScheduled) {
			if (!handler.hasMessages(MSG_FLUSH_TASK)) {
				handler.sendEmptyMessageDelayed(MSG_FLUSH_TASK, 25000);
			}
			flushScheduled = true;
		}
	}

	/**
	 * Saves one recorder's records immediately as a single batch under categoryName rather than
	 * the recorder's identity, stamped with latestTime. toJsonArray() clears the recorder's
	 * records whether or not a batch is then saved. Listeners that are not recorders, such as the
	 * no-op listener, are ignored.
	 */
	public void reportImpression(ImpressionListener listener, String categoryName) {
		if (listener == null || StringUtils.isEmpty(categoryName)) return;

		ImpressionRecorder rec = null;
		if (listener instanceof ImpressionRecorder) {
			rec = (ImpressionRecorder) listener;
		}
		if (rec == null) return;

		int type = rec.type;

		IBaseActionHandler handler = SdkAppData.getInstance().getItemActionHandler((ItemType) null);
		JSONArray arr = rec.toJsonArray();
		if (arr != null && handler != null && arr.length() > 0) {
			ImpressionBatch batch = new ImpressionBatch();
			batch.category = categoryName;
			batch.type = type;
			batch.impressions = arr;
			batch.time = getLatestTime();

			List<ImpressionBatch> list = new ArrayList<>();
			list.add(batch);
			handler.saveImpressions(list);

			if (Logger.debug()) {
				Logger.d("ImpressionHelper",
						type + " " + categoryName + " impression " + arr.toString());
			}
		}
	}

	/**
	 * Returned for items that SdkAppData says not to record, so callers can still call every
	 * method, and nothing is recorded.
	 */
	static class NoOpImpressionListener implements ImpressionListener {
		public void resumeAllImpressions(ImpressionHost host) { }
		public void pauseAllImpressions(ImpressionHost host) { }
		public void resumeImpression(Impression impression) { }
		public void pauseImpression(Impression impression) { }
		public void recordImpression(int type, String category,
								final String id, final String extraKey, final long extraValue,
								final String secondKey, final int secondValue) { }
	}
}

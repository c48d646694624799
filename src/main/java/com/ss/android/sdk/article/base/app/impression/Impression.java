/*
 * Holds one on-screen item's identity and optional extra fields, plus the elapsed-realtime moment
 * it was last resumed. Both convenience setters funnel into setFields, which derives the
 * impressionKey that recorders group records by. reset clears every field so a recycled view's
 * impression can be filled again.
 */
package com.ss.android.sdk.article.base.app.impression;

public class Impression {

	public void setIdentity(int type, String categoryName) {
		setIdentityWithValue(type, categoryName, "");
	}

	public void setIdentityWithValue(int type, String categoryName, String value) {
		// The category name doubles as the item id, and there is no extra or second key.
		setFields(type, categoryName, categoryName, value, null, 0, null, 0);
	}

	public void setFields(int type, String category,
						  final String id, final String valueJson, final String extra,
						  final long extraValue, final String secondKeyName, final int secondValue) {
		itemType = type;
		// For example, type 1 and category "abc" give the key "1_abc".
		impressionKey = type + "_" + category;

		itemId = id;
		value = valueJson;

		extraKey = extra;
		extraLongValue = extraValue;
		secondKey = secondKeyName;
		secondIntValue = secondValue;
	}

	public void reset() {
		resumeTimeMillis = 0;
		itemType = 0;
		itemId = null;
		impressionKey = null;

		value = null;
		extraKey = null;
		extraLongValue = 0;
		secondKey = null;
		secondIntValue = 0;
	}

	/**
	 * ImpressionRecorder sets this from SystemClock.elapsedRealtime() on resume and sets it back
	 * to 0 on pause, so 0 means not currently shown.
	 */
	long resumeTimeMillis;
	
	public int itemType;
	public String itemId;
	public String impressionKey;

	public String value;
	public String extraKey;
	public long extraLongValue;
	public String secondKey;
	public int secondIntValue;

	public boolean isResumed() {
		return resumeTimeMillis > 0;
	}
}

/*
 * Subscribable entry with one shared instance per id held in a static memory cache, plus detached
 * instances made outside it. Subscription state is stamped with a global version: bumpVersion
 * makes each entry's subscribed flag stale until setSubscribed is called on it again, and
 * isSubscribedCurrent reports only flags set since the last bump. equals and hashCode use the id
 * alone, so a detached entry equals the cached one with the same id.
 */
package com.ss.android.sdk.minusscreen.model.entry;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.cache.MemoryCache;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class EntryItem {

	public long groupId;
	public String label;
	public String name;
	public int type;
	public String iconUrl;
	public String description;
	public int position = -1;
	public boolean showNewTip;
	public String url;
	public String shareUrl;
	public int labelStyle;

	public int subscribeCount;
	private boolean subscribed;

	public final transient long id;
	public transient boolean loading = false;

	// subscription state only counts while this matches the global counter
	private transient int version = 0;
	private static AtomicInteger versionCounter = new AtomicInteger();
	private transient boolean detached = false;

	public static void bumpVersion() {
		versionCounter.incrementAndGet();
	}

	private EntryItem(long id, boolean detached) {
		this.id = id;
		this.version = versionCounter.get();
		this.detached = detached;
	}

	private static MemoryCache<Long, EntryItem> sCache = new MemoryCache<Long, EntryItem>();

	/**
	 * Synchronized on the class, so two threads asking for a new id get the same instance rather
	 * than each caching its own.
	 */
	public synchronized static EntryItem getOrCreate(long id) {
		EntryItem entry = sCache.get(id);
		if (entry == null) {
			entry = new EntryItem(id, false);
			sCache.put(id, entry);
		}
		return entry;
	}

	public synchronized static EntryItem get(long id) {
		return sCache.get(id);
	}

	/**
	 * Detached entries never enter the cache, so getOrCreate and get do not return them.
	 */
	public static EntryItem createDetached(long id) {
		return new EntryItem(id, true);
	}

	public boolean isDetached() {
		return detached;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EntryItem other = (EntryItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public void parseFromJson(JSONObject obj) {
		if (obj == null)
			return;
		type = obj.optInt("type");

		name = obj.optString("name");
		description = obj.optString("description");
		iconUrl = obj.optString("icon");
		subscribeCount = obj.optInt("subscribe_count");
		setSubscribed(JsonApiThread.optFlag(obj, "is_subscribed", false));
		showNewTip = JsonApiThread.optFlag(obj, "tip_new", false);
		groupId = obj.optLong("group_id");
		url = obj.optString("url");
		// A missing index gives -1, the same value an unparsed entry has.
		position = obj.optInt("index", -1);
		label = obj.optString("label");
		labelStyle = obj.optInt("label_style");
		shareUrl = obj.optString("share_url");
	}

	/**
	 * Example: an entry set subscribed while the counter is 0 reports true; after bumpVersion
	 * moves the counter to 1 it reports false until setSubscribed restamps it with 1.
	 */
	public boolean isSubscribedCurrent() {
		return subscribed && version == versionCounter.get();
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
		if (this.version != versionCounter.get()) {
			this.version = versionCounter.get();
		}
	}

	@Override
	public String toString() {
		return "EntryItem [mId=" + id + ", mType=" + type + ", mName=" + name
				+ ", mDescription=" + description + ", mIconUrl=" + iconUrl
				+ ", mSubscribeCount=" + subscribeCount + ", mSubscribed="
				+ subscribed + ", mShowNewTip=" + showNewTip + ", mPosition="
				+ position + ", mIsLoading=" + loading + ", mLabelStyle="
				+ labelStyle + ", mLabel=" + label + "]";
	}
}

/*
 * Keeps forum details in a memory cache and fetches them from the forum info API through an async
 * loader. loadForumAsync queues a fetch, and loadForum performs the GET and the parsing. Its
 * result reaches notifyForumLoaded, which stores the forum in the cache and the database and then
 * notifies listeners with the forum id. getForum reads only the cache, so it returns null until a
 * load has stored that forum.
 */
package com.ss.android.sdk.minusscreen.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.cache.MemoryCache;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.forum.Forum;

import org.json.JSONObject;

public class ForumItemManager implements WeakHandler.HandlerCallback {

	private final Context context;

	private final Handler handler;

	private static ForumItemManager instance;

	/**
	 * Lazily creates one shared manager; the context passed on any later call is ignored.
	 */
	public static ForumItemManager getInstance(Context context) {
		if (instance == null) {
			instance = new ForumItemManager(context);
		}
		return instance;
	}

	public ForumItemManager(Context context) {
		// Keeping the application context stops the shared instance from holding on to an
		// Activity.
		this.context = context.getApplicationContext();
		handler = new WeakHandler(Looper.getMainLooper(), this);
	}

	public interface ForumListener {

		public void onForumUpdated(long forumId);

	}

	private ListenerList<ForumListener> listeners = new ListenerList<ForumListener>();

	protected MemoryCache<String, Forum> cache = new MemoryCache<String, Forum>();


	AsyncLoader.Callback<Long, Void, Void, Void, Forum> loaderCallback = new AsyncLoader.Callback<Long, Void, Void, Void, Forum>() {
		@Override
		public Forum doInBackground(Long forumId, Void aVoid, Void aVoid2) {
			return loadForum(forumId);
		}

		@Override
		public void onLoaded(Long item, Void option, Void arg2,
				Void arg3, Forum result) {
			notifyForumLoaded(result);
		}
	};

	AsyncLoader<Long, Void, Void, Void, Forum> loader = new AsyncLoader<Long, Void, Void, Void, Forum>(
			3, 1, loaderCallback);

	public void addListener(ForumListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Starts the background load of a forum's details; listeners hear of it once it is stored.
	 */
	public void loadForumAsync(long forumId) {
		// Ids of zero or below are never queued.
		if (forumId > 0) {
			loader.loadData(forumId, null, null, null);
		}
	}

	public Forum getForum(long forumId) {
		if (forumId <= 0) {
			return null;
		}
		// Cache keys are the decimal id text, so lookups find a forum only when storeForum's
		// getIdText key gives the same text.
		String key = String.valueOf(forumId);
		return cache.get(key);
	}

	private boolean storeForum(Forum forum) {
		if (forum == null || forum.forumId <= 0) {
			return false;
		}
		String key = forum.getIdText();
		Forum forum2 = cache.get(key);
		if (forum2 == null) {
			cache.put(key, forum);
		} else {
			// An existing cached instance is updated in place, so code already holding that object
			// sees the new fields.
			forum2.copyFrom(forum);
		}
		// Every stored forum is also written to the database, whether it was new or merged.
		DbHelper.getInstance(context).saveForum(forum);
		return true;
	}

	private void notifyForumLoaded(Forum forum) {
		if (forum == null || forum.forumId <= 0) {
			return;
		}
		boolean success = storeForum(forum);
		if (!success) {
			return;
		}
		// Listeners receive only the id and read the fresh data through getForum.
		for (ForumListener listener : listeners) {
			if (listener != null) {
				listener.onForumUpdated(forum.forumId);
			}
		}
	}

	private Forum loadForum(long forumId) {

		if (forumId <= 0) {
			return null;
		}

		try {

			UrlBuilder request = new UrlBuilder(ApiUrls.forumInfo);
			request.addParam("forum_id", forumId);
			String result = NetworkUtils.executeGet(-1, request.build());
			if (StringUtils.isEmpty(result)) {
				return null;
			}

			JSONObject jsonObject = new JSONObject(result);
			// A response that fails the API success check is logged and treated as no result.
			if (!JsonApiThread.isSuccess(jsonObject)) {
				Logger.e("ForumItemMgr","get forum error: "+jsonObject);
				return null;
			}
			jsonObject = jsonObject.getJSONObject("data");

			Forum forum = null;
			long id = jsonObject.optLong("id");
			// Data for a different forum than the one requested is discarded.
			if (id != forumId) {
				return null;
			}
			forum = new Forum(id);
			forum.parseFields(jsonObject);
			return forum;

		} catch (Throwable e) {
			Logger.e("ForumItemMgr","exception in loadForum : "+e);
			return null;
		}

	}

	@Override
	public void handleMsg(Message msg) {
		switch (msg.what){

		}

	}
}

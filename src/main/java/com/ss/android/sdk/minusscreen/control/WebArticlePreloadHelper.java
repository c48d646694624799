/*
 * Warms the detail cache for feed articles. preload checks the article and the network state,
 * records the group id so each article is fetched at most once per helper, and starts a thread.
 * That thread calls ArticleQueryThread.fetchArticleDetail without forcing, which stores newly
 * fetched content in the database.
 */
package com.ss.android.sdk.minusscreen.control;

import android.app.Activity;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.model.Article;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches the detail content of articles shown in the feed ahead of a tap, one background thread
 * per article and each article once, while the network is available.
 */
public class WebArticlePreloadHelper {
    private final DbHelper dbHelper;
    private final ItemBinder networkState;
    private final Set<Long> requested = new HashSet<Long>();

    public WebArticlePreloadHelper(Activity activity, ItemBinder networkState) {
        this.dbHelper = DbHelper.getInstance(activity);
        this.networkState = networkState;
    }

    public void preload(final Article article) {
        // Articles without a positive group id are skipped, because the group id is the key both
        // for the once-only check and for the detail request.
        if (article == null || article.mGroupId <= 0 || !networkState.isNetworkAvailable()) {
            return;
        }
        // Locking makes the check and the add one step, so two calls for the same group id cannot
        // both start a thread. A failed fetch stays in the set and is not retried by this helper.
        synchronized (requested) {
            if (!requested.add(article.mGroupId)) {
                return;
            }
        }
        new Thread("WebArticlePreload") {
            @Override
            public void run() {
                try {
                    // Not forcing lets a fresh cached detail answer the call without a network
                    // request. Any error is only logged.
                    ArticleQueryThread.fetchArticleDetail(dbHelper, article.mGroupId, article.mItemId,
                            article.mAggrType, false, null);
                } catch (Throwable t) {
                    Logger.w("WebArticlePreloadHelper", "preload exception: " + t);
                }
            }
        }.start();
    }
}

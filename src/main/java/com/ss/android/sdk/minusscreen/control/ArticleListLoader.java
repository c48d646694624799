/*
 * Singleton that builds a FeedArticle query for the all-category and runs it on an
 * ArticleQueryThread. Network availability is checked once per call and decides whether the thread
 * reads only the cache. The thread posts message 10 or 11, carrying the query, to a handler on the
 * main looper. That handler keeps only article cells, stops at count, and hands the list to the
 * callback.
 */
package com.ss.android.sdk.minusscreen.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.sdk.minusscreen.control.feed.ArticleListQueryCallBack;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.control.feed.FeedArticle;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the newest articles of the all-category for SsNewsApi.queryArticleList, from the server,
 * or from the local cache while offline, and hands up to count of them to the callback on the
 * main thread.
 */
public class ArticleListLoader {
    private static ArticleListLoader instance;
    private final Context context;
    /**
     * Numbers each query: the first call to loadArticles sends 1, the next sends 2, and so on.
     */
    private int requestSeq = 0;

    private ArticleListLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ArticleListLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ArticleListLoader(context);
        }
        return instance;
    }

    public void loadArticles(final ArticleListQueryCallBack callBack, final int count) {
        boolean offline = !NetworkUtils.isNetworkAvailable(context);
        // Both behot bounds are 0, so this is a first-page request with no time window.
        FeedArticle query = new FeedArticle(++requestSeq, "__all__", offline, 0, 0, count,
                false, false, null, null, null);
        // A new handler is created for each call, which ties this callback and count to this one
        // reply. Using the main looper means handleMessage runs on the main thread whatever thread
        // called loadArticles.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                FeedArticle result = (FeedArticle) msg.obj;
                List<Article> articles = new ArrayList<Article>();
                // Only message 10 with cells yields articles. Non-article cells such as ads are
                // skipped and do not count toward count: with count 5 and 7 cells, 2 of them ads,
                // at most 5 articles come back. On message 11 the callback still runs, with false
                // and an empty list.
                if (msg.what == 10 && result.cells != null) {
                    for (CellRef cell : result.cells) {
                        if (cell.article != null && articles.size() < count) {
                            articles.add(cell.article);
                        }
                    }
                }
                if (callBack != null) {
                    callBack.onArticleListReceived(msg.what == 10, articles);
                }
            }
        };
        new ArticleQueryThread(context, handler, query).execute();
    }
}

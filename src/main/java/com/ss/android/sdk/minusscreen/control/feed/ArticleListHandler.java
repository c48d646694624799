/*
 * Delivers article-list results posted to this handler's looper to a FeedListView that is held
 * only weakly, so a queued message does not keep the view alive; messages 10 and 11 carry a
 * FeedArticle, and 10 passes true.
 */
package com.ss.android.sdk.minusscreen.control.feed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ArticleListHandler extends Handler {
    private final WeakReference<FeedListView> listenerRef;

    public ArticleListHandler(FeedListView listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        FeedListView listener = listenerRef.get();
        if (listener != null) {
            switch (msg.what) {
                case 10:
                case 11:
                    FeedArticle article = (FeedArticle) msg.obj;
                    listener.onArticleListReceived(msg.what == 10, article);
                    break;
            }
        }
    }
}

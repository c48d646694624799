/*
 * One callback that carries a success flag and the resulting FeedArticle.
 */
package com.ss.android.sdk.minusscreen.control.feed;

/**
 * Receives the result of an ArticleQueryThread through ArticleListHandler.
 */
public interface FeedListView {
    public void onArticleListReceived(boolean success, FeedArticle query);
}

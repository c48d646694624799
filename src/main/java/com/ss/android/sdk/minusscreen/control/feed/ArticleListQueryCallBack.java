/*
 * isSuccess is true when the query succeeded, and articles may still be empty then. On failure,
 * articles is empty.
 */
package com.ss.android.sdk.minusscreen.control.feed;

import com.ss.android.sdk.minusscreen.model.Article;

import java.util.List;

/**
 * Host callback of SsNewsApi.queryArticleList, called on the main thread.
 */
public interface ArticleListQueryCallBack {
    public void onArticleListReceived(boolean isSuccess, List<Article> articles);
}

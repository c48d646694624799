/*
 * Lets code inside a detail screen get the Article being shown without knowing the screen's class.
 */
package com.ss.android.sdk.minusscreen.control.detail.article;

import com.ss.android.sdk.minusscreen.model.Article;

/**
 * A screen that shows one article's detail, such as the detail activity.
 */
public interface ArticleDetailHost {
    public Article getArticle();
}

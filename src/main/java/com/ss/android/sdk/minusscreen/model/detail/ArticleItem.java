package com.ss.android.sdk.minusscreen.model.detail;

import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.model.Article;

import java.util.List;

/**
 * Feed article fields; label defaults to an empty string rather than null, so it can be read
 * without a null check.
 */
public class ArticleItem {

    public long groupId;
    public long itemId;
    public int style;

    public long behotTime;
    public long publishTime;

    public String title;
    public String summary;
    public String source;

    public String label = "";
    public String tag;
    public boolean isSticky;

    public Article article;

    public List<ImageInfo> imageList;
    public List<ImageInfo> largeImageList;
}

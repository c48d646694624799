/*
 * Plain data holder for a feed article and its cached detail content. The three-argument
 * constructor sets only the identity fields groupId, itemId and aggrType. Every other field keeps
 * its Java default, except label, which starts as an empty string.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.model.Article;

import java.util.List;

public class ArticleItem {

    public long groupId;
    public long itemId;
    public int style;

    public long behotTime;
    public long publishTime;

    public String title;
    public String summary;
    public String source;

    /**
     * label starts as an empty string, while tag and the other strings start as null.
     */
    public String label = "";
    public String tag;
    public boolean isSticky;

    public Article article;

    public List<ImageInfo> imageList;
    public List<ImageInfo> largeImageList;

    // The cached detail content (v30_detail), filled by DbHelper.buildArticleItem and
    // ArticleQueryThread.fetchArticleDetail.
    public int aggrType;
    public String content;
    public String cacheToken;
    public long timestamp;
    public long expireSeconds;
    public boolean deleted;
    public List<ImageInfo> imageDetailList;
    public String imageDetailJson;
    public List<ImageInfo> thumbImageList;
    public String thumbImageJson;

    public ArticleItem() {
    }

    public ArticleItem(long groupId, long itemId, int aggrType) {
        this.groupId = groupId;
        this.itemId = itemId;
        this.aggrType = aggrType;
    }
}

package com.ss.android.sdk.minusscreen.control.feed;

import com.ss.android.sdk.article.base.data.AppDownloadDialog;
import com.ss.android.sdk.minusscreen.model.CellRef;

import java.util.ArrayList;
import java.util.List;

/**
 * 站内feed数据
 */
public class FeedArticle {

    public final String category;
    public final long updateTime;
    public final boolean hasRead;
    public final String title;
    public final String source;
    public final int layoutType;
    public final String detailUrl;
    public final boolean commentable;
    public final int itemId;
    public final int viewType;
    public final long publishTime;
    public final boolean pinned;
    public final int cellType;
    public final long readTime;
    public final long expireTime;
    public boolean read;
    public String logExtra;
    public boolean liked;
    public boolean hasCover;
    public int diggCount;
    public  List<CellRef> tags;
    public long dateline;
    public int commentCount;
    public long lastUpdate;
    public  AppDownloadDialog adInfo;
    public long fetchTime;
    public boolean hasMore;
    public List<SubChannel> channels;
    public int position;
    public int adType;
    /** Search only: the number of results the server has, and how many this page fetched. */
    public int totalCount;
    /** A search's notice shown above its results (for example a corrected keyword), or null. */
    public String specialResult;
    public int fetchedCount;

    public FeedArticle(int itemId, String title, boolean pinned, long publishTime, long updateTime, int layoutType,
                       boolean commentable, boolean hasRead, String source, String detailUrl, String logExtra) {
        // Plain articles use view type 1, ad type 0, read time -1 and expire time 0; logExtra is
        // set after delegating.
        this(1, itemId, title, pinned, publishTime, updateTime, 0, layoutType,
                commentable, hasRead, source, detailUrl, -1, 0);
        this.logExtra = logExtra;
    }

    public FeedArticle(int itemId, String title, boolean pinned, long publishTime, long updateTime, int layoutType,
                       boolean commentable, boolean hasRead, String source, String detailUrl) {
        this(1, itemId, title, pinned, publishTime, updateTime, 0, layoutType,
                commentable, hasRead, source, detailUrl, -1, 0);
    }

    public FeedArticle(int itemId, String title, int cellType, int layoutType, String source) {
        // Ad-style cells use view type 3; cellType travels in the adType slot, with no detail URL,
        // not pinned, times 0.
        this(3, itemId, title, false, 0, 0, cellType, layoutType, false, false, source, null, -1, 0);
    }

    private FeedArticle(int viewType, int itemId, String title, boolean pinned, long publishTime, long updateTime,
                        int adType, int layoutType, boolean commentable, boolean hasRead, String source,
                        String detailUrl, long readTime, long expireTime) {
        this.viewType = viewType;
        this.itemId = itemId;
        this.title = title;
        this.pinned = pinned;
        this.publishTime = publishTime;
        this.updateTime = updateTime;
        // The adType parameter lands in cellType; the public adType field is not set by any
        // constructor and stays 0.
        this.cellType = adType;
        this.layoutType = layoutType;
        this.source = source;
        this.commentable = commentable;
        this.hasRead = hasRead;
        // Every constructor fixes the category to "news".
        this.category = "news";
        this.detailUrl = detailUrl;
        this.readTime = readTime;
        this.expireTime = expireTime;
        // Channels start as an empty list, so they are non-null after construction.
        this.channels = new ArrayList<>();
    }
}

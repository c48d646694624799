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
    public final long maxBehotTime;
    public final boolean hasRead;
    public final String title;
    public final String source;
    public final int count;
    public final String city;
    public final boolean tryCacheFirst;
    public final int requestId;
    public final int viewType;
    public final long minBehotTime;
    public final boolean offline;
    public final int cellType;
    public final long readTime;
    public final long expireTime;
    public boolean serverHasMore;
    public String logExtra;
    public boolean fromCache;
    public boolean loginStatus;
    public int errorCode;
    public  List<CellRef> cells;
    public long oldestBehotTime;
    public int commentCount;
    public long lastUpdate;
    public  AppDownloadDialog adInfo;
    public long newestBehotTime;
    public boolean hasMore;
    public List<SubChannel> channels;
    public int position;
    public int feedFlag;
    /** Search only: the number of results the server has, and how many this page fetched. */
    public int totalCount;
    /** A search's notice shown above its results (for example a corrected keyword), or null. */
    public String specialResult;
    public int fetchedCount;

    public FeedArticle(int requestId, String title, boolean offline, long minBehotTime, long maxBehotTime, int count,
                       boolean tryCacheFirst, boolean hasRead, String source, String city, String logExtra) {
        // Plain articles use view type 1, ad type 0, read time -1 and expire time 0; logExtra is
        // set after delegating.
        this(1, requestId, title, offline, minBehotTime, maxBehotTime, 0, count,
                tryCacheFirst, hasRead, source, city, -1, 0);
        this.logExtra = logExtra;
    }

    public FeedArticle(int requestId, String title, boolean offline, long minBehotTime, long maxBehotTime, int count,
                       boolean tryCacheFirst, boolean hasRead, String source, String city) {
        this(1, requestId, title, offline, minBehotTime, maxBehotTime, 0, count,
                tryCacheFirst, hasRead, source, city, -1, 0);
    }

    public FeedArticle(int requestId, String title, int cellType, int count, String source) {
        // Ad-style cells use view type 3; cellType travels in the adType slot, with no city,
        // not offline, times 0.
        this(3, requestId, title, false, 0, 0, cellType, count, false, false, source, null, -1, 0);
    }

    private FeedArticle(int viewType, int requestId, String title, boolean offline, long minBehotTime, long maxBehotTime,
                        int adType, int count, boolean tryCacheFirst, boolean hasRead, String source,
                        String city, long readTime, long expireTime) {
        this.viewType = viewType;
        this.requestId = requestId;
        this.title = title;
        this.offline = offline;
        this.minBehotTime = minBehotTime;
        this.maxBehotTime = maxBehotTime;
        // The adType parameter lands in cellType; the public feedFlag field is not set by any
        // constructor and stays 0.
        this.cellType = adType;
        this.count = count;
        this.source = source;
        this.tryCacheFirst = tryCacheFirst;
        this.hasRead = hasRead;
        // Every constructor fixes the category to "news".
        this.category = "news";
        this.city = city;
        this.readTime = readTime;
        this.expireTime = expireTime;
        // Channels start as an empty list, so they are non-null after construction.
        this.channels = new ArrayList<>();
    }
}

/*
 * Runs one feed or search query on its own thread and holds static helpers for other article
 * requests. run picks search or loadFeed by the query's view type, turns any thrown error into an
 * error code, and posts the outcome unless cancel was called. A feed load can be answered from
 * DbHelper's category cache. Otherwise it builds a stream URL, parses the cells, saves
 * sub-channels in shared preferences, and inserts the page into the cache with the time range it
 * covers. The query is both input and output, so the handler should read its result fields only
 * after the message arrives.
 */
package com.ss.android.sdk.minusscreen.control.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ss.android.common.util.BaseUrls;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.AppDownloadCard;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.FeedItemType;
import com.ss.android.sdk.minusscreen.model.comment.SourceInfo;
import com.ss.android.sdk.minusscreen.model.detail.AdItem;
import com.ss.android.sdk.minusscreen.model.detail.ArticleItem;
import com.ss.android.sdk.minusscreen.model.detail.ImageGroupItem;
import com.ss.android.sdk.minusscreen.model.detail.ImageTextItem;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import com.ss.android.sdk.minusscreen.model.detail.SingleImageItem;
import com.ss.android.sdk.minusscreen.model.detail.TagItem;
import com.ss.android.sdk.minusscreen.model.detail.TextItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of a feed (view type 1) or of search results (view type 3, built by the
 * five-argument FeedArticle constructor) and posts message 10 (success) or 11 (failure) with the
 * query to the handler. The static methods fetch an article's detail content, its info layer and
 * a category's new-item tip. Every response is {"message":"success", "data":...}.
 */
public class ArticleQueryThread extends Thread {
    /**
     * ERROR_NONE is written whenever a reply carries a success message. An empty reply or a
     * non-success message sets ERROR_API. Thrown errors get their code from AppUtil in run
     * instead.
     */
    private static final int ERROR_NONE = 0;
    private static final int ERROR_API = 17;

    /**
     * The fields are volatile so that a list swapped in by a setter is seen by query threads. The
     * list passed in is stored as given, not copied.
     */
    private static volatile List<String> detailHosts = new ArrayList<String>();
    private static volatile List<String> queryHosts = new ArrayList<String>();

    private final Context context;
    private final Handler handler;
    private final FeedArticle query;
    private volatile boolean cancelled = false;

    public ArticleQueryThread(Context context, Handler handler, FeedArticle query) {
        super("ArticleQueryThread");
        // Only the application context is kept. A null context stays null here instead of failing
        // in the constructor.
        this.context = context != null ? context.getApplicationContext() : null;
        this.handler = handler;
        this.query = query;
    }

    /** Hosts (host[:port]) that serve article detail content; the first one is used. */
    public static void setDetailHosts(List<String> hosts) {
        // Null resets the field to an empty list, and hostUrl then leaves each URL's own host
        // unchanged.
        detailHosts = hosts != null ? hosts : new ArrayList<String>();
    }

    /** Hosts (host[:port]) that serve the feed stream; the first one is used. */
    public static void setQueryHosts(List<String> hosts) {
        queryHosts = hosts != null ? hosts : new ArrayList<String>();
    }

    public void execute() {
        // execute only calls start, so like start it may be called once per object. A second call
        // throws IllegalThreadStateException.
        start();
    }

    /** The result of a cancelled query is not posted. */
    public void cancel() {
        // Only the posting is skipped. The network request, the parsing and the cache writes still
        // run to the end.
        cancelled = true;
    }

    @Override
    public void run() {
        boolean success;
        try {
            // Every view type other than 3, including 1, takes the feed path.
            success = query.viewType == 3 ? search() : loadFeed();
        } catch (Throwable t) {
            Logger.w("ArticleQueryThread", "query exception: " + t);
            // Errors thrown during I/O or parsing land here, and their code replaces any code
            // getSuccessJson had set.
            query.errorCode = AppUtil.getErrorCode(context, t);
            success = false;
        }
        if (!cancelled && handler != null) {
            // The query travels as the message's obj, so the handler casts it back to read the
            // results. On 11, errorCode tells why the query failed.
            handler.sendMessage(handler.obtainMessage(success ? 10 : 11, query));
        }
    }

    /**
     * Feed query. Input: requestId, title category, offline, minBehotTime
     * min_behot_time, maxBehotTime max_behot_time, count, tryCacheFirst, source refresh type,
     * city, logExtra category extra. Output: cells, fromCache, hasMore cache holds a stored
     * range, serverHasMore has_more, newestBehotTime/oldestBehotTime, lastUpdate refresh time,
     * channels, feedFlag feed_flag, loginStatus login_status, errorCode.
     */
    private boolean loadFeed() throws Exception {
        String category = query.title;
        DbHelper db = DbHelper.getInstance(context);
        // Offline mode always answers from the cache, even when the cache is empty. tryCacheFirst
        // uses the cache only when it returned cells, and otherwise falls through to the network.
        if (query.offline || query.tryCacheFirst) {
            // The one-element arrays act as out parameters that queryCategoryList fills in.
            boolean[] hasMore = new boolean[1];
            long[] cateTime = new long[1];
            List<CellRef> local = db.queryCategoryList(query.maxBehotTime, query.count, category, hasMore, cateTime);
            if (query.offline || !local.isEmpty()) {
                query.cells = new ArrayList<CellRef>(local);
                query.fromCache = true;
                query.hasMore = hasMore[0];
                query.lastUpdate = cateTime[0];
                // The cached page's time range is worked out from its cells, the same way as for a
                // network page.
                setTimeRange(query.cells);
                return true;
            }
        }
        // The URL always starts from the stream path, with its host replaced by the first
        // configured query host when one exists.
        StringBuilder url = new StringBuilder(hostUrl(ApiUrls.articleStream, queryHosts));
        url.append("?category=").append(encode(category));
        url.append("&count=").append(query.count);
        // Bounds of 0 or less are left out, so a first load sends neither bound.
        if (query.minBehotTime > 0) {
            url.append("&min_behot_time=").append(query.minBehotTime);
        }
        if (query.maxBehotTime > 0) {
            url.append("&max_behot_time=").append(query.maxBehotTime);
        }
        if (!StringUtils.isEmpty(query.source)) {
            url.append("&refresh_type=").append(encode(query.source));
        }
        if (!StringUtils.isEmpty(query.city)) {
            url.append("&city=").append(encode(query.city));
        }
        if (!StringUtils.isEmpty(query.logExtra)) {
            url.append("&extra=").append(encode(query.logExtra));
        }
        JSONObject json = getSuccessJson(url.toString());
        if (json == null) {
            return false;
        }
        query.cells = parseCells(json.optJSONArray("data"), category);
        query.serverHasMore = json.optBoolean("has_more");
        query.loginStatus = json.optBoolean("login_status");
        query.feedFlag = json.optInt("feed_flag");
        // For a network page, lastUpdate is the time of this reply. A cached page reports the
        // category's stored refresh time instead.
        query.lastUpdate = System.currentTimeMillis();
        setTimeRange(query.cells);
        JSONArray subChannels = json.optJSONArray("sub_channel");
        if (subChannels != null) {
            query.channels = new ArrayList<SubChannel>();
            for (int i = 0; i < subChannels.length(); i++) {
                SubChannel channel = new SubChannel();
                channel.parse(subChannels.optJSONObject(i));
                if (channel.isValid()) {
                    query.channels.add(channel);
                }
            }
            // The raw sub_channel array is saved under the category name followed by
            // "sub_channel". For category "news" the key is "newssub_channel".
            SharedPreferences sp = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
            synchronized ("app_setting") {
                sp.edit().putString(category + "sub_channel", subChannels.toString()).apply();
            }
        } else {
            // A reply without sub_channel clears channels, so the query never carries a list from
            // an earlier state.
            query.channels = null;
        }
        if (!query.cells.isEmpty()) {
            // A request with neither bound is the first page. Example: a load-more with
            // maxBehotTime 500 that returns cells from 480 down to 300 is stored as 500 to 300. A
            // refresh with minBehotTime 600 and count 20 that returns 5 cells from 700 down to 650
            // is stored as 700 to 600.
            boolean first = query.minBehotTime <= 0 && query.maxBehotTime <= 0;
            // The page covers from the asked-for bound (load-more: max_behot_time; a refresh that got
            // fewer than asked: min_behot_time) so that it joins the cached range next to it.
            db.insertArticleList(query.cells, category, query.maxBehotTime > 0 ? query.maxBehotTime : query.newestBehotTime,
                    query.minBehotTime > 0 && query.cells.size() < query.count ? query.minBehotTime : query.oldestBehotTime,
                    first, new boolean[1]);
        }
        // The category's refresh time is updated after every successful network reply, even when
        // the page is empty.
        db.updateCategoryRefreshTime(category);
        return true;
    }

    /**
     * Search query: requestId, title keyword, cellType offset, count, source from. Fills cells,
     * serverHasMore (has_more), totalCount (total_number) and fetchedCount.
     */
    private boolean search() throws Exception {
        // The cellType field carries the search offset. The search path is used as given, with no
        // configured host swap, and from is added only when source is set.
        String url = ApiUrls.articleSearch + "?keyword=" + encode(query.title) + "&offset=" + query.cellType
                + "&count=" + query.count + (StringUtils.isEmpty(query.source) ? "" : "&from=" + encode(query.source));
        JSONObject json = getSuccessJson(url);
        if (json == null) {
            return false;
        }
        JSONArray data = json.optJSONArray("data");
        query.cells = parseCells(data, "__search__");
        // fetchedCount counts raw entries, including any that parseCells dropped. With 10 entries
        // and 2 rejected, fetchedCount is 10 and there are 8 cells.
        query.fetchedCount = data != null ? data.length() : 0;
        query.serverHasMore = json.optBoolean("has_more");
        // Search has no local range, so hasMore simply mirrors the server flag.
        query.hasMore = query.serverHasMore;
        // Without total_number, the total falls back to the number of parsed cells.
        query.totalCount = json.optInt("total_number", query.cells.size());
        query.specialResult = json.optString("special_result", null);
        if (!query.cells.isEmpty()) {
            // Search results are saved to the database, but no category range is recorded for
            // them.
            DbHelper.getInstance(context).saveFeedItems(query.cells);
        }
        return true;
    }

    private JSONObject getSuccessJson(String url) throws Exception {
        // An empty body and a message other than "success" both set ERROR_API and return null.
        // Malformed JSON throws instead and reaches the catch in run.
        String response = NetworkUtils.executeGet(-1, url);
        if (StringUtils.isEmpty(response)) {
            query.errorCode = ERROR_API;
            return null;
        }
        JSONObject json = new JSONObject(response);
        if (!"success".equals(json.optString("message"))) {
            query.errorCode = ERROR_API;
            return null;
        }
        // Resetting on success means no error code from an earlier step of the same query
        // survives.
        query.errorCode = ERROR_NONE;
        return json;
    }

    /**
     * newest is the largest behot time and oldest is the smallest positive one, so cells with 0
     * are ignored for oldest. Times 300, 0 and 500 give newest 500 and oldest 300. An empty list
     * gives 0 for both.
     */
    private void setTimeRange(List<CellRef> cells) {
        long top = 0;
        long bottom = 0;
        for (CellRef cell : cells) {
            if (cell.behotTime > top) {
                top = cell.behotTime;
            }
            if (cell.behotTime > 0 && (bottom <= 0 || cell.behotTime < bottom)) {
                bottom = cell.behotTime;
            }
        }
        query.newestBehotTime = top;
        query.oldestBehotTime = bottom;
    }

    /**
     * Each entry is a cell object, or {"content": "<cell JSON as a string>"}. cell_type picks the
     * parser (0 article, 1 download card, 3 thread, 10/16 ad, 11 login card, 17 card, 25 template, 30 lbs ad); cells a parser
     * rejects and other types are dropped.
     */
    static List<CellRef> parseCells(JSONArray data, String itemKey) {
        List<CellRef> cells = new ArrayList<CellRef>();
        if (data == null) {
            return cells;
        }
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // optString returns an empty string when there is no content, so a plain cell
                // object is used directly.
                String content = item.optString("content");
                // A cell that carries its own cell_type is not wrapped: its "content" is the essay text.
                JSONObject obj = StringUtils.isEmpty(content) || item.has("cell_type") ? item : new JSONObject(content);
                // A cell with no cell_type is treated as an article.
                int cellType = obj.optInt("cell_type", 0);
                // itemKey is the category, or "__search__" for search results. It becomes part of
                // each cell's list key.
                CellRef cell = new CellRef(cellType, itemKey, obj.optLong("behot_time"));
                boolean ok;
                switch (cellType) {
                    case 0:
                        ok = CellRef.extractArticle(cell, obj);
                        break;
                    case 1:
                        cell.feedItem = FeedItemType.fromJson(obj);
                        // Download cards are keyed by their id alone, not by category.
                        cell.cellKey = String.valueOf(obj.optLong("id"));
                        ok = cell.feedItem != null;
                        break;
                    case 3:
                        ok = CellRef.extractThread(cell, obj);
                        break;
                    case 10:
                    case 16:
                        ok = CellRef.extractAd(cell, obj, true);
                        break;
                    case 11:
                        cell.ugcItem = new SourceInfo(obj.optLong("id"));
                        cell.ugcItem.parseFields(obj);
                        // Login cards are keyed by id plus list key, so id 42 in "__all__" gives
                        // "42-__all__". A card without a positive id is rejected.
                        cell.cellKey = cell.ugcItem.itemId + "-" + itemKey;
                        ok = cell.ugcItem.itemId > 0;
                        break;
                    case 17:
                        ok = CellRef.extractCard(cell, obj, true);
                        break;
                    case 25:
                        ok = CellRef.extractTemplate(cell, obj);
                        break;
                    case 30:
                        ok = CellRef.extractLbsAd(cell, obj, true);
                        break;
                    default:
                        ok = false;
                        break;
                }
                if (ok) {
                    cells.add(cell);
                }
            } catch (Exception e) {
                // A cell that throws while parsing is logged and skipped, so one bad entry does
                // not lose the rest of the page.
                Logger.w("ArticleQueryThread", "parse cell exception: " + e);
            }
        }
        return cells;
    }

    /**
     * The cached detail when it is there, has content and has not expired (unless force), else
     * the server's: url, or ApiUrls.articleContent with the ids. The fetched detail is stored.
     * Response data: content, cache_token, expire_seconds, delete, image_detail, thumb_image.
     */
    public static ArticleItem fetchArticleDetail(DbHelper db, long groupId, long itemId, int aggrType,
                                                 boolean force, String url) throws Exception {
        // This Article serves only as the key of the detail row, built from the group id, item id
        // and aggr type.
        Article key = new Article(groupId, itemId, aggrType);
        long now = System.currentTimeMillis();
        if (!force && db != null) {
            ArticleItem local = db.buildArticleItem(key, false);
            // An expireSeconds of 0 or less means the cached content never expires. Otherwise,
            // with timestamp T and an expiry of 600, it is served until T + 600000 ms.
            if (local != null && !StringUtils.isEmpty(local.content)
                    && (local.expireSeconds <= 0 || local.timestamp + local.expireSeconds * 1000 > now)) {
                return local;
            }
        }
        // An explicit url is used unchanged, so it must already contain any query parameters.
        if (StringUtils.isEmpty(url)) {
            url = hostUrl(ApiUrls.articleContent, detailHosts) + "?group_id=" + groupId + "&item_id=" + itemId
                    + "&aggr_type=" + aggrType;
        }
        String response = NetworkUtils.executeGet(-1, url);
        if (StringUtils.isEmpty(response)) {
            // Unlike the instance methods, a failure here returns null without an error code. A
            // thrown error goes to the caller.
            return null;
        }
        JSONObject json = new JSONObject(response);
        JSONObject data = json.optJSONObject("data");
        if (!"success".equals(json.optString("message")) || data == null) {
            return null;
        }
        ArticleItem item = new ArticleItem(groupId, itemId, aggrType);
        item.content = data.optString("content");
        item.cacheToken = data.optString("cache_token");
        item.expireSeconds = data.optLong("expire_seconds");
        item.deleted = data.optBoolean("delete");
        // timestamp is the fetch time. Together with expireSeconds it decides the cache check at
        // the top of the next call.
        item.timestamp = now;
        // A forced fetch is one made without an Article; the answer's article fields give it one.
        JSONObject full = data.optJSONObject("article");
        if (force && full != null) {
            item.article = new Article(groupId, itemId, aggrType);
            item.article.extractFields(full);
        }
        JSONArray images = data.optJSONArray("image_detail");
        if (images != null) {
            // The raw JSON is kept next to the parsed list because insertDetail stores the JSON
            // text.
            item.imageDetailJson = images.toString();
            item.imageDetailList = com.ss.android.sdk.article.base.data.ImageInfo.parseImageList(images, false);
        }
        JSONArray thumbs = data.optJSONArray("thumb_image");
        if (thumbs != null) {
            item.thumbImageJson = thumbs.toString();
            item.thumbImageList = com.ss.android.sdk.article.base.data.ImageInfo.parseImageList(thumbs, false);
        }
        // Deleted or empty details are returned but not stored, so the next call asks the server
        // again.
        if (db != null && !item.deleted && !StringUtils.isEmpty(item.content)) {
            db.insertDetail(key, item.content, item.cacheToken, item.imageDetailJson, item.thumbImageJson,
                    item.timestamp, item.expireSeconds);
        }
        return item;
    }

    /**
     * The info layer of an article (ApiUrls.articleInformation): counts, links, the like bar, tags,
     * related articles and detail ads. The counts are queued into the database.
     */
    public static ItemDetail fetchArticleInfo(DbHelper db, Article article, long adId, String category,
                                              int flags, String from) throws Exception {
        // The info request always uses the information path as given, with no configured host
        // swap.
        StringBuilder url = new StringBuilder(ApiUrls.articleInformation);
        url.append("?group_id=").append(article.mGroupId).append("&item_id=").append(article.mItemId)
                .append("&aggr_type=").append(article.mAggrType).append("&flags=").append(flags);
        if (adId > 0) {
            url.append("&ad_id=").append(adId);
        }
        if (!StringUtils.isEmpty(category)) {
            url.append("&category=").append(encode(category));
        }
        if (!StringUtils.isEmpty(from)) {
            url.append("&from=").append(encode(from));
        }
        String response = NetworkUtils.executeGet(-1, url.toString());
        if (StringUtils.isEmpty(response)) {
            return null;
        }
        JSONObject json = new JSONObject(response);
        JSONObject data = json.optJSONObject("data");
        if (!"success".equals(json.optString("message")) || data == null) {
            return null;
        }
        ItemDetail info = new ItemDetail(article.mGroupId, article.mItemId);
        info.userDigg = data.optBoolean("user_digg");
        info.userBury = data.optBoolean("user_bury");
        // -1 marks a count the server did not send, while comment_count falls back to 0.
        info.diggCount = data.optInt("digg_count", -1);
        info.buryCount = data.optInt("bury_count", -1);
        info.commentCount = data.optInt("comment_count");
        info.shareUrl = data.optString("share_url");
        info.displayUrl = data.optString("display_url");
        info.displayTitle = data.optString("display_title");
        // The names DetailActivity.onArticleInfoLoaded reads the same answer under.
        info.newDiggCount = info.diggCount;
        info.newBuryCount = info.buryCount;
        info.newUserDigg = info.userDigg;
        info.newUserBury = info.userBury;
        info.newShareUrl = info.shareUrl;
        info.newDisplayUrl = info.displayUrl;
        info.newDisplayTitle = info.displayTitle;
        info.deleted = data.optBoolean("delete");
        info.banComment = data.optBoolean("ban_comment");
        info.timestamp = System.currentTimeMillis();
        // The like bar (shown when info_flag asks for it): the like count, the reader's own like and
        // the friends text.
        info.showLikeBar = (data.optInt(SpipeItem.KEY_INFO_FLAG) & SpipeItem.MASK_SHOW_LIKE) != 0;
        // Set to -1 when the server sent no like count.
        info.likeCount = data.optInt(SpipeItem.KEY_USER_LIKE_COUNT, -1);
        info.userLiked = data.optInt(SpipeItem.KEY_USER_LIKE) > 0;
        info.likeFriendsText = data.optString(SpipeItem.KEY_USER_LIKE_DESC);
        // The detail ads, one object per kind; the views show only the valid ones.
        JSONObject ads = data.optJSONObject("ad");
        if (ads != null) {
            info.textItem = ad(ads, "text", new TextItem());
            info.imageTextItem = ad(ads, "image_text", new ImageTextItem());
            info.singleImageItem = ad(ads, "single_image", new SingleImageItem());
            info.imageGroupItem = ad(ads, "image_group", new ImageGroupItem());
            info.adItem = ad(ads, "action", new AdItem());
            JSONObject app = ads.optJSONObject("app");
            // The app card needs its display type before parsing, so display_type is read from the
            // same "app" object first. Without that object the type is 0.
            info.appAd = ad(ads, "app", new AppDownloadCard(app != null ? app.optInt("display_type") : 0));
        }
        JSONArray tags = data.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            TagItem tag = TagItem.fromJson(tags.optJSONObject(i));
            // Tags that fail to parse or have no name are dropped.
            if (tag != null && !StringUtils.isEmpty(tag.name)) {
                info.tags.add(tag);
            }
        }
        JSONArray related = data.optJSONArray("related_article");
        for (int i = 0; related != null && i < related.length(); i++) {
            JSONObject obj = related.optJSONObject(i);
            // Related entries that are not objects or lack a positive group id are skipped.
            if (obj == null || obj.optLong("group_id") <= 0) {
                continue;
            }
            Article a = new Article(obj.optLong("group_id"), obj.optLong("item_id"), obj.optInt("aggr_type"));
            a.extractFields(obj);
            info.relatedArticles.add(a);
        }
        info.lastUpdate = System.currentTimeMillis();
        if (db != null) {
            db.queueItemDetailUpdate(info);
        }
        return info;
    }

    /** ad filled from ads' object under key, or null when ads has none. */
    private static <T extends ArticleAd> T ad(JSONObject ads, String key, T ad) {
        JSONObject json = ads.optJSONObject(key);
        if (json == null) {
            return null;
        }
        // The object passed in is filled and returned, so each call needs a fresh instance, as the
        // callers above create.
        ad.fromJson(json);
        return ad;
    }

    /**
     * Asks ApiUrls.articleRefreshTip how many items of tq.key are newer than tq.version. On
     * success content holds the tip text and contentExtra the whole data object.
     */
    public static void fetchCategoryTip(Context context, CategoryTipQuery tq) throws Exception {
        String url = ApiUrls.articleRefreshTip + "?category=" + encode(tq.key) + "&min_behot_time=" + tq.version
                + (StringUtils.isEmpty(tq.city) ? "" : "&city=" + encode(tq.city));
        String response = NetworkUtils.executeGet(-1, url);
        if (StringUtils.isEmpty(response)) {
            // On an empty reply or a non-success message, tq is left unchanged and fetched keeps
            // its earlier value.
            return;
        }
        JSONObject json = new JSONObject(response);
        JSONObject data = json.optJSONObject("data");
        if ("success".equals(json.optString("message")) && data != null) {
            tq.content = data.optString("tip");
            tq.contentExtra = data.toString();
            tq.fetched = true;
        }
    }

    /** base with its scheme and host swapped for the first configured host, if any. */
    private static String hostUrl(String base, List<String> hosts) {
        if (hosts == null || hosts.isEmpty() || StringUtils.isEmpty(hosts.get(0))) {
            return base;
        }
        return "http://" + hosts.get(0) + base.substring(BaseUrls.getHost().length());
    }

    private static String encode(String s) throws Exception {
        // Null is encoded as an empty string, so a missing keyword or category is sent as an empty
        // parameter instead of failing.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}

/*
 * Caches feed articles, essays, article detail pages, category feed cells, search words, forums
 * and subscription entries in the SQLite file article.db, building on the base DBHelper. Writes
 * either run directly in synchronized methods or are queued. Queued writes put an operation code
 * under ss_op_key and go through postValues, or pass an object to postOperation; applyOperation
 * and dispatchOther then run the case for that code against the shared database field. Most entry
 * points call ensureDatabase first, and the override here also trims the cache at most once every
 * 12 hours. Feed reads join v30_category_list with v30_article or v30_essay on the stored item
 * key, so the save paths, the column arrays and the index-based parsers must keep the same column
 * order.
 */
package com.ss.android.sdk.minusscreen.app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;
import android.text.TextUtils;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.app.db.DBHelper;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.article.ArticleInfo;
import com.ss.android.sdk.minusscreen.model.comment.CommentBody;
import com.ss.android.sdk.minusscreen.model.detail.ArticleItem;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import com.ss.android.sdk.minusscreen.model.entry.EntryItem;
import com.ss.android.sdk.minusscreen.model.entry.EntryState;
import com.ss.android.sdk.minusscreen.model.forum.Forum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbHelper extends DBHelper {
    /**
     * Projection for update_item rows, used by case 109 of dispatchOther to test whether an update
     * item with a given update_id is stored.
     */
    static String[] UPDATE_ITEM_COLUMNS = {"user_id", "update_id", "cursor", "create_time", "flags",
            "reason", "item_json", "refresh_time"};

    /**
     * Columns of forum_item in the order FORUM_QUERY selects them, newest fresh_time first.
     */
    static String[] FORUM_ITEM_COLUMNS = {"id", "name", "extra", "fresh_time"};

    /**
     * Per-entry values kept on the subscribe group rows of v27_entry_group. SUBSCRIBE_QUERY
     * appends them after the 11 ENTRY_COLUMNS, so querySubscribeList reads the first three at
     * indexes 11 to 13 and never reads e_ext_json.
     */
    static final String[] ENTRY_GROUP_EXTRA_COLUMNS = {
            "e_int_value", "e_str_value", "e_time_value", "e_ext_json"
    };

    /**
     * Column order that parseEntry and querySubscribeList read by position: id at index 0 through
     * ext_json at index 10. Moving or adding a column shifts every index those readers use.
     */
    static final String[] ENTRY_COLUMNS = {
            "id", "name", "description", "icon", "type", "tip_new",
            "subscribe_count", "is_subscribe", "wap_url", "group_id", "ext_json"
    };

    static final String ENTRY_COLUMN_LIST = TextUtils.join(",", ENTRY_COLUMNS);

    /**
     * Entries of one group joined through v27_entry_group and ordered by e_list_order; the single
     * parameter is the group id.
     */
    static final String ENTRY_GROUP_QUERY = "SELECT "
            + ENTRY_COLUMN_LIST
            + " FROM v27_entry_group JOIN v27_entry "
            + " ON v27_entry_group.e_group_id = ? AND v27_entry_group.e_entry_id = v27_entry.id "
            + " ORDER BY v27_entry_group.e_list_order";

    /**
     * Same join as ENTRY_GROUP_QUERY but fixed to group -1, the group that insertSubscribeList
     * rewrites and clearSubscribe empties, with the per-entry extra columns appended after the
     * entry columns.
     */
    static final String SUBSCRIBE_QUERY = "SELECT "
            + ENTRY_COLUMN_LIST + "," + TextUtils.join(",", ENTRY_GROUP_EXTRA_COLUMNS)
            + " FROM v27_entry_group JOIN v27_entry "
            + " ON v27_entry_group.e_group_id = -1 AND v27_entry_group.e_entry_id = v27_entry.id"
            + " ORDER BY v27_entry_group.e_list_order";

    /**
     * Row layout of misc_kv; querySubscribeList reads str_value at index 2 from the row named
     * subscribe_list.
     */
    public static final String[] MISC_KV_COLUMNS = {
            "name", "int_value", "str_value", "time_value", "ext_json"
    };

    /**
     * Read by index: queryCategoryList takes indexes 1 and 2 for the refresh and load-more times
     * and 3 and 4 for the top and bottom of the cached range; insertArticleList reads the same
     * indexes 3 and 4.
     */
    public static final String[] ARTICLE_CATEGORY_COLUMNS = {
            "category", "last_refresh_time", "last_loadmore_time", "top_time",
            "bottom_time"
    };

    /**
     * Exact order parseArticle reads with a running index: 52 columns from item_id at 0 to
     * ext_json at 51. ARTICLE_LIST_QUERY appends cate_behot_time, cell_data and ad_id, which
     * queryCategoryItems then finds at 52, 53 and 54. Adding or moving a column here needs the
     * same change in parseArticle.
     */
    public static final String[] ARTICLE_COLUMNS = {
            "item_id", "group_item_id", "aggr_type", "tag", "level", "behot_time",
            "share_url", "digg_count", "bury_count", "repin_count", "comment_count",
            "user_digg", "user_bury", "user_repin", "user_repin_time", "source", "title",
            "url", "city", "keywords", "publish_time", "hot", "tip",
            "has_image", "has_video", "abstract",
            "image_list", "comment_json", "large_image_json", "middle_image_json",
            "group_type", "subject_label", "item_version", "subject_group_id", "article_type", "article_sub_type",
            "article_url", "article_alt_url", "display_url", "display_title", "preload_web", "ban_comment", "natant_level",
            "group_flags", "tc_head_text", "open_url", "read_timestamp", "web_type_loadtime", "web_tc_loadtime",
            "stats_timestamp", "user_dislike", "ext_json"
    };

    /**
     * Order parseEssay reads: 23 columns ending with read_timestamp at 22. ESSAY_LIST_QUERY
     * appends cate_behot_time and cell_data, found at 23 and 24.
     */
    public static final String[] ESSAY_COLUMNS = {
            "item_id", "tag", "level", "behot_time",
            "share_url", "digg_count", "bury_count", "repin_count", "comment_count",
            "user_digg", "user_bury", "user_repin", "user_repin_time", "content",
            "create_time", "large_image", "middle_image", "god_comments", "group_flags", "display_type",
            "stats_timestamp", "user_dislike", "read_timestamp"
    };

    static final String ARTICLE_COLUMN_LIST = TextUtils.join(",", ARTICLE_COLUMNS);

    /**
     * Article cells of one category inside a time window, newest first. Parameters in order:
     * category, the upper and the lower cate_behot_time bound (both inclusive) and the row limit.
     * cell_type 0 marks article cells, the join matches cell_id against the key column written on
     * insert, and rows with user_dislike set are left out.
     */
    static final String ARTICLE_LIST_QUERY = "SELECT " + ARTICLE_COLUMN_LIST + ","
            + "cate_behot_time" + "," + "cell_data" + ", " + "ad_id"
            + " FROM v30_category_list"
            + " JOIN v30_article"
            + " ON v30_category_list.category = ? "
            + " AND v30_category_list.cate_behot_time <= ? "
            + " AND v30_category_list.cate_behot_time >= ? "
            + " AND v30_category_list.cell_type = 0 "
            + " AND v30_category_list.cell_id = v30_article.key"
            + " AND v30_article.user_dislike = 0 "
            + " ORDER BY v30_category_list.cate_behot_time DESC"
            + " LIMIT ?";

    static final String ESSAY_COLUMN_LIST = TextUtils.join(",", ESSAY_COLUMNS);

    /**
     * Essay counterpart of ARTICLE_LIST_QUERY: essay cells carry cell_type 3 and there is no ad_id
     * column; the four parameters keep the same order.
     */
    static final String ESSAY_LIST_QUERY = "SELECT " + ESSAY_COLUMN_LIST + ","
            + "cate_behot_time" + ", " + "cell_data"
            + " FROM v30_category_list"
            + " JOIN v30_essay"
            + " ON v30_category_list.category = ? "
            + " AND v30_category_list.cate_behot_time <= ? "
            + " AND v30_category_list.cate_behot_time >= ? "
            + " AND v30_category_list.cell_type = 3 "
            + " AND v30_category_list.cell_id = v30_essay.key"
            + " AND v30_essay.user_dislike = 0 "
            + " ORDER BY v30_category_list.cate_behot_time DESC"
            + " LIMIT ?";

    static final String FORUM_COLUMN_LIST = TextUtils.join(",", FORUM_ITEM_COLUMNS);

    static final String FORUM_QUERY = "SELECT " + FORUM_COLUMN_LIST + " FROM forum_item"
            + " ORDER BY forum_item.fresh_time DESC ";

    /**
     * Guards creation of the single instance in getInstance; instance methods synchronize on the
     * DbHelper object itself instead.
     */
    private static final Object LOCK = new Object();
    private static DbHelper instance;

    /**
     * Time of the last cache trim in milliseconds; starting at 0 makes the first successful
     * ensureDatabase call trim at once.
     */
    long lastShrinkTime = 0L;

    /**
     * Turns v30_article rows into Article objects for queryItems and getActionTable; its columns
     * are ARTICLE_COLUMNS, so fromCursor can rely on parseArticle's fixed indexes.
     */
    final ActionTable<Article> articleAccessor = new ActionTable<Article>() {
        @Override
        public Article fromCursor(Cursor cursor) {
            return DbHelper.this.parseArticle(cursor);
        }

        @Override
        public String getTableName() {
            return "v30_article";
        }

        @Override
        public String[] getColumns() {
            return ARTICLE_COLUMNS;
        }

        @Override
        public boolean hasTag() {
            return false;
        }

        @Override
        public boolean hasDislike() {
            return true;
        }
    };

    /**
     * Essay counterpart of articleAccessor over v30_essay, with ESSAY_COLUMNS feeding parseEssay;
     * insertEssayList also hands it to saveRepinItems.
     */
    final ActionTable<ArticleCard> essayAccessor = new ActionTable<ArticleCard>() {
        @Override
        public ArticleCard fromCursor(Cursor cursor) {
            return DbHelper.this.parseEssay(cursor);
        }

        @Override
        public String getTableName() {
            return "v30_essay";
        }

        @Override
        public String[] getColumns() {
            return ESSAY_COLUMNS;
        }

        @Override
        public boolean hasTag() {
            return false;
        }

        @Override
        public boolean hasDislike() {
            return true;
        }
    };

    /**
     * Creates the instance lazily under LOCK from the application context, so the long-lived
     * singleton keeps no Activity or other short-lived Context. Once set, instance is never
     * reassigned.
     */
    public static DbHelper getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new DbHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    private DbHelper(Context context) {
        super(context);
    }

    /**
     * Opens or creates article.db through OpenHelper, which runs onCreate or onUpgrade as needed.
     * Any exception while opening yields null instead of being thrown to the caller.
     */
    @Override
    protected SQLiteDatabase openDatabase(Context context) {
        try {
            return new OpenHelper(context).getWritableDatabase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks the accessor for an item type: ARTICLE and ESSAY have one here, every other type gets
     * null.
     */
    @Override
    protected ActionTable<?> getActionTable(ItemType type) {
        switch (type) {
            case ARTICLE:
                return articleAccessor;
            case ESSAY:
                return essayAccessor;
            default:
                return null;
        }
    }

    /**
     * Adds the periodic cache trim on top of the base check: shrinkCacheIfDue runs only when the
     * base reports a usable database, so an unavailable database never starts cleanup.
     */
    @Override
    protected boolean ensureDatabase() {
        final boolean result = super.ensureDatabase();
        if (result) {
            shrinkCacheIfDue();
        }
        return result;
    }

    /**
     * Runs one queued write. op is the code the queue methods put under ss_op_key, for example 116
     * from queueAdRemoval or 107 from queueArticleDelete, and values carries the columns for that
     * code. Null or empty values are dropped at once, and codes without a case here go to the base
     * class.
     */
    @Override
    protected void applyOperation(int op, ContentValues values) {
        if (values == null || values.size() == 0) {
            return;
        }
        switch (op) {
            case 101: {
                // save category time range
                if (values.size() < 2) {
                    return;
                }
                String category = values.getAsString("category");
                if (StringUtils.isEmpty(category)) {
                    return;
                }
                // category is taken out so it is not rewritten by the update; when no row matched,
                // it is put back and a new article_category row is inserted with the same values.
                values.remove("category");
                String where = "category=?";
                String[] args = new String[] { category };
                int count = database.update("article_category", values, where, args);
                if (count <= 0) {
                    values.put("category", category);
                    database.insert("article_category", null, values);
                }
                break;
            }
            case 102: {
                // Empties both the category cell list and the stored category ranges through
                // clearCategoryList.
                clearCategoryList();
                break;
            }
            case 103: {
                // update stored update item
                if (values.size() < 3) {
                    return;
                }
                if (!values.containsKey("user_id")
                        || !values.containsKey("update_id")
                        || !values.containsKey("item_json")) {
                    return;
                }

                // The two key columns are removed so only the remaining fields such as item_json
                // are written to the row found by user_id and update_id. No row is inserted when
                // none matches.
                long userId = values.getAsLong("user_id");
                long updateId = values.getAsLong("update_id");

                values.remove("user_id");
                values.remove("update_id");

                String where = "user_id=? AND update_id=?";
                String[] args = new String[] { String.valueOf(userId), String.valueOf(updateId) };
                database.update("update_item", values, where, args);
                break;
            }
            case 104: {
                // remove update item
                if (values.size() < 1) {
                    return;
                }
                if (!values.containsKey("update_id")) {
                    return;
                }
                // Removes every update_item row with this update_id, whatever its user_id.
                long updateId = values.getAsLong("update_id");

                String where = "update_id=?";
                String[] args = new String[] { String.valueOf(updateId) };
                database.delete("update_item", where, args);
                break;
            }
            case 105: {
                // save search word
                if (values.size() < 2) {
                    return;
                }
                // Upsert of a search word: findSearchWordId looks for the newest row with the same
                // type and word. -1 means none exists, so a new row is inserted; otherwise that
                // row is updated with the new values, such as its timestamp.
                int type = values.getAsInteger("type");
                String searchword = values.getAsString("search_word");
                long id = findSearchWordId(type, searchword);
                if (id == -1) {
                    database.insert("search_word", null, values);
                } else {
                    String where = "id=? and type=?";
                    String[] args = new String[] { String.valueOf(id), String.valueOf(type) };
                    database.update("search_word", values, where, args);
                }
                break;
            }
            case 106: {
                // clear search words of a type, or a single word
                if (values.size() < 1) {
                    return;
                }
                // With a non-empty search_word only that word of the type is deleted; an empty or
                // absent word, as sent by clearSearchWords, deletes every word of the type.
                int type = values.getAsInteger("type");
                String searchword = null;
                if (values.containsKey("search_word")) {
                    searchword = values.getAsString("search_word");
                }
                String where = "type=?";
                String[] args = new String[] { String.valueOf(type) };
                if (!StringUtils.isEmpty(searchword)) {
                    where = "type=? and search_word=?";
                    args = new String[] { String.valueOf(type), searchword };
                }
                int count = database.delete("search_word", where, args);
                if (Logger.debug()) {
                    Logger.d("suggestion", "clearSearchWordList type = " + String.valueOf(type) + " count= " + String.valueOf(count));
                }
                break;
            }
            case 107: {
                // delete article
                if (values.size() < 1) {
                    return;
                }
                if (!values.containsKey("item_id")) {
                    return;
                }
                // values follow queueArticleDelete: item_id holds the group id and group_item_id
                // the item id, matching the Article(groupId, itemId, aggrType) constructor used
                // below. A group id of 0 or less or a negative item id stops here; a missing item
                // id or aggr_type counts as 0.
                long itemId = values.getAsLong("item_id");
                if (itemId <= 0) {
                    return;
                }
                long itemId2 = 0;
                int aggrType2 = 0;
                if (values.containsKey("group_item_id")) {
                    itemId2 = values.getAsLong("group_item_id");
                }
                if (itemId2 < 0) {
                    return;
                }
                if (values.containsKey("aggr_type")) {
                    aggrType2 = values.getAsInteger("aggr_type");
                }
                SpipeItem item = new Article(itemId, itemId2, aggrType2);
                deleteArticle(item);
                break;
            }
            case 116: {
                // delete ad
                if (values.size() < 1) {
                    return;
                }
                if (!values.containsKey("ad_id")) {
                    return;
                }
                // Removes the category cells that saveCell stored with this value in ad_id.
                long adId = values.getAsLong("ad_id");
                if (adId <= 0) {
                    return;
                }
                deleteAd(adId);
                break;
            }
            case 110: {
                // update cell
                String cateogry = values.getAsString("category");
                int cellType = values.getAsInteger("cell_type");
                String cellId = values.getAsString("cell_id");
                if (StringUtils.isEmpty(cateogry) || StringUtils.isEmpty(cellId)) {
                    return;
                }
                String[] args = new String[] { cellId, cateogry, String.valueOf(cellType) };
                values.remove("cell_type");
                values.remove("category");
                values.remove("cell_id");

                if (values.size() > 0) {
                    String where = "cell_id =?  AND category =?  AND cell_type =?";
                    database.update("v30_category_list", values, where, args);
                }
                break;
            }
            case 111: {
                // delete cell
                if (values.size() < 3) {
                    return;
                }
                if (values.containsKey("category")
                        && values.containsKey("cell_type")
                        && values.containsKey("cell_id")) {
                    String cellId = values.getAsString("cell_id");
                    int cellType = values.getAsInteger("cell_type");
                    String category = values.getAsString("category");
                    // Besides the three keys being present and non-empty, the type must pass
                    // CellRef.containsSortedCellType; otherwise nothing is deleted.
                    if (StringUtils.isEmpty(cellId) || StringUtils.isEmpty(category) || !CellRef.containsSortedCellType(cellType)) {
                        return;
                    }
                    String where = "cell_id =?  AND category =?  AND cell_type =?";

                    String[] args = new String[] { cellId, category, String.valueOf(cellType) };
                    database.delete("v30_category_list", where, args);
                } else {
                    return;
                }
                break;
            }
            case 115: {
                // merge impression and video data into the article's ext_json
                long group = values.getAsLong("group_id");
                if (group <= 0) {
                    break;
                }
                long item = 0;
                if (values.containsKey("item_id")) {
                    item = values.getAsLong("item_id");
                }
                String where = "item_id =?  AND group_item_id = ?";
                String[] args = new String[] { String.valueOf(group), String.valueOf(item) };
                String[] columns = new String[]{"ext_json"};
                String orderBy = "max_behot_time DESC";
                String limit = "1";
                try {
                    Cursor cursor = database.query("v30_article", columns, where, args, null, null, orderBy, limit);
                    String json = null;
                    if (cursor.moveToNext()) {
                        json = cursor.getString(0);
                    }
                    closeCursor(cursor);
                    JSONObject extraObj;
                    // A missing or empty ext_json starts from an empty object; invalid JSON
                    // throws, is caught and logged below, and leaves the row unchanged.
                    if (StringUtils.isEmpty(json)) {
                        extraObj = new JSONObject();
                    } else {
                        extraObj = new JSONObject(json);
                    }

                    // Each field is copied only when present and positive or non-empty, so a zero
                    // timestamp or an empty id never overwrites a value already in ext_json.
                    if (values.containsKey("impression_timestamp")) {
                        long timestamp = values.getAsLong("impression_timestamp");
                        if (timestamp > 0) {
                            extraObj.put("impression_timestamp", timestamp);
                        }
                    }

                    if (values.containsKey("video_id")) {
                        String videoId = values.getAsString("video_id");
                        if (!StringUtils.isEmpty(videoId)) {
                            extraObj.put("video_id", videoId);
                        }
                    }

                    if (values.containsKey("video_duration")) {
                        int duration = values.getAsInteger("video_duration");
                        if (duration > 0) {
                            extraObj.put("video_duration", duration);
                        }
                    }

                    if (values.containsKey("ad_video_click_track_urls")) {
                        String urls = values.getAsString("ad_video_click_track_urls");
                        if (!StringUtils.isEmpty(urls)) {
                            extraObj.put("ad_video_click_track_urls", urls);
                        }
                    }

                    if (values.containsKey("media_name")) {
                        String mediaName = values.getAsString("media_name");
                        if (!StringUtils.isEmpty(mediaName)) {
                            extraObj.put("media_name", mediaName);
                        }
                    }

                    // values is cleared so that only ext_json is written; group_id,
                    // impression_timestamp and the video and media keys are not columns of
                    // v30_article.
                    values.clear();
                    values.put("ext_json", extraObj.toString());
                    database.update("v30_article", values, where, args);
                } catch (Exception e) {
                    Logger.w("DBHelper", "save article impression exception: " + e.toString());
                }
                break;
            }
            default:
                super.applyOperation(op, values);
        }
    }

    /**
     * Runs queued operations that carry an object instead of ContentValues. Objects of the wrong
     * class are ignored, and codes without a case here go to the base class.
     */
    @Override
    protected void dispatchOther(int what, Object obj) {
        switch (what) {
            case 108: {
                // reset the int value of a subscribed entry
                if (obj instanceof EntryState) {
                    // Resets the count stored for the entry in the subscribe group -1;
                    // insertSubscribeList then keeps 0 instead of the server count while the
                    // entry's lastUpdate stays the same.
                    EntryState state = (EntryState) obj;
                    String where = "e_group_id=? AND e_entry_id=?";
                    String[] args = new String[] { String.valueOf(-1),
                            String.valueOf(state.entryId) };
                    ContentValues values = new ContentValues();
                    values.put("e_int_value", 0);
                    database.update("v27_entry_group", values, where, args);
                }
                break;
            }
            case 109: {
                // msg is forwarded to its handler only when an update_item row with update_id
                // equal to the ArticleInfo id exists. A missing row, a failed query, a payload of
                // another class or a message without target drops it.
                if (obj instanceof Message) {
                    Message msg = (Message) obj;
                    boolean exists = false;
                    if (msg.obj instanceof ArticleInfo) {
                        ArticleInfo info = (ArticleInfo) msg.obj;
                        String where = "update_id=?";
                        String[] args = new String[] { String.valueOf(info.id) };
                        String limit = "1";
                        Cursor cursor = null;
                        try {
                            cursor = database.query("update_item", UPDATE_ITEM_COLUMNS, where, args, null, null, limit);
                            if (cursor.moveToNext()) {
                                exists = true;
                            }
                        } catch (Exception e) {
                            // ignore
                        } finally {
                            closeCursor(cursor);
                        }
                    }
                    // forward the message only when the update item is stored
                    if (exists && msg.getTarget() != null) {
                        msg.sendToTarget();
                    }
                }
                break;
            }
            case 112: {
                // Saves one cell as posted by queueCellSave; saveCell applies its own checks.
                if (obj instanceof CellRef) {
                    CellRef cell = (CellRef) obj;
                    saveCell(cell);
                }
                break;
            }
            case 113: {
                if (obj instanceof Forum) {
                    // Posted by saveForum; updates or inserts one forum row.
                    Forum forum = (Forum) obj;
                    saveForumItem(forum);
                }
                break;
            }
            case 114: {
                // The posted list replaces the whole forum_item table. The cast is unchecked: an
                // element that is not a Forum throws inside insertForumList's loop, where the
                // exception is caught and logged.
                if (obj instanceof List) {
                    List<Forum> forumList = (List<Forum>) obj;
                    replaceForumList(forumList);
                }
                break;
            }
            default:
                super.dispatchOther(what, obj);
        }
    }

    /**
     * Trims when more than 43200000 ms (12 hours) have passed since the last trim. lastShrinkTime
     * is set before cleanExpired runs, so a trim that fails is not retried until the next 12 hours
     * pass. The logged value is the time the trim took.
     */
    void shrinkCacheIfDue() {
        long now = System.currentTimeMillis();
        // at most once every 12 hours
        if (now - lastShrinkTime > 43200000L) {
            lastShrinkTime = now;
            cleanExpired(now);
            long time = System.currentTimeMillis() - now;
            Logger.d("DBHelper", "shrink cache time: " + time);
        }
    }

    /**
     * Four separate trims, each in its own try so one failure does not stop the others: old
     * articles, orphaned details, old category cells and old search words. Each finds a cut-off
     * with a LIMIT offset,1 query and deletes every row at or beyond it.
     */
    private void cleanExpired(long now) {
        // keep only the newest 2000 non-repinned articles.
        try {
            // LIMIT 2000,1 skips the 2000 newest non-repinned rows and returns the next one.
            // Example: with 2500 such rows, the row at offset 2000 has max_behot_time T and every
            // non-repinned row with max_behot_time at most T is deleted, leaving 2000 or fewer
            // when several share T. With 2000 rows or fewer no row comes back, behotTime stays 0
            // and nothing is deleted.
            String[] colums = new String[] { "max_behot_time" };
            String orderBy = "max_behot_time DESC";
            String limit = "2000,1";
            Cursor cursor = database.query("v30_article", colums, "user_repin != 1", null, null, null, orderBy, limit);
            long behotTime = 0;
            if (cursor.moveToNext()) {
                behotTime = cursor.getLong(0);
            }
            cursor.close();
            String where = "max_behot_time <= ? AND user_repin != 1";
            String[] args = new String[] { String.valueOf(behotTime) };
            if (behotTime > 0) {
                database.delete("v30_article", where, args);
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "clean list exception: " + e);
        }

        // clean detail cache whose article is gone.
        try {
            // Runs after the article trim so that details of articles just deleted go too.
            // v30_detail.group_id is matched with v30_article.item_id and v30_detail.item_id with
            // group_item_id, the same pairing buildArticleItem uses.
            String sql = "DELETE FROM v30_detail WHERE NOT EXISTS (SELECT * FROM v30_article"
                    + " WHERE v30_article.item_id = v30_detail.group_id"
                    + " AND v30_article.group_item_id = v30_detail.item_id)";
            database.execSQL(sql);
        } catch (Exception e) {
            Logger.w("DBHelper", "clean detail exception: " + e);
        }

        // clean category cells.
        Cursor cursor = null;
        try {
            // The per-category deletes share one transaction; an exception skips
            // setTransactionSuccessful, so none of them is kept.
            database.beginTransaction();

            // add distinct categories
            String sql = "SELECT DISTINCT(category) FROM v30_category_list";
            cursor = database.rawQuery(sql, null);
            // A set keeps each category once; empty category names are skipped and never trimmed.
            HashSet<String> categories = new HashSet<String>();
            while (cursor.moveToNext()) {
                String cat = cursor.getString(0);
                if (!StringUtils.isEmpty(cat)) {
                    categories.add(cat);
                }
            }
            cursor.close();
            cursor = null;

            String[] colums = new String[] { "cate_behot_time" };
            String catWhere = "category=?";
            String[] catLimit = new String[] { "" };
            String orderBy = "cate_behot_time DESC";
            String timeWhere = "category=? AND cate_behot_time<=?";
            String[] timeLimit = new String[] { "", "" };
            // catLimit and timeLimit are reused for every category; their first slot is set to the
            // category before each query.
            for (String category : categories) {
                catLimit[0] = category;
                timeLimit[0] = category;

                long behotTime = 0;
                // Per-category cap: __all__ keeps its 500 newest cells, every other category 200.
                // The cell at that offset gives the cut-off time, and every cell of the category
                // at or before it is deleted. Example: 260 cells in a normal category lose the 60
                // oldest, fewer if cut-off times tie; with 200 or fewer, or a cut-off of 0, the
                // category is left alone.
                String limit = "__all__".equals(category) ? "500, 1" : "200, 1";
                cursor = database.query("v30_category_list", colums, catWhere, catLimit, null, null, orderBy, limit);
                if (cursor.moveToNext()) {
                    behotTime = cursor.getLong(0);
                }
                cursor.close();
                cursor = null;

                if (behotTime <= 0) {
                    continue;
                }
                timeLimit[1] = String.valueOf(behotTime);
                database.delete("v30_category_list", timeWhere, timeLimit);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w("DBHelper", "clean category exception: " + e);
        } finally {
            closeCursorAndEndTransaction(cursor, database);
        }

        // clean searchword list
        try {
            // The timestamp found at offset 50 in ascending order is the cut-off, and rows at or
            // before it are deleted; with 50 or fewer words no row is found and nothing is
            // deleted.
            String[] colums = new String[] { "timestamp" };
            String orderBy = "timestamp ASC";
            String limit = "50,1";
            Cursor wordCursor = database.query("search_word", colums, null, null, null, null, orderBy, limit);
            long timestamp = 0;
            if (wordCursor.moveToNext()) {
                timestamp = wordCursor.getLong(0);
            }
            wordCursor.close();
            String where = "timestamp <= ? ";
            String[] args = new String[] { String.valueOf(timestamp) };
            if (timestamp > 0) {
                database.delete("search_word", where, args);
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "clean list exception: " + e);
        }
    }

    /**
     * Builds an ArticleItem for a cached article. With withDetail the v30_article row must exist
     * or null is returned; the v30_detail row is optional, so without it the result carries only
     * the ids and, if requested, the article. v30_article names the ids item_id and group_item_id
     * while v30_detail names them group_id and item_id, which is why one args array serves both
     * queries.
     */
    public synchronized ArticleItem buildArticleItem(SpipeItem baseItem, boolean withDetail) {
        if (baseItem == null || baseItem.getItemType() != ItemType.ARTICLE || baseItem.mGroupId <= 0) {
            return null;
        }
        if (!ensureDatabase()) {
            return null;
        }
        Cursor cursor = null;
        final String limit = "1";
        final String where = "item_id =?  AND group_item_id = ?";
        final String[] args = new String[] { String.valueOf(baseItem.mGroupId),
                String.valueOf(baseItem.mItemId) };
        try {
            ArticleItem articleItem = new ArticleItem();
            articleItem.groupId = baseItem.mGroupId;
            articleItem.itemId = baseItem.mItemId;
            articleItem.aggrType = baseItem.mAggrType;
            if (withDetail) {
                cursor = database.query("v30_article", ARTICLE_COLUMNS, where, args, null, null, null, limit);
                Article item = null;
                if (cursor.moveToNext()) {
                    item = parseArticle(cursor);
                }
                cursor.close();
                cursor = null;
                if (item == null) {
                    return null;
                }
                articleItem.article = item;
            }

            String[] detailColumns = new String[] { "content", "cache_token",
                    "timestamp", "expire_seconds", "image_detail", "thumb_image"};
            cursor = database.query("v30_detail", detailColumns, "group_id =?  AND item_id = ?", args, null, null, null, limit);
            if (cursor.moveToNext()) {
                articleItem.content = cursor.getString(0);
                articleItem.cacheToken = cursor.getString(1);
                articleItem.timestamp = cursor.getLong(2);
                articleItem.expireSeconds = cursor.getLong(3);
                String imageCaches = cursor.getString(4);
                // Unparseable image JSON is ignored and leaves imageDetailList and imageDetailJson
                // unset; the stored JSON string is the array written back out by JSONArray.
                if (!StringUtils.isEmpty(imageCaches)) {
                    try {
                        JSONArray jsonArray = new JSONArray(imageCaches);
                        articleItem.imageDetailList = ImageInfo.parseImageList(jsonArray, false);
                        articleItem.imageDetailJson = jsonArray.toString();
                    } catch (Exception e) {

                    }
                }
                String thumbImageCaches = cursor.getString(5);
                if (!StringUtils.isEmpty(thumbImageCaches)) {
                    try {
                        JSONArray jsonArray = new JSONArray(thumbImageCaches);
                        articleItem.thumbImageList = ImageInfo.parseImageList(jsonArray, false);
                        articleItem.thumbImageJson = jsonArray.toString();
                    } catch (Exception e) {

                    }
                }
            }
            cursor.close();
            cursor = null;
            return articleItem;
        } catch (Exception e) {
            Logger.w("DBHelper", "get full article exception: " + e);
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Wraps the ids in an Article and delegates; a group id of 0 or less does nothing.
     */
    public synchronized void updateDetailCache(long groupId, long itemId, int aggrType, String token, long timestamp, long expires) {
        if (groupId <= 0) {
            return;
        }
        SpipeItem item = new Article(groupId, itemId, aggrType);
        updateDetailCache(item, token, timestamp, expires);
    }

    /**
     * Refreshes the cache token and expiry of an existing detail row. Only an update is done, so
     * with no row for the ids nothing is written. An empty token leaves the stored token
     * unchanged, while timestamp and expires are always written.
     */
    public synchronized void updateDetailCache(SpipeItem item, String token, long timestamp, long expires) {
        if (item == null || item.getItemType() != ItemType.ARTICLE || item.mGroupId <= 0) {
            return;
        }
        if (!ensureDatabase()) {
            return;
        }
        try {
            final String where = "group_id =?  AND item_id = ?";
            final String[] args = new String[] { String.valueOf(item.mGroupId),
                    String.valueOf(item.mItemId) };
            ContentValues values = new ContentValues();
            if (!StringUtils.isEmpty(token)) {
                values.put("cache_token", token);
            }
            values.put("timestamp", timestamp);
            values.put("expire_seconds", expires);
            database.update("v30_detail", values, where, args);
        } catch (Exception e) {
            Logger.w("DBHelper", "update detail exception: " + e);
        }
    }

    /**
     * Returns 0 for a group id of 0 or less; otherwise the result of the item overload.
     */
    public synchronized long insertDetail(long groupId, long itemId, int aggrType, String content, String token, String imageInfo, String thumbImages, long timestamp, long expires) {
        if (groupId <= 0) {
            return 0;
        }
        SpipeItem item = new Article(groupId, itemId, aggrType);
        return insertDetail(item, content, token, imageInfo, thumbImages, timestamp, expires);
    }

    /**
     * Replaces the detail row of an article: rows with the same ids are deleted first, so repeated
     * calls leave one row, then a new row is inserted. Null image, thumb and token strings are
     * stored as empty strings. Returns the row id from SQLiteDatabase.insert, which is -1 when the
     * insert fails, or 0 when the item is rejected, the database is unavailable or an exception
     * occurs.
     */
    public synchronized long insertDetail(SpipeItem item, String content, String token, String imageInfo, String thumbImages, long timestamp, long expires) {
        if (item == null || item.getItemType() != ItemType.ARTICLE || item.mGroupId <= 0) {
            return 0;
        }
        if (!ensureDatabase()) {
            return 0;
        }
        try {
            final String where = "group_id =?  AND item_id = ?";
            final String[] args = new String[] { String.valueOf(item.mGroupId),
                    String.valueOf(item.mItemId) };

            // delete first
            database.delete("v30_detail", where, args);

            ContentValues values = new ContentValues();
            values.put("group_id", item.mGroupId);
            values.put("item_id", item.mItemId);
            values.put("aggr_type", item.mAggrType);
            values.put("content", content);
            if (imageInfo == null) {
                imageInfo = "";
            }
            if (thumbImages == null) {
                thumbImages = "";
            }
            values.put("image_detail", imageInfo);
            values.put("thumb_image", thumbImages);
            if (token == null) {
                token = "";
            }
            values.put("cache_token", token);
            values.put("timestamp", timestamp);
            values.put("expire_seconds", expires);
            return database.insert("v30_detail", null, values);
        } catch (Exception e) {
            Logger.w("DBHelper", "insert detail exception: " + e);
        }
        return 0;
    }

    /**
     * Posts op 116; applyOperation then deletes category cells with this ad_id. Ids of 0 or less
     * are ignored here and again in the handler.
     */
    public void queueAdRemoval(long adId) {
        if (adId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 116);
        values.put("ad_id", adId);
        postValues(values);
    }

    /**
     * Posts op 107 with the group id under item_id and the item id under group_item_id, the naming
     * v30_article uses. aggr_type is not sent, so the handler builds the Article with 0.
     */
    public void queueArticleDelete(SpipeItem item) {
        if (item == null || item.getItemType() != ItemType.ARTICLE || item.mGroupId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 107);
        values.put("item_id", item.mGroupId);
        values.put("group_item_id", item.mItemId);
        postValues(values);
    }

    /**
     * Posts op 111 for one category cell; applyOperation repeats the same checks before deleting.
     */
    public void queueCellRemoval(int type, String cellId, String category) {
        if (!CellRef.containsSortedCellType(type) || StringUtils.isEmpty(cellId) || StringUtils.isEmpty(category)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 111);
        values.put("cell_type", type);
        values.put("cell_id", cellId);
        values.put("category", category);
        postValues(values);
    }

    /**
     * Deletes every category cell carrying this ad id, across all categories.
     */
    public synchronized void deleteAd(long adId) {
        if (!ensureDatabase()) {
            return;
        }
        if (adId <= 0) {
            return;
        }
        try {
            final String where = "ad_id =?";
            final String[] args = new String[] { String.valueOf(adId) };
            database.delete("v30_category_list", where, args);
        } catch (Exception e) {
            Logger.w("DBHelper", "delete Ad exception: " + e);
        }
    }

    /**
     * Deletes the article's detail rows, its v30_article rows and its article cells (cell_type 0)
     * in every category, the cells being found by the item key that saveArticleItems stores as
     * cell_id. The three deletes run one after another without a transaction; an exception stops
     * the rest and is logged.
     */
    public synchronized void deleteArticle(SpipeItem item) {
        if (item == null || item.getItemType() != ItemType.ARTICLE || item.mGroupId <= 0) {
            return;
        }
        if (!ensureDatabase()) {
            return;
        }
        try {
            final String[] args = new String[] { String.valueOf(item.mGroupId),
                    String.valueOf(item.mItemId) };

            database.delete("v30_detail", "group_id =?  AND item_id = ?", args);
            database.delete("v30_article", "item_id =?  AND group_item_id = ?", args);

            // delete category cell
            String cellWhere = "cell_id=? AND cell_type=?";
            String[] cellArgs = new String[] { item.getItemKey(), String.valueOf(0) };
            database.delete("v30_category_list", cellWhere, cellArgs);
        } catch (Exception e) {
            Logger.w("DBHelper", "delete article exception: " + e);
        }
    }

    /**
     * Stores one page of feed cells for a category in one transaction: embedded article lists
     * first, then articles, essays and other cells, and last the time range the page covers. The
     * save helpers may remove items from list, so the caller sees the filtered list afterwards.
     * isFirst marks a refresh rather than a load-more; isReback[0] is set when an item is dropped
     * for isReback() and hasImpression().
     */
    public synchronized void insertArticleList(List<CellRef> list, String category,
                                               long maxTime, long minTime, boolean isFirst, boolean[] isReback) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (!ensureDatabase()) {
            return;
        }
        int size = list.size();
        Cursor cursor = null;
        long start = System.currentTimeMillis();
        try {
            database.beginTransaction();
            // saveArticleItems and saveEssayItems catch their own exceptions, so a failure inside
            // them does not skip setTransactionSuccessful; only errors from saveCategoryCells or
            // the range step below discard the whole page.
            saveEmbeddedArticles(list, category, true);
            saveArticleItems(list, category, true, isReback);
            saveEssayItems(list, category, true);
            saveCategoryCells(list, category);
            // save category begin time and end time range.
            if (!StringUtils.isEmpty(category) && maxTime > 0 && minTime > 0
                    && maxTime > minTime) {
                final String where = "category=?";
                final String[] args = new String[] { category };
                final String limit = "1";
                cursor = database.query("article_category", ARTICLE_CATEGORY_COLUMNS, where, args, null, null, null, limit);
                long oldMax = 0;
                long oldMin = 0;
                long topTime = maxTime;
                long bottomTime = minTime;
                if (cursor.moveToNext()) {
                    oldMax = cursor.getLong(3);
                    oldMin = cursor.getLong(4);
                }
                // Merge with the stored range when both overlap.
                if (oldMax > 0 && oldMin > 0 && oldMax > oldMin) {
                    // Example: a stored range 500..1000 and a page 900..1200 overlap (900 <= 1000
                    // and 1200 >= 500), giving 500..1200. A page 100..300 does not overlap and
                    // replaces the stored range outright, so only one contiguous span is ever
                    // recorded per category.
                    if (minTime <= oldMax && maxTime >= oldMin) {
                        topTime = Math.max(maxTime, oldMax);
                        bottomTime = Math.min(minTime, oldMin);
                    }
                }
                if (Logger.debug()) {
                    Logger.v("DBHelper", "update range " + category + ": " + maxTime + " " + minTime
                            + " " + oldMax + " " + oldMin + " " + topTime + " " +  bottomTime) ;
                }
                ContentValues values = new ContentValues();
                values.put("top_time", topTime);
                values.put("bottom_time", bottomTime);
                long now = System.currentTimeMillis();
                // A refresh stamps last_refresh_time and a load-more last_loadmore_time;
                // queryCategoryList reports the later of the two.
                if (isFirst) {
                    values.put("last_refresh_time", now);
                } else {
                    values.put("last_loadmore_time", now);
                }

                // Update first; when no article_category row exists for the category, one is
                // created with the range, the stamped time and the category.
                int count = database.update("article_category", values, where, args);
                if (count <= 0) {
                    values.put("category", category);
                    database.insert("article_category", null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w("DBHelper", "insert list exception: " + e);
        } finally {
            closeCursorAndEndTransaction(cursor, database);
        }
        long end = System.currentTimeMillis();
        Logger.v("DBHelper", "insert list: " + size + " in " + (end - start) + " ms");
    }

    /**
     * Saves every cell of the page through saveCell, which keeps only cells with a key, a positive
     * time, extra data and a type accepted by CellRef.containsSortedCellType; with an empty
     * category nothing is saved. saveCell files a cell under cell.itemKey, not under this category
     * argument.
     */
    private void saveCategoryCells(List<CellRef> list, String category) {
        if (list == null || list.isEmpty() || StringUtils.isEmpty(category)) {
            return;
        }

        for (CellRef cell : list) {
            saveCell(cell);
        }
    }

    /**
     * Stores the articles of list inside one transaction with no category, so no v30_category_list
     * row is written, and with isFirst false, so disliked items stay in list.
     */
    public synchronized void saveFeedItems(List<CellRef> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Opens the database through the base class, so no cache trim starts from here.
        if (!super.ensureDatabase()) {
            return;
        }
        try {
            database.beginTransaction();
            saveArticleItems(list, null, false, null);
            database.setTransactionSuccessful();
        } finally {
            closeCursorAndEndTransaction(null, database);
        }
    }

    /**
     * Nested article cells are saved with an empty category, so they get v30_article rows but no
     * category rows of their own.
     */
    private void saveEmbeddedArticles(List<CellRef> list, String category, boolean isFirst) {
        for (CellRef cell : list) {
            // cell type 17 carries a list of article cells
            if (cell.cellType == 17 && cell.subCells.size() > 0) {
                saveArticleItems(cell.subCells, "", isFirst, null);
            }
        }
    }

    /**
     * Upserts each article cell (cellType 0) into v30_article while keeping local state from a
     * stored row, then records its category cell and whether its detail is cached. From the stored
     * row come user_repin, dislike, read time and load times; digg and bury flags are only
     * switched on; digg and bury counts and max_behot_time keep the larger of stored and incoming
     * values.
     */
    private void saveArticleItems(List<CellRef> list, String category, boolean isFirst, boolean[] isReback) {
        // allCategory makes toArticleValues set from_stream to 1; noCategory, for null or empty,
        // skips every category row.
        boolean allCategory = "__all__".equals(category);
        boolean noCategory = StringUtils.isEmpty(category);
        Cursor cursor = null;
        try {
            String[] colums = new String[] { "user_repin",
                    "user_digg", "user_bury",
                    "digg_count", "bury_count",
                    "user_repin_time", "read_timestamp",
                    "max_behot_time", "user_dislike", "ban_comment",
                    "web_type_loadtime", "web_tc_loadtime",
                    "item_version", "ext_json"};
            String where = "item_id =?  AND group_item_id = ?";
            // args and catWhere are reused for every item; catWhere holds cell_id, category and
            // cell type 0 for the category row update.
            String[] args = new String[] { "0", "0" };
            String limit = "1";
            String[] catWhere = new String[] { "0", category,
                    String.valueOf(0) };
            String[] cacheColumns = new String[] { "group_id", "item_id"
                    , "aggr_type", "image_detail", "thumb_image" };
            for (Iterator<CellRef> it = list.iterator(); it.hasNext();) {
                // cell must be article
                CellRef cell = it.next();
                Article item = cell.article;
                if (cell.cellType != 0 || item == null) {
                    continue;
                }
                boolean updated = false;
                // mUserRepin is reset so an item without a stored row is saved as not repinned,
                // while a stored row overrides it below; mStatsTimestamp records the save time.
                item.mUserRepin = false;
                item.mStatsTimestamp = System.currentTimeMillis();
                long maxTime = 0;
                boolean rebackUpdate = false;
                args[0] = String.valueOf(item.mGroupId);
                args[1] = String.valueOf(item.mItemId);
                catWhere[0] = item.getItemKey();
                cursor = database.query("v30_article", colums, where, args, null, null, null, limit);
                // Indexes follow colums: 0 user_repin, 3 and 4 the counts, 6 read_timestamp, 7
                // max_behot_time, 8 user_dislike, 12 item_version and 13 ext_json.
                if (cursor.moveToNext()) {
                    item.mReadTimestamp = cursor.getLong(6);
                    String extJsonString = cursor.getString(13);
                    if (!StringUtils.isEmpty(extJsonString)) {
                        try {
                            item.mImpressionTimestamp = new JSONObject(extJsonString).optLong("impression_timestamp");
                        } catch (JSONException e) {
                            // do nothing;
                        }
                        // Once the stored impression_timestamp is loaded from ext_json, an item
                        // for which isReback() and hasImpression() hold is removed from list and
                        // not written; isReback[0] tells the caller. This check only runs when the
                        // stored ext_json is non-empty.
                        if (item.isReback() && item.hasImpression()) {
                            if (isReback != null && isReback.length > 0) {
                                isReback[0] = true;
                            }
                            it.remove();
                            closeCursor(cursor);
                            continue;
                        }
                    }

                    updated = true;
                    item.mUserRepin = (cursor.getInt(0) > 0);
                    if (cursor.getInt(1) > 0) {
                        item.mUserDigg = true;
                    }
                    if (cursor.getInt(2) > 0) {
                        item.mUserBury = true;
                    }
                    int diggCount = cursor.getInt(3);
                    int buryCount = cursor.getInt(4);
                    // keep the larger counts
                    if (diggCount > item.mDiggCount) {
                        item.mDiggCount = diggCount;
                    }
                    if (buryCount > item.mBuryCount) {
                        item.mBuryCount = buryCount;
                    }
                    item.mUserRepinTime = cursor.getLong(5);

                    maxTime = cursor.getLong(7);
                    item.mUserDislike = cursor.getInt(8) > 0;
                    if (cursor.getInt(9) > 0) {
                        item.mBanComment = true;
                    }
                    item.mWebTypeLoadTime = cursor.getLong(10);
                    item.mWebTcLoadTime = cursor.getLong(11);
                    long itemVersion = cursor.getLong(12);
                    // When isNewVersionTopic accepts the stored item_version and the user had
                    // disliked or read the article, the read time and dislike are cleared below
                    // both on the object and in the row.
                    if (item.isNewVersionTopic(itemVersion)) {
                        if (item.mUserDislike || item.mReadTimestamp > 0) {
                            rebackUpdate = true;
                        }
                    }
                }
                closeCursor(cursor);
                if (updated) {
                    // With update=true toArticleValues leaves out item_id, key, group_item_id and
                    // behot_time, so the stored behot_time stays. read_timestamp, user_dislike and
                    // the load times are not written either, so they keep their stored values
                    // unless rebackUpdate resets them.
                    ContentValues values = toArticleValues(item, true, allCategory);

                    // Example: stored max_behot_time 2000 and incoming behot time 1500 keep 2000;
                    // incoming 2500 keeps the 2500 already set by toArticleValues.
                    if (maxTime > item.mBehotTime) {
                        values.put("max_behot_time", maxTime);
                    }
                    if (rebackUpdate) {
                        item.mReadTimestamp = 0;
                        item.mUserDislike = false;
                        values.put("read_timestamp", 0L);
                        values.put("user_dislike", 0);
                    }

                    database.update("v30_article", values, where, args);
                } else {
                    // insert record
                    ContentValues values = toArticleValues(item, false, allCategory);
                    if (maxTime > item.mBehotTime) {
                        values.put("max_behot_time", maxTime);
                    }

                    database.insert("v30_article", null, values);
                }

                // With a category, the row keyed by item key, category and type 0 gets the cell's
                // own cate_behot_time and extra data, updated first and inserted when missing;
                // ad_id is not written on this path.
                if (!noCategory) {
                    ContentValues catValues = new ContentValues();
                    catValues.put("cate_behot_time", cell.behotTime);
                    catValues.put("cell_type", 0);
                    catValues.put("cell_data", cell.extraData);
                    String catWhere2 = "cell_id =?  AND category =?  AND cell_type =?";
                    int count = database.update("v30_category_list", catValues, catWhere2, catWhere);
                    if (count <= 0) {
                        catValues.put("category", category);
                        catValues.put("cell_id", item.getItemKey());
                        database.insert("v30_category_list", null, catValues);
                    }
                }

                if (isFirst && item.mUserDislike) {
                    // remove disliked item from first article cell list.
                    it.remove();
                    continue;
                }

                // mContentLoaded is set when a v30_detail row exists; it is only ever set here,
                // never cleared. Disliked items removed on a first page skip this lookup.
                cursor = database.query("v30_detail", cacheColumns, "group_id =?  AND item_id = ?", args, null, null, null, limit);
                if (cursor.moveToNext()) {
                    item.mContentLoaded = true;
                }
                closeCursor(cursor);
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "insert article list exception: " + e);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Stamps last_refresh_time on an existing category row; no row is created for a category that
     * has none.
     */
    public synchronized void updateCategoryRefreshTime(String category) {
        if (StringUtils.isEmpty(category)) {
            return;
        }
        if (!ensureDatabase()) {
            return;
        }

        try {
            final String where = "category=?";
            final String[] args = new String[] { category };
            ContentValues values = new ContentValues();
            long now = System.currentTimeMillis();
            values.put("last_refresh_time", now);
            database.update("article_category", values, where, args);
        } catch (Exception e) {
            Logger.v("DBHelper", "updateCategoryRefreshTime exception: " + e);
        }
    }

    /**
     * Sets mContentLoaded on article cells whose detail row exists, one lookup per cell; cells of
     * other types and flags already set stay as they are.
     */
    private synchronized void fillContentLoaded(List<CellRef> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (!ensureDatabase()) {
            return;
        }

        final String where = "group_id =?  AND item_id = ?";
        final String[] args = new String[] { "0", "0" };
        final String limit = "1";
        final String[] columns = new String[] { "group_id" };
        Cursor cursor = null;
        try {
            for (CellRef cell : list) {
                Article item = cell.article;
                if (cell.cellType != 0 || item == null) {
                    continue;
                }
                args[0] = String.valueOf(item.mGroupId);
                args[1] = String.valueOf(item.mItemId);
                cursor = database.query("v30_detail", columns, where, args, null, null, null, limit);
                if (cursor.moveToNext()) {
                    item.mContentLoaded = true;
                }
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "query content load status exception: " + e);
        } finally {
            closeCursorAndEndTransaction(cursor, database);
        }
    }

    /**
     * Saves repinned articles; returns how many of them were newly repinned.
     */
    public synchronized int insertFavorArticles(List<Article> favors) {
        // Every favor is marked repinned before its stored row is read.
        if (favors == null || favors.isEmpty()) {
            return 0;
        }
        if (!ensureDatabase()) {
            return 0;
        }
        Cursor cursor = null;
        int count = 0;
        try {
            database.beginTransaction();

            String[] colums = new String[] { "user_repin",
                    "user_repin_time", "user_dislike", "read_timestamp"
                    , "item_version"};
            String where = "item_id =?  AND group_item_id = ?";
            String[] args = new String[] { "0", "0" };
            String limit = "1";
            String table = "v30_article";
            // Outcomes per favor: no row means insert through buildValues, counted. A stored
            // unrepinned row with user_repin_time 200 against incoming 100 keeps the later state:
            // nothing written, not counted. A stored repinned row at 300 against 100 is written
            // with 300 kept, not counted. A stored unrepinned row at 50 against 100 is written and
            // counted.
            for (Article favor : favors) {
                favor.mUserRepin = true;
                boolean exists = false;
                boolean update = false;
                boolean increase = true;
                boolean rebackUpdate = false;
                args[0] = String.valueOf(favor.mGroupId);
                args[1] = String.valueOf(favor.mItemId);
                cursor = database.query(table, colums, where, args, null, null, null, limit);
                if (cursor.moveToNext()) {
                    exists = true;
                    boolean oldRepin = cursor.getInt(0) > 0;
                    long oldRepinTime = cursor.getLong(1);
                    favor.mUserDislike = cursor.getInt(2) > 0;
                    favor.mReadTimestamp = cursor.getLong(3);
                    long itemVersion = cursor.getLong(4);
                    update = true;
                    if (!oldRepin && oldRepinTime > favor.mUserRepinTime) {
                        update = false;
                        increase = false;
                    } else if (oldRepin && oldRepinTime > favor.mUserRepinTime) {
                        favor.mUserRepinTime = oldRepinTime;
                    }

                    // A new item version clears a stored read time or dislike as in
                    // saveArticleItems and forces the write even when the stored repin time was
                    // later, without counting the favor.
                    if (favor.isNewVersionTopic(itemVersion)) {
                        if (favor.mUserDislike || favor.mReadTimestamp > 0) {
                            rebackUpdate = true;
                            update = true;
                        }
                    }
                    if (oldRepin) {
                        increase = false;
                    }
                }
                cursor.close();
                cursor = null;
                if (increase) {
                    count++;
                }

                if (exists) {
                    if (update) {
                        ContentValues values = new ContentValues();
                        // Only repin state, plus the reset columns when needed, is written to an
                        // existing row; its other columns stay.
                        values.put("user_repin", favor.mUserRepin);
                        values.put("user_repin_time", favor.mUserRepinTime);
                        if (rebackUpdate) {
                            favor.mReadTimestamp = 0;
                            favor.mUserDislike = false;
                            values.put("read_timestamp", 0L);
                            values.put("user_dislike", 0);
                        }
                        database.update(table, values, where, args);
                    }
                } else {
                    ContentValues values = buildValues(favor, false);
                    if (values != null) {
                        database.insert(table, null, values);
                    }
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w("DBHelper", "insert favorlist: " + e);
        } finally {
            closeCursorAndEndTransaction(cursor, database);
        }
        return count;
    }

    /**
     * Reads one page of cached cells for a category: articles, essays and other cell types, each
     * query capped at minRequestCount, then merged, ordered with ItemComparator(0) and cut to
     * minRequestCount. With lastRefreshTime of 0 or less the stored range bounds the read and
     * hasMore[0] becomes true; otherwise, or without a valid range, the read runs from
     * lastRefreshTime down with no lower bound and hasMore[0] is false. The result is a subList
     * view of an internal list.
     */
    public synchronized List<CellRef> queryCategoryList(long lastRefreshTime,
                                                        int minRequestCount, String category, boolean[] hasMore, long[] cateTime) {
        List<CellRef> list = new ArrayList<CellRef>();
        // A missing category or a non-positive count returns an empty list without touching the
        // database.
        if (StringUtils.isEmpty(category) || minRequestCount <= 0) {
            return list;
        }

        long startTime = System.currentTimeMillis();
        Cursor cursor = null;
        long maxTime = 0;
        long minTime = 0;
        try {
            if (lastRefreshTime <= 0) {
                String where = "category=?";
                String[] args = new String[] { category };
                String limit = "1";
                cursor = database.query("article_category",
                        ARTICLE_CATEGORY_COLUMNS, where, args, null, null, null, limit);
                if (cursor.moveToNext()) {
                    if (cateTime != null && cateTime.length > 0) {
                        long now = System.currentTimeMillis();
                        // cateTime[0] receives the later of the last refresh and load-more times.
                        cateTime[0] = Math.max(cursor.getLong(1),
                                cursor.getLong(2));
                        // never report a time in the future
                        if (cateTime[0] > now) {
                            cateTime[0] = now;
                        }
                    }
                    maxTime = cursor.getLong(3);
                    minTime = cursor.getLong(4);
                }
                cursor.close();
                cursor = null;
            }

            // Example: a stored top 1000 and bottom 500 give the window 500..1000. A caller
            // passing lastRefreshTime 800 skips the stored row and reads 0..800 with hasMore[0]
            // false; with 0 passed and no stored row, maxTime stays 0 and queryCategoryItems
            // removes the upper bound.
            if (maxTime > 0 && minTime > 0 && maxTime > minTime) {
                if (hasMore != null && hasMore.length > 0) {
                    hasMore[0] = true;
                }
            } else {
                maxTime = lastRefreshTime;
                minTime = 0;
                if (hasMore != null && hasMore.length > 0) {
                    hasMore[0] = false;
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            closeCursor(cursor);
        }
        List<CellRef> articles = queryCategoryItems(category, maxTime, minTime, minRequestCount, ItemType.ARTICLE);
        list.addAll(articles);
        List<CellRef> essays = queryCategoryItems(category, maxTime, minTime, minRequestCount, ItemType.ESSAY);
        list.addAll(essays);
        List<CellRef> others = queryEmbeddedCells(category, maxTime, minTime, minRequestCount);
        list.addAll(others);
        Collections.sort(list, new ItemComparator(0));
        long time = System.currentTimeMillis() - startTime;
        Logger.v("DBHelper", "queryCategory time: " + time + " " + category + " " + list.size());

        // Content flags are filled after sorting, for every merged cell, including those beyond
        // minRequestCount that the next line cuts off.
        fillContentLoaded(list);
        return list.subList(0, Math.min(list.size(), minRequestCount));
    }

    /**
     * Runs ARTICLE_LIST_QUERY or ESSAY_LIST_QUERY for one category and turns each row into a
     * CellRef. lastRefreshTime is the inclusive upper bound and lastLoadMoreTime the inclusive
     * lower bound; an upper bound of 0 or less is lifted and a lower bound of 0 or less stays 0.
     * Rows are capped at minRequestCount, or 100 when it is 0 or less; any other item type returns
     * an empty list.
     */
    private List<CellRef> queryCategoryItems(String category,
                                             long lastRefreshTime, long lastLoadMoreTime, int minRequestCount, ItemType type) {
        List<CellRef> list = new ArrayList<CellRef>();
        if (!ensureDatabase()) {
            return list;
        }
        if (StringUtils.isEmpty(category)) {
            return list;
        }
        Cursor cursor = null;
        try {
            String[] args = new String[] { category, "0", "0", "100" };
            String sql;
            if (type == ItemType.ARTICLE) {
                sql = ARTICLE_LIST_QUERY;
            } else if (type == ItemType.ESSAY) {
                sql = ESSAY_LIST_QUERY;
            } else {
                return list;
            }
            if (lastRefreshTime <= 0) {
                // A missing upper bound becomes 1024^4 = 1099511627776, so only cells with a
                // cate_behot_time above that value are excluded.
                lastRefreshTime = 1024L * 1024L * 1024L * 1024L;
            }
            args[1] = String.valueOf(lastRefreshTime);
            if (lastLoadMoreTime > 0) {
                args[2] = String.valueOf(lastLoadMoreTime);
            }
            if (minRequestCount > 0) {
                args[3] = String.valueOf(minRequestCount);
            }
            cursor = database.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                CellRef cell;
                if (type == ItemType.ARTICLE) {
                    Article article = parseArticle(cursor);
                    cell = new CellRef(category, article.mBehotTime, article);

                    // must match the column order of ARTICLE_LIST_QUERY
                    int next = ARTICLE_COLUMNS.length;
                    cell.behotTime = cursor.getLong(next++);
                    cell.extraData = cursor.getString(next++);
                    // ad_id goes into cell.itemId, the value saveCell stores and deleteAd matches.
                    cell.itemId = cursor.getLong(next++);
                } else if (type == ItemType.ESSAY) {
                    ArticleCard essay = parseEssay(cursor);
                    int next = ESSAY_COLUMNS.length;
                    cell = new CellRef(category, essay.mBehotTime, essay);

                    // must match the column order of ESSAY_LIST_QUERY
                    cell.behotTime = cursor.getLong(next++);
                    cell.extraData = cursor.getString(next++);
                } else {
                    continue;
                }
                // cell_data is the JSON stored with the cell; common fields and an optional
                // ad_data object, itself stored as a string, are applied to the cell. Invalid JSON
                // throws, is caught below, and ends the whole read with the cells collected so
                // far.
                if (!StringUtils.isEmpty(cell.extraData)) {
                    JSONObject json = new JSONObject(cell.extraData);
                    CellRef.extractCommon(cell, json, false);
                    String adDataString = json.optString("ad_data");
                    if (!StringUtils.isEmpty(adDataString)) {
                        CellRef.extractAd(cell, new JSONObject(adDataString), false);
                    }
                }
                list.add(cell);
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            Logger.w("DBHelper", "querycategory exception " + e);
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Reads cells whose type is in CellRef.CELL_TYPE_SORTED_STR, with the same time window and row
     * limit as queryCategoryItems.
     */
    private List<CellRef> queryEmbeddedCells(String category,
                                             long lastRefreshTime, long lastLoadMoreTime, int minRequestCount) {
        List<CellRef> list = new ArrayList<CellRef>();
        if (lastRefreshTime <= 0) {
            lastRefreshTime = 1024L * 1024L * 1024L * 1024L;
        }
        // With the upper bound defaulted to 1024^4, an empty window returns nothing. Example:
        // upper 500 and lower 800 yield an empty list without a query.
        if (StringUtils.isEmpty(category) || (lastRefreshTime > 0 && lastRefreshTime <= lastLoadMoreTime)) {
            return list;
        }
        Cursor cursor = null;
        try {
            if (!ensureDatabase()) {
                return list;
            }
            String[] columns = new String[] {"cate_behot_time",
                    "cell_type", "cell_id", "cell_data"};
            String selection = "category=?"
                    + " AND cell_type"
                    + " IN (" + CellRef.CELL_TYPE_SORTED_STR + ") "
                    + " AND cate_behot_time <= ? "
                    + " AND cate_behot_time >= ? " ;
            String selectionArgs[] = new String[]{ category,
                    String.valueOf(lastRefreshTime), String.valueOf(lastLoadMoreTime) };
            String orderBy = "cate_behot_time DESC";
            String limit = "100";

            if (minRequestCount > 0) {
                limit = String.valueOf(minRequestCount);
            }
            cursor = database.query("v30_category_list", columns, selection, selectionArgs, null, null, orderBy, limit);
            CellRef cell;
            while (cursor.moveToNext()) {
                // must match the column order of columns
                int i = 0;
                // Rows are skipped when their type fails containsSortedCellType, their cell_id or
                // cell_data is empty, or CellRef.extractOther returns false; the cell_id value
                // itself is only checked for being non-empty. Invalid JSON ends the read as in
                // queryCategoryItems.
                long cateBehotTime = cursor.getLong(i++);
                int cellType = cursor.getInt(i++);
                if (!CellRef.containsSortedCellType(cellType)) {
                    continue;
                }
                if (StringUtils.isEmpty(cursor.getString(i++))) {
                    continue;
                }
                String cellData = cursor.getString(i++);
                if (StringUtils.isEmpty(cellData)) {
                    continue;
                }
                cell = new CellRef(cellType, category, cateBehotTime);
                cell.extraData = cellData;
                JSONObject json = new JSONObject(cellData);
                if (!CellRef.extractOther(cell, json)) {
                    continue;
                }
                CellRef.extractCommon(cell, json, false);
                list.add(cell);
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            Logger.w("DBHelper", "query embeded cell exception: " + e);
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Repinned-only variant: favor is true, so rows are filtered by user_repin > 0 and ordered by
     * user_repin_time.
     */
    public <T extends SpipeItem> List<T> queryItems(ActionTable<T> action, String category, long lastTime,
                                                    int limit) {
        return queryItems(action, category, lastTime, limit, true);
    }

    protected synchronized <T extends SpipeItem> List<T> queryItems(ActionTable<T> action,
                                                                    String category, long lastTime, int limit, boolean favor) {
        // Delegates with no extra SQL condition.
        return queryItems(action, category, lastTime, limit, favor, null);
    }

    /**
     * Queries items of the action's table, newest first; with favor set only repinned items,
     * ordered by repin time.
     */
    protected synchronized <T extends SpipeItem> List<T> queryItems(ActionTable<T> action,
                                                                    String category, long lastTime, int limit, boolean favor, String queryCondition) {
        List<T> list = new ArrayList<T>();
        if (!ensureDatabase()) {
            return list;
        }
        Cursor cursor = null;
        try {
            String table = action.getTableName();
            if (table == null) {
                return list;
            }
            String orderColumn = "behot_time";
            if (favor) {
                orderColumn = "user_repin_time";
            }
            String selection = null;
            String[] selectionArgs = null;
            String orderBy = orderColumn + " DESC";
            String limitString = String.valueOf(limit);
            // Builds the WHERE clause from the parts that apply. Example: category "news",
            // lastTime 500 and favor give "tag=? AND user_repin_time < ? AND user_repin > 0" with
            // args {"news", "500"}; no category, lastTime 0 and favor false give no WHERE clause
            // at all.
            StringBuilder whereBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(category)) {
                if (lastTime > 0) {
                    whereBuilder.append("tag=? AND ").append(orderColumn).append(" < ?");
                    selectionArgs = new String[] { category, String.valueOf(lastTime) };
                } else {
                    whereBuilder.append("tag=?");
                    selectionArgs = new String[] { category };
                }
            } else {
                if (lastTime > 0) {
                    whereBuilder.append(orderColumn).append(" < ?");
                    selectionArgs = new String[] { String.valueOf(lastTime) };
                }
            }

            // add repin query condition
            if (favor) {
                if (whereBuilder.length() > 0) {
                    whereBuilder.append(" AND ");
                }
                whereBuilder.append("user_repin").append(" > 0");
            }

            // queryCondition is appended as raw SQL without arguments of its own.
            if (!StringUtils.isEmpty(queryCondition)) {
                if (whereBuilder.length() > 0) {
                    whereBuilder.append(" AND ");
                }
                whereBuilder.append(queryCondition);
            }

            if (whereBuilder.length() > 0) {
                selection = whereBuilder.toString();
            }

            String[] columns = action.getColumns();
            cursor = database.query(table, columns, selection, selectionArgs, null, null, orderBy, limitString);
            while (cursor.moveToNext()) {
                // The accessor reads rows by position, so columns must be exactly those from
                // action.getColumns().
                T item = action.fromCursor(cursor);
                list.add(item);
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "queryRecentOrFavor exception " + e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return list;
    }

    /**
     * Queries repinned articles and essays.
     */
    public List<CellRef> queryFavor(long lastItemBehotTime, int limit) {
        List<CellRef> ret = new ArrayList<CellRef>();
        // lastItemBehotTime is compared with user_repin_time because favor is on. Each table
        // returns up to limit rows, so up to 2 x limit cells are merged, sorted with
        // ItemComparator(1) and cut to limit. Example: limit 20 with 15 articles and 12 essays
        // gives 27 cells, of which the first 20 after sorting are returned.
        List<Article> items = queryItems(articleAccessor, null, lastItemBehotTime, limit);
        for (Article item : items) {
            ret.add(new CellRef("__favor__", item.mBehotTime, item));
        }
        List<ArticleCard> essays = queryItems(essayAccessor, null, lastItemBehotTime, limit);
        for (ArticleCard essay : essays) {
            ret.add(new CellRef("__favor__", essay.mBehotTime, essay));
        }

        fillContentLoaded(ret);

        Collections.sort(ret, new ItemComparator(1));

        List<CellRef> resultRet = new ArrayList<CellRef>();
        try {
            resultRet.addAll(ret.subList(0, Math.min(limit, ret.size())));
        } catch (Exception e) {
            Logger.e("DBHelper", "exception in queryFavor : " + e.toString());
        }
        return resultRet;
    }

    /**
     * Stores essay cells inside one transaction with no category, so no category rows are written,
     * and with first false, so disliked items stay in list.
     */
    public synchronized void saveEssayFeed(List<CellRef> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (!ensureDatabase()) {
            return;
        }
        try {
            database.beginTransaction();
            saveEssayItems(list, null, false);
            database.setTransactionSuccessful();
        } finally {
            closeCursorAndEndTransaction(null, database);
        }
    }

    /**
     * Upserts each cell's threadItem into v30_essay keyed by item_id = mGroupId, keeping local
     * state from a stored row: repin, repin time, dislike and read time come from the row, digg
     * and bury flags are only switched on, counts keep the larger value, and the stored behot_time
     * becomes max_behot_time when larger. With a category it also upserts the cell row with type
     * 3, which ESSAY_LIST_QUERY reads.
     */
    private void saveEssayItems(List<CellRef> list, String category,
                                boolean first) {
        if (list == null || list.isEmpty()) {
            return;
        }
        Cursor cursor = null;
        try {
            String[] colums = new String[] { "user_repin",
                    "user_digg", "user_bury",
                    "digg_count", "bury_count",
                    "user_repin_time", "behot_time",
                    "user_dislike", "read_timestamp"};
            String table = "v30_essay";
            String where = "item_id=?";
            String[] args = new String[] { "0" };
            String limit = "1";
            String[] catWhere = new String[] { "0", category,
                    String.valueOf(3) };
            long now = System.currentTimeMillis();
            for (Iterator<CellRef> it = list.iterator(); it.hasNext();) {
                CellRef cell = it.next();
                ArticleCard item = (cell != null ? cell.threadItem : null);
                if (item == null) {
                    continue;
                }
                boolean exist = false;
                item.mUserRepin = false;
                item.mStatsTimestamp = now;
                long maxTime = 0;
                args[0] = String.valueOf(item.mGroupId);
                cursor = database.query(table, colums, where, args, null, null, null, limit);
                if (cursor.moveToNext()) {
                    exist = true;
                    item.mUserRepin = (cursor.getInt(0) > 0);
                    if (cursor.getInt(1) > 0) {
                        item.mUserDigg = true;
                    }
                    if (cursor.getInt(2) > 0) {
                        item.mUserBury = true;
                    }
                    // keep the larger counts
                    int diggCount = cursor.getInt(3);
                    int buryCount = cursor.getInt(4);
                    if (diggCount > item.mDiggCount) {
                        item.mDiggCount = diggCount;
                    }
                    if (buryCount > item.mBuryCount) {
                        item.mBuryCount = buryCount;
                    }

                    item.mUserRepinTime = cursor.getLong(5);
                    maxTime = cursor.getLong(6);
                    item.mUserDislike = cursor.getInt(7) > 0;
                    item.mReadTimestamp = cursor.getLong(8);
                }
                cursor.close();
                cursor = null;
                // toCardValues does not write user_dislike or read_timestamp, so an update keeps
                // the stored values and an insert takes the column defaults of 0.
                ContentValues values = toCardValues(item, exist);
                if (maxTime > item.mBehotTime) {
                    values.put("max_behot_time", maxTime);
                }
                if (exist) {
                    database.update(table, values, where, args);
                } else {
                    database.insert(table, null, values);
                }

                if (!StringUtils.isEmpty(category)) {
                    catWhere[0] = item.getItemKey();
                    ContentValues catValues = new ContentValues();
                    catValues.put("cate_behot_time", cell.behotTime);
                    catValues.put("cell_type", 3);
                    catValues.put("cell_data", cell.extraData);
                    String catWhere2 = "cell_id =?  AND category =?  AND cell_type =?";
                    int count = database.update("v30_category_list", catValues, catWhere2, catWhere);
                    if (count <= 0) {
                        catValues.put("category", category);
                        catValues.put("cell_id", item.getItemKey());
                        database.insert("v30_category_list", null, catValues);
                    }
                }
                if (first && item.mUserDislike) {
                    // remove disliked item from first article cell list.
                    it.remove();
                }
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "insert essay list exception: " + e);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Stores essays through the base class's saveRepinItems with essayAccessor; a null or empty
     * list does nothing.
     */
    public void insertEssayList(List<ArticleCard> cards) {
        if (cards == null || cards.isEmpty()) {
            return;
        }
        saveRepinItems(essayAccessor, cards);
    }

    /**
     * Deletes every category cell and every stored category range, so a later queryCategoryList
     * finds no stored window.
     */
    public synchronized void clearCategoryList() {
        if (!ensureDatabase()) {
            return;
        }
        Logger.w("DBHelper", "clear article category list");
        try {
            database.delete("v30_category_list", null, null);
            database.delete("article_category", null, null);
        } catch (Exception e) {
            Logger.w("DBHelper", "clear article category list exception: " + e);
        }
    }

    /**
     * Deletes every article not repinned, then clears from_stream on the rows that remain.
     * Category cells that pointed at deleted articles stay but no longer match the join in
     * ARTICLE_LIST_QUERY.
     */
    public synchronized void clearArticles() {
        if (!ensureDatabase()) {
            return;
        }
        try {
            String where = "user_repin != 1";
            database.delete("v30_article", where, null);

            ContentValues values = new ContentValues();
            values.put("from_stream", 0);
            database.update("v30_article", values, null, null);
        } catch (Exception e) {
            Logger.w("DBHelper", "clear data exception: " + e);
        }
    }

    /**
     * Posts op 1, which has no case here and goes to the base applyOperation, with the item type,
     * both ids and the read time.
     */
    public void saveReadState(SpipeItem item) {
        if (item == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 1);
        values.put("op_item_type", item.getItemType().getValue());
        values.put("item_id", item.mGroupId);
        values.put("group_item_id", item.mItemId);
        values.put("read_timestamp", item.mReadTimestamp);
        postValues(values);
    }

    /**
     * Posts op 110 to rewrite cell_data of a stored cell; cell.itemKey serves as the category, as
     * in saveCell.
     */
    public void queueCellUpdate(CellRef cell) {
        if (cell == null || StringUtils.isEmpty(cell.cellKey) || StringUtils.isEmpty(cell.extraData)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 110);
        values.put("cell_type", cell.cellType);
        values.put("category", cell.itemKey);
        values.put("cell_id", cell.cellKey);
        values.put("cell_data", cell.extraData);
        postValues(values);
    }

    /**
     * Posts op 1 with the update column set of toArticleValues plus the item type and both ids;
     * building the values also calls appendExtraData on the article.
     */
    public void queueArticleSave(Article article) {
        if (article == null || article.mGroupId <= 0) {
            return;
        }
        ContentValues values = toArticleValues(article, true);
        values.put("ss_op_key", 1);
        values.put("op_item_type", ItemType.ARTICLE.getValue());
        values.put("item_id", article.mGroupId);
        values.put("group_item_id", article.mItemId);
        postValues(values);
    }

    /**
     * Posts op 115 with the impression time and group id only; the handler then uses item id 0, so
     * only rows stored with group_item_id 0 are matched.
     */
    public void recordImpression(Article article) {
        if (article == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("ss_op_key", 115);
        values.put("impression_timestamp", article.mImpressionTimestamp);
        values.put("group_id", article.mGroupId);
        postValues(values);
    }

    /**
     * Builds a partial op 1 update from detail: only one of user_digg and user_bury is sent, digg
     * first, while negative counts and empty strings are left out. Nothing is posted when no field
     * was set, and stats_timestamp records when the change was made.
     */
    public void queueItemDetailUpdate(ItemDetail detail) {
        if (detail == null || detail.itemId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 1);
        values.put("op_item_type", ItemType.ARTICLE.getValue());
        values.put("item_id", detail.groupId);
        values.put("group_item_id", detail.itemId);
        boolean hasData = false;
        if (detail.userDigg) {
            values.put("user_digg", toInt(detail.userDigg));
            hasData = true;
        } else if (detail.userBury) {
            values.put("user_bury", toInt(detail.userBury));
            hasData = true;
        }
        if (detail.diggCount >= 0) {
            values.put("digg_count", detail.diggCount);
            hasData = true;
        }
        if (detail.buryCount >= 0) {
            values.put("bury_count", detail.buryCount);
            hasData = true;
        }
        if (!StringUtils.isEmpty(detail.shareUrl)) {
            values.put("share_url", detail.shareUrl);
            hasData = true;
        }
        if (!StringUtils.isEmpty(detail.displayUrl)) {
            values.put("display_url", detail.displayUrl);
            hasData = true;
        }
        if (!StringUtils.isEmpty(detail.displayTitle)) {
            values.put("display_title", detail.displayTitle);
            hasData = true;
        }
        if (hasData) {
            values.put("stats_timestamp", System.currentTimeMillis());
            postValues(values);
        }
    }

    /**
     * Posts op 1 writing comment_count; a group id of 0 or less, a negative item id or a negative
     * count is ignored.
     */
    public void saveCommentCount(long groupId, long itemId, int count) {
        if (groupId <= 0 || itemId < 0 || count < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 1);
        values.put("op_item_type", ItemType.ARTICLE.getValue());
        values.put("item_id", groupId);
        values.put("group_item_id", itemId);
        values.put("comment_count", count);
        postValues(values);
    }

    /**
     * tc picks web_tc_loadtime, otherwise web_type_loadtime; the other column is not touched.
     */
    public void saveLoadTime(long groupId, long itemId, long time, boolean tc) {
        if (groupId <= 0 || itemId < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 1);
        values.put("op_item_type", ItemType.ARTICLE.getValue());
        values.put("item_id", groupId);
        values.put("group_item_id", itemId);
        if (tc) {
            values.put("web_tc_loadtime", time);
        } else {
            values.put("web_type_loadtime", time);
        }
        postValues(values);
    }

    /**
     * Queues removal of one search word of the given type.
     */
    public synchronized void saveSearchWord(int type, String searchWord) {
        // ensureDatabase only decides whether anything is posted; the delete itself runs later in
        // case 106.
        if (!ensureDatabase()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 106);
        values.put("type", type);
        values.put("search_word", searchWord);
        postValues(values);
    }

    /**
     * Posts op 106 with an empty word, which the handler treats as deleting every word of this
     * type.
     */
    public synchronized void clearSearchWords(int type) {
        if (!ensureDatabase()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ss_op_key", 106);
        values.put("type", type);
        values.put("search_word", "");
        postValues(values);
    }

    /**
     * Returns up to count words of the type, newest timestamp first; an unavailable database or a
     * failed query gives the words read so far.
     */
    public synchronized List<String> getSearchWords(int type, int count) {
        List<String> list = new ArrayList<String>();
        if (!ensureDatabase()) {
            return list;
        }
        Cursor cursor = null;
        try {
            String[] columns = new String[] { "type", "search_word", "timestamp"};
            String selection = "type=?";
            String[] selectionArgs = new String[] { String.valueOf(type) };
            String orderBy = "timestamp DESC";
            cursor = database.query("search_word", columns, selection, selectionArgs, null, null, orderBy, String.valueOf(count));

            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex("search_word")));
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "get city list error:" + e);
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Returns the id of the newest row with this type and word, or -1 when none exists, the
     * database is unavailable or the query fails; case 105 relies on -1 to choose an insert.
     */
    public synchronized long findSearchWordId(int type, String searchWord) {
        if (!ensureDatabase()) {
            return -1;
        }
        Cursor cursor = null;
        try {
            String[] columns = new String[] { "id", "type", "search_word"};
            String selection = "type=? and search_word=?";
            String[] selectionArgs = new String[] { String.valueOf(type), searchWord };
            String orderBy = "timestamp DESC";
            cursor = database.query("search_word", columns, selection, selectionArgs, null, null, orderBy);

            if (cursor.getCount() < 1) {
                return -1;
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("id"));
        } catch (Exception e) {
            Logger.w("DBHelper", "get search word list error:" + e);
        } finally {
            closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Posts op 105 to insert or refresh a word with this timestamp. An empty word throws inside
     * the try, is logged, and nothing is posted.
     */
    public synchronized void addSearchWord(int type, String searchWord, long timestamp) {
        if (!ensureDatabase()) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("ss_op_key", 105);
            values.put("type", type);
            if (StringUtils.isEmpty(searchWord)) {
                throw new IllegalArgumentException("searchword is empty");
            }
            values.put("search_word", searchWord);
            values.put("timestamp", timestamp);
            postValues(values);
        } catch (Exception e) {
            Logger.w("DBHelper", "insert detail exception: " + e);
        }
    }

    /**
     * Reads one row laid out exactly as ARTICLE_COLUMNS, advancing i once per column; extra
     * trailing columns from ARTICLE_LIST_QUERY are left for the caller. JSON columns are parsed
     * last, and a parse failure leaves only that part empty instead of failing the whole article.
     */
    protected Article parseArticle(Cursor cursor) {
        int i = 0;
        long itemId = cursor.getLong(i++);
        long itemId2 = cursor.getLong(i++);
        int aggrType = cursor.getInt(i++);
        Article article = new Article(itemId, itemId2, aggrType);
        article.mTag = cursor.getString(i++);
        article.mLevel = cursor.getInt(i++);
        article.mBehotTime = cursor.getLong(i++);
        article.mShareUrl = cursor.getString(i++);
        article.mDiggCount = cursor.getInt(i++);
        article.mBuryCount = cursor.getInt(i++);
        article.mRepinCount = cursor.getInt(i++);
        article.mCommentCount = cursor.getInt(i++);
        article.mUserDigg = (cursor.getLong(i++) > 0);
        article.mUserBury = (cursor.getLong(i++) > 0);
        article.mUserRepin = (cursor.getLong(i++) > 0);
        article.mUserRepinTime = cursor.getLong(i++);
        article.mSource = cursor.getString(i++);
        article.mTitle = cursor.getString(i++);
        article.mSrcUrl = cursor.getString(i++);
        article.mCity = cursor.getString(i++);
        article.mKeywords = cursor.getString(i++);
        article.mPublishTime = cursor.getLong(i++);
        article.mHot = cursor.getInt(i++);
        // skip "tip"
        i++;
        article.mHasImage = (cursor.getInt(i++) > 0);
        article.mHasVideo = (cursor.getInt(i++) > 0);
        article.mAbstract = cursor.getString(i++);
        String list = cursor.getString(i++);
        String comment = cursor.getString(i++);
        String largeImage = cursor.getString(i++);
        String middleImage = cursor.getString(i++);

        article.mGroupType = cursor.getInt(i++);
        article.mSubjectLabel = cursor.getString(i++);
        article.mItemVersion = cursor.getLong(i++);
        article.mSubjectGroupId = cursor.getLong(i++);
        article.mArticleType = cursor.getInt(i++);
        article.mArticleSubType = cursor.getInt(i++);
        article.mArticleUrl = cursor.getString(i++);
        article.mArticleAltUrl = cursor.getString(i++);
        article.mDisplayUrl = cursor.getString(i++);
        article.mDisplayTitle = cursor.getString(i++);
        article.mPreloadWeb = cursor.getInt(i++);
        article.mBanComment = cursor.getInt(i++) > 0;
        article.mNatantLevel = cursor.getInt(i++);
        article.mGroupFlags = cursor.getInt(i++);
        article.mTcHeadText = cursor.getString(i++);
        article.mOpenUrl = cursor.getString(i++);
        article.mReadTimestamp = cursor.getLong(i++);
        article.mWebTypeLoadTime = cursor.getLong(i++);
        article.mWebTcLoadTime = cursor.getLong(i++);
        article.mStatsTimestamp = cursor.getLong(i++);
        article.mUserDislike = cursor.getInt(i++) > 0;
        article.mExtJson = cursor.getString(i++);

        // parseExtraData runs only after mExtJson has been read from the row.
        article.parseExtraData();

        // Fill image.
        article.mImageList = "";
        article.mImageInfoList = null;
        if (!StringUtils.isEmpty(list)) {
            try {
                JSONArray json = new JSONArray(list);
                article.parseImageList(json);
            } catch (Exception e) {
                Logger.v("DBHelper", "parse image_list exception: " + e);
            }
        }
        article.mCommentJson = "";
        if (!StringUtils.isEmpty(comment)) {
            try {
                JSONObject json = new JSONObject(comment);
                article.parseComment(json);
                // The comment JSON is kept only when parseComment produced a comment, so
                // toArticleValues never writes back a string that yielded none.
                if (article.mComment != null) {
                    article.mCommentJson = comment;
                }
            } catch (Exception e) {
            }
        }
        article.mLargeImageJson = "";
        if (!StringUtils.isEmpty(largeImage)) {
            try {
                JSONArray json = new JSONArray(largeImage);
                if (json.length() > 0) {
                    // large_image_json holds an array of which only the first element is used;
                    // middle_image_json holds a single object.
                    article.mLargeImage = ImageInfo.fromJson(json.getJSONObject(0), true);
                    if (article.mLargeImage != null) {
                        article.mLargeImageJson = largeImage;
                    }
                }
            } catch (Exception e) {
            }
        }
        article.mMiddleImageJson = "";
        if (!StringUtils.isEmpty(middleImage)) {
            try {
                JSONObject json = new JSONObject(middleImage);
                article.mMiddleImage = ImageInfo.fromJson(json, false);
                if (article.mMiddleImage != null) {
                    article.mMiddleImageJson = middleImage;
                }
            } catch (Exception e) {
            }
        }
        return article;
    }

    @Override
    protected ContentValues buildValues(SpipeItem baseItem, boolean update) {
        if (baseItem instanceof Article) {
            return toArticleValues((Article) baseItem, update);
        }
        if (baseItem instanceof ArticleCard) {
            return toCardValues((ArticleCard) baseItem, update);
        }
        return null;
    }

    protected ContentValues toArticleValues(Article article, boolean update) {
        return toArticleValues(article, update, false);
    }

    /**
     * Maps an Article to v30_article columns. Identity columns and behot_time are added only for
     * an insert, so an update never moves behot_time. max_behot_time starts as mBehotTime and
     * callers overwrite it when the stored value is larger. read_timestamp, user_dislike and the
     * load-time columns are absent, so updates keep them; from_stream is written only when
     * allCategory is set.
     */
    protected ContentValues toArticleValues(Article article, boolean update, boolean allCategory) {
        ContentValues values = new ContentValues();
        if (!update) {
            values.put("item_id", article.mGroupId);
            values.put("key", article.getItemKey());
            values.put("group_item_id", article.mItemId);
            values.put("behot_time", article.mBehotTime);
        }
        values.put("aggr_type", article.mAggrType);
        if (allCategory) {
            values.put("from_stream", 1);
        }
        values.put("max_behot_time", article.mBehotTime);
        values.put("tag", article.mTag);
        values.put("level", article.mLevel);
        values.put("share_url", article.mShareUrl);
        values.put("digg_count", article.mDiggCount);
        values.put("bury_count", article.mBuryCount);
        values.put("repin_count", article.mRepinCount);
        values.put("comment_count", article.mCommentCount);
        values.put("user_digg", toInt(article.mUserDigg));
        values.put("user_bury", toInt(article.mUserBury));
        values.put("user_repin", article.mUserRepin);
        values.put("user_repin_time", article.mUserRepinTime);
        values.put("source", article.mSource);
        values.put("title", article.mTitle);
        values.put("url", article.mSrcUrl);
        values.put("city", article.mCity);
        values.put("keywords", article.mKeywords);
        values.put("publish_time", article.mPublishTime);
        values.put("hot", article.mHot);
        values.put("has_image", toInt(article.mHasImage));
        values.put("has_video", toInt(article.mHasVideo));
        values.put("abstract", article.mAbstract);
        values.put("image_list", article.mImageList);
        values.put("comment_json", article.mCommentJson);
        values.put("large_image_json", article.mLargeImageJson);
        values.put("middle_image_json", article.mMiddleImageJson);

        values.put("group_type", article.mGroupType);
        values.put("subject_label", article.mSubjectLabel);
        values.put("item_version", article.mItemVersion);
        values.put("subject_group_id", article.mSubjectGroupId);
        values.put("article_type", article.mArticleType);
        values.put("article_sub_type", article.mArticleSubType);
        values.put("article_url", article.mArticleUrl);
        values.put("article_alt_url", article.mArticleAltUrl);
        values.put("display_url", article.mDisplayUrl);
        values.put("display_title", article.mDisplayTitle);
        values.put("preload_web", article.mPreloadWeb);
        values.put("ban_comment", toInt(article.mBanComment));
        values.put("natant_level", article.mNatantLevel);
        values.put("group_flags", article.mGroupFlags);
        values.put("tc_head_text", article.mTcHeadText);
        values.put("open_url", article.mOpenUrl);
        values.put("stats_timestamp", article.mStatsTimestamp);

        // mExtJson is read only after appendExtraData has run on the article.
        article.appendExtraData();
        values.put("ext_json", article.mExtJson);

        return values;
    }

    /**
     * Reads one row in ESSAY_COLUMNS order; the card's group id comes from item_id. Invalid god
     * comment JSON leaves godComments unset and godCommentsJson empty, and entries that
     * CommentBody.fromJson rejects are skipped.
     */
    ArticleCard parseEssay(Cursor cursor) {
        int i = 0;
        long groupId = cursor.getLong(i++);
        ArticleCard card = new ArticleCard(groupId);

        card.mTag = cursor.getString(i++);
        card.mLevel = cursor.getInt(i++);
        card.mBehotTime = cursor.getLong(i++);
        card.mShareUrl = cursor.getString(i++);
        card.mDiggCount = cursor.getInt(i++);
        card.mBuryCount = cursor.getInt(i++);
        card.mRepinCount = cursor.getInt(i++);
        card.mCommentCount = cursor.getInt(i++);
        card.mUserDigg = cursor.getLong(i++) > 0;
        card.mUserBury = cursor.getLong(i++) > 0;
        card.mUserRepin = cursor.getLong(i++) > 0;
        card.mUserRepinTime = cursor.getLong(i++);

        card.content = cursor.getString(i++);
        card.createTime = cursor.getLong(i++);
        card.largeImage = ImageInfo.fromJsonStr(cursor.getString(i++));
        card.middleImage = ImageInfo.fromJsonStr(cursor.getString(i++));

        String comments = cursor.getString(i++);
        card.groupFlags = cursor.getInt(i++);
        card.displayType = cursor.getInt(i++);
        card.mStatsTimestamp = cursor.getLong(i++);
        card.mUserDislike = cursor.getInt(i++) > 0;
        card.mReadTimestamp = cursor.getLong(i++);

        // Marks the large image as gif when the card reports itself as one and has a large image.
        if (card.isGif() && (card.largeImage != null)) {
            card.largeImage.mIsGif = true;
        }
        card.godCommentsJson = "";
        if (!StringUtils.isEmpty(comments)) {
            try {
                JSONArray json = new JSONArray(comments);
                int count = json.length();
                if (json != null && count > 0) {
                    List<CommentBody> bodies = new ArrayList<CommentBody>();
                    card.godCommentsJson = json.toString();
                    for (int j = 0; j < count; j++) {
                        JSONObject body = json.getJSONObject(j);
                        CommentBody cb = CommentBody.fromJson(body);
                        if (cb != null) {
                            bodies.add(cb);
                        }
                    }
                    if (bodies.size() > 0) {
                        card.godComments = bodies;
                    }
                }
            } catch (Exception e) {
            }
        }
        return card;
    }

    /**
     * Maps a card to v30_essay columns, adding item_id and key only for an insert; unlike
     * articles, behot_time is written on updates too. A null card gives null, which buildValues
     * passes on.
     */
    protected ContentValues toCardValues(ArticleCard card, boolean update) {
        if (card == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        if (!update) {
            values.put("item_id", card.mGroupId);
            values.put("key", card.getItemKey());
        }
        values.put("user_repin", toInt(card.mUserRepin));
        values.put("user_repin_time", card.mUserRepinTime);
        values.put("user_digg", toInt(card.mUserDigg));
        values.put("user_bury", toInt(card.mUserBury));
        values.put("tag", card.mTag);
        values.put("level", card.mLevel);
        values.put("behot_time", card.mBehotTime);
        values.put("share_url", card.mShareUrl);
        values.put("digg_count", card.mDiggCount);
        values.put("bury_count", card.mBuryCount);
        values.put("repin_count", card.mRepinCount);
        values.put("comment_count", card.mCommentCount);

        values.put("content", card.content);
        values.put("create_time", card.createTime);
        values.put("large_image", card.largeImageJson);
        values.put("middle_image", card.middleImageJson);
        values.put("god_comments", card.godCommentsJson);
        values.put("group_flags", card.groupFlags);
        values.put("display_type", card.displayType);
        values.put("stats_timestamp", card.mStatsTimestamp);

        return values;
    }

    /**
     * Posts the forum as op 113; dispatchOther then calls saveForumItem.
     */
    public void saveForum(Forum forum) {
        if (forum == null) {
            return;
        }
        postOperation(113, forum);
    }

    /**
     * Writes one forum row: update by id first, insert with the id when no row matched. extra
     * holds the forum's JSON form.
     */
    private void saveForumItem(Forum forum) {
        if (forum == null) {
            return;
        }
        try {
            if (!ensureDatabase()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("name", forum.name);
            values.put("extra", forum.toJson().toString());
            values.put("fresh_time", forum.timestamp);
            String where = "id=?";
            String[] args = new String[] { String.valueOf(forum.forumId) };
            int count = database.update("forum_item", values, where, args);
            if (count <= 0) {
                values.put("id", forum.forumId);
                database.insert("forum_item", null, values);
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "save forum exception: " + e.toString());
        }
    }

    /**
     * Empties forum_item, then writes the new list. The delete runs before insertForumList opens
     * its transaction, so a null or empty list leaves the table empty.
     */
    public synchronized void replaceForumList(List<Forum> list) {
        clearForumList();
        insertForumList(list);
    }

    private void clearForumList() {
        if (!ensureDatabase()) {
            return;
        }
        try {
            database.delete("forum_item", null, null);
        } catch (Exception e) {
            Logger.w("DBHelper", "clear forum list exception: " + e.toString());
        }
    }

    /**
     * Writes all forums in one transaction, each with an update by id followed by an insert when
     * no row matched.
     */
    private void insertForumList(List<Forum> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            if (!ensureDatabase()) {
                return;
            }
            database.beginTransaction();
            ContentValues values = new ContentValues();
            String where = "id=?";
            String[] args =  new String[] { "0" };
            for (Forum forum : list) {
                args[0] = String.valueOf(forum.forumId);
                values.put("name", forum.name);
                values.put("extra", forum.toJson().toString());
                values.put("fresh_time", forum.timestamp);
                int count = database.update("forum_item", values, where, args);
                if (count <= 0) {
                    values.put("id", forum.forumId);
                    database.insert("forum_item", null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w("DBHelper", "save forum list exception: " + e.toString());
        } finally {
            closeCursorAndEndTransaction(null, database);
        }
    }

    /**
     * Builds v27_entry columns from an entry. motify true leaves out id for an update by id; v28
     * false adds is_subscribe from subscribe. ext_json is never written.
     */
    private ContentValues buildEntryValues(boolean motify, boolean login, EntryItem entry, boolean v28, boolean subscribe) {
        ContentValues values = new ContentValues();
        if (!motify) {
            values.put("id", entry.id);
        }
        values.put("type", entry.type);
        values.put("name", entry.name);
        values.put("description", entry.description);
        values.put("icon", entry.iconUrl);
        values.put("subscribe_count", entry.subscribeCount);
        values.put("tip_new", entry.showNewTip ? 1 : 0);
        values.put("wap_url", entry.url);
        values.put("group_id", entry.groupId);
        if (!v28) {
            values.put("is_subscribe", subscribe ? 1 : 0);
        }
        return values;
    }

    /**
     * Reads ENTRY_COLUMNS starting at index i; ext_json at the end is not read. The object comes
     * from EntryItem.getOrCreate with the row id, and each listed field is overwritten from the
     * row.
     */
    private EntryItem parseEntry(Cursor cursor, int i) {
        EntryItem entry = EntryItem.getOrCreate(cursor.getLong(i++));
        entry.name = cursor.getString(i++);
        entry.description = cursor.getString(i++);
        entry.iconUrl = cursor.getString(i++);
        entry.type = cursor.getInt(i++);
        entry.showNewTip = cursor.getInt(i++) > 0;
        entry.subscribeCount = cursor.getInt(i++);
        entry.setSubscribed(cursor.getInt(i++) > 0);
        entry.url = cursor.getString(i++);
        entry.groupId = cursor.getLong(i++);
        return entry;
    }

    /**
     * 清除用户已订阅状态以及订阅组
     * 不影响未订阅组
     */
    public synchronized void clearSubscribe() {
        try {
            if (!ensureDatabase()) {
                return;
            }
            Logger.v("DBHelper", "clearSubscribe");
            // The three steps share one transaction: subscribe group rows, the cached
            // subscribe_list row in misc_kv, and the is_subscribe flag of every entry.
            database.beginTransaction();

            // clean subscribe entries
            String where = "e_group_id=?";
            String[] args = new String[]{ String.valueOf(-1) };
            database.delete("v27_entry_group", where, args);

            // clean cached subscribe list.
            where = "name=?";
            args[0] = "subscribe_list";
            database.delete("misc_kv", where, args);

            // remove subscribed state.
            ContentValues values = new ContentValues();
            values.put("is_subscribe", 0);
            database.update("v27_entry", values, null, null);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w("DBHelper", "clearSubscribe exception: " + e);
        } finally {
            closeCursorAndEndTransaction(null, database);
        }
    }

    /**
     * Appends subscribed entries to list in e_list_order and puts the stored next cursor into
     * nexts[0] when the array has room. Returns false when list is null, the database is
     * unavailable or a query fails; entries added before a failure stay in list.
     */
    public synchronized boolean querySubscribeList(List<EntryState> list, String[] nexts) {
        if (list == null) {
            return false;
        }
        final long startTime = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            if (!ensureDatabase()) {
                return false;
            }
            // query nexttime
            if (nexts != null && nexts.length > 0) {
                String where = "name=?";
                String[] args = new String[] { "subscribe_list" };
                cursor = database.query("misc_kv", MISC_KV_COLUMNS, where, args, null, null, null, "1");
                if (cursor.moveToNext()) {
                    nexts[0] = cursor.getString(2);
                }
                cursor.close();
                cursor = null;
            }

            String sql = SUBSCRIBE_QUERY;
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // Indexes follow SUBSCRIBE_QUERY: ENTRY_COLUMNS at 0 to 10, then e_int_value,
                // e_str_value and e_time_value at 11 to 13.
                int i = 0;
                EntryItem entry = EntryItem.getOrCreate(cursor.getLong(i++));
                entry.name = cursor.getString(i++);
                entry.description = cursor.getString(i++);
                entry.iconUrl = cursor.getString(i++);
                entry.type = cursor.getInt(i++);
                entry.showNewTip = cursor.getInt(i++) > 0;
                entry.subscribeCount = cursor.getInt(i++);
                entry.setSubscribed(cursor.getInt(i++) > 0);
                entry.url = cursor.getString(i++);
                entry.groupId = cursor.getLong(i++);
                // skip ext_json
                i++;

                EntryState state = new EntryState(entry);
                state.count = cursor.getInt(i++);
                state.title = cursor.getString(i++);
                state.lastUpdate = cursor.getLong(i++);
                list.add(state);
            }
        } catch (Exception e) {
            return false;
        } finally {
            closeCursor(cursor);
        }
        if (Logger.debug()) {
            long endTime = System.currentTimeMillis();
            Logger.v("DBHelper", "end querySubscribeList: time=" + (endTime - startTime) + ", count=" + list.size());
        }
        return true;
    }

    /**
     * Rewrites the subscribe group and updates the stored entries.
     */
    @SuppressLint("UseSparseArrays")
    public synchronized int insertSubscribeList(List<EntryState> list, boolean login, String next) {
        if (Logger.debug()) {
            Logger.d("DBHelper", "begin insertSubscribeList, isLogin=" + login);
        }
        final long startTime = System.currentTimeMillis();
        if (list == null || list.isEmpty() || !ensureDatabase()) {
            return 0;
        }
        int count = 0;
        try {
            // convert 2 map
            HashMap<Long, EntryState> remainMap = new HashMap<Long, EntryState>();
            if (!list.isEmpty()) {
                for (EntryState state : list) {
                    remainMap.put(state.entryId, state);
                }
            }

            database.beginTransaction();
            String groupWhere = "e_group_id=?";
            String[] groupArgs = new String[] { String.valueOf(-1)};
            String[] groupColumns = new String[] { "e_entry_id",
                    "e_list_order", "e_int_value",
                    "e_str_value", "e_time_value",
                    "e_ext_json" };
            // read remain meta props.
            if (!remainMap.isEmpty()) {
                Cursor cursor = database.query("v27_entry_group", groupColumns, groupWhere, groupArgs, null, null, null);
                Logger.w("DBHelper", "sub count " + cursor.getCount());
                while (cursor.moveToNext()) {
                    long entryId = cursor.getLong(0);
                    int intValue = cursor.getInt(2);
                    long timeValue = cursor.getLong(4);
                    EntryState state = (entryId > 0 ? remainMap.get(entryId) : null);
                    if (state != null) {
                        // A stored count is carried over only when the server's lastUpdate equals
                        // the stored time and the server still reports a positive count. Example:
                        // a server count 5 with lastUpdate 1000 against a stored row of time 1000
                        // and count 0, as left by op 108, gives 0; a stored time of 900 keeps 5.
                        if (state.lastUpdate == timeValue && state.count > 0) {
                            state.count = intValue;
                        }
                    }
                }
                cursor.close();
            }
            // clean re-write
            database.delete("v27_entry_group", groupWhere, groupArgs);
            String entryWhere = "id=?";
            String[] entryArgs = new String[] { "0" };
            // The group is rewritten from scratch with list orders 1001, 1002 and so on, so
            // SUBSCRIBE_QUERY returns entries in list order. A repeated entry id conflicts with
            // the (e_group_id, e_entry_id) primary key, and SQLiteDatabase.insert returns -1 for
            // it without throwing.
            int listOrder = 1000;
            ContentValues values = new ContentValues();
            for (EntryState state : list) {
                listOrder++;
                // insert entry group value: meta props.
                values.clear();
                values.put("e_group_id", -1);
                values.put("e_entry_id", state.entryId);
                values.put("e_list_order", listOrder);
                values.put("e_int_value", state.count);
                values.put("e_str_value", state.title);
                values.put("e_time_value", state.lastUpdate);
                database.insert("v27_entry_group", null, values);

                // update entry item value: detail props.
                EntryItem entry = state.entry;
                entryArgs[0] = String.valueOf(entry.id);
                // is_subscribe comes from entry.isSubscribedCurrent(); the entry row is updated by
                // id, or inserted with its id when missing.
                ContentValues entryValues = buildEntryValues(true, login, entry, false, entry.isSubscribedCurrent());
                int update = database.update("v27_entry", entryValues, entryWhere, entryArgs);
                if (update <= 0) {
                    entryValues.put("id", entry.id);
                    database.insert("v27_entry", null, entryValues);
                }
                count++;
            }
            // update next_time
            String where = "name=?";
            // The old misc_kv row is always deleted and a new one is written only for a non-empty
            // next; entryArgs is reused as the argument array.
            entryArgs[0] = "subscribe_list";
            database.delete("misc_kv", where, entryArgs);
            if (!StringUtils.isEmpty(next)) {
                values.clear();
                values.put("name", "subscribe_list");
                values.put("str_value", next);
                database.insert("misc_kv", null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w("DBHelper", "insert subscribe list: " + e);
        } finally {
            closeCursorAndEndTransaction(null, database);
        }
        if (Logger.debug()) {
            long endTime = System.currentTimeMillis();
            Logger.v("DBHelper", "end insertSubscribeList: time="
                    + (endTime - startTime) + ", count=" + count);
        }
        // count is the number of states processed in the loop.
        return count;
    }

    /**
     * Sets is_subscribe on a stored entry. A missing entry is inserted only when subscribing and
     * entry.isDetached() is false. Returns false for no database, an id of 0 or less, or an
     * error; otherwise true, even when nothing was stored.
     */
    public synchronized boolean saveSubscribed(EntryItem entry, boolean sub) {
        try {
            if (!ensureDatabase()) {
                return false;
            }
            if (entry.id <= 0) {
                return false;
            }

            String where = "id=?";
            String[] args = new String[] { String.valueOf(entry.id) };
            ContentValues values = new ContentValues();
            values.put("is_subscribe", toInt(sub));
            // An existing row only has its flag changed; its other columns stay.
            int count = database.update("v27_entry", values, where, args);
            if (count > 0) {
                return true;
            }

            if (sub && !entry.isDetached()) {
                values = buildEntryValues(false, false, entry, false, sub);
                database.insert("v27_entry", null, values);
            }
        } catch (Exception e) {
            // ignore
            return false;
        }
        return true;
    }

    /**
     * Returns the stored entry with this id, or null when none exists, its id is 0 or less, the
     * database is unavailable or the read fails.
     */
    public synchronized EntryItem queryEntryItem(long entryId) {
        Cursor cursor = null;
        try {
            if (!ensureDatabase()) {
                return null;
            }
            final String where = "id=?";
            final String[] args = new String[] { String.valueOf(entryId) };
            cursor = database.query("v27_entry", ENTRY_COLUMNS, where, args, null, null, null, "1");
            if (cursor.moveToNext()) {
                int i = 0;
                EntryItem entry = parseEntry(cursor, i);
                if (entry.id <= 0) {
                    return null;
                }
                return entry;
            }
        } catch (Exception e) {
            Logger.w("DBHelper", "queryEntryItem exception: " + e);
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    public void queueCellSave(CellRef cell) {
        // Posts the cell as op 112; saveCell runs later from dispatchOther, and a null cell fails
        // the instanceof check there.
        postOperation(112, cell);
    }

    /**
     * Upserts one cell into v30_category_list keyed by cell_id, category and cell_type, using
     * cell.itemKey as the category and storing cell.itemId as ad_id. Cells without key, positive
     * time or extra data, or whose type fails containsSortedCellType, are skipped. It does not
     * call ensureDatabase, so callers must have opened the database first.
     */
    private void saveCell(CellRef cell) {
        if (null == cell || StringUtils.isEmpty(cell.cellKey) || cell.behotTime <= 0
                || StringUtils.isEmpty(cell.extraData)) {
            return;
        }
        if (!CellRef.containsSortedCellType(cell.cellType)) {
            return;
        }
        String[] catWhere = new String[] { "0", cell.itemKey, "0" };
        catWhere[0] = cell.cellKey;
        catWhere[2] = String.valueOf(cell.cellType);
        ContentValues values = new ContentValues();
        values.put("cate_behot_time", cell.behotTime);
        values.put("cell_data", cell.extraData);
        values.put("ad_id", cell.itemId);
        String where = "cell_id =?  AND category =?  AND cell_type =?";
        int count = database.update("v30_category_list", values, where, catWhere);
        if (count <= 0) {
            values.put("category", cell.itemKey);
            values.put("cell_type", cell.cellType);
            values.put("cell_id", cell.cellKey);
            database.insert("v30_category_list", null, values);
        }
    }

    /**
     * Reads one stored cell and rebuilds it from its JSON. Returns null when the arguments fail
     * the checks, no row matches, CellRef.extractOther rejects the data, or an error occurs.
     */
    public CellRef queryCellByCategory(String cellId, String category, int cellType) {
        if (StringUtils.isEmpty(cellId) || StringUtils.isEmpty(category)
                || !CellRef.containsSortedCellType(cellType)) {
            return null;
        }
        CellRef cell = null;
        Cursor cursor = null;
        try {
            if (!ensureDatabase()) {
                return null;
            }
            String[] columns = new String[] { "cate_behot_time",
                    "cell_type", "cell_id", "cell_data" };
            String where = "cell_id =?  AND category =?  AND cell_type =?";

            String selectionArgs[] = new String[]{ cellId, category,
                    String.valueOf(cellType)};
            cursor = database.query("v30_category_list", columns, where, selectionArgs,
                    null, null, null, "1");
            while (cursor.moveToNext()) {
                int i = 0;
                long cateBehotTime = cursor.getLong(i++);
                // The row's type and cell_id are checked again against the arguments before its
                // data is used.
                if (cursor.getInt(i++) != cellType) {
                    continue;
                }
                String itemKey = cursor.getString(i++);
                if (StringUtils.isEmpty(itemKey) || !cellId.equals(itemKey)) {
                    continue;
                }
                String cellData = cursor.getString(i++);
                if (StringUtils.isEmpty(cellData)) {
                    continue;
                }
                CellRef result = new CellRef(cellType, category, cateBehotTime);
                JSONObject json = new JSONObject(cellData);
                if (CellRef.extractOther(result, json)) {
                    CellRef.extractCommon(result, json, false);
                    cell = result;
                }

            }
        } catch (Exception e) {
            Logger.w("DBHelper", "query category others exception: " + e);
        } finally {
            closeCursor(cursor);
        }
        return cell;
    }

    /**
     * Opens article.db at schema version 31; onCreate builds the full current schema and onUpgrade
     * steps older versions forward.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            super(context, "article.db", null, 31);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            try {
                database.execSQL("CREATE TABLE v30_article ( _id INTEGER PRIMARY KEY AUTOINCREMENT, key VARCHAR NOT NULL, item_id INTEGER NOT NULL, group_item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, tag VARCHAR, level INTEGER NOT NULL DEFAULT 0, behot_time INTEGER NOT NULL, share_url VARCHAR, digg_count INTEGER NOT NULL, bury_count INTEGER NOT NULL, repin_count INTEGER NOT NULL, comment_count INTEGER NOT NULL, user_digg INTEGER, user_bury INTEGER, user_repin INTEGER, user_repin_time INTEGER, source VARCHAR, title VARCHAR, url VARCHAR, city VARCHAR, keywords VARCHAR, publish_time INTEGER, hot INTEGER NOT NULL DEFAULT 0, tip INTEGER NOT NULL DEFAULT 0, has_image INTEGER NOT NULL DEFAULT 0, has_video INTEGER NOT NULL DEFAULT 0, abstract TEXT, image_list TEXT, comment_json TEXT, large_image_json TEXT, middle_image_json TEXT, group_type INTEGER NOT NULL DEFAULT 0, subject_label VARCHAR, item_version INTEGER NOT NULL DEFAULT 0, subject_group_id INTEGER NOT NULL DEFAULT 0, article_type INTEGER NOT NULL DEFAULT 0, article_sub_type INTEGER NOT NULL DEFAULT 0, article_url VARCHAR, article_alt_url VARCHAR, display_url VARCHAR, display_title VARCHAR, preload_web INTEGER NOT NULL DEFAULT 0, ban_comment INTEGER NOT NULL DEFAULT 0, natant_level INTEGER NOT NULL DEFAULT 0,group_flags INTEGER NOT NULL DEFAULT 0,tc_head_text TEXT, open_url VARCHAR, read_timestamp INTEGER, web_type_loadtime INTEGER NOT NULL DEFAULT 0, web_tc_loadtime INTEGER NOT NULL DEFAULT 0, stats_timestamp INTEGER, from_stream INTEGER NOT NULL DEFAULT 0, max_behot_time INTEGER NOT NULL DEFAULT 0, user_dislike INTEGER NOT NULL DEFAULT 0, user_dislike_time INTEGER NOT NULL DEFAULT 0, flag_dislike INTEGER NOT NULL DEFAULT 0, flag_repin INTEGER NOT NULL DEFAULT 0, flag_digg INTEGER NOT NULL DEFAULT 0, user_digg_time INTEGER NOT NULL DEFAULT 0, ext_json TEXT )");
                database.execSQL(" CREATE TABLE v30_detail ( _id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL DEFAULT 0, item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, content TEXT, timestamp INTEGER, expire_seconds INTEGER, cache_token VARCHAR, image_detail TEXT, thumb_image TEXT )");
                database.execSQL("CREATE TABLE v30_category_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, category VARCHAR NOT NULL, cell_id VARCHAR NOT NULL, cell_type INTEGER NOT NULL DEFAULT -1, cell_data TEXT, ad_id INTEGER DEFAULT 0, cate_behot_time INTEGER NOT NULL DEFAULT 0 )");
                database.execSQL("CREATE INDEX idx_stream ON v30_article (item_id, group_item_id)");
                database.execSQL("CREATE INDEX idx_stream_rank ON v30_article (behot_time DESC)");
                database.execSQL("CREATE INDEX idx_category ON v30_category_list (category, cell_id, cell_type)");
                database.execSQL("CREATE INDEX idx_category_rank ON v30_category_list (category, cate_behot_time DESC)");
                database.execSQL("CREATE INDEX idx_max_behot ON v30_article ( max_behot_time DESC)");
                database.execSQL("CREATE TABLE v30_essay ( _id INTEGER PRIMARY KEY AUTOINCREMENT, key VARCHAR NOT NULL, item_id INTEGER NOT NULL, group_item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, tag VARCHAR, level INTEGER NOT NULL DEFAULT 0, behot_time INTEGER, share_url VARCHAR, digg_count INTEGER, bury_count INTEGER, repin_count INTEGER, comment_count INTEGER , user_digg INTEGER, user_bury INTEGER,user_repin INTEGER,user_repin_time INTEGER, content TEXT, create_time INTEGER, large_image TEXT, middle_image TEXT, god_comments TEXT, group_flags INTERGER NOT NULL DEFAULT 0, display_type INTERGER NOT NULL DEFAULT 0, stats_timestamp INTEGER NOT NULL DEFAULT 0, user_dislike INTEGER NOT NULL DEFAULT 0, max_behot_time INTEGER NOT NULL DEFAULT 0, read_timestamp INTEGER NOT NULL DEFAULT 0 )");
                database.execSQL("CREATE TABLE city (name VARCHAR NOT NULL, pinyin VARCHAR NOT NULL )");
                database.execSQL("CREATE INDEX idx_essay ON v30_essay (item_id)");
                database.execSQL("CREATE INDEX idx_essay_time ON v30_essay (behot_time DESC)");
                database.execSQL("CREATE TABLE item_action (item_id INTEGER NOT NULL, group_item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, action INTEGER NOT NULL, timestamp INTEGER NOT NULL,  PRIMARY KEY (item_id, group_item_id, action) );");
                database.execSQL("CREATE TABLE item_action_v3 (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, target_type INTEGER NOT NULL, action VARCHAR NOT NULL, timestamp INTEGER NOT NULL, extra_data TEXT NOT NULL );");
                database.execSQL("CREATE INDEX idx_action_time ON item_action (timestamp)");
                database.execSQL("CREATE TABLE article_category (category VARCHAR NOT NULL, last_refresh_time INTEGER NOT NULL DEFAULT 0, last_loadmore_time INTEGER NOT NULL DEFAULT 0, top_time INTEGER NOT NULL DEFAULT 0, bottom_time INTEGER NOT NULL DEFAULT 0  )");
                database.execSQL("CREATE TABLE update_list_meta ( user_id INTEGER PRIMARY KEY, top_cursor INTEGER NOT NULL, bottom_cursor INTEGER NOT NULL, refresh_time INTEGER NOT NULL )");
                database.execSQL("CREATE TABLE update_item ( user_id INTEGER NOT NULL DEFAULT 0, update_id INTEGER NOT NULL, cursor INTEGER NOT NULL, create_time INTEGER NOT NULL, flags INTEGER NOT NULL, reason VARCHAR, item_json TEXT, refresh_time INTEGER NOT NULL DEFAULT 0 )");
                database.execSQL("CREATE TABLE forum_item ( id INTEGER PRIMARY KEY, name VARCHAR NOT NULL, extra TEXT, fresh_time INTEGER NOT NULL DEFAULT 0 )");
                database.execSQL("CREATE TABLE IF NOT EXISTS impression (key_name VARCHAR, list_type INTEGER NOT NULL DEFAULT 0, session_id INTEGER NOT NULL DEFAULT 0, impression TEXT, extra TEXT )");
                database.execSQL(" CREATE TABLE search_word ( id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, search_word VARCHAR, timestamp INTEGER )");
                database.execSQL("CREATE INDEX idx_suggestion_time ON search_word (timestamp DESC)");
                database.execSQL(" CREATE TABLE v27_entry ( id INTEGER PRIMARY KEY, type INTEGER NOT NULL DEFAULT 0, name VARCHAR NOT NULL, description VARCHAR, icon VARCHAR, subscribe_count INTEGER NOT NULL DEFAULT 0, tip_new INTEGER NOT NULL DEFAULT 0, is_subscribe INTEGER NOT NULL DEFAULT 0, wap_url VARCHAR, group_id INTEGER NOT NULL DEFAULT 0, ext_json VARCHAR )");
                database.execSQL(" CREATE TABLE v27_entry_group_meta ( id INTEGER PRIMARY KEY, name VARCHAR NOT NULL, list_order INTEGER NOT NULL DEFAULT 0 )");
                database.execSQL(" CREATE TABLE v27_entry_group ( e_group_id INTEGER NOT NULL, e_entry_id INTEGER NOT NULL, e_list_order INTEGER NOT NULL DEFAULT 0, e_int_value INTEGER, e_str_value VARCHAR, e_time_value INTEGER, e_ext_json VARCHAR,  PRIMARY KEY (e_group_id, e_entry_id) )");
                database.execSQL(" CREATE TABLE misc_kv ( name VARCHAR PRIMARY KEY, int_value INTEGER, str_value VARCHAR, time_value INTEGER, ext_json VARCHAR )");
            } catch (Exception e) {
                Logger.e("DBHelper", "create db exception " + e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            try {
                upgrade(database, oldVersion, newVersion);
            } catch (Exception e) {
                Logger.e("DBHelper", "onUpgrade " + oldVersion + " to " + newVersion + " exception: " + e);
            }
        }

        /**
         * Steps are cumulative: each block runs when oldVersion is below its threshold, so a
         * database at version 10 runs every block from 11 on, in order.
         */
        private void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                database.execSQL("DROP TABLE IF EXISTS detail");
                database.execSQL("DROP TABLE IF EXISTS article");
            }
            if (oldVersion < 11) {
                database.execSQL("DROP TABLE IF EXISTS category");
            }
            if (oldVersion < 12) {
                database.execSQL("CREATE TABLE city (name VARCHAR NOT NULL, pinyin VARCHAR NOT NULL )");
            }
            if (oldVersion < 15) {
                database.execSQL("CREATE TABLE article_category (category VARCHAR NOT NULL, last_refresh_time INTEGER NOT NULL DEFAULT 0, last_loadmore_time INTEGER NOT NULL DEFAULT 0, top_time INTEGER NOT NULL DEFAULT 0, bottom_time INTEGER NOT NULL DEFAULT 0  )");
            }
            if (oldVersion < 22) {
                database.execSQL("CREATE TABLE update_list_meta ( user_id INTEGER PRIMARY KEY, top_cursor INTEGER NOT NULL, bottom_cursor INTEGER NOT NULL, refresh_time INTEGER NOT NULL )");
                database.execSQL("CREATE TABLE update_item ( user_id INTEGER NOT NULL DEFAULT 0, update_id INTEGER NOT NULL, cursor INTEGER NOT NULL, create_time INTEGER NOT NULL, flags INTEGER NOT NULL, reason VARCHAR, item_json TEXT, refresh_time INTEGER NOT NULL DEFAULT 0 )");
            }
            if (oldVersion < 23) {
                database.execSQL("CREATE TABLE IF NOT EXISTS impression (key_name VARCHAR, list_type INTEGER NOT NULL DEFAULT 0, session_id INTEGER NOT NULL DEFAULT 0, impression TEXT, extra TEXT )");
                database.execSQL(" CREATE TABLE search_word ( id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, search_word VARCHAR, timestamp INTEGER )");
                database.execSQL("CREATE INDEX idx_suggestion_time ON search_word (timestamp DESC)");
            }
            // Databases created at 22 or 23 lack reason; older ones got update_item with reason
            // from the step below 22.
            if (oldVersion < 24 && oldVersion >= 22) {
                database.execSQL("ALTER TABLE update_item ADD COLUMN reason VARCHAR");
            }
            if (oldVersion < 25) {
                database.execSQL("DROP TABLE IF EXISTS essay");
                database.execSQL("DROP TABLE IF EXISTS image");
                database.execSQL("DROP TABLE IF EXISTS essay_category");
                database.execSQL("DROP TABLE IF EXISTS image_category");
                database.execSQL("DROP TABLE IF EXISTS info_article");
                database.execSQL("DROP TABLE IF EXISTS info_essay");
                database.execSQL("DROP TABLE IF EXISTS info_detail");
                database.execSQL("DROP TABLE IF EXISTS info_category_list");
                database.execSQL("DROP TABLE IF EXISTS info_category_refresh");
                database.execSQL("DROP TABLE IF EXISTS info_entry");
                database.execSQL("DROP TABLE IF EXISTS info_group_entry");
                database.execSQL("DROP TABLE IF EXISTS info_city_entry");
                database.execSQL("DROP TABLE IF EXISTS tag_list");
            }
            if (oldVersion < 27) {
                database.execSQL(" CREATE TABLE v27_entry ( id INTEGER PRIMARY KEY, type INTEGER NOT NULL DEFAULT 0, name VARCHAR NOT NULL, description VARCHAR, icon VARCHAR, subscribe_count INTEGER NOT NULL DEFAULT 0, tip_new INTEGER NOT NULL DEFAULT 0, is_subscribe INTEGER NOT NULL DEFAULT 0, wap_url VARCHAR, group_id INTEGER NOT NULL DEFAULT 0, ext_json VARCHAR )");
                database.execSQL(" CREATE TABLE v27_entry_group_meta ( id INTEGER PRIMARY KEY, name VARCHAR NOT NULL, list_order INTEGER NOT NULL DEFAULT 0 )");
                database.execSQL(" CREATE TABLE v27_entry_group ( e_group_id INTEGER NOT NULL, e_entry_id INTEGER NOT NULL, e_list_order INTEGER NOT NULL DEFAULT 0, e_int_value INTEGER, e_str_value VARCHAR, e_time_value INTEGER, e_ext_json VARCHAR,  PRIMARY KEY (e_group_id, e_entry_id) )");
                database.execSQL(" CREATE TABLE misc_kv ( name VARCHAR PRIMARY KEY, int_value INTEGER, str_value VARCHAR, time_value INTEGER, ext_json VARCHAR )");
                database.execSQL("CREATE TABLE item_action_v3 (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, target_type INTEGER NOT NULL, action VARCHAR NOT NULL, timestamp INTEGER NOT NULL, extra_data TEXT NOT NULL );");
            }
            if (oldVersion < 29) {
                database.execSQL("CREATE TABLE forum_item ( id INTEGER PRIMARY KEY, name VARCHAR NOT NULL, extra TEXT, fresh_time INTEGER NOT NULL DEFAULT 0 )");
            }
            // Below 31 the v30 tables and both action tables are created empty, after dropping
            // new_article, new_detail, v25_essay, category_list and the old action tables; cached
            // articles, details, essays and cells are not carried over.
            if (oldVersion < 31) {
                Logger.w("DBHelper", "upgrade v30");
                database.execSQL("DROP TABLE IF EXISTS new_article");
                database.execSQL("CREATE TABLE v30_article ( _id INTEGER PRIMARY KEY AUTOINCREMENT, key VARCHAR NOT NULL, item_id INTEGER NOT NULL, group_item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, tag VARCHAR, level INTEGER NOT NULL DEFAULT 0, behot_time INTEGER NOT NULL, share_url VARCHAR, digg_count INTEGER NOT NULL, bury_count INTEGER NOT NULL, repin_count INTEGER NOT NULL, comment_count INTEGER NOT NULL, user_digg INTEGER, user_bury INTEGER, user_repin INTEGER, user_repin_time INTEGER, source VARCHAR, title VARCHAR, url VARCHAR, city VARCHAR, keywords VARCHAR, publish_time INTEGER, hot INTEGER NOT NULL DEFAULT 0, tip INTEGER NOT NULL DEFAULT 0, has_image INTEGER NOT NULL DEFAULT 0, has_video INTEGER NOT NULL DEFAULT 0, abstract TEXT, image_list TEXT, comment_json TEXT, large_image_json TEXT, middle_image_json TEXT, group_type INTEGER NOT NULL DEFAULT 0, subject_label VARCHAR, item_version INTEGER NOT NULL DEFAULT 0, subject_group_id INTEGER NOT NULL DEFAULT 0, article_type INTEGER NOT NULL DEFAULT 0, article_sub_type INTEGER NOT NULL DEFAULT 0, article_url VARCHAR, article_alt_url VARCHAR, display_url VARCHAR, display_title VARCHAR, preload_web INTEGER NOT NULL DEFAULT 0, ban_comment INTEGER NOT NULL DEFAULT 0, natant_level INTEGER NOT NULL DEFAULT 0,group_flags INTEGER NOT NULL DEFAULT 0,tc_head_text TEXT, open_url VARCHAR, read_timestamp INTEGER, web_type_loadtime INTEGER NOT NULL DEFAULT 0, web_tc_loadtime INTEGER NOT NULL DEFAULT 0, stats_timestamp INTEGER, from_stream INTEGER NOT NULL DEFAULT 0, max_behot_time INTEGER NOT NULL DEFAULT 0, user_dislike INTEGER NOT NULL DEFAULT 0, user_dislike_time INTEGER NOT NULL DEFAULT 0, flag_dislike INTEGER NOT NULL DEFAULT 0, flag_repin INTEGER NOT NULL DEFAULT 0, flag_digg INTEGER NOT NULL DEFAULT 0, user_digg_time INTEGER NOT NULL DEFAULT 0, ext_json TEXT )");
                database.execSQL("CREATE INDEX idx_stream ON v30_article (item_id, group_item_id)");
                database.execSQL("CREATE INDEX idx_stream_rank ON v30_article (behot_time DESC)");
                database.execSQL("CREATE INDEX idx_max_behot ON v30_article ( max_behot_time DESC)");
                database.execSQL("DROP TABLE IF EXISTS new_detail");
                database.execSQL(" CREATE TABLE v30_detail ( _id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL DEFAULT 0, item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, content TEXT, timestamp INTEGER, expire_seconds INTEGER, cache_token VARCHAR, image_detail TEXT, thumb_image TEXT )");
                database.execSQL("DROP TABLE IF EXISTS v25_essay");
                database.execSQL("CREATE TABLE v30_essay ( _id INTEGER PRIMARY KEY AUTOINCREMENT, key VARCHAR NOT NULL, item_id INTEGER NOT NULL, group_item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, tag VARCHAR, level INTEGER NOT NULL DEFAULT 0, behot_time INTEGER, share_url VARCHAR, digg_count INTEGER, bury_count INTEGER, repin_count INTEGER, comment_count INTEGER , user_digg INTEGER, user_bury INTEGER,user_repin INTEGER,user_repin_time INTEGER, content TEXT, create_time INTEGER, large_image TEXT, middle_image TEXT, god_comments TEXT, group_flags INTERGER NOT NULL DEFAULT 0, display_type INTERGER NOT NULL DEFAULT 0, stats_timestamp INTEGER NOT NULL DEFAULT 0, user_dislike INTEGER NOT NULL DEFAULT 0, max_behot_time INTEGER NOT NULL DEFAULT 0, read_timestamp INTEGER NOT NULL DEFAULT 0 )");
                database.execSQL("CREATE INDEX idx_essay ON v30_essay (item_id)");
                database.execSQL("CREATE INDEX idx_essay_time ON v30_essay (behot_time DESC)");
                database.execSQL("DROP TABLE IF EXISTS category_list");
                database.execSQL("CREATE TABLE v30_category_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, category VARCHAR NOT NULL, cell_id VARCHAR NOT NULL, cell_type INTEGER NOT NULL DEFAULT -1, cell_data TEXT, ad_id INTEGER DEFAULT 0, cate_behot_time INTEGER NOT NULL DEFAULT 0 )");
                database.execSQL("CREATE INDEX idx_category ON v30_category_list (category, cell_id, cell_type)");
                database.execSQL("CREATE INDEX idx_category_rank ON v30_category_list (category, cate_behot_time DESC)");
                database.execSQL("DROP TABLE IF EXISTS item_action");
                database.execSQL("CREATE TABLE item_action (item_id INTEGER NOT NULL, group_item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, action INTEGER NOT NULL, timestamp INTEGER NOT NULL,  PRIMARY KEY (item_id, group_item_id, action) );");
                database.execSQL("CREATE INDEX idx_action_time ON item_action (timestamp)");
                database.execSQL("DROP TABLE IF EXISTS item_action_v3");
                database.execSQL("CREATE TABLE item_action_v3 (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, item_id INTEGER NOT NULL DEFAULT 0, aggr_type INTEGER NOT NULL DEFAULT 0, target_type INTEGER NOT NULL, action VARCHAR NOT NULL, timestamp INTEGER NOT NULL, extra_data TEXT NOT NULL );");
                try {
                    // article_category exists from version 15 on; its stored ranges are cleared
                    // because the category cells they described are gone.
                    if (oldVersion >= 15) {
                        database.delete("article_category", null, null);
                    }
                } catch (Exception e) {
                    Logger.w("DBHelper", "upgrade v30 exception " + oldVersion + " : " + e);
                }
            }
        }
    }

}

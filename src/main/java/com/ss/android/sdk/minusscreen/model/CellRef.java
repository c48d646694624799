/*
 * Holds one entry of a feed list and fills it from JSON, either freshly received (isNetworkData
 * true) or in a stored form where nested objects and arrays arrive as strings that must be parsed
 * again. A caller builds a CellRef with a cell type and then calls the extract method for that
 * type. Each extractor checks the type, copies values onto public fields and mirrors many of them
 * into extraData through putExtra, so extraData grows into one JSON object text. Type 17 cells
 * gather child entries into lists, while other types carry a single payload object. Accessors then
 * derive ids, list types, flag bits and ad expiry from those fields, and equals and hashCode rely
 * only on cellType plus cellKey.
 */
package com.ss.android.sdk.minusscreen.model;

import android.text.TextUtils;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.data.UserInfo;
import com.ss.android.sdk.minusscreen.model.ad.AdData;
import com.ss.android.sdk.minusscreen.model.comment.CardModel;
import com.ss.android.sdk.minusscreen.model.comment.Comment;
import com.ss.android.sdk.minusscreen.model.comment.FilterWord;
import com.ss.android.sdk.minusscreen.model.comment.Panel;
import com.ss.android.sdk.minusscreen.model.comment.SourceInfo;
import com.ss.android.sdk.minusscreen.model.forum.Forum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellRef {
    /**
     * Not sorted, so isKnownCellType scans it linearly. Arrays.binarySearch would give wrong
     * answers on this array.
     */
    public static int[] CELL_TYPE_ALL = {0, 3, 17, 9, 10, 1, 25, 27};
    // kept sorted, searched with Arrays.binarySearch
    public static int[] CELL_TYPE_SORTED = {10, 16, 17, 25, 27, 30};
    /**
     * Static fields initialize in source order, so CELL_TYPE_SORTED already exists here and this
     * becomes "10,16,17,25,27,30". If this line moved above that array, joinIds would receive null
     * and return "".
     */
    public static String CELL_TYPE_SORTED_STR = joinIds(CellRef.CELL_TYPE_SORTED);
    /**
     * Chooses which extractor accepts the cell and which payload field is read. Most extractors
     * return false when the type does not match.
     */
    public int cellType;
    /**
     * Together with cellType, this is the only input to equals and hashCode, so changing it while
     * the cell is held in a hash set or used as a map key breaks lookups. Extractors build it as
     * "<group or card id>-<itemKey>", or as the bare ad id for ad cells.
     */
    public String cellKey;
    public String itemKey;
    public long behotTime;
    /** The item's publish time in seconds. */
    public long publishTime;
    /** Whether a card keeps its bottom padding when the list would hide it. */
    public boolean showBottomPadding;
    public String logExtra;
    public String actionExtra;
    /**
     * Replaced only when extractFilterWords finds a non-empty array. An absent or empty array
     * leaves the earlier words in place.
     */
    public final List<FilterWord> filterWords = new ArrayList<>();
    /**
     * extractFilterWords sets this to true whenever the JSON has no show_dislike key, so the false
     * default only survives on cells that never pass through that method.
     */
    public boolean showDislike = false;
    public long readTimestamp;
    public boolean selected;
    /**
     * -1 means the JSON had no video_style key, because extractVideoStyle resets it to -1 in that
     * case. isVideoStyle counts 2 through 8 as video.
     */
    public int videoStyle = -1;
    public boolean stick;
    public int stickStyle;
    public String stickLabel;
    /**
     * 11 is 8 + 2 + 1, so by default bits 1, 2 and 8 are set and bit 4 is clear. extractCellFlag
     * overwrites the value only when a cell_flag key is present.
     */
    public int cellFlag = 11;
    public boolean shown;
    public long showTime;
    /**
     * Payload slots. Each extractor fills the one that matches its cell type, and getItem exposes
     * only article (type 0) and threadItem (type 3).
     */
    public Article article;
    public ArticleCard threadItem;
    public FeedItemType feedItem;
    public SourceInfo ugcItem;
    public AppDownloadCard appAd;
    public PhoneCallCard actionAd;
    public ProductCard lbsAd;
    public long userRepinTime;
    public String label;
    public int labelStyle;
    public int tip;
    public int[] extraTypes;
    public int[] extraIds;
    public long itemId;
    public int adMode;
    public String adLabel;
    public String source;
    public List<String> adTrackUrls;
    public String categoryName;
    public List<String> adClickTrackUrls;
    /**
     * Stays -1 until extractAppAd accepts an ad and records its display_type.
     */
    public int displayType = -1;
    /**
     * Both values are in seconds and are combined by updateExpired. adFetchTime is the local clock
     * at parse time for network data, or the stored ad_fetch_time otherwise.
     */
    public long expireSeconds = 0L;
    public long adFetchTime = 0L;
    public boolean adHasExpire = false;
    /**
     * Holds a JSON object text. putExtra parses and rewrites it on every call, and several
     * extractors replace it outright with the whole input JSON, which discards any extras written
     * before that point.
     */
    public String extraData;
    public long sortTime;
    public boolean deleted = false;
    public long cardId;
    public int cardStyle;
    public long mediaId;
    public String cardTitle;
    public String titlePrefix;
    public String cardLabel;
    public int cardLabelStyle;
    public String url;
    public String iconUrl;
    public String nightIconUrl;
    public boolean hasShowMore = false;
    public String showMoreUrl = "";
    public String showMoreTitle = "";
    /**
     * Only the single-argument constructor creates these lists. The Article and ArticleCard
     * constructors leave them null, which is why hasAnyChildItems and hasSubCells check for null.
     */
    public List<CellRef> subCells;
    public List<ChannelItem> categories;
    public List<MediaAccount> pgcItems;
    public List<UserInfo> users;
    public List<Forum> forums;
    public List<Comment> dongtaiItems;
    public List<AdData> games;
    public List<CardModel> cardCommons;
    public ImageInfo sourceIcon;
    public ImageInfo sourceIconNight;
    public AdData game;
    public Panel templateItem;
    public String infoDesc;
    // List-only state: pendingFlag hides the divider before a separator cell (-1); a separator
    // with hasFlag shows the "over a day old" text, otherwise the time read at interactTime.
    public boolean pendingFlag;
    public boolean hasFlag;
    public long interactTime;

    /**
     * The other two-argument constructor delegates here. This is the only path that sets cellKey
     * and itemKey to "" and creates empty child lists.
     */
    public CellRef(int cellType) {
        this.cellType = cellType;
        this.feedItem = null;
        this.cellKey = "";
        this.article = null;
        this.itemKey = "";
        this.subCells = new ArrayList();
        this.categories = new ArrayList();
        this.forums = new ArrayList();
        this.dongtaiItems = new ArrayList();
        this.pgcItems = new ArrayList();
        this.users = new ArrayList();
        this.games = new ArrayList();
        this.cardCommons = new ArrayList();
    }

    /**
     * Delegates first, so the lists exist before itemKey and behotTime overwrite the defaults.
     */
    public CellRef(int cellType, String itemKey, long behotTime) {
        this(cellType);
        this.itemKey = itemKey;
        this.behotTime = behotTime;
    }

    /**
     * Wraps an already parsed Article as a type-0 cell; article must be non-null because its
     * fields are read straight away. Values from mListFields are copied only when that object
     * exists, and the child lists stay null. For example, mGroupId 42 with itemKey "a" gives
     * cellKey "42-a".
     */
    public CellRef(String itemKey, long behotTime, Article article) {
        this.cellType = 0;
        this.itemKey = itemKey;
        this.behotTime = behotTime;
        this.userRepinTime = article.mUserRepinTime;
        this.cellKey = article.mGroupId + "-" + itemKey;
        this.article = article;
        if (article.mListFields != null) {
            this.tip = article.mListFields.tip;
            this.itemId = article.mListFields.adId;
            this.adLabel = article.mListFields.adLabel;
            this.adTrackUrls = article.mListFields.adTrackUrls;
            this.source = article.mListFields.source;
            this.adClickTrackUrls = article.mListFields.adClickTrackUrls;
            this.categoryName = article.mListFields.categoryName;
            this.extraTypes = article.mListFields.extraTypes;
            this.extraIds = article.mListFields.extraIds;
            this.sortTime = article.mListFields.sortTime;
            this.label = article.mListFields.label;
            this.labelStyle = article.mListFields.labelStyle;
        }
        this.threadItem = null;
    }

    /**
     * Thread counterpart of the Article constructor. It fixes the type at 3, derives cellKey from
     * the card's group id, and takes label text and style from the card's label when one is
     * present.
     */
    public CellRef(String itemKey, long behotTime, ArticleCard threadItem) {
        this.cellType = 3;
        this.itemKey = itemKey;
        this.behotTime = behotTime;
        this.userRepinTime = threadItem.mUserRepinTime;
        this.cellKey = threadItem.mGroupId + "-" + itemKey;
        this.threadItem = threadItem;
        if (threadItem.label != null) {
            this.label = threadItem.label.text;
            this.labelStyle = threadItem.label.style;
        }
        this.article = null;
    }

    /**
     * Accepts type 0 cells, which take the article as their own payload, and type 17 cells, which
     * receive a new sub cell appended to subCells. A missing or non-positive group_id rejects the
     * data before anything is written. A JSONException, for example from malformed ad_data,
     * returns false even though some fields may already be assigned.
     */
    public static boolean extractArticle(CellRef cell, JSONObject data) {
        if (cell == null || data == null) {
            return false;
        } else if (cell.cellType != 17 && cell.cellType != 0) {
            return false;
        } else {
            try {
                long groupId = data.optLong("group_id");
                long itemId = data.optLong("item_id");
                int aggrType = data.optInt("aggr_type");
                // optLong yields 0 when group_id is absent or not numeric, so such data is
                // rejected here.
                if (groupId <= 0) {
                    return false;
                }
                Article model = new Article(groupId, itemId, aggrType);
                model.extractFields(data);
                if (cell.cellType == 17) {
                    // The sub cell is built through the Article constructor, so its child lists
                    // stay null. Its extras accumulate in the sub cell's own extraData, not in the
                    // card's.
                    CellRef subCell = new CellRef(cell.itemKey, model.mBehotTime, model);
                    extractSourceIcons(subCell, data, true);
                    extractFilterWords(subCell, data, true);
                    extractIsStick(subCell, data);
                    extractVideoStyle(subCell, data);
                    extractTip(subCell, data);
                    extractReadTimestamp(subCell, data);
                    extractCellFlag(subCell, data, true);
                    subCell.logExtra = data.optString("log_extra");
                    subCell.actionExtra = data.optString("action_extra");
                    subCell.infoDesc = data.optString("info_desc");
                    putExtra(subCell, "action_extra", subCell.actionExtra);
                    putExtra(subCell, "log_extra", subCell.logExtra);
                    putExtra(subCell, "info_desc", subCell.infoDesc);
                    // Runs after extractReadTimestamp so that the model sees the read time parsed
                    // from this same JSON.
                    model.mReadTimestamp = subCell.readTimestamp;
                    cell.subCells.add(subCell);
                } else {
                    extractSourceIcons(cell, data, true);
                    extractFilterWords(cell, data, true);
                    extractIsStick(cell, data);
                    extractVideoStyle(cell, data);
                    extractStickStyle(cell, data);
                    extractStickLabel(cell, data);
                    extractTip(cell, data);
                    // The type-0 path repeats the constructor's copying from mListFields, because
                    // this cell was created without an article.
                    cell.article = model;
                    cell.cellKey = model.mGroupId + "-" + cell.itemKey;
                    cell.userRepinTime = model.mUserRepinTime;
                    if (model.mListFields != null) {
                        cell.tip = model.mListFields.tip;
                        cell.itemId = model.mListFields.adId;
                        cell.adLabel = model.mListFields.adLabel;
                        cell.adTrackUrls = model.mListFields.adTrackUrls;
                        cell.source = model.mListFields.source;
                        cell.adClickTrackUrls = model.mListFields.adClickTrackUrls;
                        cell.categoryName = model.mListFields.categoryName;
                        cell.extraTypes = model.mListFields.extraTypes;
                        cell.extraIds = model.mListFields.extraIds;
                        cell.sortTime = model.mListFields.sortTime;
                        cell.label = model.mListFields.label;
                        cell.labelStyle = model.mListFields.labelStyle;
                    }
                    // ad_data arrives as a string and is parsed, then passed to extractAd as
                    // network data. With cellType 0, the app or action extractor stores it back as
                    // the ad_data extra and sets adMode to 3. Its boolean result is ignored, so an
                    // unusable ad still leaves a valid article cell.
                    String adData = data.optString("ad_data");
                    if (!StringUtils.isEmpty(adData)) {
                        extractAd(cell, new JSONObject(adData), true);
                    }
                    extractCellFlag(cell, data, true);
                    // optString returns "" for absent keys. These three fields and their extras
                    // are therefore always written on this path, even when empty.
                    cell.logExtra = data.optString("log_extra");
                    cell.actionExtra = data.optString("action_extra");
                    cell.infoDesc = data.optString("info_desc");
                    putExtra(cell, "action_extra", cell.actionExtra);
                    putExtra(cell, "log_extra", cell.logExtra);
                    putExtra(cell, "info_desc", cell.infoDesc);
                }
                return true;
            } catch (JSONException e) {
                Logger.e("CellRef", "exception in extractArticle : " + e.toString());
                return false;
            }
        }
    }

    /**
     * Unlike extractArticle, there is no try block and no aggr_type. The card parses itself from
     * the same JSON, and its label, when present, overrides the cell's label fields.
     */
    public static boolean extractThread(CellRef cell, JSONObject data) {
        if (cell == null || data == null) {
            return false;
        }
        if (cell.cellType != 3) {
            return false;
        }
        long groupId = data.optLong("group_id");
        if (groupId <= 0) {
            return false;
        }
        extractFilterWords(cell, data, true);
        extractIsStick(cell, data);
        extractStickStyle(cell, data);
        extractStickLabel(cell, data);
        ArticleCard card = new ArticleCard(groupId);
        card.extractFields(data);
        cell.threadItem = card;
        cell.cellKey = card.mGroupId + "-" + cell.itemKey;
        cell.userRepinTime = card.mUserRepinTime;
        if (card.label != null) {
            cell.label = card.label.text;
            cell.labelStyle = card.label.style;
        }
        return true;
    }

    /**
     * Only type 25 cells are accepted. cellKey, behotTime, the stick fields and extraData are all
     * written before the Panel is validated, so a false return from the validity check still
     * leaves the cell partly changed.
     */
    public static boolean extractTemplate(CellRef cell, JSONObject json) {
        if (cell == null || json == null) {
            return false;
        }
        if (!cell.isTemplateCell()) {
            return false;
        }
        cell.cardId = json.optLong("id");
        if (cell.cardId <= 0) {
            return false;
        }
        cell.cellKey = cell.cardId + "-" + cell.itemKey;
        cell.behotTime = json.optLong("behot_time");
        extractStickStyle(cell, json);
        extractStickLabel(cell, json);
        cell.extraData = json.toString();
        Panel panelItem = new Panel();
        panelItem.parseFields(json);
        if (!panelItem.isValid()) {
            return false;
        }
        cell.templateItem = panelItem;
        return true;
    }

    /**
     * Fills a type 17 card from an object whose "data" array holds the child entries. The card
     * needs a non-empty array and a positive id. Each child is routed by its type into subCells or
     * one of the child lists, and the card's own dislike, stick and flag values are read last.
     */
    public static boolean extractCard(CellRef cell, JSONObject data, boolean isNetworkData) {
        try {
            JSONObject obj;
            if (cell == null || data == null) {
                return false;
            }
            if (cell.cellType != 17) {
                return false;
            }
            JSONArray cells = data.optJSONArray("data");
            if (cells == null || cells.length() <= 0) {
                return false;
            }
            cell.cardId = data.optLong("id");
            if (cell.cardId <= 0) {
                return false;
            }
            cell.cellKey = cell.cardId + "-" + cell.itemKey;
            // stickStyle is read further down with plain optInt, so it becomes 0, not -1, when the
            // key is absent, unlike extractStickStyle.
            cell.behotTime = data.optLong("behot_time");
            cell.cardTitle = data.optString("card_title");
            cell.titlePrefix = data.optString("title_prefix");
            cell.cardLabel = data.optString("card_label");
            cell.cardLabelStyle = data.optInt("card_label_style");
            cell.iconUrl = data.optString("icon_url");
            cell.url = data.optString("url");
            cell.nightIconUrl = data.optString("night_icon_url");
            cell.cardStyle = data.optInt("card_style");
            cell.mediaId = data.optLong("media_id");
            cell.stickStyle = data.optInt("stick_style");
            // extraData is reset to the whole card JSON here. The extras written later by this
            // method are then layered on top of that text.
            cell.extraData = data.toString();
            JSONObject moreInfo = data.optJSONObject("show_more");
            // A show-more link is kept only when both url and title are non-empty. Otherwise
            // hasShowMore is false and the previous url and title stay as they were.
            if (moreInfo == null) {
                cell.hasShowMore = false;
            } else {
                String moreUrl = moreInfo.optString("url");
                String moreTitle = moreInfo.optString("title");
                if (StringUtils.isEmpty(moreTitle) || StringUtils.isEmpty(moreUrl)) {
                    cell.hasShowMore = false;
                } else {
                    cell.hasShowMore = true;
                    cell.showMoreTitle = moreTitle;
                    cell.showMoreUrl = moreUrl;
                }
            }
            for (int i = 0; i < cells.length(); i++) {
                obj = cells.optJSONObject(i);
                // Without cell_type, the child's type is inferred from is_ad: any positive value
                // gives 1, otherwise 0. For example, {"is_ad":1} becomes type 1, which the
                // dispatch below does not handle, so it is skipped.
                int cellType = obj.optInt("cell_type", -1);
                if (cellType == -1) {
                    boolean isAd;
                    if (obj.optInt("is_ad", 0) > 0) {
                        isAd = true;
                    } else {
                        isAd = false;
                    }
                    if (isAd) {
                        cellType = 1;
                    } else {
                        cellType = 0;
                    }
                }
                // Types not listed here are ignored, and each child extractor's result is
                // discarded. A bad child is simply left out, and the card's outcome depends only
                // on what ended up in the lists.
                if (cellType == 0) {
                    extractArticle(cell, obj);
                } else if (cellType == 18) {
                    extractCategory(cell, obj);
                } else if (cellType == 13) {
                    extractPgc(cell, obj);
                } else if (cellType == 19) {
                    extractUser(cell, obj);
                } else if (cellType == 23) {
                    extractForum(cell, obj);
                } else if (cellType == 24) {
                    extractDongtai(cell, obj);
                } else if (cellType == 27) {
                    extractGame(cell, obj, isNetworkData);
                } else if (cellType == 31) {
                    extractCardCommon(cell, obj);
                }
            }
            // Written after the loop, so the id is stored as a string in the card's extraData
            // alongside the raw card JSON.
            putExtra(cell, "id", String.valueOf(cell.cardId));
            extractFilterWords(cell, data, isNetworkData);
            extractIsStick(cell, data);
            extractCellFlag(cell, data, isNetworkData);
            // Any collected game makes the card return false. Otherwise the card is accepted only
            // if at least one child list or subCells gained an entry.
            return cell.isGames() ? false : cell.hasAnyChildItems();
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractCard : " + e.toString());
            return false;
        }
    }

    /**
     * read_time_stamp is read as text and parsed with Long.valueOf, matching setReadTimestamp,
     * which stores it as a string. An absent or empty value leaves readTimestamp unchanged.
     */
    private static boolean extractReadTimestamp(CellRef cell, JSONObject data) {
        if (cell == null || data == null) {
            return false;
        }
        if (data.has("read_time_stamp")) {
            String readLaterTime = data.optString("read_time_stamp");
            if (!StringUtils.isEmpty(readLaterTime)) {
                cell.readTimestamp = Long.valueOf(readLaterTime).longValue();
            }
        }
        return true;
    }

    /**
     * Unlike extractArticle, which always assigns the optString result, this overwrites infoDesc
     * only with a non-empty value.
     */
    private static boolean extractInfoDesc(CellRef cell, JSONObject data) {
        if (cell == null || data == null) {
            return false;
        }
        if (data.has("info_desc")) {
            String infoDesc = data.optString("info_desc");
            if (!StringUtils.isEmpty(infoDesc)) {
                cell.infoDesc = infoDesc;
                putExtra(cell, "info_desc", infoDesc);
            }
        }
        return true;
    }

    /**
     * For stored data the flag is not written back into extraData. Only network data adds the
     * cell_flag extra.
     */
    private static void extractCellFlag(CellRef cell, JSONObject data, boolean isNetworkData) {
        if (cell == null || data == null) {
            return;
        }
        if (!data.has("cell_flag")) {
            return;
        }
        cell.cellFlag = data.optInt("cell_flag", 11);
        if (isNetworkData) {
            putExtra(cell, "cell_flag", cell.cellFlag);
        }
    }

    /**
     * Both icons are cleared first, so a key missing from this JSON leaves its icon null. Network
     * data must hold a real object, because getJSONObject throws otherwise. Stored data holds a
     * string that is parsed into an object. Any JSONException returns false and leaves only the
     * icons parsed so far.
     */
    private static boolean extractSourceIcons(CellRef cell, JSONObject jsonObject, boolean isNetworkData) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        cell.sourceIcon = null;
        cell.sourceIconNight = null;
        try {
            JSONObject icon = null;
            if (jsonObject.has("source_icon")) {
                if (isNetworkData) {
                    icon = jsonObject.getJSONObject("source_icon");
                } else {
                    icon = new JSONObject(jsonObject.optString("source_icon"));
                }
                cell.sourceIcon = ImageInfo.fromJson(icon, false);
                putExtra(cell, "source_icon", icon.toString());
            }
            if (jsonObject.has("source_icon_night")) {
                if (isNetworkData) {
                    icon = jsonObject.getJSONObject("source_icon_night");
                } else {
                    icon = new JSONObject(jsonObject.optString("source_icon_night"));
                }
                cell.sourceIconNight = ImageInfo.fromJson(icon, false);
                putExtra(cell, "source_icon_night", icon.toString());
                return true;
            }
            return true;
        } catch (JSONException e) {
            Logger.e("CellRef", "exception in extractSourceIcon : " + e.toString());
            return false;
        }
    }

    /**
     * When the key is absent, videoStyle is reset to -1 and no extra is written, so an earlier
     * value is not kept.
     */
    private static boolean extractVideoStyle(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("video_style")) {
            cell.videoStyle = jsonObject.optInt("video_style");
            putExtra(cell, "video_style", cell.videoStyle);
        } else {
            cell.videoStyle = -1;
        }
        return true;
    }

    /**
     * Resets to -1 when stick_style is absent, so the stickStyle read by extractCard (0 when
     * absent) is replaced if a later call runs this.
     */
    private static boolean extractStickStyle(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("stick_style")) {
            cell.stickStyle = jsonObject.optInt("stick_style");
            putExtra(cell, "stick_style", cell.stickStyle);
        } else {
            cell.stickStyle = -1;
        }
        return true;
    }

    /**
     * Missing keys give an empty label, never null, once this method has run.
     */
    private static boolean extractStickLabel(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("stick_label")) {
            cell.stickLabel = jsonObject.optString("stick_label", "");
            putExtra(cell, "stick_label", cell.stickLabel);
        } else {
            cell.stickLabel = "";
        }
        return true;
    }

    /**
     * Absent is_stick clears the flag instead of keeping a previous value.
     */
    private static boolean extractIsStick(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("is_stick")) {
            cell.stick = jsonObject.optBoolean("is_stick");
            putExtra(cell, "is_stick", cell.stick);
        } else {
            cell.stick = false;
        }
        return true;
    }

    /**
     * Overwrites tip only when present. Otherwise a value copied from the article's list fields
     * stays.
     */
    private static boolean extractTip(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("tip")) {
            cell.tip = jsonObject.optInt("tip");
            putExtra(cell, "tip", cell.tip);
        }
        return true;
    }

    private static boolean extractAdLabel(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("ad_label")) {
            cell.adLabel = jsonObject.optString("ad_label");
            putExtra(cell, "ad_label", cell.adLabel);
        }
        return true;
    }

    /**
     * The field gets the parsed list, while extraData keeps the original string, so a stored copy
     * can be parsed the same way again.
     */
    private static boolean extractAdTrackUrls(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("ad_track_url")) {
            String trackUrls = jsonObject.optString("ad_track_url");
            cell.adTrackUrls = ArticleAd.parseUrlList(trackUrls);
            putExtra(cell, "ad_track_url", trackUrls);
        }
        return true;
    }

    private static boolean extractAdClickTrackUrls(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("ad_click_track_url")) {
            String trackUrls = jsonObject.optString("ad_click_track_url");
            cell.adClickTrackUrls = ArticleAd.parseUrlList(trackUrls);
            putExtra(cell, "ad_click_track_url", trackUrls);
        }
        return true;
    }

    /**
     * label and label_style each change only when their own key exists. One can therefore be
     * updated without the other.
     */
    private static boolean extractLabel(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("label")) {
            cell.label = jsonObject.optString("label");
            putExtra(cell, "label", cell.label);
        }
        return true;
    }

    private static boolean extractLabelStyle(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (jsonObject.has("label_style")) {
            cell.labelStyle = jsonObject.optInt("label_style");
            putExtra(cell, "label_style", cell.labelStyle);
        }
        return true;
    }

    /**
     * Applies the fields shared by all cell types without checking cellType. publishTime and
     * showBottomPadding are read directly and never mirrored into extraData, and they fall back to
     * 0 and false when absent.
     */
    public static boolean extractCommon(CellRef cell, JSONObject jsonObject, boolean isNetworkData) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        extractTip(cell, jsonObject);
        extractLabel(cell, jsonObject);
        extractLabelStyle(cell, jsonObject);
        extractAdLabel(cell, jsonObject);
        extractAdTrackUrls(cell, jsonObject);
        extractAdClickTrackUrls(cell, jsonObject);
        extractFilterWords(cell, jsonObject, isNetworkData);
        extractIsStick(cell, jsonObject);
        extractSourceIcons(cell, jsonObject, isNetworkData);
        extractInfoDesc(cell, jsonObject);
        extractVideoStyle(cell, jsonObject);
        extractStickStyle(cell, jsonObject);
        extractStickLabel(cell, jsonObject);
        extractCellFlag(cell, jsonObject, isNetworkData);
        cell.publishTime = jsonObject.optLong("publish_time");
        cell.showBottomPadding = jsonObject.optBoolean("show_bottom_padding");
        return true;
    }

    /**
     * Relies on CELL_TYPE_SORTED staying in ascending order. For example, 25 is found at index 3,
     * while 11 gives a negative insertion point.
     */
    public static boolean containsSortedCellType(int cellType) {
        return Arrays.binarySearch(CELL_TYPE_SORTED, cellType) >= 0;
    }

    /**
     * A linear scan over the unsorted CELL_TYPE_ALL. For example, 1 is found, while 16 is not.
     */
    public static boolean isKnownCellType(int cellType) {
        for (int type : CELL_TYPE_ALL) {
            if (type == cellType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds a non-article cell from JSON in stored form, so every branch passes isNetworkData
     * false. The switch picks the extractor by cellType, and any exception is logged and turned
     * into false.
     */
    public static boolean extractOther(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        try {
            switch (cell.cellType) {
                case 10:
                case 16:
                    return extractAd(cell, jsonObject, false);
                case 17:
                    // The id arrives as text. A value that cannot be parsed is logged and leaves
                    // cardId at its previous value, which is 0 for a fresh cell, so the check
                    // below rejects it.
                    String id = jsonObject.optString("id");
                    try {
                        cell.cardId = Long.valueOf(id).longValue();
                    } catch (Exception e) {
                        Logger.e("CellRef", "exception in extractOtherFromDb : " + e.toString());
                    }
                    if (cell.cardId <= 0) {
                        return false;
                    }
                    return extractCard(cell, jsonObject, false);
                case 25:
                    boolean ret = extractTemplate(cell, jsonObject);
                    if (!ret) {
                        return ret;
                    }
                    // Runs only after extractTemplate succeeded, so templateItem is non-null.
                    // Template html and the last timestamp are stored as string extras.
                    putExtra(cell, "template_html", cell.templateItem.templateHtml);
                    String key = "last_timestamp";
                    long lastTimestamp = cell.templateItem.lastTimestamp;
                    putExtra(cell, key, String.valueOf(lastTimestamp));
                    return ret;
                // Type 27 is never rebuilt here, so extractGame's single-game path is not reached
                // from this method.
                case 27:
                    return false;
                case 30:
                    return extractLbsAd(cell, jsonObject, false);
                default:
                    return false;
            }
        } catch (Exception e2) {
            Logger.e("CellRef", "exception in extractOther" + e2.toString());
            return false;
        }
    }

    /**
     * Dispatches on the ad type that ArticleAd parses from the JSON. Type 1 goes to extractAppAd
     * and type 3 to extractActionAd, and any other value returns false.
     */
    public static boolean extractAd(CellRef cell, JSONObject jsonObject, boolean isNetworkData) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        try {
            boolean ret = false;
            switch (ArticleAd.parseAdType(jsonObject)) {
                case 1:
                    ret = extractAppAd(cell, jsonObject, isNetworkData);
                    break;
                case 3:
                    ret = extractActionAd(cell, jsonObject, isNetworkData);
                    break;
            }
            return ret;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractAd" + e.toString());
            return false;
        }
    }

    /**
     * Serves standalone type 10 cells and ads embedded in type 0 article cells. An unsupported
     * display_type returns false before anything is written, but the icon, filter-word and stick
     * fields are updated before the validity check, so an invalid ad still changes the cell.
     */
    public static boolean extractAppAd(CellRef cell, JSONObject jsonObject, boolean isNetworkData) {
        boolean valid = true;
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 10 && cell.cellType != 0) {
            return false;
        }
        int displayType;
        try {
            displayType = jsonObject.optInt("display_type");
            if (!BaseAdCard.isSupportedType(displayType)) {
                return false;
            }
            AppDownloadCard appAd = new AppDownloadCard(displayType);
            appAd.fromJson(jsonObject);
            extractSourceIcons(cell, jsonObject, isNetworkData);
            extractFilterWords(cell, jsonObject, isNetworkData);
            extractIsStick(cell, jsonObject);
            if (appAd.isValid()) {
                cell.appAd = appAd;
                cell.itemId = jsonObject.optLong("id");
                cell.displayType = displayType;
                if (cell.cellType == 10) {
                    String str = "";
                    if (cell.itemId > 0) {
                        str = String.valueOf(cell.itemId);
                    }
                    // For example, id 0 or a missing id gives an empty cellKey, so all such cells
                    // of type 10 compare equal.
                    cell.cellKey = str;
                    cell.behotTime = jsonObject.optLong("behot_time");
                    cell.logExtra = jsonObject.optString("log_extra");
                    cell.actionExtra = jsonObject.optString("action_extra");
                    // This assignment replaces extraData with the raw ad JSON and drops the extras
                    // written by the icon, filter-word and stick calls above. extractCellFlag then
                    // adds cell_flag to the new text.
                    cell.extraData = jsonObject.toString();
                    extractCellFlag(cell, jsonObject, isNetworkData);
                } else if (cell.cellType == 0) {
                    // The embedded case keeps the article's extraData and adds the ad as one
                    // string extra, which extractArticle parses again later.
                    putExtra(cell, "ad_data", jsonObject.toString());
                    cell.adMode = 3;
                    extractCellFlag(cell, jsonObject, isNetworkData);
                }
            } else {
                valid = false;
            }
            return valid;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractAppAd : " + e.toString());
            return false;
        }
    }

    /**
     * Needs a non-empty itemKey because the standalone form builds its key from it. Type 17 only
     * appends the game to games, which later makes extractCard return false. Type 27 stores the
     * game and reads its own stick, icon and flag values. A JSON object that fails isValidAd still
     * returns true.
     */
    public static boolean extractGame(CellRef cell, JSONObject jsonObject, boolean isNetworkData) {
        if (cell == null || jsonObject == null || StringUtils.isEmpty(cell.itemKey)) {
            return false;
        }
        if (cell.cellType != 17 && cell.cellType != 27) {
            return false;
        }
        try {
            AdData ad = new AdData();
            ad.parseFromJson(jsonObject);
            // an invalid game is skipped, yet still reported as handled
            if (ad.isValidAd()) {
                if (cell.cellType == 17) {
                    cell.games.add(ad);
                } else {
                    cell.game = ad;
                    cell.extraData = jsonObject.toString();
                    // ad.id is appended as text directly to itemKey with no separator, unlike the
                    // "id-itemKey" form used elsewhere.
                    cell.cellKey = cell.itemKey + ad.id;
                    extractSourceIcons(cell, jsonObject, isNetworkData);
                    extractFilterWords(cell, jsonObject, isNetworkData);
                    extractIsStick(cell, jsonObject);
                    extractCellFlag(cell, jsonObject, isNetworkData);
                    extractStickStyle(cell, jsonObject);
                    extractStickLabel(cell, jsonObject);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractGame : " + e.toString());
            return false;
        }
    }

    /**
     * Unlike the other child extractors, this returns false when the parsed model is invalid, and
     * the entry is then not added.
     */
    public static boolean extractCardCommon(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 17) {
            return false;
        }
        try {
            CardModel card = new CardModel();
            card.parseFields(jsonObject);
            if (card.isValid()) {
                cell.cardCommons.add(card);
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractCardCommon : " + e.toString());
            return false;
        }
    }

    /**
     * Mirrors extractAppAd for types 16 and 0, with the same order: support check, side-effect
     * extractors, then the validity test.
     */
    public static boolean extractActionAd(CellRef cell, JSONObject jsonObject, boolean isNetworkData) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 16 && cell.cellType != 0) {
            return false;
        }
        int displayType;
        try {
            displayType = jsonObject.optInt("display_type");
            if (!PhoneCallCard.isSupportedType(displayType)) {
                return false;
            }
            PhoneCallCard phoneCard = new PhoneCallCard(displayType);
            phoneCard.fromJson(jsonObject);
            extractSourceIcons(cell, jsonObject, isNetworkData);
            extractFilterWords(cell, jsonObject, isNetworkData);
            extractIsStick(cell, jsonObject);
            if (phoneCard.isValid()) {
                // The id comes from the parsed card's adId, not from the JSON "id" key that
                // extractAppAd reads.
                cell.itemId = phoneCard.adId;
                cell.actionAd = phoneCard;
                if (cell.cellType == 16) {
                    String str = "";
                    if (cell.itemId > 0) {
                        str = String.valueOf(cell.itemId);
                    }
                    cell.cellKey = str;
                    cell.behotTime = jsonObject.optLong("behot_time");
                    // As in extractAppAd, extraData is replaced here, which drops extras that the
                    // earlier icon, filter-word and stick calls wrote.
                    cell.extraData = jsonObject.toString();
                    cell.logExtra = jsonObject.optString("log_extra");
                    cell.actionExtra = jsonObject.optString("action_extra");
                    extractCellFlag(cell, jsonObject, isNetworkData);
                } else if (cell.cellType == 0) {
                    putExtra(cell, "ad_data", jsonObject.toString());
                    cell.adMode = 3;
                    // actionType is forced to 1 only when the ad is embedded in an article cell.
                    cell.actionAd.actionType = 1;
                    extractCellFlag(cell, jsonObject, isNetworkData);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractActionAd : " + e.toString());
            return false;
        }
    }

    /**
     * Only type 30 is accepted. Here extraData is set before the flag, icon, filter-word and stick
     * calls, so their extras are added on top of the raw JSON and kept.
     */
    public static boolean extractLbsAd(CellRef cell, JSONObject jsonObject, boolean isNetworkData) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 30) {
            return false;
        }
        try {
            ProductCard lbsAd = new ProductCard();
            lbsAd.fromJson(jsonObject);
            if (!lbsAd.isValid()) {
                return false;
            }
            cell.itemId = lbsAd.adId;
            cell.lbsAd = lbsAd;
            cell.cellKey = cell.itemId > 0 ? String.valueOf(cell.itemId) : "";
            cell.behotTime = jsonObject.optLong("behot_time");
            cell.extraData = jsonObject.toString();
            cell.logExtra = jsonObject.optString("log_extra");
            cell.actionExtra = jsonObject.optString("action_extra");
            extractCellFlag(cell, jsonObject, isNetworkData);
            extractSourceIcons(cell, jsonObject, isNetworkData);
            extractFilterWords(cell, jsonObject, isNetworkData);
            extractIsStick(cell, jsonObject);
            extractStickStyle(cell, jsonObject);
            extractStickLabel(cell, jsonObject);
            return true;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractLbsAd : " + e.toString());
            return false;
        }
    }

    /**
     * This extractor and the forum, dongtai and pgc ones below share one pattern: a type 17 cell
     * only, a positive "id", then the parsed model appended to its list. A duplicate id is
     * appended again, since no existing entry is checked.
     */
    public static boolean extractCategory(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 17) {
            return false;
        }
        try {
            long catId = jsonObject.optLong("id");
            if (catId <= 0) {
                return false;
            }
            ChannelItem catModel = new ChannelItem(catId);
            catModel.parseJson(jsonObject);
            cell.categories.add(catModel);
            return true;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractCategory : " + e.toString());
            return false;
        }
    }

    public static boolean extractForum(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 17) {
            return false;
        }
        try {
            long forumId = jsonObject.optLong("id");
            if (forumId <= 0) {
                return false;
            }
            Forum forumModel = new Forum(forumId);
            forumModel.parseFields(jsonObject);
            cell.forums.add(forumModel);
            return true;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractForum : " + e.toString());
            return false;
        }
    }

    public static boolean extractDongtai(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 17) {
            return false;
        }
        try {
            long dongtaiId = jsonObject.optLong("id");
            if (dongtaiId <= 0) {
                return false;
            }
            Comment dongtai = new Comment(dongtaiId);
            dongtai.parseFields(jsonObject);
            cell.dongtaiItems.add(dongtai);
            return true;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractDongtai : " + e.toString());
            return false;
        }
    }

    public static boolean extractPgc(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 17) {
            return false;
        }
        try {
            long pgcId = jsonObject.optLong("id");
            if (pgcId <= 0) {
                return false;
            }
            MediaAccount pgcModel = new MediaAccount(pgcId);
            pgcModel.parseJson(jsonObject);
            cell.pgcItems.add(pgcModel);
            return true;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractPgc : " + e.toString());
            return false;
        }
    }

    /**
     * Keys on user_id instead of id. A null result from UserInfo.fromJson is skipped but still
     * reported as success.
     */
    public static boolean extractUser(CellRef cell, JSONObject jsonObject) {
        if (cell == null || jsonObject == null) {
            return false;
        }
        if (cell.cellType != 17) {
            return false;
        }
        try {
            if (jsonObject.optLong("user_id") <= 0) {
                return false;
            }
            UserInfo userInfo = UserInfo.fromJson(jsonObject);
            if (userInfo != null) {
                cell.users.add(userInfo);
            }
            return true;
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractUser : " + e.toString());
            return false;
        }
    }

    /**
     * Despite its name, this also sets dislike visibility and the ad expiry inputs, and writes all
     * four as extras before any filter word is read. Every exception is logged and swallowed, so
     * callers never see a failure.
     */
    private static void extractFilterWords(CellRef cell, JSONObject json, boolean isNetworkData) {
        try {
            if (cell == null || json == null) {
                return;
            }
            cell.showDislike = json.has("show_dislike") ? json.optBoolean("show_dislike") : true;
            // Network data is stamped with the current time in seconds. Stored data keeps the time
            // recorded when it was first fetched.
            cell.adFetchTime = isNetworkData ? System.currentTimeMillis() / 1000 : json.optLong("ad_fetch_time");
            // Negative or missing values become 0, which updateExpired treats as never expiring.
            cell.expireSeconds = json.optLong("expire_seconds") <= 0 ? 0 : json.optLong("expire_seconds");
            // Fresh data is never marked expired. Only stored data brings back a previous expired
            // mark.
            cell.adHasExpire = !isNetworkData ? json.optInt("ad_has_expire") > 0 : false;
            putExtra(cell, "show_dislike", String.valueOf(cell.showDislike));
            putExtra(cell, "expire_seconds", cell.expireSeconds);
            putExtra(cell, "ad_fetch_time", cell.adFetchTime);
            putExtra(cell, "ad_has_expire", cell.adHasExpire ? 1 : 0);
            JSONArray fwArray = null;
            int i;
            JSONObject fwItem;
            String id;
            String name;
            boolean isSelected;
            if (isNetworkData) {
                fwArray = json.optJSONArray("filter_words");
            } else {
                String fwString = json.optString("filter_words");
                if (!StringUtils.isEmpty(fwString)) {
                    fwArray = new JSONArray(fwString);
                }
            }
            // Returns before clearing, so an absent or empty array keeps the old words and writes
            // no filter_words extra.
            if (fwArray == null || fwArray.length() <= 0) {
                return;
            }
            cell.filterWords.clear();
            for (i = 0; i < fwArray.length(); i++) {
                fwItem = fwArray.optJSONObject(i);
                if (fwItem != null) {
                    id = fwItem.optString("id");
                    name = fwItem.optString("name");
                    isSelected = fwItem.optBoolean("is_selected");
                    // Entries with an empty id or name are dropped. For example,
                    // [{"id":"1","name":""}] adds nothing, although the raw array is still stored
                    // as an extra.
                    if (!(StringUtils.isEmpty(id) || StringUtils.isEmpty(name))) {
                        cell.filterWords.add(new FilterWord(id, name, isSelected));
                    }
                }
            }
            putExtra(cell, "filter_words", fwArray.toString());
        } catch (Exception e) {
            Logger.e("CellRef", "exception in extractFilterWords : " + e.toString());
            return;
        }
    }

    /**
     * A shallow copy that does nothing when either side is null or both are the same object.
     * Lists, arrays and payload objects end up shared, not duplicated. cellType, cellKey, itemKey,
     * article, threadItem, appAd, lbsAd, filterWords, expiry fields and child lists are not
     * copied.
     */
    public static void copyFields(CellRef dest, CellRef src) {
        if (dest != src && dest != null && src != null) {
            dest.behotTime = src.behotTime;
            dest.tip = src.tip;
            dest.itemId = src.itemId;
            dest.adLabel = src.adLabel;
            dest.adTrackUrls = src.adTrackUrls;
            dest.source = src.source;
            dest.adClickTrackUrls = src.adClickTrackUrls;
            dest.categoryName = src.categoryName;
            dest.extraTypes = src.extraTypes;
            dest.extraIds = src.extraIds;
            dest.sortTime = src.sortTime;
            dest.label = src.label;
            dest.labelStyle = src.labelStyle;
            dest.logExtra = src.logExtra;
            dest.actionExtra = src.actionExtra;
            dest.adMode = src.adMode;
            dest.actionAd = src.actionAd;
            dest.extraData = src.extraData;
            dest.templateItem = src.templateItem;
            dest.videoStyle = src.videoStyle;
            dest.cellFlag = src.cellFlag;
            dest.sourceIcon = src.sourceIcon;
            dest.sourceIconNight = src.sourceIconNight;
            dest.stick = src.stick;
            dest.cardStyle = src.cardStyle;
            dest.mediaId = src.mediaId;
            dest.stickLabel = src.stickLabel;
            dest.stickStyle = src.stickStyle;
        }
    }

    public boolean isArticleOrThread() {
        return this.cellType == 0 || this.cellType == 3;
    }

    public boolean isArticle() {
        return this.cellType == 0;
    }

    /**
     * Tests single bits of tip. For example, tip 3 makes both this and hasTipFlagTwo true, and tip
     * 2 makes only the second true.
     */
    public boolean hasTipFlagOne() {
        return (this.tip & 1) > 0;
    }

    public boolean hasTipFlagTwo() {
        return (this.tip & 2) > 0;
    }

    /**
     * Only a type 17 card can have children. It checks subCells and each child list in turn and is
     * true if any is non-empty. Null lists from the payload constructors count as empty.
     */
    private boolean hasAnyChildItems() {
        if (this.cellType != 17) {
            return false;
        }
        if (this.subCells != null && this.subCells.size() > 0) {
            return true;
        }
        if (this.categories != null && this.categories.size() > 0) {
            return true;
        }
        if (this.pgcItems != null && this.pgcItems.size() > 0) {
            return true;
        }
        if (this.users != null && this.users.size() > 0) {
            return true;
        }
        if (this.forums != null && this.forums.size() > 0) {
            return true;
        }
        if (this.dongtaiItems != null && this.dongtaiItems.size() > 0) {
            return true;
        }
        // Games count as children here, but extractCard rejects a card with games before this
        // result matters.
        if (this.games == null || this.games.size() <= 0) {
            return this.cardCommons != null && this.cardCommons.size() > 0;
        } else {
            return true;
        }
    }

    /**
     * True as soon as one game was collected. extractCard uses this to refuse such cards.
     */
    public boolean isGames() {
        return (this.games == null || this.games.size() <= 0) ? false : true;
    }

    public boolean hasSubCells() {
        return this.subCells != null && this.subCells.size() > 0;
    }

    /**
     * Every overload re-parses extraData, adds or replaces one key, and serializes it back. Extras
     * therefore survive only as long as nobody assigns extraData directly. If extraData is not a
     * JSON object, the exception is logged and nothing changes. This overload also skips null
     * values.
     */
    public static void putExtra(CellRef cr, String key, String value) {
        if (cr != null && !StringUtils.isEmpty(key) && value != null) {
            try {
                JSONObject obj;
                if (StringUtils.isEmpty(cr.extraData)) {
                    obj = null;
                } else {
                    obj = new JSONObject(cr.extraData);
                }
                if (obj == null) {
                    obj = new JSONObject();
                }
                obj.put(key, value);
                cr.extraData = obj.toString();
            } catch (JSONException e) {
                Logger.d("CellRef", "exception in appendExtraData : " + e.toString());
            }
        }
    }

    /**
     * Same merge as the string overload, but the value is stored as a JSON number, so readers must
     * use optInt rather than a string lookup.
     */
    public static void putExtra(CellRef cr, String key, int value) {
        if (cr != null && !StringUtils.isEmpty(key)) {
            try {
                JSONObject obj;
                if (StringUtils.isEmpty(cr.extraData)) {
                    obj = null;
                } else {
                    obj = new JSONObject(cr.extraData);
                }
                if (obj == null) {
                    obj = new JSONObject();
                }
                obj.put(key, value);
                cr.extraData = obj.toString();
            } catch (JSONException e) {
                Logger.d("CellRef", "exception in appendExtraData : " + e.toString());
            }
        }
    }

    /**
     * Stored as a JSON boolean, while show_dislike goes through the string overload as "true" or
     * "false".
     */
    public static void putExtra(CellRef cr, String key, boolean value) {
        if (cr != null && !StringUtils.isEmpty(key)) {
            try {
                JSONObject obj;
                if (StringUtils.isEmpty(cr.extraData)) {
                    obj = null;
                } else {
                    obj = new JSONObject(cr.extraData);
                }
                if (obj == null) {
                    obj = new JSONObject();
                }
                obj.put(key, value);
                cr.extraData = obj.toString();
            } catch (JSONException e) {
                Logger.d("CellRef", "exception in appendExtraData : " + e.toString());
            }
        }
    }

    /**
     * Used for times and expiry seconds, which are stored as numbers.
     */
    public static void putExtra(CellRef cr, String key, long value) {
        if (cr != null && !StringUtils.isEmpty(key)) {
            try {
                JSONObject obj;
                if (StringUtils.isEmpty(cr.extraData)) {
                    obj = null;
                } else {
                    obj = new JSONObject(cr.extraData);
                }
                if (obj == null) {
                    obj = new JSONObject();
                }
                obj.put(key, value);
                cr.extraData = obj.toString();
            } catch (JSONException e) {
                Logger.d("CellRef", "exception in appendExtraData : " + e.toString());
            }
        }
    }

    /**
     * Returns the shared item only for type 0 and type 3. Every other type yields null, even if a
     * payload is set.
     */
    public SpipeItem getItem() {
        SpipeItem item = null;
        switch (this.cellType) {
            case 0:
                return this.article;
            case 3:
                return this.threadItem;
            default:
                return item;
        }
    }

    /**
     * Picks the id source by type: article or thread group id, feed or ugc item id, itemId for ad
     * types 9, 10 and 16, cardId for 17, and panelId for 25. A missing payload or an unlisted type
     * gives 0.
     */
    public long getGroupId() {
        long id = 0;
        switch (this.cellType) {
            case 0:
                if (this.article != null) {
                    id = this.article.mGroupId;
                }
                return id;
            case 1:
                if (this.feedItem != null) {
                    id = this.feedItem.id;
                }
                return id;
            case 3:
                if (this.threadItem != null) {
                    id = this.threadItem.mGroupId;
                }
                return id;
            case 9:
            case 10:
            case 16:
                id = this.itemId;
                return id;
            case 11:
                if (this.ugcItem != null) {
                    id = this.ugcItem.itemId;
                }
                return id;
            case 17:
                id = this.cardId;
                return id;
            case 25:
                if (this.templateItem != null) {
                    id = this.templateItem.panelId;
                }
                return id;
            default:
                return id;
        }
    }

    /**
     * For articles this is the ad id, so a plain article returns 0. Types 3, 17 and 25 always
     * return 0, which makes clearExpiry and updateExpired ignore them.
     */
    public long getContentId() {
        long id = 0;
        switch (this.cellType) {
            case 0:
                if (this.itemId > 0) {
                    id = this.itemId;
                }
                return id;
            case 1:
                if (this.feedItem != null) {
                    id = this.feedItem.id;
                }
                return id;
            case 9:
            case 10:
            case 16:
            case 27:
            case 30:
                id = this.itemId;
                return id;
            default:
                return id;
        }
    }

    /**
     * A type 0 article with an ad id maps to 3, the same as the ad types, and without one maps to
     * 1. Type 17 keeps the initial 2, type 25 gives 7, and every unlisted type gives 1.
     */
    public int getListType() {
        int type = 2;
        switch (this.cellType) {
            case 0:
                if (this.itemId > 0) {
                    type = 3;
                } else {
                    type = 1;
                }
                return type;
            case 1:
            case 9:
            case 10:
            case 27:
            case 30:
                return 3;
            case 17:
                return type;
            case 25:
                type = 7;
                return type;
            default:
                return 1;
        }
    }

    public boolean isTemplateCell() {
        return this.cellType == 25;
    }

    /**
     * Any style from 2 to 8 counts as video. The -1 default counts as not video.
     */
    public boolean isVideoStyle() {
        return this.videoStyle == 2 || this.videoStyle == 3 || this.videoStyle == 4 || this.videoStyle == 5 || this.videoStyle == 6 || this.videoStyle == 7 || this.videoStyle == 8;
    }

    /**
     * Narrower than isVideoStyle: styles 2 and 5 are excluded, and a large image plus a video on
     * the article are also required.
     */
    public boolean hasVideoCover() {
        return this.article != null && this.article.hasVideo() && this.article.mLargeImage != null && (this.videoStyle == 3 || this.videoStyle == 4 || this.videoStyle == 6 || this.videoStyle == 7 || this.videoStyle == 8);
    }

    /**
     * Combines the style check with the article having a video and a large image, so a cell
     * without an article is never playable.
     */
    public boolean isPlayableVideo() {
        return isVideoStyle() && this.article != null && this.article.hasVideo() && this.article.mLargeImage != null;
    }

    /**
     * Zero or negative timestamps are ignored. Otherwise the value is stored both in the field
     * and, as text, in extraData.
     */
    public void setReadTimestamp(long timestamp) {
        if (timestamp <= 0) {
            return;
        }
        this.readTimestamp = timestamp;
        putExtra(this, "read_time_stamp", String.valueOf(timestamp));
    }

    /**
     * All three bit tests return false whenever hasRecommendReason holds. For example, with the
     * default cellFlag 11 and no recommend reason, bits 1, 2 and 8 are all true.
     */
    public boolean hasCellFlagBit1() {
        return !hasRecommendReason() && (this.cellFlag & 1) > 0;
    }

    public boolean hasCellFlagBit2() {
        return !hasRecommendReason() && (this.cellFlag & 2) > 0;
    }

    public boolean hasCellFlagBit8() {
        return !hasRecommendReason() && (this.cellFlag & 8) > 0;
    }

    /**
     * True only for a type 0 cell with an article that either has no ad id or has adMode 0, has
     * bit 4 set in cellFlag, and has a non-empty recommend reason.
     */
    public boolean hasRecommendReason() {
        return this.cellType == 0 && this.article != null && ((this.itemId <= 0 || this.adMode == 0) && (this.cellFlag & 4) > 0 && !StringUtils.isEmpty(this.article.mRecommendReason));
    }

    /**
     * Only cells with a positive content id are reset, so article cells without an ad keep their
     * stored expiry values.
     */
    public void clearExpiry() {
        if (getContentId() > 0) {
            this.expireSeconds = 0;
            this.adHasExpire = false;
        }
    }

    /**
     * Expired only when there is a content id, expireSeconds is above 0, adFetchTime is not
     * negative, and fetch plus lifetime is before now. For example, fetch 1000 and lifetime 300
     * give 1300, which is expired at 1400 but not at 1200.
     */
    public void updateExpired() {
        boolean z = true;
        if (getContentId() <= 0 || this.expireSeconds <= 0 || this.adFetchTime < 0 || this.adFetchTime + this.expireSeconds >= System.currentTimeMillis() / 1000) {
            z = false;
        }
        this.adHasExpire = z;
    }

    /**
     * Null or empty input gives "". Values are boxed so that TextUtils.join can accept them as an
     * Object array.
     */
    public static String joinIds(int[] ids) {
        if (ids == null || ids.length == 0) {
            return "";
        }
        Integer[] integers = new Integer[ids.length];
        for (int i = 0; i < integers.length; i++) {
            integers[i] = Integer.valueOf(ids[i]);
        }
        return TextUtils.join(",", integers);
    }

    /**
     * Cells are equal when they have the same runtime class, cellType and cellKey. All other
     * fields, including payloads, are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CellRef cellRef = (CellRef) o;
        if (this.cellType != cellRef.cellType) {
            return false;
        }
        return this.cellKey != null ? this.cellKey.equals(cellRef.cellKey) : cellRef.cellKey == null;
    }

    /**
     * Uses the same two fields as equals, so equal cells hash alike. A null cellKey contributes 0.
     */
    @Override
    public int hashCode() {
        return (this.cellType * 31) + (this.cellKey != null ? this.cellKey.hashCode() : 0);
    }
}

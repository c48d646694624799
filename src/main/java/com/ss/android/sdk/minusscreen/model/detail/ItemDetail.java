/*
 * Holds the detail-page data of one item, keyed by the groupId and itemId pair, which cannot
 * change after construction. All other fields are public and are assigned after construction.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import com.ss.android.sdk.article.base.app.comment.CommentState;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.data.UserInfo;
import com.ss.android.sdk.minusscreen.model.AppDownloadCard;
import com.ss.android.sdk.minusscreen.model.Article;

import java.util.ArrayList;
import java.util.List;

public class ItemDetail {

    public final long groupId;
    public final long itemId;
    public String newShareUrl;
    public String title;
    public String coverUrl;
    public String source;
    public ImageInfo coverImage;
    public String newDisplayUrl;
    public String newDisplayTitle;
    public long timestamp;
    public String shareUrl;
    public boolean isTop;
    /**
     * Stays null until assigned, so readers must check for it.
     */
    public CommentState commentInfo = null;
    public int commentCount;
    /**
     * The article lists, tags and tagList are final and start empty. Callers fill them in place
     * and can iterate them without null checks.
     */
    public final List<Article> relatedArticles = new ArrayList<>();
    public final List<Article> recommendedArticles = new ArrayList<>();
    public final List<Article> hotArticles = new ArrayList<>();
    public boolean banComment = false;
    public boolean deleted = false;
    public boolean showWeixinShare;
    public boolean newUserBury;
    public boolean userLiked = false;
    public boolean showMomentsShare;
    public String errorMessage = null;
    /**
     * pageIndex starts at 0, while pageSize and pageCount start at -1.
     */
    public int pageIndex = 0;
    public final List<TagItem> tags = new ArrayList<>();
    public int commentTotal = 0;
    public boolean newUserDigg;
    /**
     * -1 means the server sent no like count.
     */
    public int likeCount = -1;

    public boolean isSelected;
    public boolean isSelectedAll = false;

    /**
     * newDiggCount, newBuryCount, pageSize and pageCount all use -1 to mean unset.
     */
    public int newDiggCount = -1;
    public int newBuryCount = -1;

    public int pageSize = -1;
    public int pageCount = -1;

    public boolean showLikeBar;

    public String tagName;

    public String catName;

    /**
     * likeFriendsText, pageToken, cursor and errorMessage start as null, so readers must check for
     * it.
     */
    public String likeFriendsText = null;
    public String pageToken = null;
    public String cursor = null;

    public String chatId;
    public int sortWeight;
    public final List<UserInfo> tagList = new ArrayList<>();
    public String reason;
    public String description;
    /**
     * sortKey and sortOrder start as empty strings, not null.
     */
    public String sortKey = "";
    public String sortOrder = "";
    public long expireTime;
    public long lastUpdate;

    /**
     * The typed content items, adItem and appAd all stay null until assigned, so a reader must
     * check each one before use.
     */
    public TextItem textItem = null;
    public ImageTextItem imageTextItem = null;
    public SingleImageItem singleImageItem = null;
    public ImageGroupItem imageGroupItem = null;

    public AdItem adItem = null;

    public AppDownloadCard appAd = null;

    // Counters and links of the item; a negative count means the server sent none.
    public boolean userDigg;
    public boolean userBury;
    public int diggCount = -1;
    public int buryCount = -1;
    public String displayUrl;
    public String displayTitle;

    /**
     * The arguments come in the order groupId, itemId; swapping them would mix up the two keys
     * without any error.
     */
    public ItemDetail(long groupId, long itemId) {
        this.itemId = itemId;
        this.groupId = groupId;
    }
}

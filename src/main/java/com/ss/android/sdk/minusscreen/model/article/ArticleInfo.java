/*
 * Article model built from a comment item: fromItem copies the poster into a UserProfile author
 * and the group, item and type ids into a Reference, alongside layout, rank, title and order.
 */
package com.ss.android.sdk.minusscreen.model.article;

import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleInfo extends Article2 {
    public boolean hasVideo = false;
    public String category = "";
    public String tag = "";
    public String summary = "";
    public List<ImageInfo> images = new ArrayList<ImageInfo>();
    public List<ImageInfo> largeImages = new ArrayList<ImageInfo>();
    public int rank;
    public int layout;
    /**
     * title and order hide the Article2 fields of the same name; fromItem writes these, so code
     * reading an ArticleInfo through an Article2 reference sees Article2's title and order
     * instead.
     */
    public String title;
    public int order;
    public Map<String, Integer> counters = new HashMap<String, Integer>();
    public ArrayList<UserInfo> relatedItems;
    /** What a share of this item shows; the sharer fills in the image and title. */
    public ShareInfo shareInfo;

    public static class ShareInfo {
        public String imageUrl;
        public String title;
    }

    public ArticleInfo(long id) {
        super(id);
        relatedItems = new ArrayList<UserInfo>();
    }

    public static ArticleInfo fromItem(CommentItem item) {
        // Built with id -1, so its idString is empty; shareInfo starts as an empty ShareInfo
        // rather than null.
        ArticleInfo article = new ArticleInfo(-1L);
        UserProfile post = new UserProfile(item.userId);
        post.avatarUrl = item.avatarUrl;
        post.screenName = item.userName;
        article.author = post;
        Reference reference = new Reference(item.groupId, item.itemId, item.groupType);
        article.reference = reference;
        article.layout = item.layoutStyle;
        article.rank = item.rank;
        article.title = item.title;
        article.order = item.order;
        article.shareInfo = new ShareInfo();
        return article;
    }
}

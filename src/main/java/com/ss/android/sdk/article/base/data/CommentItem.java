/*
 * Builds a comment from one JSON object and attaches a UserInfo holding the author's relation and
 * block flags. From it, the class derives the text a reply starts with. extractFields overwrites
 * every field it reads, so an object can be refilled. getReplyText and create share the rule that
 * one's own comment gets no "@" prefix.
 */
package com.ss.android.sdk.article.base.data;

import com.ss.android.common.JsonApiThread;
import com.ss.android.sdk.article.base.account.SpipeData;

import org.json.JSONObject;

/**
 * One comment on an item, as the comment lists and post_message return it.
 */
public class CommentItem {
    public long id;
    public long groupId;
    public long itemId;
    public String itemKey;
    public String text;
    public long createTime;
    public long userId;
    public String userName;
    public String avatarUrl;
    public boolean userVerified;
    public boolean fromFriend;
    public int diggCount;
    public int buryCount;
    public boolean userDigg;
    public boolean userBury;
    public int replyCount;
    public UserInfo user;
    public int groupType;
    public int layoutStyle;
    public int rank;
    public String title;
    public int order;
    /** Platform whose session expired while the comment was shared, or null. */
    public String expiredPlatform;

    /** Fields absent from the JSON are left at their defaults. */
    public void extractFields(JSONObject obj) {
        // comment_id is preferred. An object with only "id" still yields the id, and one with
        // neither gives 0.
        id = obj.optLong("comment_id", obj.optLong("id"));
        groupId = obj.optLong("group_id");
        itemId = obj.optLong("item_id");
        text = obj.optString("text");
        createTime = obj.optLong("create_time");
        userId = obj.optLong("user_id");
        // Falls back to screen_name when user_name is absent.
        userName = obj.optString("user_name", obj.optString("screen_name"));
        avatarUrl = obj.optString("avatar_url");
        userVerified = JsonApiThread.optFlag(obj, "user_verified", false);
        // Any positive number means true; 0, a negative value or a missing key means false. The
        // digg and bury flags below follow the same rule.
        fromFriend = obj.optInt("from_friend", 0) > 0;
        diggCount = obj.optInt("digg_count");
        buryCount = obj.optInt("bury_count");
        userDigg = obj.optInt("user_digg") > 0;
        userBury = obj.optInt("user_bury") > 0;
        replyCount = obj.optInt("reply_count");
        groupType = obj.optInt("group_type");
        layoutStyle = obj.optInt("layout_style");
        rank = obj.optInt("rank");
        title = obj.optString("title");
        order = obj.optInt("order");
        // A new author object is made on each call, so flags from an earlier object never carry
        // over.
        user = new UserInfo(userId);
        user.parseStatusInfo(obj);
        user.parseRelationInfo(obj);
    }

    /** Whether the signed-in user blocks this comment's author or is blocked by them. */
    public boolean hasBlockRelation() {
        // False before extractFields has run, because user is still null then.
        return user != null && (user.isBlocking() || user.isBlocked());
    }

    /**
     * Text that a reply to this comment starts with: "@author: ". Empty for one's own comment.
     */
    public String getReplyText(SpipeData account) {
        // The comment counts as one's own only for a signed-in account whose id equals the
        // author's. A null or signed-out account always gets the prefix; for example, userName
        // "amy" gives "@amy: ".
        if (account != null && account.isLogin() && account.getUserId() == userId) {
            return "";
        }
        return "@" + userName + ": ";
    }

    /** Reply text for a comment known only by its author's name and text, e.g. one picked in a web page. */
    public static String create(SpipeData account, String userName, String text) {
        CommentItem comment = new CommentItem();
        comment.userName = userName;
        comment.text = text;
        return comment.getReplyText(account);
    }
}

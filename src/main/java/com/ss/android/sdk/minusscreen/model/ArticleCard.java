/*
 * Article item in the feed that fills its text, images, flags, top comment, label and highlighted
 * comments from a server JSON object, on top of the fields SpipeItem extracts. extractFields keeps
 * the raw JSON of the large image, middle image and highlighted comments as strings next to the
 * parsed objects, and parseComment builds the comment it finds. copyFrom carries parsed fields
 * from another card into this one, while phony is fixed at construction and reported by isPhony.
 */
package com.ss.android.sdk.minusscreen.model;

import com.ss.android.common.JsonApiThread;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.data.UserInfo;
import com.ss.android.sdk.minusscreen.model.comment.CommentBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCard extends SpipeItem {
    public String content;
    public ImageInfo smallImage;
    public ImageInfo largeImage;
    public ImageInfo middleImage;
    /**
     8 - 动图(gif)
     */
    public int groupFlags;
    public CommentItem commentInfo;

    public int displayType;
    public long sortKey;
    public long createTime;

    //原脚标字段，现已弃用
    @Deprecated
    public LabelInfo label;

    public List<CommentBody> godComments;
    /**
     * Only the protected constructor can set this; both public constructors pass false.
     */
    public final boolean phony;

    public String largeImageJson;
    public String middleImageJson;
    public String godCommentsJson;

    public static class LabelInfo {
        public String text;
        public int style;
    }

    public ArticleCard(long id) {
        this(id, ItemType.ESSAY, false);
    }

    public ArticleCard(long id, ItemType itemType) {
        this(id, itemType, false);
    }

    protected ArticleCard(long id, ItemType itemType, boolean phony) {
        super(itemType, id);
        this.phony = phony;
    }

    @Override
    public void extractFields(JSONObject object) {
        super.extractFields(object);

        // isNull is true both when "content" is missing and when it holds JSON null, so either
        // case falls back to "description"; optString yields an empty string if that key is
        // missing too.
        if (object.isNull("content")) {
            this.content = object.optString("description");
        } else {
            this.content = object.optString("content");
        }
        // Each image is parsed in its own try, so a malformed large image still lets the middle
        // image and later fields be read; the raw JSON string is kept only when parsing produced
        // an ImageInfo.
        try {
            JSONObject largeImageObj = object.optJSONObject("large_image");
            if (largeImageObj != null) {
                largeImage = ImageInfo.fromJson(largeImageObj, true);
                if (largeImage != null) {
                    largeImageJson = largeImageObj.toString();
                }
            }
        } catch (Exception e){}

        try {
            JSONObject middleImageObj = object.optJSONObject("middle_image");
            if (middleImageObj != null) {
                middleImage = ImageInfo.fromJson(middleImageObj, true);
                if (middleImage != null) {
                    middleImageJson = middleImageObj.toString();
                }
            }
        } catch (Exception e) {}

        this.groupFlags = object.optInt("group_flags");
        this.displayType = object.optInt("display_type");
        this.createTime = object.optLong("create_time");
        // Must run after groupFlags is read and the large image parsed, since isGif tests bit 8;
        // e.g. group_flags 9 (8|1) marks the large image as a GIF, while 1 leaves it alone.
        if (isGif() && largeImage != null) {
            largeImage.mIsGif = true;
        }

        commentInfo = null;  //清空上次脏数据
        // parseComment assigns commentInfo only for a positive comment_id, so a missing, zero or
        // malformed comment leaves it null after the reset above.
        if (object.has("comment")) {
            try {
                JSONObject commentObj = object.getJSONObject("comment");
                parseComment(commentObj);
            } catch (Exception e) {}
        }

        // The label is rebuilt on every parse, with empty text and style 0 when the keys are
        // absent.
        this.label = new LabelInfo();
        this.label.text = object.optString("label");
        this.label.style = object.optInt("label_style");
        try {
            JSONArray jsonArray  = object.optJSONArray("god_comments");
            // A missing array ends the method here, which is safe only because this is the last
            // step. godComments keeps its old value when the array is missing or empty, or when no
            // entry parses; godCommentsJson is replaced whenever the array is non-empty.
            if (jsonArray == null) return;
            int length = jsonArray.length();
            if (length > 0) {
                List<CommentBody> godComments = new ArrayList<>();
                godCommentsJson = jsonArray.toString();
                for(int i = 0; i < length; i++) {
                    CommentBody commentBody = CommentBody.fromJson(jsonArray.getJSONObject(i));
                    if (commentBody != null) {
                        godComments.add(commentBody);
                    }
                }
                if (godComments.size() > 0) {
                    this.godComments = godComments;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * comment_id is read with getLong, so a missing or non-numeric id throws JSONException to the
     * caller, and a non-positive id returns without touching this.commentInfo. Several keys are
     * assigned twice and the last assignment wins, so userName ends up from "user_name" rather
     * than "screen_name".
     */
    public void parseComment(JSONObject commentObj) throws JSONException {
        CommentItem commentInfo = new CommentItem();
        commentInfo.id = commentObj.getLong("comment_id");
        if (commentInfo.id <= 0) return;
        commentInfo.fromFriend = commentObj.optInt("from_friend", 0) > 0;
        commentInfo.createTime =  commentObj.optLong("create_time");
        commentInfo.userId = commentObj.optLong("user_id");
        commentInfo.userName = commentObj.optString("screen_name");
        commentInfo.avatarUrl = commentObj.optString("avatar_url");
        commentInfo.text = commentObj.optString("text");
        commentInfo.diggCount = commentObj.optInt("digg_count");
        commentInfo.buryCount = commentObj.optInt("bury_count");
        commentInfo.userDigg = commentObj.optInt("user_digg") > 0;
        commentInfo.userBury = commentObj.optInt("user_bury") > 0;
        commentInfo.id = commentObj.optLong("comment_id");
        commentInfo.userId = commentObj.optLong("user_id");
        commentInfo.replyCount = commentObj.optInt("reply_count");
        commentInfo.avatarUrl = commentObj.optString("avatar_url");
        commentInfo.userName = commentObj.optString("user_name");
        commentInfo.userVerified = commentObj.optBoolean("user_verified");
        // Block flags are set only when their keys are present, otherwise UserInfo keeps its own
        // defaults.
        commentInfo.user = new UserInfo(commentInfo.userId);
        if (commentObj.has("is_blocked")) {
            commentInfo.user.setBlocked(JsonApiThread.optFlag(commentObj, "is_blocked", false));
        }
        if (commentObj.has("is_blocking")) {
            commentInfo.user.setBlocking(JsonApiThread.optFlag(commentObj, "is_blocking", false));
        }
        // The new item is stored only after every field is filled, so a parse that throws part way
        // leaves commentInfo unchanged.
        this.commentInfo = commentInfo;
    }

    /**
     * Null input is ignored. mergeFrom handles the base fields; the rest are reference
     * assignments, so both cards share the same image and comment objects. The JSON string fields,
     * label and phony are not carried over.
     */
    public void copyFrom(ArticleCard item) {
        if(item == null) return;
        mergeFrom(item);
        this.content = item.content;
        this.sortKey = item.sortKey;
        this.createTime = item.createTime;
        this.smallImage = item.smallImage;
        this.largeImage = item.largeImage;
        this.middleImage = item.middleImage;
        this.groupFlags = item.groupFlags;
        this.displayType = item.displayType;
        this.commentInfo = item.commentInfo;
        this.godComments = item.godComments;
    }

    @Override
    public boolean isPhony() {
        return phony;
    }

    /**
     * Bit 8 of groupFlags marks an animated GIF; e.g. 12 (8|4) gives true, 4 gives false.
     */
    public boolean isGif() {
        return (groupFlags & 8) > 0;
    }


}

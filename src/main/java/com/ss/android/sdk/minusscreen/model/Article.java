/*
 * Holds one feed article as public fields that are filled from a server JSON object and then read
 * through small flag helpers. extractFields is the main entry: it calls the superclass first, then
 * fills each field, parsing nested images, comments, entity marks, ad tracking URLs and video
 * details with helpers that swallow or log bad input. Most predicates test bits of mGroupFlags
 * together with mArticleType. updateItemFields copies fresh values from another Article into this
 * one. appendExtraData packs a subset of fields into the mExtJson string and parseExtraData
 * rebuilds them from it; clearTmpFields drops mExtJson and the other raw JSON holders.
 */
package com.ss.android.sdk.minusscreen.model;

import android.net.Uri;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.data.UserInfo;
import com.ss.android.sdk.minusscreen.model.detail.PictureDetailItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends SpipeItem {
    public static final String TAG = "Article";
    public String mSource; // 来源
    public String mTitle; //标题
    public String mSrcUrl; // article 原始的源url
    public String mCity;
    public String mAbstract; // 摘要
    public int mHot;
    public boolean mHasVideo; //视频标
    public boolean mHasImage;
    /**
     * Raw JSON text of the array that produced mImageInfoList; parseImageList sets the two
     * together, and only when at least one image parsed.
     */
    public String mImageList; //图片列表的json字符串
    public List<ImageInfo> mImageInfoList; //图片列表的对象
    public CommentItem mComment; // 评论
    public List<CommentItem> mCommentList; // 评论列表
    public String mCommentListJson; // 评论列表的json字符串
    public MediaAccount mPgcUser;
    /**
     * Raw media_info JSON kept beside mPgcUser; appendExtraData stores this string and
     * parseExtraData parses mPgcUser back from it.
     */
    public String mPgcUserStr;
    public int mPreloadWeb = 0; //0 不预加载  1 全网预加载 2 只wifi预加载
    public ImageInfo mLargeImage; // 大图
    public ImageInfo mMiddleImage; // 中图
    /**
     * extractFields does not set this list; updateItemFields copies it and isPictureInfoValid
     * tests it.
     */
    public List<PictureDetailItem> mPictureDetailItemList;
    /*0:普通 1:话题*/
    public int mGroupType = 0;
    //LABEL
    public String mSubjectLabel;
    /**
     * Compared against a caller-supplied version in isNewVersionTopic to spot a changed topic.
     */
    public long mItemVersion = 0;
    public long mSubjectGroupId = 0;

    public int mArticleType; //0 原生连接 1 H5连接
    public int mArticleSubType; // 1 js bridge连接
    public String mArticleUrl;
    public String mArticleAltUrl;
    public String mDisplayUrl;
    public String mDisplayTitle;
    public long mPublishTime;
    public String mKeywords;
    public boolean mDeleted = false; // 表示是否被删除
    /**
     * needPreloadContent asks for a preload only while this is false and the article is not web
     * type.
     */
    public boolean mContentLoaded = false;
    public long mWebTypeLoadTime = 0; // 加载成功的时间
    public long mWebTypeTryLoadTime = 0; // try 加载的时间
    /**
     * needPreloadWeb allows a preload only while this is zero or negative, so any positive time
     * blocks a second preload.
     */
    public long mWebTcLoadTime = 0; // 上次预加载的时间
    /**
     * 2 表示浮层
     */
    public int mNatantLevel = 0;

    /**
     * Example: a value of 0x14 sets GROUP_FLAG_MASK_WAP (4) and GROUP_FLAG_MASK_TC (16), so a
     * web-type article opens in a WebView and, given a non-empty mTcHeadText, getTransformWeb
     * returns true.
     */
    public int mGroupFlags = 0; // 1开启， 0关闭，每个bit表示一个开关
    public String mTcHeadText; // 只针对( mGroupFlag & 0x00000010 ) > 0的情况有意义
    public String mOpenUrl;
    public String mVid;
    public boolean mDirectPlay;
    public int mVideoWatchCount;
    public boolean mShowPgcSubscibe;
    /**
     * 来自 video_detail_info 的视频大图，没有时使用 mLargeImage。
     */
    public ImageInfo mVideoImageInfo;
    /**
     * Raw video_detail_info JSON; appendExtraData writes it only when non-empty, and
     * parseExtraData feeds it back through parseVideoDetail.
     */
    private String mVideoDetailInfoStr;
    public int mVideoDuration;
    /**
     * The list is built from the JSON array; mVideoAdTrackUrlStr is the string form that
     * appendExtraData saves and from which parseExtraData rebuilds the list.
     */
    public List<String> mVideoAdTrackUrls;
    public String mVideoAdTrackUrlStr;
    public List<String> mTagList;
    public String mPgcName;
    /**
     * Raw JSON of the first large image array, the middle image and the top comment; each is ""
     * when parsing yielded nothing and null after clearTmpFields.
     */
    public String mLargeImageJson;
    public String mMiddleImageJson;
    public String mCommentJson;
    public String mAppSchema;
    public String mOpenPageUrl;
    /**
     * String filled by appendExtraData and read by parseExtraData; clearTmpFields nulls it, which
     * makes parseExtraData return early.
     */
    public String mExtJson;

    /**
     * 列表字段，临时使用，比如高亮
     */
    public static class ListFields {
        public int tip;
        public long adId;
        public String adLabel;
        public String adTrackUrlStr;
        public List<String> adTrackUrls;
        public String adClickTrackUrlStr;
        public List<String> adClickTrackUrls;
        public long goDetailCount;
        public String label;
        public int labelStyle;
        public int[] titleHighlight;
        public int[] abstractHighlight;
        public String source;
        public String categoryName;
        public int[] extraTypes;
        public int[] extraIds;
        public long sortTime;
    }

    @Deprecated
    public ListFields mListFields;
    public String mRecommendReason;
    public int mGallaryImageCount;
    public int mGallaryFlag;

    // 实体相关
    public int mEntityStyle;
    public long mEntityId;
    public String mEntityWord;
    public String mEntityText;
    /**
     * Flattened (begin, end) pairs from parseEntityMarks, or null when the marks are missing or
     * rejected; mEntityMarksJson keeps the raw array text for the extra-data round trip.
     */
    public int[] mEntityMarks;
    private String mEntityMarksJson;
    public int mEntityFollowed;
    public String mEntityScheme;

    @Deprecated
    public int mRebackFlag;

    /**
     * Taken from wap_headers only when it is a JSON object, otherwise null; stored as an object,
     * not a string, in appendExtraData.
     */
    public JSONObject mWapHeaders;
    //GROUP TYPE
    public static final int GT_NORML = 0;
    public static final int GT_TOPIC = 1;

    //ARTICLE TYPE
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_WEB = 1;

    //TIP MASK
    public static final int TIP_MASK_HOT = 0x1;
    public static final int TIP_MASK_RECOMMEND = 0x2;
    public static final int TIP_MASK_FIRST = 0x8;
    public static final int TIP_MASK_EXCLU = 0x10;

    //Group Flag Masks 1的表示开启，0关闭
    public static final int GROUP_FLAG_MASK_VIDEO = 1 << 0; /* 1表示该Article有视频 */
    public static final int GROUP_FLAG_MASK_WAP = 1 << 2; /* 1表示采用webview打开 */
    public static final int GROUP_FLAG_MASK_TC = 1 << 4; /* 1表示该文章需要转码*/
    public static final int GROUP_FLAG_MASK_RELATED_SHOW_IMAGE = 1 << 5; /* 1表示该文章头图要显示在相关新闻里 */
    public static final int GROUP_FLAG_MASK_UA = 1 << 7; /* 1表示禁止修改UA */
    public static final int GROUP_FLAG_MASK_HALF_CLOSE = 1 << 8;

    /**
     * 文章展示模式
     * 1：eNoComment
     * 2：eInvisible
     * 3：eLiteComment [deprecated】
     */
    public static final int GROUP_FLAG_MASK_NO_COMMENT = 1 << 12;
    public static final int GROUP_FLAG_MASK_INVISIBLE = 1 << 13;
    public static final int GROUP_FLAG_MASK_LITE = 1 << 14;
    /* 文章展示三种模式的掩码，目前为1,2,3 */
    public static final int GROUP_FLAG_MASK_DISPLAYTYPE = GROUP_FLAG_MASK_NO_COMMENT |
            GROUP_FLAG_MASK_INVISIBLE | GROUP_FLAG_MASK_LITE;

    public static final int GROUP_FLAG_VIDEO_LIST_PLAY = 1 << 15; /* 视频支持列表自动播放*/

    //视频spid
    public static final int GROUP_FLAG_VIDEO_SP = 1 << 16;

    //是否为图集头条
    public static final int GROUP_FLAG_PICTURE_ARTICLE = 1 << 17;
    public static final int GROUP_FLAG_VIDEO_ARTICLE = 1 << 6; /* 1表示该Article 是视频特征 */

    public static final int FLAGS_PICTURE_ARTICLE = 65536;
    public static final int FLAGS_ARTICLE_TYPE = 1;
    /**
     * 文章展示模式META：
     * 0: 普通
     * 1: 没有评论
     * 2: 不可见
     * 3: 精简模式【deprecated】
     */
    public static final int DISPLAY_TYPE_NORMAL = 0;
    public static final int DISPLAY_TYPE_NO_COMMENT = 1;
    public static final int DISPLAY_TYPE_INVISIBLE = 2;
    @Deprecated
    public static final int DISPLAY_TYPE_LITE = 3;
    /**
     * 5 * 60 * 60 * 1000 gives 18,000,000 ms and the try interval is 30,000 ms; both products fit
     * in int before widening to long.
     */
    public static final long RELOAD_WEB_INTERVAL = 5 * 60 * 60 * 1000; // 5h
    public static final long RELOAD_WEB_TRY_INTERVAL = 30 * 1000; // 30s

    // web type 属性
    public static final int PRELOAD_ALWAYS = 1;
    public static final int PRELOAD_WIFI = 2;
    public static final int VIDEO_BYTEDANCE_SP = 0;
    public static final int VIDEO_LETV_SP = 1;

    public static final int ENTITY_STYLE_NORMAL = 1;
    public static final int ENTITY_STYLE_LIKE_BTN = 2;

    public static final String KEY_VIDEO_ID = "video_id";
    public static final String KEY_DIRECT_PLAY = "direct_play";
    public static final String KEY_VIDEO_DURATION = "video_duration";
    public static final String KEY_VIDEO_AD_CLICK_TRACK_URLS = "ad_video_click_track_urls";
    public static final String KEY_PGC_NAME = "media_name";
    public static final String KEY_OUTER_SCHEMA = "outer_schema";
    public static final String KEY_OPEN_PAGE_URL = "open_page_url";
    public static final String KEY_REBACK_FLAG = "reback_flag";
    public static final String RECOMMEND_REASON = "reason";
    public static final String KEY_TAGS = "tags";
    public static final String KEY_VIDEO_DETAIL_INFO = "video_detail_info";
    public static final String KEY_ENTITY_STYLE = "entity_style";
    public static final String KEY_ENTITY_ID = "entity_id";
    public static final String KEY_ENTITY_WORD = "entity_word";
    public static final String KEY_ENTITY_TEXT = "entity_text";
    public static final String KEY_ENTITY_MARK = "entity_mark";
    public static final String KEY_ENTITY_FOLLOWED = "entity_followed";
    public static final String KEY_ENTITY_SCHEME = "entity_scheme";
    public static final String KEY_WAP_HEADER = "wap_headers";

    /**
     * Same rule as getItemKey: a positive item id wins. Example: itemId 7 gives "i_7"; itemId 0
     * with groupId 42 gives "g_42".
     */
    public static String buildKey(long groupId, long itemId) {
        return itemId > 0 ? "i_" + itemId : "g_" + groupId;
    }

    /**
     * Fixes the item type to ARTICLE; the ids and aggregation type go to SpipeItem unchanged.
     */
    public Article(long groupId, long itemId, int aggrType) {
        super(ItemType.ARTICLE, groupId, itemId, aggrType);
    }

    @Override
    public String getItemKey() {
        return mItemId > 0 ? "i_" + mItemId : "g_"
                + mGroupId;
    }

    @Override
    public long getTopCommentId() {
        // 0 stands for "no top comment", since parseCommentStatic rejects comments whose id is 0
        // or less.
        return mComment != null ? mComment.id : 0;
    }

    @Override
    public void extractFields(JSONObject json) {
        // Runs first so the base fields are in place; mBanComment, mUserLike and mLikeCount are
        // then written by this method.
        super.extractFields(json);

        mSource = json.optString("source");
        mTitle = json.optString("title");
        mSrcUrl = json.optString("url");
        mDisplayUrl = json.optString("display_url");
        mDisplayTitle = json.optString("display_title");
        mCity = json.optString("city");
        mKeywords = json.optString("keywords");
        mPublishTime = json.optLong("publish_time");
        mHot = json.optInt("hot");
        mHasImage = json.optBoolean("has_image");
        mHasVideo = json.optBoolean("has_video");

        mAbstract = json.optString("abstract");
        mGallaryImageCount = json.optInt("gallary_image_count");
        mGallaryFlag = json.optInt("gallary_flag");
        JSONObject rawPgcJson = json.optJSONObject("media_info");
        // mPgcUserStr is refreshed only when fromJson gives an object, so a missing media_info
        // leaves the previous string in place.
        mPgcUser = MediaAccount.fromJson(rawPgcJson);
        if (mPgcUser != null) {
            mPgcUserStr = rawPgcJson.toString();
        }
        // Reset before parsing so values from an earlier call do not survive when image_list is
        // absent or fails to parse.
        mImageList = "";
        mImageInfoList = null;
        if (json.has("image_list")) {
            try {
                JSONArray imgListObj = json.optJSONArray("image_list");
                // A non-object element makes the whole list fail; the exception is logged and both
                // image fields stay at their reset values.
                parseImageList(imgListObj);
            } catch (Exception e) {
                Logger.v("Article", "parse image_list exception: " + e);
            }
        }

        mCommentJson = "";
        mComment = null;
        if (json.has("comment")) {
            try {
                // getJSONObject throws if the value is not an object; the catch then leaves
                // mComment null and mCommentJson "".
                JSONObject comment = json.getJSONObject("comment");
                parseComment(comment);
                if (mComment != null) {
                    mCommentJson = comment.toString();
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        if (json.has("comments")) {
            try {
                JSONArray comments = json.getJSONArray("comments");
                // parseCommentList keeps the previous list when the new array holds no valid
                // comment.
                parseCommentList(comments);
            } catch (JSONException e) {
                Logger.throwException(e);
            }
        }

        // Only the first element becomes mLargeImage, yet the whole array text is kept, and only
        // when that first image parsed.
        mLargeImageJson = "";
        mLargeImage = null;
        if (json.has("large_image_list")) {
            try {
                JSONArray imgListObj = json.getJSONArray("large_image_list");
                if (imgListObj.length() > 0) {
                    mLargeImage = ImageInfo.fromJson(imgListObj.getJSONObject(0), true);
                    if (mLargeImage != null) {
                        mLargeImageJson = imgListObj.toString();
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        mMiddleImageJson = "";
        mMiddleImage = null;
        if (json.has("middle_image")) {
            try {
                JSONObject middleImage = json.getJSONObject("middle_image");
                // Parsed without the flag used for large images; the raw object is kept only when
                // parsing succeeds.
                mMiddleImage = ImageInfo.fromJson(middleImage, false);

                if (mMiddleImage != null) {
                    mMiddleImageJson = middleImage.toString();
                }

            } catch (Exception e) {
                // Ignore
            }
        }

        mGroupType = json.optInt("group_type");
        mSubjectLabel = json.optString("subject_label");
        mItemVersion = json.optLong("item_version");
        mSubjectGroupId = json.optLong("subject_group_id");
        mArticleType = json.optInt("article_type");
        mArticleSubType = json.optInt("article_sub_type");
        mArticleUrl = json.optString("article_url");
        mArticleAltUrl = json.optString("article_alt_url");
        mPreloadWeb = json.optInt("preload_web");
        // Any positive ban_comment value turns commenting off; absent or 0 turns it on.
        mBanComment = json.optInt("ban_comment") > 0;
        mNatantLevel = json.optInt("natant_level");
        mEntityStyle = json.optInt("entity_style");
        mEntityId = json.optLong("entity_id");
        mEntityWord = json.optString("entity_word");
        mEntityText = json.optString("entity_text");
        // optJSONArray gives null for a missing or non-array value, which clears mEntityMarksJson.
        JSONArray entityMark = json.optJSONArray("entity_mark");
        if (entityMark != null) {
            mEntityMarksJson = entityMark.toString();
        } else {
            mEntityMarksJson = null;
        }
        try {
            // On a malformed element the exception is printed and mEntityMarks keeps its previous
            // value.
            mEntityMarks = parseEntityMarks(entityMark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mEntityFollowed = json.optInt("entity_followed");
        mEntityScheme = json.optString("entity_scheme");
        mGroupFlags = json.optInt("group_flags");
        mTcHeadText = json.optString("tc_head_text");
        mOpenUrl = json.optString("open_url");
        mAppSchema = json.optString(KEY_OUTER_SCHEMA);
        mOpenPageUrl = json.optString(KEY_OPEN_PAGE_URL);

        // Top-level video_id; parseVideoDetail below replaces it when video_detail_info carries
        // its own video_id.
        mVid = json.optString(KEY_VIDEO_ID);
        mVideoDuration = json.optInt(KEY_VIDEO_DURATION);
        // Both like fields are written only when the key is present, so values set earlier survive
        // a response that omits them.
        if (json.has("user_like")) {
            mUserLike = json.optBoolean("user_like");
        }
        if (json.has("like_count")) {
            mLikeCount = json.optInt("like_count");
        }
        try {
            // getJSONArray throws when the key is missing or not an array, so both video ad fields
            // then keep their previous values.
            JSONArray vap = json.getJSONArray(KEY_VIDEO_AD_CLICK_TRACK_URLS);
            if (vap != null) {
                // One-element array used as an out slot: after the call its first entry is read as
                // the string form of the URLs.
                String[] tmpStr = new String[1];
                mVideoAdTrackUrls = ArticleAd.parseUrlValue(vap, tmpStr);
                mVideoAdTrackUrlStr = tmpStr[0];
            }
        } catch (JSONException e) {
            // ignored
        }

        mPgcName = json.optString(KEY_PGC_NAME);
        mRecommendReason = json.optString(RECOMMEND_REASON);

        mListFields = new ListFields();

        try {
            // Title and abstract highlights use the same (begin, len) format as entity marks; any
            // failure leaves them null.
            JSONObject highlightObj = json.optJSONObject("highlight");
            if (highlightObj != null) {
                JSONArray values = highlightObj.optJSONArray("title");
                mListFields.titleHighlight = parseEntityMarks(values);

                values = highlightObj.optJSONArray("abstract");
                mListFields.abstractHighlight = parseEntityMarks(values);
            }
        } catch (Exception e) {
            // ignored
        }
        mListFields.tip = json.optInt("tip");
        mListFields.adId = json.optLong("ad_id");
        mListFields.adLabel = json.optString("ad_label");
        // The same out slot serves both URL lists below; each result is read right after its own
        // call.
        String[] tmp = new String[1];
        // Tries three keys in order, ad_track_url_list, then ad_track_url, then ad_track, because
        // opt returns null for a missing key.
        Object obj = json.opt("ad_track_url_list");
        if (obj == null) {
            obj = json.opt("ad_track_url");
        }
        if (obj == null) {
            obj = json.opt("ad_track");
        }
        mListFields.adTrackUrls = ArticleAd.parseUrlValue(obj, tmp);
        mListFields.adTrackUrlStr = tmp[0];
        obj = json.opt("ad_click_track_url_list");
        if (obj == null) {
            obj = json.opt("ad_click_track_url");
        }
        mListFields.adClickTrackUrls = ArticleAd.parseUrlValue(obj, tmp);
        mListFields.adClickTrackUrlStr = tmp[0];
        mListFields.goDetailCount = json.optLong("go_detail_count", 0);
        mListFields.label = json.optString("label");
        mListFields.labelStyle = json.optInt("label_style");
        mListFields.source = json.optString("source");
        mListFields.categoryName = json.optString("category_name");
        mListFields.sortTime = json.optLong("sort_time");
        // Written only when present, so an earlier value survives.
        if (json.has(KEY_REBACK_FLAG)) {
            mRebackFlag = json.optInt(KEY_REBACK_FLAG);
        }

        if (json.has(KEY_TAGS)) {
            try {
                // A non-array value makes tags null and length() throws; the catch then leaves
                // mTagList as a new empty list.
                JSONArray tags = json.optJSONArray(KEY_TAGS);
                mTagList = new ArrayList<>();
                int len = tags.length();
                for (int i = 0; i < len; i++) {
                    String tag = tags.optString(i);
                    if (tag != null)
                        mTagList.add(tag);
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        // Runs after large_image_list so parseVideoDetail can fall back to mLargeImage.
        JSONObject videoDetail = json.optJSONObject(KEY_VIDEO_DETAIL_INFO);
        if (videoDetail != null) {
            parseVideoDetail(videoDetail);
            mVideoDetailInfoStr = videoDetail.toString();
        }

        if (json.has(KEY_WAP_HEADER)) {
            try {
                // optJSONObject yields null when the value is not an object, clearing any earlier
                // headers.
                mWapHeaders = json.optJSONObject(KEY_WAP_HEADER);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Reads the player fields from a video_detail_info object and picks the video cover image.
     * Called from extractFields and parseExtraData.
     */
    private void parseVideoDetail(JSONObject videoDetail) {
        if (videoDetail == null) {
            return;
        }
        // Falls back to the current mVid, so a detail object without video_id keeps the top-level
        // id.
        mVid = videoDetail.optString("video_id", mVid);
        mDirectPlay = JsonApiThread.optFlag(videoDetail, "direct_play", false);
        mShowPgcSubscibe = JsonApiThread.optFlag(videoDetail, "show_pgc_subscribe", false);
        mVideoWatchCount = videoDetail.optInt("video_watch_count");
        try {
            // Exceptions from the image parse are swallowed and leave mVideoImageInfo unchanged.
            mVideoImageInfo = ImageInfo.fromJson(videoDetail.optJSONObject("detail_video_large_image"), true);
        } catch (Exception e) {
            // Ignore
        }

        // Falls back to the large list image when the detail gives no image, so the result depends
        // on mLargeImage being set first.
        if (mVideoImageInfo == null && mLargeImage != null) {
            mVideoImageInfo = mLargeImage;
        }
    }

    public boolean isVideoInfoValid() {
        // True only with a non-empty video id and a cover image of positive width and height.
        return (!StringUtils.isEmpty(mVid)) && (mVideoImageInfo != null) && (mVideoImageInfo.mWidth > 0)
                && (mVideoImageInfo.mHeight > 0);
    }

    // 把 (begin, len) 对的数组转成 (begin, end) 对，不合法或超过10对时返回 null
    private static int[] parseEntityMarks(JSONArray obj) throws JSONException {
        // Converts (begin, len) pairs to (begin, end) pairs in one flat array. Example:
        // [[2,3],[7,1]] gives [2,5,7,8]. Null or empty input gives null.
        if (obj != null && obj.length() > 0) {
            int len = obj.length();
            // More than 10 pairs is rejected outright rather than truncated.
            if (len > 10) {
                return null;
            }
            int[] result = new int[len * 2];
            int lastEnd = 0;
            int index = 0;
            for (int i = 0; i < len; i++) {
                JSONArray subObj = obj.getJSONArray(i);
                // (begin, len)
                if (subObj.length() != 2) {
                    return null;
                }
                int begin = subObj.getInt(0);
                int len2 = subObj.getInt(1);
                int end = begin + len2;
                // Pairs must not overlap, must be in order, and must have positive length.
                // Example: [[2,3],[4,1]] fails because 4 < 5; [[2,0]] fails because end equals
                // begin.
                if (begin < lastEnd || end <= begin) {
                    return null;
                }
                lastEnd = end;
                result[index++] = begin;
                result[index++] = end;
            }

            return result;
        }
        return null;
    }

    /**
     * Builds one CommentItem from a comment object, returning null when comment_id is missing or
     * not positive so callers can skip it.
     */
    public static CommentItem parseCommentStatic(JSONObject object) {
        CommentItem c = new CommentItem();
        // comment_id 无效时不生成评论
        c.id = object.optLong("comment_id", 0);
        if (c.id <= 0) {
            return null;
        }
        // Integer flags count as true when greater than 0; missing keys give false.
        c.fromFriend = object.optInt("from_friend", 0) > 0;
        c.createTime = object.optLong("create_time");
        c.userId = object.optLong("user_id");
        c.userName = object.optString("screen_name");
        c.avatarUrl = object.optString("avatar_url");
        c.text = object.optString("text");
        c.diggCount = object.optInt("digg_count");
        c.buryCount = object.optInt("bury_count");
        c.userDigg = object.optInt("user_digg") > 0;
        c.userBury = object.optInt("user_bury") > 0;
        c.id = object.optLong("comment_id");
        c.replyCount = object.optInt("reply_count");
        c.userId = object.optLong("user_id");
        c.avatarUrl = object.optString("avatar_url");
        c.userName = object.optString("user_name");
        c.userVerified = object.optBoolean("user_verified");

        // Block state is set on the UserInfo only when the key is present, leaving the UserInfo
        // defaults otherwise.
        c.user = new UserInfo(c.userId);
        if (object.has("is_blocked")) {
            c.user.setBlocked(JsonApiThread.optFlag(object, "is_blocked", false));
        }
        if (object.has("is_blocking")) {
            c.user.setBlocking(JsonApiThread.optFlag(object, "is_blocking", false));
        }
        return c;
    }

    public void parseComment(JSONObject object) {
        // Assigns null when the object has no valid comment_id, which clears any earlier top
        // comment.
        mComment = parseCommentStatic(object);
    }

    public void parseCommentList(JSONArray comments) {
        // Builds a new list of valid comments and swaps it in, with its raw JSON, only when at
        // least one was valid; an empty or invalid array leaves the previous list.
        try {
            if (comments != null && comments.length() > 0) {
                List<CommentItem> cList = new ArrayList<CommentItem>();
                for (int i = 0; i < comments.length(); i++) {
                    CommentItem c = parseCommentStatic(comments.getJSONObject(i));
                    if (c != null) {
                        cList.add(c);
                    }
                }
                if (cList.size() > 0) {
                    mCommentList = cList;
                    mCommentListJson = comments.toString();
                }
            }
        } catch (Exception e) {
            Logger.throwException(e);
        }
    }

    public void parseImageList(JSONArray imgListObj) throws JSONException {
        // JSONException from a bad element reaches the caller; an empty result leaves both image
        // fields untouched.
        List<ImageInfo> imgList = parseImageInfoList(imgListObj);
        if (!imgList.isEmpty()) {
            mImageList = imgListObj.toString();
            mImageInfoList = imgList;
        }
    }

    /**
     * 解析imgListObj的ImageInfo列表
     */
    private List<ImageInfo> parseImageInfoList(JSONArray imgListObj) throws JSONException {
        // Skips entries for which ImageInfo.fromJson returns null, but getJSONObject throws on a
        // non-object entry and aborts the whole list.
        List<ImageInfo> result = new ArrayList<ImageInfo>();
        int len = imgListObj.length();
        for (int i = 0; i < len; i++) {
            ImageInfo img = ImageInfo.fromJson(imgListObj.getJSONObject(i), false);
            if (img != null) {
                result.add(img);
            }
        }
        return result;
    }

    public boolean isWebType() {
        // Web type needs both article_type 1 and a non-empty article URL; other predicates build
        // on this.
        return mArticleType == TYPE_WEB && !StringUtils.isEmpty(mArticleUrl);
    }

    public boolean getTransformWeb() {
        // Needs the transcode bit (0x10) and non-empty header text, matching the rule noted on
        // mTcHeadText.
        return isWebType() && (mGroupFlags & GROUP_FLAG_MASK_TC) > 0
                && !StringUtils.isEmpty(mTcHeadText);
    }

    public boolean shouldOpenWithWebView() {
        // The WAP bit counts only for web-type articles.
        return isWebType() && (mGroupFlags & GROUP_FLAG_MASK_WAP) > 0;
    }

    public boolean supportJs() {
        // Unlike isWebType this does not require an article URL.
        return mArticleType == Article.TYPE_WEB && mArticleSubType == 1;
    }

    public boolean isNewVersionTopic(long version) {
        // True for a topic group whose stored version differs from the given one; normal groups
        // always give false.
        return mGroupType == Article.GT_TOPIC && version != mItemVersion;
    }

    public boolean forbidModiyUA() {
        // Bit 7 of mGroupFlags, honored only for web-type articles.
        return isWebType() && (mGroupFlags & GROUP_FLAG_MASK_UA) > 0;
    }

    public boolean needPreloadContent() {
        return !isWebType() && !mContentLoaded;
    }

    public boolean needPreloadWeb(NetworkUtils.NetworkType curType, boolean mWifiPreloadWeb) {
        // Requires web type, a preload mode of 1 or 2 and a known network. Example: mode 2 on WIFI
        // with mWebTcLoadTime 0 gives true; mode 2 on any other network gives false; mode 1 only
        // needs a network that is not NONE.
        if (!isWebType()) {
            return false;
        }
        if (mPreloadWeb != Article.PRELOAD_ALWAYS && mPreloadWeb != Article.PRELOAD_WIFI) {
            return false;
        }
        // 获取网络类型失败，不做预加载
        if ((null == curType) || (curType == NetworkUtils.NetworkType.NONE)) {
            return false;
        }
        // Any earlier preload time above 0 stops a repeat preload in either mode.
        return (mWebTcLoadTime <= 0
                && (mPreloadWeb == Article.PRELOAD_ALWAYS || curType == NetworkUtils.NetworkType.WIFI));
    }

    public boolean isNatant() {
        // Any display-type bit makes the article a floating layer; without them only natant level
        // 2 does.
        return (mGroupFlags & GROUP_FLAG_MASK_DISPLAYTYPE) != 0 ? true : mNatantLevel == 2;
    }

    public boolean hasVideo() {
        // Either the has_video field or bit 0 of mGroupFlags is enough.
        return mHasVideo || (mGroupFlags & GROUP_FLAG_MASK_VIDEO) > 0;
    }

    public boolean hasTopic() {
        // A topic group type or an open URL whose host is forum both count.
        return mGroupType == GT_TOPIC || isForumUrl();
    }

    private boolean isForumUrl() {
        if (StringUtils.isEmpty(mOpenUrl))
            return false;
        Uri uri = Uri.parse(this.mOpenUrl);
        if (uri != null && "forum".equals(uri.getHost())) {
            return true;
        }
        return false;
    }

    // 相关新闻展示图片
    public boolean showRelatedImage() {
        return (mGroupFlags & GROUP_FLAG_MASK_RELATED_SHOW_IMAGE) > 0;
    }

    /**
     * 文章展示模式
     * 1 ：没有评论
     * 2： 不可见
     */
    public int getDisplayType() {
        // The no-comment bit takes precedence. Example: flags 0x3000 (bits 12 and 13) give 1;
        // 0x2000 alone gives 2; the lite bit alone gives 0.
        int display = 0;
        if ((mGroupFlags & GROUP_FLAG_MASK_NO_COMMENT) > 0) {
            display = DISPLAY_TYPE_NO_COMMENT;
        } else if ((mGroupFlags & GROUP_FLAG_MASK_INVISIBLE) > 0) {
            display = DISPLAY_TYPE_INVISIBLE;
        }
        return display;
    }

    /**
     * 视频支持列表自动播放
     *
     * @return true 支持播放
     */
    public boolean isListPlay() {
        return (mGroupFlags & GROUP_FLAG_VIDEO_LIST_PLAY) > 0;
    }

    /**
     * 视频spId
     *
     * @return spId:1 表示 LETV 的视频
     */
    public int getVideoSp() {
        // Bit 16 selects provider 1, otherwise 0.
        return (mGroupFlags & GROUP_FLAG_VIDEO_SP) > 0 ? VIDEO_LETV_SP : VIDEO_BYTEDANCE_SP;
    }

    /**
     * 用另一条数据更新本条的字段。
     */
    public void updateItemFields(Article item) {
        // Null or self is a no-op, so a merge with itself cannot clear anything.
        if (item == null || item == this) {
            return;
        }
        // Base fields merge first through SpipeItem, then the article fields are overwritten from
        // item.
        mergeFrom(item);

        mSource = item.mSource;
        mTitle = item.mTitle;
        mSrcUrl = item.mSrcUrl;
        mPublishTime = item.mPublishTime;

        // An empty incoming abstract keeps the current one rather than blanking it.
        if (!StringUtils.isEmpty(item.mAbstract)) {
            mAbstract = item.mAbstract;
        }

        // Lists and image objects are assigned by reference, so both Articles then share the same
        // instances.
        mImageInfoList = item.mImageInfoList;
        mPictureDetailItemList = item.mPictureDetailItemList;
        mLargeImage = item.mLargeImage;
        mMiddleImage = item.mMiddleImage;
        mComment = item.mComment;
        // Ban can only be turned on here: a false value from item never clears an existing ban.
        if (item.mBanComment) {
            mBanComment = item.mBanComment;
        }
        mCommentList = item.mCommentList;

        mArticleType = item.mArticleType;
        mArticleSubType = item.mArticleSubType;
        mArticleUrl = item.mArticleUrl;
        mArticleAltUrl = item.mArticleAltUrl;
        mPreloadWeb = item.mPreloadWeb;

        mDisplayUrl = item.mDisplayUrl;
        mDisplayTitle = item.mDisplayTitle;

        mGroupType = item.mGroupType;
        mItemVersion = item.mItemVersion;
        mSubjectGroupId = item.mSubjectGroupId;

        mNatantLevel = item.mNatantLevel;
        mGroupFlags = item.mGroupFlags;
        mTcHeadText = item.mTcHeadText;
        mOpenUrl = item.mOpenUrl;
        mOpenPageUrl = item.mOpenPageUrl;
        mAppSchema = item.mAppSchema;
        mVid = item.mVid;
        mVideoDuration = item.mVideoDuration;

        mRecommendReason = item.mRecommendReason;
        mPgcName = item.mPgcName;

        mPgcUserStr = item.mPgcUserStr;
        mPgcUser = item.mPgcUser;
        mCommentList = item.mCommentList;
        mCommentListJson = item.mCommentListJson;

        // Keeps the later of the two load times so a newer local load is not lost.
        if (item.mWebTypeLoadTime > this.mWebTypeLoadTime) {
            this.mWebTypeLoadTime = item.mWebTypeLoadTime;
        }

        this.mDirectPlay = item.mDirectPlay;
        this.mVideoWatchCount = item.mVideoWatchCount;
        this.mShowPgcSubscibe = item.mShowPgcSubscibe;
        this.mVideoImageInfo = item.mVideoImageInfo;

        this.mGallaryFlag = item.mGallaryFlag;
        this.mGallaryImageCount = item.mGallaryImageCount;
        this.mEntityStyle = item.mEntityStyle;
        this.mEntityFollowed = item.mEntityFollowed;
        this.mEntityId = item.mEntityId;
        this.mEntityWord = item.mEntityWord;
        this.mEntityText = item.mEntityText;
        this.mEntityMarks = item.mEntityMarks;
        this.mEntityMarksJson = item.mEntityMarksJson;
        this.mEntityScheme = item.mEntityScheme;

        // Fields such as mHot, mCity, mKeywords, mTagList and mListFields are not touched by this
        // merge.
        this.mWapHeaders = item.mWapHeaders;
    }

    /**
     * 清除临时字段。
     */
    public void clearTmpFields() {
        // Frees the raw JSON holders and list fields; mExtJson is nulled too, so appendExtraData
        // must run again before parseExtraData does anything.
        mLargeImageJson = null;
        mMiddleImageJson = null;
        mCommentJson = null;
        mListFields = null;
        mExtJson = null;
    }

    public void parseExtraData() {
        // Restores the fields packed by appendExtraData; several values come back as strings and
        // are parsed again into objects.
        if (StringUtils.isEmpty(mExtJson)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(mExtJson);
            mVid = json.optString(KEY_VIDEO_ID);
            mVideoDuration = json.optInt(KEY_VIDEO_DURATION);
            mVideoAdTrackUrlStr = json.optString(KEY_VIDEO_AD_CLICK_TRACK_URLS);
            // The list is rebuilt from the stored string form, since only that string was packed.
            mVideoAdTrackUrls = ArticleAd.parseUrlList(mVideoAdTrackUrlStr);
            mImpressionTimestamp = json.optLong("impression_timestamp");
            mPgcName = json.optString(KEY_PGC_NAME);
            mRecommendReason = json.optString(RECOMMEND_REASON);
            mUserLike = json.optBoolean("user_like");
            mLikeCount = json.optInt("like_count");
            mPgcUserStr = json.optString("media_info");
            mGallaryImageCount = json.optInt("gallary_image_count");
            mGallaryFlag = json.optInt("gallary_flag");
            if (!StringUtils.isEmpty(mPgcUserStr)) {
                // Replaced only for a non-empty string; invalid JSON here throws to the outer
                // catch and skips every later field.
                mPgcUser = MediaAccount.fromJson(new JSONObject(mPgcUserStr));
            }
            mEntityStyle = json.optInt(KEY_ENTITY_STYLE);
            mEntityId = json.optLong(KEY_ENTITY_ID);
            mEntityWord = json.optString(KEY_ENTITY_WORD);
            mEntityText = json.optString(KEY_ENTITY_TEXT);
            mEntityMarksJson = json.optString(KEY_ENTITY_MARK);
            // Missing marks come back as "", which skips parsing and leaves mEntityMarks as it
            // was.
            if (mEntityMarksJson != null && mEntityMarksJson.length() > 0) {
                try {
                    JSONArray entityMark = new JSONArray(mEntityMarksJson);
                    mEntityMarks = parseEntityMarks(entityMark);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mEntityFollowed = json.optInt(KEY_ENTITY_FOLLOWED);
            mEntityScheme = json.optString(KEY_ENTITY_SCHEME);
            mCommentListJson = json.optString("comments");
            // Inner failures are logged and parsing continues with the remaining fields.
            if (!StringUtils.isEmpty(mCommentListJson)) {
                try {
                    parseCommentList(new JSONArray(mCommentListJson));
                } catch (JSONException e) {
                    Logger.throwException(e);
                }
            }
            mVideoDetailInfoStr = json.optString(KEY_VIDEO_DETAIL_INFO);
            if (!StringUtils.isEmpty(mVideoDetailInfoStr)) {
                try {
                    // mLargeImage is not restored here, so the cover fallback uses whatever large
                    // image the object already holds.
                    parseVideoDetail(new JSONObject(mVideoDetailInfoStr));
                } catch (JSONException e) {
                    Logger.throwException(e);
                }
            }
            mWapHeaders = json.optJSONObject(KEY_WAP_HEADER);
        } catch (JSONException e) {
            // Reached when mExtJson itself or the media info string is not valid JSON; fields set
            // before the failure keep their new values.
            Logger.d(TAG, "exception in parseExtraData : " + e.toString());
        }
    }

    public void appendExtraData() {
        // Packs the fields listed below into mExtJson; comments, media info, video detail and
        // entity marks are stored as JSON strings, not nested objects.
        JSONObject json = new JSONObject();
        try {
            // Putting a null value removes the key on Android's JSONObject, so null fields are
            // simply absent and read back as "" or 0.
            json.put(KEY_VIDEO_ID, mVid);
            json.put(KEY_VIDEO_DURATION, mVideoDuration);
            json.put(KEY_VIDEO_AD_CLICK_TRACK_URLS, mVideoAdTrackUrlStr);
            json.put("impression_timestamp", mImpressionTimestamp);
            json.put(KEY_PGC_NAME, mPgcName);
            json.put(RECOMMEND_REASON, mRecommendReason);
            json.put("user_like", mUserLike);
            json.put("like_count", mLikeCount);
            json.put("comments", mCommentListJson);
            json.put("media_info", mPgcUserStr);
            json.put("gallary_image_count", mGallaryImageCount);
            json.put("gallary_flag", mGallaryFlag);
            // Written only when present so parseExtraData leaves the video fields alone otherwise.
            if (!StringUtils.isEmpty(mVideoDetailInfoStr)) {
                json.put(KEY_VIDEO_DETAIL_INFO, mVideoDetailInfoStr);
            }
            json.put(KEY_ENTITY_STYLE, mEntityStyle);
            json.put(KEY_ENTITY_ID, mEntityId);
            json.put(KEY_ENTITY_WORD, mEntityWord);
            json.put(KEY_ENTITY_TEXT, mEntityText);
            json.put(KEY_ENTITY_MARK, mEntityMarksJson);
            json.put(KEY_ENTITY_FOLLOWED, mEntityFollowed);
            json.put(KEY_ENTITY_SCHEME, mEntityScheme);
            json.put(KEY_WAP_HEADER, mWapHeaders);
            mExtJson = json.toString();
        } catch (JSONException e) {
            Logger.d(TAG, "exception in appendExtraData : " + e.toString());
        }
    }

    /**
     * 是否是列表播视频
     */
    public boolean isListPlayVideoItem() {
        // Needs a large image as the list cover, a video, and the list-play bit (1 << 15).
        return mLargeImage != null && hasVideo() && isListPlay();
    }

    public String getSharedImageUrl() {
        // Tries the middle image first, then each list image in order until one gives a non-empty
        // URL, then the large image.
        String url = ImageInfo.getUrlFromImageInfo(this.mMiddleImage, false);
        if (StringUtils.isEmpty(url) && this.mImageInfoList != null && this.mImageInfoList.size() > 0) {
            for (ImageInfo info : this.mImageInfoList) {
                url = ImageInfo.getUrlFromImageInfo(info, false);
                if (!StringUtils.isEmpty(url)) {
                    break;
                }
            }
        }
        if (StringUtils.isEmpty(url)) {
            url = ImageInfo.getUrlFromImageInfo(this.mLargeImage, false);
        }
        return url;
    }


    public void setImpressionTimestamp(long impressionTmstamp) {
        // Zero or negative timestamps are ignored, so an existing impression is never cleared
        // here.
        if (impressionTmstamp <= 0) {
            return;
        }
        if (Logger.debug()) {
            Logger.d("Article", "set impression : gid = " + mGroupId + ", iid = " + mItemId + ", aggr_type = "
                    + mAggrType + ", title = " + mTitle + ", ts = " + impressionTmstamp);
        }
        this.mImpressionTimestamp = impressionTmstamp;
    }

    public boolean hasImpression() {
        // Either a read time or an impression time above 0 counts.
        return mReadTimestamp > 0 || mImpressionTimestamp > 0;
    }

    public boolean isReback() {
        // Any positive flag from reback_flag means true.
        return mRebackFlag > 0;
    }

    public boolean isPictureArticle() {
        // Both picture predicates test bit 17; this one requires article type 0, the next requires
        // type 1.
        return ((mGroupFlags & GROUP_FLAG_PICTURE_ARTICLE) > 0) && (mArticleType == TYPE_LOCAL);
    }

    public boolean isWebPictureArticle() {
        return ((mGroupFlags & GROUP_FLAG_PICTURE_ARTICLE) > 0) && (mArticleType == TYPE_WEB);
    }

    public static boolean isArticleTypeValid(int articleType) {
        // Only 0 and 1 are valid; TYPE_UNKNOWN (-1) and any other value give false.
        return articleType == TYPE_LOCAL || articleType == TYPE_WEB;
    }

    public boolean isPictureInfoValid() {
        // True only for a non-null list with at least one entry.
        return mPictureDetailItemList != null && mPictureDetailItemList.size() > 0;
    }
}

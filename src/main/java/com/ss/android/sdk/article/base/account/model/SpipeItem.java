/*
 * Base for feed items that carry social counters, the user's own flags on them, and timestamps for
 * stats refresh, reading and impressions. extractFields fills these from a server JSON object, and
 * applyStatsRefresh folds in a stats snapshot. mergeFrom reconciles this item with another copy
 * without dropping flags the user set locally. needRefreshStats throttles stats requests using
 * mStatsTimestamp and mTryStatsTime, and getShareUrlWithFrom adds tracking parameters to the share
 * link.
 */
package com.ss.android.sdk.article.base.account.model;

import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;

import org.json.JSONObject;

public abstract class SpipeItem extends ArticleItem
{
    protected SpipeItem(ItemType type, long itemId)
    {
        super(itemId);
        mItemType = type;
    }

    public SpipeItem(ItemType type, long groupId, long itemId, int aggrType)
    {
        super(groupId, itemId, aggrType);
        mItemType = type;
    }

    /**
     * True only when the last refresh is more than STATS_REFRESH_INTERVAL old and either no
     * attempt is recorded or the last attempt is at least STATS_RETRY_INTERVAL old. Example: with
     * stats at 0, last try at 590000 and refreshTime 605000, the first test passes (605000 >
     * 600000), but 605000 - 590000 = 15000 < 20000, so the result is false.
     */
    public boolean needRefreshStats(long refreshTime)
    {
        if (refreshTime - mStatsTimestamp > STATS_REFRESH_INTERVAL)
            return mTryStatsTime <= 0 || ((refreshTime - mTryStatsTime) >= STATS_RETRY_INTERVAL);
        return false;
    }

    /**
     * Digg, bury and like counts only grow here. The comment count takes any differing value that
     * is non-negative, so a negative comment count is ignored. Returns whether any field changed.
     */
    public boolean applyStatsRefresh(ItemStats stats)
    {
        boolean changed = false;
        if (mDiggCount < stats.diggCount)
        {
            mDiggCount = stats.diggCount;
            changed = true;
        }
        if (mBuryCount < stats.buryCount)
        {
            mBuryCount = stats.buryCount;
            changed = true;
        }
        if (mLikeCount < stats.likeCount)
        {
            mLikeCount = stats.likeCount;
            changed = true;
        }
        if ((mCommentCount != stats.commentCount) && (stats.commentCount >= 0))
        {
            mCommentCount = stats.commentCount;
            changed = true;
        }
        return changed;
    }

    public boolean isPhony()
    {
        return false;
    }

    public ItemType getItemType()
    {
        return mItemType;
    }

    @Override
    public String getItemKey()
    {
        String tag = mTag != null ? mTag : "";
        long itemId = this.mItemId;
        // Falls back to the group id when the item id is not positive, and a null tag counts as
        // empty. Example: item id 0, group id 42 and tag "a" give "42a".
        if (itemId <= 0) {
            itemId = this.mGroupId;
        }
        return itemId + tag;
    }

    public String getTag()
    {
        return mTag;
    }

    public long getTopCommentId()
    {
         return 0L;
    }

    public void extractFields(JSONObject data)
    {
        // optInt and optLong yield 0 for missing keys, so absent counters reset to 0 instead of
        // keeping old values. A user flag is set only when its value is positive.
        mTag = data.optString(KEY_TAG, "");
        mBehotTime = data.optLong(KEY_BEHOT_TIME);
        mShareUrl = data.optString(KEY_SHARE_URL);
        mCommentCount = data.optInt(KEY_COMMENT_COUNT);
        mDiggCount = data.optInt(KEY_DIGG_COUNT);
        mBuryCount = data.optInt(KEY_BURY_COUNT);
        mRepinCount = data.optInt(KEY_REPIN_COUNT);
        mLikeCount = data.optInt(KEY_USER_LIKE_COUNT);
        mUserDigg = data.optInt(KEY_USER_DIGG) > 0;
        mUserBury = data.optInt(KEY_USER_BURY) > 0;
        mUserLike = data.optInt(KEY_USER_LIKE) > 0;
    }

    @Override
    public boolean skipDedup()
    {
        // This class always answers false, so only subclasses that override isPhony exempt items
        // from dedup.
        return isPhony();
    }

    public String getShareUrlWithFrom(String tt_from, String utm_source)
    {
        if (StringUtils.isEmpty(mShareUrl))
            return "";
        UrlBuilder sb = new UrlBuilder(mShareUrl);
        if (!StringUtils.isEmpty(tt_from)) {
            // Both weixin targets also get wxshare_count=1. utm_medium and utm_campaign are
            // appended in every case where a share URL exists.
            if ("weixin".equals(tt_from) || "weixin_moments".equals(tt_from)) {
                sb.addParam("wxshare_count", 1);
            }
            sb.addParam("tt_from", tt_from);
        }
        if (!StringUtils.isEmpty(utm_source)) {
            sb.addParam("utm_source", utm_source);
        }
        sb.addParam("utm_medium", "toutiao_android");
        sb.addParam("utm_campaign", "client_share");

        return sb.build();
    }

    /**
     * Server-side fields are taken from other, digg, bury and like counts keep the larger value,
     * and the digg and bury flags set here win. A null other leaves this item unchanged.
     */
    protected void mergeFrom(SpipeItem other)
    {
        if (other == null) {
            return;
        }
        SpipeItem me = this;
        // 1. We need to merge the latest values...
        if (other.mStatsTimestamp > me.mStatsTimestamp) {
            me.mStatsTimestamp = other.mStatsTimestamp;
        }
        me.mLevel = other.mLevel;
        me.mBehotTime = other.mBehotTime;
        me.mShareUrl = other.mShareUrl;

        // 2. We need to merge the cached local status...
        // 2.1 User's manipulations should be preserved.
        if (!me.mUserDigg && !me.mUserBury) {
            me.mUserDigg = other.mUserDigg;
            me.mUserBury = other.mUserBury;
        }
        if (me.mBuryCount < other.mBuryCount) {
            me.mBuryCount = other.mBuryCount;
        }
        if (me.mDiggCount < other.mDiggCount) {
            me.mDiggCount = other.mDiggCount;
        }
        if (me.mUserDigg && me.mUserBury) {
            me.mUserBury = false;
        }
        // Raises a zero or negative count to 1 whenever the matching user flag is set.
        if (me.mUserDigg && (me.mDiggCount <= 0)) {
            me.mDiggCount = 1;
        }
        if (me.mUserBury && (me.mBuryCount <= 0)) {
            me.mBuryCount = 1;
        }
        // 3. Like state, keeping the larger count
        me.mUserLike = other.mUserLike;
        // Unlike digg and bury, the like flag above is copied from other unconditionally.
        if (me.mLikeCount < other.mLikeCount) {
            me.mLikeCount = other.mLikeCount;
        }
        if (me.mUserLike && (me.mLikeCount <= 0)) {
            me.mLikeCount = 1;
        }

        // Repin and comment counts are overwritten outright, even with smaller values.
        me.mRepinCount = other.mRepinCount;
        me.mCommentCount = other.mCommentCount;

        // 4. User state
        if (other.mUserDislike) {
            me.mUserDislike = other.mUserDislike;
        }
        // Dislike and repin are only ever switched on by the merge, never cleared. The repin time
        // is copied only when it is positive.
        if (other.mUserRepin) {
            me.mUserRepin = other.mUserRepin;
            if (other.mUserRepinTime > 0) {
                me.mUserRepinTime = other.mUserRepinTime;
            }
        }

        // 5. Client status, preserve highest values
        if (me.mReadTimestamp < other.mReadTimestamp) {
            me.mReadTimestamp = other.mReadTimestamp;
        }
        if (me.mImpressionTimestamp < other.mImpressionTimestamp) {
            me.mImpressionTimestamp = other.mImpressionTimestamp;
        }
    }

    public int mLevel;
    // time when the social action stats were refreshed.
    public long mStatsTimestamp;
    // time when the social action stats refresh was tried...
    public long mTryStatsTime;
    public long mReadTimestamp;
    // time when it appeared on screen
    public long mImpressionTimestamp;
    public long mBehotTime;
    public String mShareUrl;
    public boolean mUserDislike;
    public int mCommentCount;
    public int mDiggCount;
    public int mBuryCount;
    public int mRepinCount;
    public int mLikeCount;
    public boolean mUserDigg;
    public boolean mUserBury;
    public boolean mUserRepin;
    public boolean mUserLike;
    public long mUserRepinTime;

    public boolean mBanComment = false;
    public boolean mDeleted = false;

    public final ItemType mItemType;
    public String mTag;

    /**
     * Compared against differences of the timestamps passed to needRefreshStats, so both must use
     * the same unit.
     */
    public static final long STATS_REFRESH_INTERVAL = 600000L;
    public static final long STATS_RETRY_INTERVAL = 20000L;

    // ///////////////////////////////////////////////////
    // Keys for extracting data from JSON
    // ///////////////////////////////////////////////////

    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_ITEM_ID = "item_id";
    public static final String KEY_AGGR_TYPE = "aggr_type";
    public static final String KEY_TAG = "tag";
    public static final String LEVEL = "level";

    public static final String KEY_BEHOT_TIME = "behot_time";
    public static final String KEY_SHARE_URL = "share_url";
    public static final String KEY_COMMENT_COUNT = "comment_count";
    public static final String KEY_DIGG_COUNT = "digg_count";
    public static final String KEY_BURY_COUNT = "bury_count";
    public static final String KEY_REPIN_COUNT = "repin_count";
    public static final String KEY_USER_DIGG = "user_digg";
    public static final String KEY_USER_BURY = "user_bury";
    public static final String KEY_USER_REPIN = "user_repin";
    public static final String KEY_USER_LIKE = "user_like";
    public static final String KEY_USER_LIKE_COUNT = "like_count";
    public static final String KEY_USER_LIKE_DESC = "like_desc";
    public static final String KEY_ALERT_TEXT = "alert_text";
    public static final String KEY_INFO_FLAG = "info_flag";
    public static final String KEY_COMMENT_LIST = "comments";

    public static final String KEY_MEDIA_ID = "media_id";
    public static final String KEY_PGC_USER = "media_info";

    public static final String KEY_GALLARY_IMAGE_COUNT = "gallary_image_count";
    public static final String KEY_GALLARY_FLAG = "gallary_flag";

    /**
     * Distinct powers of two, so the masks can be combined in one int.
     */
    public static final int MASK_SHOW_LIKE = 1;
    public static final int MASK_SHOW_WEIXIN = 2;
    public static final int MASK_SHOW_MOMENTS = 4;

    public static final String KEY_USER_REPIN_TIME = "user_repin_time";
    public static final String KEY_IMPRESSION_TIMESTAMP = "impression_timestamp";
}

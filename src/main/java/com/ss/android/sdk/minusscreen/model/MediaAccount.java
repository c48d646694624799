/*
 * Media account that is parsed from either of two JSON shapes and tied to a subscription EntryItem
 * looked up by the constructor's media id. parseJson reads the "id" key and pushes is_like, name,
 * avatar and description into that subscription. fromJson builds a new account from "media_id" and
 * sets only the subscribed flag. Equality is by mediaId, and sorting puts higher rank first.
 */
package com.ss.android.sdk.minusscreen.model;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.minusscreen.model.entry.EntryItem;

import org.json.JSONObject;

public class MediaAccount implements Comparable{
    public long mediaId;
    public String name;
    public String avatarUrl;
    public String description;
    public String reason;
    public boolean verified;   //认证标识位
    public String openUrl;

    public long rank;
    public final EntryItem subscription;

    public MediaAccount(long mediaId) {
        this.mediaId = mediaId;
        // The subscription is fixed here, so if parseJson later reads a different id, the
        // subscription stays the one for the original id.
        subscription = EntryItem.getOrCreate(mediaId);
    }

    public void parseJson(JSONObject jsonObject) {
        mediaId = jsonObject.optLong("id");
        name = jsonObject.optString("name");
        avatarUrl = jsonObject.optString("avatar_url");
        description = jsonObject.optString("description");
        reason = jsonObject.optString("reason");
        openUrl = jsonObject.optString("open_url");
        // Must come after name, avatar and description are read, since updateSubscription copies
        // them.
        updateSubscription(jsonObject.optInt("is_like"));
    }

    public static MediaAccount fromJson(JSONObject mediaAccountJson) {
        if (mediaAccountJson == null) {
            return null;
        }
        long mediaId = mediaAccountJson.optLong("media_id");
        // A missing or non-positive media_id yields null rather than an account.
        if (mediaId <= 0) {
            return null;
        }
        MediaAccount mediaAccount = new MediaAccount(mediaId);
        mediaAccount.avatarUrl = mediaAccountJson.optString("avatar_url");
        mediaAccount.name = mediaAccountJson.optString("name");
        mediaAccount.openUrl = mediaAccountJson.optString("open_url");
        mediaAccount.description = mediaAccountJson.optString("description");
        mediaAccount.verified = mediaAccountJson.optBoolean("user_verified"); //认证用户标识
        if (mediaAccount.subscription != null) {
            // The subscribed flag defaults to false when the key is absent.
            mediaAccount.subscription.setSubscribed(JsonApiThread.optFlag(mediaAccountJson, "subcribed", false));
        }
        return mediaAccount;
    }

    private void updateSubscription(int isLike) {
        subscription.setSubscribed(isLike > 0);
        // type is set to 1 on every call; an empty name, avatar or description leaves the
        // subscription's existing value in place.
        subscription.type = 1;
        if (!StringUtils.isEmpty(this.name)) {
            subscription.name = this.name;
        }
        if (!StringUtils.isEmpty(this.avatarUrl)) {
            subscription.iconUrl = this.avatarUrl;
        }
        if (!StringUtils.isEmpty(this.description)) {
            subscription.description = this.description;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaAccount that = (MediaAccount) o;
        return mediaId == that.mediaId;
    }

    @Override
    public String toString() {
        return "id:" + this.mediaId + ";name: " + this.name;
    }

    /**
     * 给mediaaccount排序用
     *
     */
    public int compareRank(MediaAccount other) {
        // Orders by descending rank: ranks 5 against 3 give -1, so the higher rank sorts first,
        // and equal ranks give 0. A null argument gives 1.
        if(other == null) return 1;
        if (rank > other.rank) {
            return -1;
        } else if (rank == other.rank) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for any argument that is not a MediaAccount.
        MediaAccount other = (MediaAccount) o;
        return compareRank(other);
    }
}

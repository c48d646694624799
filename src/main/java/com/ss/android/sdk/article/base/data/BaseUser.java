/*
 * Holds one user's id and profile bits and updates them piecewise from JSON. Each parse method
 * reads only its own keys and passes the current value as the default. Calls may therefore come in
 * any order and repeat without wiping what other calls set.
 */
package com.ss.android.sdk.article.base.data;

import com.ss.android.common.JsonApiThread;

import org.json.JSONObject;

/**
 * A user as seen by the signed-in user: id, and the relation flags (following, blocked...) that
 * the server sends beside the profile. A flag absent from the JSON keeps its value.
 */
public class BaseUser {
    public final long userId;
    public int gender;
    public int reasonType = -1;
    public String extra;
    public long followTime;
    private boolean following;
    private boolean followed;
    private boolean friend;
    private boolean blocking;
    private boolean blocked;

    public BaseUser(long userId) {
        this.userId = userId;
    }

    /**
     * obj must not be null, since every parse method dereferences it.
     */
    public void parseBasicInfo(JSONObject obj) {
        gender = obj.optInt("gender", gender);
    }

    public void parseStatusInfo(JSONObject obj) {
        blocking = JsonApiThread.optFlag(obj, "is_blocking", blocking);
        blocked = JsonApiThread.optFlag(obj, "is_blocked", blocked);
    }

    public void parseRelationInfo(JSONObject obj) {
        following = JsonApiThread.optFlag(obj, "is_following", following);
        followed = JsonApiThread.optFlag(obj, "is_followed", followed);
        friend = JsonApiThread.optFlag(obj, "is_friend", friend);
    }

    public void parseFollowInfo(JSONObject obj) {
        // A missing follow_time keeps the old value: after 120 is read, an object without the key
        // still leaves 120.
        followTime = obj.optLong("follow_time", followTime);
    }

    public void parseExtraInfo(JSONObject obj) {
        // A missing "extra" keeps the current string, which is null until it is first set.
        extra = obj.optString("extra", extra);
    }

    public boolean isFriend() { return friend; }
    public void setFriend(boolean friend) { this.friend = friend; }
    public boolean isBlocking() { return blocking; }
    public void setBlocking(boolean blocking) { this.blocking = blocking; }
    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
}

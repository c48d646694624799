/*
 * Models a forum that is parsed from JSON and written back by toJson in a form parseFields can
 * read again. The follow flag is not kept per instance: it lives in a FollowState taken from a
 * static cache keyed by id. Setting it through parseFields or copyFrom therefore changes
 * isFollowed for every Forum holding that same state. Tabs come from the "table" array, and only
 * those with a name and a url are kept. equals compares ids only.
 */
package com.ss.android.sdk.minusscreen.model.forum;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.cache.MemoryCache;
import com.ss.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum {

    // Follow state shared by all Forum instances with the same id
    static class FollowState {
        private static MemoryCache<Long, FollowState> cache = new MemoryCache<>();

        final long forumId;
        boolean followed;

        /**
         * Synchronized, so the lookup and the insert happen as one step, and concurrent calls for
         * the same id get one shared object.
         */
        public static synchronized FollowState getOrCreate(long id) {
            FollowState state = cache.get(id);
            if (state == null) {
                state = new FollowState(id);
                cache.put(id, state);
            }
            return state;
        }

        private FollowState(long forumId) {
            this.forumId = forumId;
        }

        public void setFollowed(boolean followed) {
            this.followed = followed;
        }

        public boolean isFollowed() {
            return followed;
        }
    }

    /**
     * Inner, non-static class, so each tab is created through a Forum instance, as parseFields
     * does, and keeps a reference to it.
     */
    public class ForumTab {
        public int tableType;
        public String name;
        public String url;
        public JSONObject extra;
        public String umengName;

        public void parseFields(JSONObject json) {
            if (json == null)
                return;

            try {
                this.tableType = json.optInt("table_type");
                this.name = json.optString("name");
                this.url = json.optString("url");
                this.extra = json.optJSONObject("extra");
                // umengName is set only when "extra" is an object; otherwise it keeps its earlier
                // value, null on a new tab.
                if (this.extra != null) {
                    this.umengName = this.extra.optString("umeng_name");
                }
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * A tab counts only when both name and url are non-empty; parseFields drops any other tab.
         */
        public boolean isValid() {
            return !StringUtils.isEmpty(this.name) && !StringUtils.isEmpty(this.url);
        }
    }

    public final long forumId;
    public String name;
    public String avatarUrl;
    public String bannerUrl;
    public String desc;
    public String countDesc;
    public int participantCount;
    public String url;
    public String shareUrl;
    public String shareContent;
    public int talkCount;
    public int userUnreadCount;
    public int followerCount;
    public long timestamp;
    public boolean isNew;
    public final List<ForumTab> tabs = new ArrayList<>();
    public JSONArray tableJson;

    public final String idText;

    private final FollowState followState;

    public Forum(long id) {
        this.forumId = id;
        // Example: id 42 gives "42", while 0 or any negative id gives "".
        this.idText = id > 0 ? String.valueOf(id) : "";
        // The state is looked up once here, so every Forum built with the same id while that entry
        // is cached shares one follow flag.
        this.followState = FollowState.getOrCreate(id);
    }

    public void parseFields(JSONObject json) {
        if (json == null)
            return;

        try {
            this.name = json.optString("name");
            this.avatarUrl = json.optString("avatar_url");
            this.bannerUrl = json.optString("banner_url");
            this.desc = json.optString("desc");
            this.countDesc = json.optString("count_desc");
            this.url = json.optString("url");
            this.shareUrl = json.optString("share_url");
            this.shareContent = json.optString("share_content");
            this.participantCount = json.optInt("participant_count");
            this.followerCount = json.optInt("follower_count");
            this.talkCount = json.optInt("talk_count");
            this.userUnreadCount = json.optInt("user_forum_unread_count");

            // A missing "is_followed" writes false into the shared state, so it also clears the
            // flag for other Forums with this id.
            this.followState.setFollowed(JsonApiThread.optFlag(json, "is_followed", false));

            this.timestamp = json.optLong("timestamp", 0);

            this.isNew = JsonApiThread.optFlag(json, "is_new", false);

            JSONArray tableJsonArray = json.optJSONArray("table");
            // A string that is not a JSON array throws, and the catch below then leaves tabs and
            // tableJson unchanged.
            if (tableJsonArray == null && json.opt("table") instanceof String) {
                // toJson writes the table as its string form.
                tableJsonArray = new JSONArray(json.optString("table"));
            }
            if (tableJsonArray != null) {
                // tabs is not cleared first, so each call appends to the tabs already held.
                for (int i = 0; i < tableJsonArray.length(); i++) {
                    // getJSONObject throws when an element is not an object. That ends the loop
                    // before tableJson is stored, and the tabs added so far stay.
                    JSONObject tableJson = tableJsonArray.getJSONObject(i);
                    if (tableJson == null)
                        continue;

                    ForumTab ft = new ForumTab();
                    ft.parseFields(tableJson);
                    if (ft.isValid()) {
                        this.tabs.add(ft);
                    }
                }

                // The raw array is kept so that toJson can write the table back.
                this.tableJson = tableJsonArray;
            }

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * another must not be null. The tab list gets the same ForumTab objects and tableJson the same
     * array, not copies. The follow flag is written into this Forum's own shared state, which is
     * the same object when both Forums have one id.
     */
    public void copyFrom(Forum another) {
        if (this == another)
            return;

        this.name = another.name;
        this.avatarUrl = another.avatarUrl;
        this.bannerUrl = another.bannerUrl;
        this.desc = another.desc;
        this.countDesc = another.countDesc;
        this.participantCount = another.participantCount;
        this.url = another.url;
        this.shareUrl = another.shareUrl;
        this.shareContent = another.shareContent;
        this.talkCount = another.talkCount;
        this.userUnreadCount = another.userUnreadCount;
        this.followerCount = another.followerCount;
        this.timestamp = another.timestamp;
        this.tabs.clear();
        this.tabs.addAll(another.tabs);
        this.followState.setFollowed(another.isFollowed());
        this.tableJson = another.tableJson;

        this.isNew = another.isNew;
    }

    /**
     * Booleans are written as 1 or 0 and the table as its string form, which the string branch in
     * parseFields reads back. Null string fields are left out, since put with a null value removes
     * the key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", this.forumId);
        json.put("name", this.name);
        json.put("avatar_url", this.avatarUrl);
        json.put("banner_url", this.bannerUrl);
        json.put("desc", this.desc);
        json.put("count_desc", this.countDesc);
        json.put("url", this.url);
        json.put("share_url", this.shareUrl);
        json.put("share_content", this.shareContent);
        json.put("participant_count", this.participantCount);
        json.put("follower_count", this.followerCount);
        json.put("talk_count", this.talkCount);
        json.put("user_forum_unread_count", this.userUnreadCount);
        json.put("is_followed", this.followState.isFollowed() ? 1 : 0);

        json.put("timestamp", this.timestamp);
        json.put("is_new", isNew ? 1 : 0);

        if (this.tableJson != null) {
            json.put("table", this.tableJson.toString());
        }

        return json;
    }

    /**
     * Any non-Forum argument goes to Object's identity check, which is false.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Forum) {
            Forum followForum = (Forum) object;
            return followForum.forumId == this.forumId;
        } else {
            return super.equals(object);
        }
    }

    public String getIdText() {
        return this.idText;
    }

    /**
     * Reads the shared state, so the result may come from a later parse or copy on another Forum
     * with the same id.
     */
    public boolean isFollowed() {
        return followState.isFollowed();
    }
}

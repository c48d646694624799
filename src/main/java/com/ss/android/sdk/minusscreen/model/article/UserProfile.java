/*
 * User record parsed from JSON: fromJson picks the id, builds the profile and lets extractFields
 * fill name, avatar, description, verification, role and friend flag.
 */
package com.ss.android.sdk.minusscreen.model.article;

import com.ss.android.common.JsonApiThread;
import com.ss.android.sdk.article.base.data.BaseItem;

import org.json.JSONObject;

public class UserProfile extends BaseItem {
	public final long userId;
	public String avatarUrl;

	public String screenName;

	public String description;

	public boolean verified;
	public int role;

	public UserProfile(long userId) {
		super(userId);
		this.userId = userId;
	}

	@Override
	public boolean extractFields(JSONObject obj) {
		super.extractFields(obj);

		// The first key present wins: screen_name, then name, then user_name; with none,
		// screenName is left as it was.
		if (obj.has("screen_name"))
			screenName = obj.optString("screen_name");
		else if (obj.has("name"))
			screenName = obj.optString("name");
		else if (obj.has("user_name"))
			screenName = obj.optString("user_name");

		avatarUrl = obj.optString("avatar_url");

		description = obj.optString("description");

		verified = JsonApiThread.optFlag(obj, "user_verified", false);

		role = obj.optInt("role");
		JSONObject userRole = obj.optJSONObject("user_role");
		if (userRelation != null) {
			// An is_friend of 1 can only turn the friend flag on; a flag already set is never
			// cleared here.
			userRelation.setFriend(userRelation.isFriend() || obj.optInt("is_friend") == 1);
		}

		return true;
	}

	public static UserProfile fromJson(JSONObject obj, boolean requireId) {
		if (obj == null)
			return null;

		// user_id wins over id; with neither, optLong yields 0, which requireId still accepts
		// because only negative ids are rejected.
		long uid = obj.optLong("user_id");
		if (obj.has("user_id")) {
			uid = obj.optLong("user_id");
		} else if(obj.has("id")) {
			uid = obj.optLong("id");
		}
		if (requireId && uid < 0)
			return null;
		UserProfile u = new UserProfile(uid);
		return u.extractFields(obj) ? u : null;
	}
}

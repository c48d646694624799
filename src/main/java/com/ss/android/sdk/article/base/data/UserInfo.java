/*
 * Builds a user record from a server JSON object. fromJson rejects input without a positive
 * user_id, then copies fields one by one and hands the same object to the inherited parse helpers
 * between those steps. Numeric fields default to -1 and strings to null, so callers can tell an
 * absent key from a real zero or empty value.
 */
package com.ss.android.sdk.article.base.data;

import org.json.JSONObject;

public class UserInfo extends BaseUser
{
  public String avatarUrl;
  public String description;
  public String displayInfo;
  public long createTime = -1L;
  public String name;
  public String screenName;
  public Boolean userType = Boolean.valueOf(false);
  public Boolean userVerified = null;

  public String verifiedContent;
  public String platform;
  public String platformScreenName;
  public String recommendReason;
  public int isNewer = -1;
  public String mobileHash;
  public int followingsCount = -1;
  public int followersCount = -1;
  public int pgcLikeCount = -1;
  public int entityLikeCount = -1;
  public String verifiedAgency;

  /**
   * Direct construction sets isNewer to 0, while fromJson overwrites it with is_newer or -1.
   */
  public UserInfo(long userId)
  {
    super(userId);
    this.isNewer = 0;
  }

  public static UserInfo fromJson(JSONObject json)
  {
    if (json == null)
      return null;
    long userId = json.optLong("user_id", 0L);
    // A missing user_id reads as 0, so it returns null just like a negative id.
    if (userId <= 0L)
      return null;
    UserInfo user = new UserInfo(userId);
    user.createTime = json.optLong("create_time", -1L);
    user.name = json.optString("name", null);
    user.screenName = json.optString("screen_name", null);
    user.description = json.optString("description", null);
    user.avatarUrl = json.optString("avatar_url", null);
    user.parseBasicInfo(json);
    user.parseStatusInfo(json);
    // userType becomes true only for type 1 and keeps its false default when the key is absent.
    if (json.has("type"))
      user.userType = Boolean.valueOf(json.optInt("type") == 1);
    // last_update is only a fallback, because display_info replaces it whenever that key is
    // present.
    user.displayInfo = json.optString("last_update", null);
    if (json.has("display_info"))
      user.displayInfo = json.optString("display_info", null);
    // userVerified stays null when the key is absent, which keeps "unknown" apart from false.
    if (json.has("user_verified"))
      user.userVerified = Boolean.valueOf(json.optBoolean("user_verified"));
    user.verifiedContent = json.optString("verified_content", null);
    user.platform = json.optString("platform", null);
    user.platformScreenName = json.optString("platform_screen_name", null);
    user.reasonType = json.optInt("reason_type", -1);
    user.recommendReason = json.optString("recommend_reason", null);
    user.isNewer = json.optInt("is_newer", -1);
    user.mobileHash = json.optString("mobile_hash", null);
    user.parseRelationInfo(json);
    user.parseFollowInfo(json);
    user.parseExtraInfo(json);
    user.followingsCount = json.optInt("followings_count", -1);
    user.followersCount = json.optInt("followers_count", -1);
    user.pgcLikeCount = json.optInt("pgc_like_count", -1);
    user.entityLikeCount = json.optInt("entity_like_count", -1);
    user.verifiedAgency = json.optString("verified_agency", null);
    return user;
  }
}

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

  public UserInfo(long paramLong)
  {
    super(paramLong);
    this.isNewer = 0;
  }

  /**
   * Returns null for a null object or when user_id is missing or not positive, so every user
   * returned has an id above zero. Missing numeric keys give -1 and missing strings give null.
   */
  public static UserInfo fromJson(JSONObject paramJSONObject)
  {
    if (paramJSONObject == null)
      return null;
    long l = paramJSONObject.optLong("user_id", 0L);
    if (l <= 0L)
      return null;
    UserInfo localUserInfo = new UserInfo(l);
    localUserInfo.createTime = paramJSONObject.optLong("create_time", -1L);
    localUserInfo.name = paramJSONObject.optString("name", null);
    localUserInfo.screenName = paramJSONObject.optString("screen_name", null);
    localUserInfo.description = paramJSONObject.optString("description", null);
    localUserInfo.avatarUrl = paramJSONObject.optString("avatar_url", null);
    localUserInfo.parseBasicInfo(paramJSONObject);
    localUserInfo.parseStatusInfo(paramJSONObject);
    // userType changes only when "type" is present: 1 gives true and any other value gives false.
    // Without the key it keeps its default of false.
    if (paramJSONObject.has("type"))
      localUserInfo.userType = Boolean.valueOf(paramJSONObject.optInt("type") == 1);
    localUserInfo.displayInfo = paramJSONObject.optString("last_update", null);
    // display_info replaces last_update only when the key exists.
    if (paramJSONObject.has("display_info"))
      localUserInfo.displayInfo = paramJSONObject.optString("display_info", null);
    // When the key is absent, userVerified stays null, which keeps "unknown" apart from false.
    if (paramJSONObject.has("user_verified"))
      localUserInfo.userVerified = Boolean.valueOf(paramJSONObject.optBoolean("user_verified"));
    localUserInfo.verifiedContent = paramJSONObject.optString("verified_content", null);
    localUserInfo.platform = paramJSONObject.optString("platform", null);
    localUserInfo.platformScreenName = paramJSONObject.optString("platform_screen_name", null);
    localUserInfo.reasonType = paramJSONObject.optInt("reason_type", -1);
    localUserInfo.recommendReason = paramJSONObject.optString("recommend_reason", null);
    // This replaces the 0 set by the constructor, and a missing key gives -1.
    localUserInfo.isNewer = paramJSONObject.optInt("is_newer", -1);
    localUserInfo.mobileHash = paramJSONObject.optString("mobile_hash", null);
    localUserInfo.parseRelationInfo(paramJSONObject);
    localUserInfo.parseFollowInfo(paramJSONObject);
    localUserInfo.parseExtraInfo(paramJSONObject);
    localUserInfo.followingsCount = paramJSONObject.optInt("followings_count", -1);
    localUserInfo.followersCount = paramJSONObject.optInt("followers_count", -1);
    localUserInfo.pgcLikeCount = paramJSONObject.optInt("pgc_like_count", -1);
    localUserInfo.entityLikeCount = paramJSONObject.optInt("entity_like_count", -1);
    localUserInfo.verifiedAgency = paramJSONObject.optString("verified_agency", null);
    return localUserInfo;
  }
}

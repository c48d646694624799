/*
 * Defines endpoint URLs as public static final strings, in sections for feeds, channels, entries,
 * forums, search, media accounts, detail pages, activity (dongtai), ad feedback, follows, login
 * and video. Each value comes from passing a path to one of three helpers reached through
 * BaseUrls: apiUrl, contentUrl or accountUrl. All of them are computed once, in declaration order,
 * when the class is initialised, so an exception from a helper surfaces as
 * ExceptionInInitializerError on first use. Page-size bounds and four-entry text-size tables for
 * feed, comment and essay views follow the URLs.
 */
package com.ss.android.sdk.minusscreen.app;

/**
 * Extending BaseUrls is what lets the unqualified apiUrl, contentUrl and accountUrl calls resolve;
 * no method is declared in this class.
 */
public class ApiUrls extends com.ss.android.common.util.BaseUrls {
	
	// ----------------------------- 投稿接口 begin ----------------------------- //
	public static final String articleHelp = contentUrl("/2/wap/article_help/");
	/**
	 * These three stats URLs share the pattern /2/<kind>/get_stats/ and differ only in the kind
	 * segment: article, essay or image.
	 */
	public static final String articleGetStats = apiUrl("/2/article/get_stats/");
	public static final String essayGetStats = apiUrl("/2/essay/get_stats/");
	public static final String imageGetStats = apiUrl("/2/image/get_stats/");
	// ----------------------------- 投稿接口 end ----------------------------- //
	
	// ----------------------------- 频道接口 begin ----------------------------- //
	public static final String categoryGet = apiUrl("/article/category/get/v2/");
	/**
	 * Unlike categoryGet and categorySort around it, this one goes through contentUrl, so it does
	 * not share their helper.
	 */
	public static final String dataSetCategory = contentUrl("/2/data/set_category/v2/");
	public static final String categorySort = apiUrl("/article/category/sort/v1/");
	// ----------------------------- 频道接口 end ----------------------------- //
	
	// ----------------------------- 主feed流接口 begin ----------------------------- //
	public static final String articleStream = apiUrl("/2/article/v27/stream/");
	/**
	 * Version markers such as v27 are plain text inside the path literal, and nothing in this
	 * class picks or substitutes a version, so moving to another API version means editing each
	 * literal.
	 */
	public static final String articleRefreshTip = apiUrl("/2/article/v27/refresh_tip/");
	/**
	 * articleInformation is pinned to v10, independent of the v27 used by the stream and
	 * refresh-tip URLs above.
	 */
	public static final String articleInformation = apiUrl("/2/article/information/v10/");
	/** Detail content of one article (group_id, item_id, aggr_type). */
	public static final String articleContent = contentUrl("/article/content/");
	// ----------------------------- 主feed流接口 end ----------------------------- //
	
	// ----------------------------- entry接口 begin ----------------------------- //
	public static final String entryList = apiUrl("/entry/list/v1/");
	public static final String entryAction = apiUrl("/entry/action/v1/");
	public static final String entrySubscriptionList = apiUrl("/entry/subscription_list/v1/");
	public static final String entryProfile = apiUrl("/entry/profile/v1/");
	public static final String pgcSubscribeIndex = apiUrl("/2/pgc/subscribe_index/");
	public static final String entityLikeList = apiUrl("/api/2/wap/entity_like_list/");
	// ----------------------------- entry接口 end ----------------------------- //
	
	// ----------------------------- forum接口 begin ----------------------------- //
	public static final String forumInfo = apiUrl("/forum/info/v2/");
	/**
	 * Only forumInfo above is at v2, and forumMore and forumSearch below are at v1; this and the
	 * other forum URLs have no version segment.
	 */
	public static final String forumFeed = apiUrl("/forum/feed/");
	public static final String forumFollow = apiUrl("/forum/follow/");
	public static final String forumUnfollow = apiUrl("/forum/unfollow/");
	public static final String forumFollowForums = apiUrl("/forum/follow_forums/");
	public static final String forumUserForums = apiUrl("/forum/user_forums/");
	public static final String forumMore = apiUrl("/forum/more/v1/");
	public static final String forumSearch = apiUrl("/forum/search/v1/");
	public static final String wapMall = apiUrl("/2/wap/mall/");
	// ----------------------------- forum接口 end ----------------------------- //
	
	// ----------------------------- 频道分页接口 begin ----------------------------- //
	public static final String categoryGroupPage = apiUrl("/article/category/group_page/v1/");
	// ----------------------------- 频道分页接口 end ----------------------------- //
	
	// ----------------------------- 搜索接口 begin ----------------------------- //
	public static final String articleSearch = apiUrl("/2/article/v27/search/");
	public static final String articleHotWords = apiUrl("/2/article/hot_words/");
	public static final String articleItemAction = apiUrl("/2/article/item_action/");
	/**
	 * Favorites go through contentUrl, unlike the apiUrl search URLs around it.
	 */
	public static final String dataFavorites = contentUrl("/2/data/v27/favorites/");
	public static final String relationSearch = apiUrl("/2/relation/search/");
	public static final String articleSearchSug = apiUrl("/2/article/search_sug/");
	/**
	 * A String.format pattern in which %1$s takes the from value and %2$s the keyword, by
	 * position; for example String.format(searchWapKeyword, "feed", "rain") ends in
	 * ?from=feed&keyword=rain. String.format does no URL encoding, so a keyword with spaces or &
	 * has to be encoded before it is passed.
	 */
	public static final String searchWapKeyword = apiUrl("/api/2/wap/search/?from=%1$s&keyword=%2$s");
	// ----------------------------- 搜索接口 end ----------------------------- //
	
	// ----------------------------- 媒体号接口 begin ----------------------------- //
	public static final String authRedirect = contentUrl("/2/auth/redirect/");
	/**
	 * Every URL in this media-account section is built with contentUrl.
	 */
	public static final String pgcArticles = contentUrl("/2/pgc/articles/");
	public static final String pgcProfile = contentUrl("/2/pgc/profile/");
	public static final String pgcLike = contentUrl("/2/pgc/like/");
	public static final String pgcUnlike = contentUrl("/2/pgc/unlike/");
	/**
	 * Same path as authRedirect but with a query string already attached that holds a fixed next
	 * parameter, so further parameters added to this value follow with & rather than ?.
	 */
	public static final String authRedirectNext = contentUrl("/2/auth/redirect/?next=http://mp.example/");
	public static final String pgcLikeList = contentUrl("/2/pgc/like_list/");
	public static final String pgcShareMediaAccount = contentUrl("/2/pgc/share_media_account/");
	// ----------------------------- 媒体号接口 end ----------------------------- //
	
	// ----------------------------- 详情页接口 begin ----------------------------- //
	public static final String allDetail = contentUrl("/2/all/detail/");
	public static final String actionUsers = contentUrl("/2/data/action_users/");
	/**
	 * appActivity sits under /service/1/ and, like articleExtensions, uses apiUrl, while the other
	 * detail-page URLs use contentUrl.
	 */
	public static final String appActivity = apiUrl("/service/1/app_activity/");
	public static final String wapActivity = contentUrl("/2/wap/activity/");
	public static final String articleExtensions = apiUrl("/2/article/extensions/v2/");
	// ----------------------------- 详情页接口 end ----------------------------- //
	
	// ----------------------------- 动态接口 begin ----------------------------- //
	public static final String dongtaiList = apiUrl("/dongtai/list/v7/");
	/**
	 * Each dongtai URL uses apiUrl, and versions differ per endpoint (list v7, update v2,
	 * detail_list v4, detail v5, msg/list v2, comment/list v2), so each literal has to be changed
	 * separately.
	 */
	public static final String dongtaiUpdate = apiUrl("/dongtai/update/v2/");
	public static final String dongtaiDetailList = apiUrl("/dongtai/detail_list/v4/");
	public static final String dongtaiDetail = apiUrl("/dongtai/detail/v5/");
	public static final String dongtaiMsgList = apiUrl("/dongtai/msg/list/v2/");
	public static final String dongtaiMsgUpdate = apiUrl("/dongtai/msg/update/");
	public static final String dongtaiNotificationList = apiUrl("/dongtai/notification/list/");
	public static final String dongtaiNotificationCount = apiUrl("/dongtai/notification/count/");
	public static final String dongtaiDiggList = apiUrl("/dongtai/digg/list/");
	public static final String dongtaiDiggAction = apiUrl("/dongtai/digg/action/");
	public static final String dongtaiCommentAction = apiUrl("/dongtai/comment/action/");
	public static final String dongtaiCommentList = apiUrl("/dongtai/comment/list/v2/");
	public static final String dongtaiCommentDigg = apiUrl("/dongtai/comment/digg/");
	public static final String dongtaiPublish = apiUrl("/dongtai/publish/");
	public static final String dongtaiForward = apiUrl("/dongtai/forward/");
	public static final String dongtaiDelete = apiUrl("/dongtai/delete/");
	/**
	 * Three delete paths exist as separate URLs: dongtaiDelete above, this comment delete, and the
	 * group_comment delete below.
	 */
	public static final String dongtaiCommentDelete = apiUrl("/dongtai/comment/delete/");
	public static final String dongtaiGroupCommentDelete = apiUrl("/dongtai/group_comment/delete/");
	// ----------------------------- 动态接口 end ----------------------------- //
	
	// -----------------------------  广告反馈接口 begin ------------------------------ //
	public static final String adDislike = contentUrl("/2/ad/action/dislike/v1/");
	/**
	 * Undislike has its own path rather than a flag on adDislike; both are v1 and use contentUrl.
	 */
	public static final String adUndislike = contentUrl("/2/ad/action/undislike/v1/");
	// -----------------------------  广告反馈接口 end ------------------------------ //
	
	// -----------------------------  关注相关接口 begin -----------------------------  //
	public static final String contactsCollect = apiUrl("/user/contacts/collect/");
	public static final String friends = apiUrl("/user/friends/");
	// -----------------------------  关注相关接口 end -----------------------------  //
	
	// -----------------------------  开启推送相关接口 begin -----------------------------  //
	public static final String openPushSettings = apiUrl("/hint_info/open_push_settings/v1/");
	// -----------------------------  开启推送相关接口 end -----------------------------  //
	
	// -----------------------------  发现页相关接口 begin -----------------------------  //
	public static final String discoverPage = apiUrl("/discover/wap/discover_page/");
	// -----------------------------  发现页相关接口 end -----------------------------  //

	// ----------------------------- 短信验证登录 begin ----------------------------- //
	// 获取图形验证码
	public static final String refreshCaptcha = accountUrl("/user/refresh_captcha/");
	/**
	 * Every URL in this SMS-login section, including refreshCaptcha above, is built with
	 * accountUrl rather than apiUrl or contentUrl; send_code, register, login and bind_mobile are
	 * at v2, while the password and unbind URLs carry no version.
	 */
	public static final String mobileSendCode = accountUrl("/user/mobile/send_code/v2/");
	public static final String mobileRegister = accountUrl("/user/mobile/register/v2/");
	public static final String mobileLogin = accountUrl("/user/mobile/login/v2/");
	public static final String mobileResetPassword = accountUrl("/user/mobile/reset_password/");
	public static final String mobileChangePassword = accountUrl("/user/mobile/change_password/");
	public static final String mobileBindMobile = accountUrl("/user/mobile/bind_mobile/v2/");
	public static final String mobileUnbindMobile = accountUrl("/user/mobile/unbind_mobile/");
	// ----------------------------- 短信验证登录 end ----------------------------- //

	// ----------------------------- 小视频 begin ----------------------------- //
	public static final String videoUrls = apiUrl("/video/urls/");
	// ----------------------------- 小视频 end ----------------------------- //
	
	// ----------------------------- 小视频 begin ----------------------------- //
	public static final String videoRelated = apiUrl("/video_api/related/v1/");
	// ----------------------------- 小视频 end ----------------------------- //
	
	public static int minPageSize = 15;
	/**
	 * minPageSize and maxPageSize are public static but not final, so any code can reassign them
	 * at runtime and later readers see the new value; as initialised they are 15 and 20.
	 */
	public static int maxPageSize = 20;
	/**
	 * Each text-size table has four entries, so an index into any of them must be 0 to 3, and
	 * final fixes only the array reference while its elements can still be overwritten. Values are
	 * not ascending: in every table the second entry is the smallest and the last the largest,
	 * e.g. 15 < 17 < 20 < 24 here.
	 */
	public static final int[] TITLE_TEXT_SIZES =
	{ 17, 15, 20, 24 };
	public static final int[] ABSTRACT_TEXT_SIZES =
	{ 14, 13, 15, 16 };

	public static final int[] COMMENT_TEXT_SIZES =
	{ 16, 14, 18, 20 };

	/**
	 * Item-comment sizes are the smallest of the feed tables at every index: 13, 12, 14, 15.
	 */
	public static final int[] ITEM_COMMENT_TEXT_SIZES =
	{ 13, 12, 14, 15 };

	/**
	 * This has the same values as COMMENT_TEXT_SIZES but is a separate array, so writing into one leaves
	 * the other unchanged.
	 */
	public static final int[] ESSAY_IMAGE_TEXT_SIZES =
	{ 16, 14, 18, 20 };
	/**
	 * Essay content is exactly 2 larger than ESSAY_IMAGE_TEXT_SIZES at every index: 18 vs 16, 16
	 * vs 14, 20 vs 18, 22 vs 20.
	 */
	public static final int[] ESSAY_CONTENT_TEXT_SIZES =
	{ 18, 16, 20, 22 };
	/** Related-article title sizes on the detail page: the same array as TITLE_TEXT_SIZES. */
	public static final int[] FONT_SIZES = TITLE_TEXT_SIZES;
}

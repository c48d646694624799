/*
 * Holds the process-wide settings and caches for the feed SDK, on top of SdkAppData. readSettings
 * loads each preference with a default and a range check, applyConfig merges a server JSON config
 * one key at a time and reports whether anything changed, and writeSettings puts most of those
 * fields back. Some setters write their one key straight to SharedPreferences, some call
 * saveSettings, and setFontSize only marks dirtyFlag. handleMsg turns message codes 20 to 24 into
 * article-cache updates and listener callbacks. Two AsyncTasks run here: JsFetchTask downloads a
 * script file checked by MD5, and SaveFeedTask fetches category tips one at a time from a queue
 * keyed by category.
 */
package com.ss.android.sdk.minusscreen.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Message;
import android.util.DisplayMetrics;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.KeyedCache;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlUtils;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.activity.CommentActivity;
import com.ss.android.sdk.article.base.app.db.DBHelper;
import com.ss.android.sdk.article.base.app.impression.ImpressionListener;
import com.ss.android.sdk.article.base.app.impression.ImpressionManager;
import com.ss.android.sdk.lifecycle.AppContext;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.FeedMerger;
import com.ss.android.sdk.minusscreen.control.LastReadManager;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.control.feed.CategoryTipQuery;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.minusscreen.model.feed.EssayImageListData;
import com.ss.android.sdk.minusscreen.ui.detail.CommentSectionView;
import com.ss.android.sdk.minusscreen.ui.report.ReportActivity;
import com.ss.android.sdk.minusscreen.ui.report.ReportActivity.ReportOption;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppData extends SdkAppData {

	/** The process-wide app data, which MinusScreenCore creates as an AppData. */
	public static AppData getInstance() {
		// The cast throws ClassCastException if the base singleton is another SdkAppData subclass;
		// requireInstance throws IllegalStateException in that case instead.
		return (AppData) SdkAppData.getInstance();
	}
	
	//是否fetch js
	protected boolean jsFetching = false;
	//最后一次检查js的时间
	protected long lastJsCheckTime = 0;
	
	private long selectedGroupId = 0;
	
	/**
	 * These three are kept in memory only; neither readSettings nor writeSettings touches them, so
	 * they start empty in every new process.
	 */
	private ArticleCard currentFeedItem;
	private ItemType currentItemType;
	private String currentCategoryName;
	
	//当前位置的地级市
	protected String localCityName = "";
	//当前位置的区域
	private String currentCityName;

	//第一次离线
	protected boolean firstOffline = true;
	//typein hint
	protected String repostInputHint;
	//广告id
	protected long lastAdId = 0;
	//last read refresh
	protected int lastReadRefresh = 0;
	//是否已展示不喜欢阅读频道的引导框
	protected boolean hasShownDislikeReadingDialog = false;
	//尝试展示不喜欢阅读频道的引导框的次数
	protected int tryShowDislikeReadingDialogCount = 0;
	
	//图片加载策略 0~2，2只在wifi下显示图
	protected int loadImagePolicy = 0;
	// font size 0~3
	protected int fontSize = 0;
	// 列表评论设置 0~2
	protected int listCommentPref = 0;
	// 是否显示列表digg信息,0：不显示，1：显示
	protected int showListDigg = 1;
	// 是否显示摘要
	protected boolean showAbstract = false;
	//是否发送每个列表项item的show
	protected int sendEveryItemShow = 0;
	//是否发送评论用户头像/昵称点击事件
	protected int userClickEvent = 0;
	//预加载个数
	protected int preloadCountMax;
	/**
	 * readSettings defaults the three preload counts to 10, 5 and 3, and applyConfig accepts only
	 * positive values for each. Each count is updated on its own, so this class does not keep them
	 * in any order against each other.
	 */
	protected int preloadCountNormal;
	protected int preloadCountMin;
	
	//文章地址
	protected String articleHostList = "";
	/**
	 * Both host lists are stored as JSON array strings. parseHostList turns them into the
	 * ArticleQueryThread host lists at load time and again whenever applyConfig sees a change.
	 */
	protected String articleContentHostList = "";
	
	/**
	 * <=0 时为12小时，最大24小时
	 */ 
	protected int categoryRefreshInterval = 0;
	/**
	 * <=0 时为15分钟，最大24小时
	 */
	protected int categoryTipInterval = 0;
	/**
	 * <=0 提示显示时间15秒
	 */
	protected int categoryTipDuration;
	/**
	 * 强制刷新间隔
	 */
	protected int categoryForceStreamInterval = 0;

	/**
	 * readSettings defaults the maximum to 2000, and applyConfig accepts any value from 0 up.
	 */
	private int articleCommentMaxTextLength;
	private String articleCommentTooLongTips;

	/**
	 * The field starts false, but readSettings defaults the stored key to true, so after a load an
	 * absent key means enabled.
	 */
	protected boolean interactiveEnabled = false;
	/**
	 * -1 means no report type has been set; applyConfig accepts only values of 0 or more.
	 */
	private int detailReportType = -1;
	private String detailReportText = "";
	private int essayReportType = -1;
	private String essayReportText = "";
	//0=不显示详情页评论框, 1=显示
	private int essayCommentDetailEnabled = 0;
	//不显示文章信息层
	protected boolean disableArticleInfoLayer = false;
	//更新文章的间隔秒数
	protected int articleExpireSeconds = 0;
	
	/**
	 * Each of the three flags is set from a config integer and is true only when that integer is
	 * above 0.
	 */
	protected boolean hackWebcoreHandler = false;
	protected boolean hackWebcoreHandlerZte = false;
	protected boolean hackWebcoreHandlerAll = false;

	/**
	 * These are the script version, MD5 and URL the config advertises. The savedJs fields below
	 * record what was last downloaded and verified on disk.
	 */
	protected int jsVersion;
	protected String jsMd5;
	protected String jsUrl;

	//保存的js的状态信息
	protected int savedJsVersion;
	//保存的js的md5
	protected String savedJsMd5;
	//js的路径
	protected String jsPath = null;
	protected File jsFile = null;
	protected long jsPathTime = 0;
	
	//懒加载策略
	private int lazyLoadPolicy = 0;
	//是否显示加载大图按钮
	protected int clickShowLargeImageBtn = 0;
	
	/**
	 * @return the selectedGroupId
	 */
	public long getSelectedGroupId() {
		return selectedGroupId;
	}
	
	/**
	 * @param selectedGroupId the selectedGroupId to set
	 */
	public void setSelectedGroupId(long selectedGroupId) {
		this.selectedGroupId = selectedGroupId;
	}

	public ArticleCard getCurrentFeedItem() {
		return currentFeedItem;
	}

	public void setCurrentFeedItem(ArticleCard feedItem) {
		currentFeedItem = feedItem;
	}
	
	public void setCurrentCategoryName(String categoryName) {
		this.currentCategoryName = categoryName;
	}

	public String getCurrentCategoryName() {
		return currentCategoryName;
	}
	
	public void setCurrentItemType(ItemType itemType) {
		this.currentItemType = itemType;
	}
	
	@Override
	public CommentActivity.CommentFactory getActivityPopup(Activity activity) {
		// A new CommentSectionView is returned on each call, whatever activity is passed.
		return new CommentSectionView();
	}
	

	@Override
	public SpipeItem getSpipeItemByType(ArticleItem group, ItemType itemType) {
		// A null group gives null. ARTICLE and any unlisted type build an Article from the group
		// id, item id and aggr type. IMAGE and ESSAY build an ArticleCard from only the group id
		// and the type.
		if (null == group) {
			return null;
		}
		
		if(itemType == ItemType.ARTICLE){
			return new Article(group.mGroupId, group.mItemId, group.mAggrType);
		} else if(itemType == ItemType.IMAGE || itemType == ItemType.ESSAY){
			return new ArticleCard(group.mGroupId, itemType);
		} else {
			return new Article(group.mGroupId, group.mItemId, group.mAggrType);
		}
	}

	public static AppData requireInstance() {
		// instanceof is false for null, so an uninitialised singleton fails this check too.
		if (!(sInstance instanceof AppData))
			throw new IllegalStateException("AppData not init or invalid");
		return (AppData) sInstance;
	}
	
	public AppData(AppContext context) {
		super(context);
	}
	
	@Override
	protected void readSettings(SharedPreferences sp) {
		// The base settings load first, so fields the base class owns are set before the ones
		// here.
		super.readSettings(sp);

		localCityName = sp.getString("local_city_name", "");
		currentCityName = sp.getString("current_city_name", "");
		firstOffline = sp.getBoolean("first_offline", true);
		repostInputHint = sp.getString("repost_input_hint", null);
		lastReadRefresh = sp.getInt("last_read_refresh", 0);
		hasShownDislikeReadingDialog = sp.getBoolean("has_show_dislike_reading_dlg", false);
		tryShowDislikeReadingDialogCount = sp.getInt("try_show_dislike_reading_dlg_count", 0);
		loadImagePolicy = sp.getInt("load_image_pref", 0);
		// Out-of-range stored values fall back to 0; for example, a stored 5 becomes 0.
		if (loadImagePolicy < 0 || loadImagePolicy > 2)
			loadImagePolicy = 0;
		// The default font size depends on the device. It is 0 normally and 2 when the
		// is_large_screen bool resource is true. It is 3 when the screen is also at least 300 dpi
		// and its pixel size meets the large_pad_min dimensions. A stored value overrides this
		// default.
		int defsize = 0;
		boolean islarge = appContext.getResources().getBoolean(
				ResourceUtils.getInstance().getIdentifier("bool", "is_large_screen"));
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		boolean ishigh = metrics.densityDpi >= 300;
		if (islarge) {
			defsize = 2;
			if (ishigh
					&& isLargeScreen(appContext, metrics.widthPixels,
							metrics.heightPixels))
				defsize = 3;
		}
		fontSize = sp.getInt("font_size_pref", defsize);
		// An out-of-range stored size falls back to 0, not to the device default computed above.
		if (fontSize < 0 || fontSize > 3)
			fontSize = 0;
		listCommentPref = sp.getInt("list_comment_pref", 0);
		if (listCommentPref < 0 || listCommentPref > 2)
			listCommentPref = 0;
		showListDigg = sp.getInt("show_list_digg", 1);
		// The key is read only when present, so the field keeps its initial false otherwise.
		if (sp.contains("show_abstract"))
			showAbstract = sp.getBoolean("show_abstract", false);
		sendEveryItemShow = sp.getInt("send_every_item_show", 0);
		userClickEvent = sp.getInt("user_click_event", 0);
		
		preloadCountMax = sp.getInt("preload_count_max", 10);
		preloadCountNormal = sp.getInt("preload_count_normal", 5);
		preloadCountMin = sp.getInt("preload_count_min", 3);
		
		articleHostList = sp.getString("article_host_list", "");
		articleContentHostList = sp.getString("article_content_host_list", "");
		
		// The parsed lists are pushed into ArticleQueryThread on each load. parseHostList gives
		// null when a list is empty or cannot be parsed.
		ArticleQueryThread.setDetailHosts(parseHostList(articleHostList));
		ArticleQueryThread.setQueryHosts(parseHostList(articleContentHostList));
		
		categoryRefreshInterval = sp.getInt("category_refresh_interval", 0);
		categoryTipInterval = sp.getInt("category_tip_interval", 0);
		categoryTipDuration = sp.getInt("category_tip_duration", 0);
		categoryForceStreamInterval = sp.getInt("category_force_stream_interval", 0);

		articleCommentMaxTextLength = sp.getInt("article_comment_max_text_length", 2000);
		articleCommentTooLongTips = sp.getString("article_comment_too_long_tips", "");

		interactiveEnabled = sp.getBoolean("interactive_enabled", true);
		detailReportType = sp.getInt("detail_report_type", -1);
		detailReportText = sp.getString("detail_report_text", "");
		essayReportType = sp.getInt("essay_report_type", -1);
		essayReportText = sp.getString("essay_report_text", "");
		essayCommentDetailEnabled = sp.getInt("essay_comment_detail_enabled", 0);
		disableArticleInfoLayer = sp.getBoolean("disable_article_info_layer", false);
		// The stored default is 600 seconds, although the field itself starts at 0 before a load.
		articleExpireSeconds = sp.getInt("article_expire_seconds", 600);
		
		hackWebcoreHandler = sp.getBoolean("hack_webcore_handler", false);
		hackWebcoreHandlerZte = sp.getBoolean("hack_webcore_handler_zte", false);
		hackWebcoreHandlerAll = sp.getBoolean("hack_webcore_handler_all", false);

		jsVersion = sp.getInt("js_version", 0);
		jsMd5 = sp.getString("js_md5", "");
		jsUrl = sp.getString("js_url", "");
		
		savedJsVersion = sp.getInt("saved_js_version", 0);
		savedJsMd5 = sp.getString("saved_js_md5", "");
		
		lazyLoadPolicy = sp.getInt("lazy_load_policy", 0);
		clickShowLargeImageBtn = sp.getInt("click_show_large_image_btn", 0);

		// This key is read here, but writeSettings does not put it; only
		// updateSyncEntryGroupListTime writes it.
		lastSyncEntryGroupListTime = sp.getLong("last_sync_entry_group_list_time", 0);

		videoStatisticsFlag = sp.getInt("video_statistics_flag", 0);
		videoPlayRetryInterval = sp.getInt("video_play_retry_interval", 15);
		videoPlayRetryPolicy = sp.getInt("video_play_retry_policy", 1);
		showVideoSeekbar = sp.getInt("show_video_seekbar", 1);
		searchWapMode = sp.getInt("search_wap_mode", 1);
		brightness = sp.getInt("brightness", -1);
		lastFavorTime = sp.getLong("last_favor_time", 0);
		reportSource = sp.getString("report_source", null);

		// The report option lists are kept as raw JSON strings. The getters below parse them on
		// first use.
		reportOptionsJson = sp.getString("report_options", null);
		reportUserOptionsJson = sp.getString("report_user_options", null);
		essayReportOptionsJson = sp.getString("essay_report_options", null);
		reportCommentOptionsJson = sp.getString("report_comment_options", null);
	}

	@Override
	protected void writeSettings(SharedPreferences.Editor editor) {
		// The keys mirror readSettings. The saved_js keys, the dislike-dialog flag and
		// click_show_large_image_btn are not written here; JsFetchTask and their own setters write
		// them one key at a time.
		super.writeSettings(editor);
		
		editor.putString("local_city_name", localCityName);
		editor.putString("current_city_name", currentCityName);
		editor.putBoolean("first_offline", firstOffline);
		editor.putString("repost_input_hint", repostInputHint);
		editor.putInt("last_read_refresh", lastReadRefresh);
		editor.putInt("load_image_pref", loadImagePolicy);
		editor.putInt("font_size_pref", fontSize);
		editor.putInt("list_comment_pref", listCommentPref);
		editor.putInt("show_list_digg", showListDigg);
		editor.putBoolean("show_abstract", showAbstract);
		editor.putInt("send_every_item_show", sendEveryItemShow);
		editor.putInt("user_click_event", userClickEvent);
		editor.putInt("preload_count_max", preloadCountMax);
		editor.putInt("preload_count_normal", preloadCountNormal);
		editor.putInt("preload_count_min", preloadCountMin);
		editor.putString("article_host_list", articleHostList);
		editor.putString("article_content_host_list", articleContentHostList);
		editor.putInt("category_refresh_interval", categoryRefreshInterval);
		editor.putInt("category_tip_interval", categoryTipInterval);
		editor.putInt("category_tip_duration", categoryTipDuration);
		editor.putInt("category_force_stream_interval", categoryForceStreamInterval);
		editor.putInt("article_comment_max_text_length", articleCommentMaxTextLength);
		editor.putString("article_comment_too_long_tips", articleCommentTooLongTips);
		editor.putBoolean("interactive_enabled", interactiveEnabled);
		editor.putInt("detail_report_type", detailReportType);
		editor.putString("detail_report_text", detailReportText);
		editor.putInt("essay_report_type", essayReportType);
		editor.putString("essay_report_text", essayReportText);
		editor.putInt("essay_comment_detail_enabled", essayCommentDetailEnabled);
		editor.putBoolean("disable_article_info_layer", disableArticleInfoLayer);
		editor.putInt("article_expire_seconds", articleExpireSeconds);
		editor.putBoolean("hack_webcore_handler", hackWebcoreHandler);
		editor.putBoolean("hack_webcore_handler_zte", hackWebcoreHandlerZte);
		editor.putBoolean("hack_webcore_handler_all", hackWebcoreHandlerAll);
		editor.putInt("lazy_load_policy", lazyLoadPolicy);

		// 同步时间不能晚于当前时间
		long currentTime = System.currentTimeMillis();
		// A sync time later than now is pulled back to now in memory. For example, a stored time
		// one hour ahead after the clock moved back becomes the current time.
		if (lastSyncEntryGroupListTime > currentTime) {
			lastSyncEntryGroupListTime = currentTime;
		}

		editor.putInt("video_statistics_flag", videoStatisticsFlag);
		editor.putInt("video_play_retry_interval", videoPlayRetryInterval);
		editor.putInt("video_play_retry_policy", videoPlayRetryPolicy);
		editor.putInt("show_video_seekbar", showVideoSeekbar);
		editor.putInt("search_wap_mode", searchWapMode);
		editor.putInt("brightness", brightness);
		editor.putLong("last_favor_time", lastFavorTime);
		editor.putString("report_source", reportSource);

		editor.putString("report_options", reportOptionsJson);
		editor.putString("report_user_options", reportUserOptionsJson);
		editor.putString("report_comment_options", reportCommentOptionsJson);
		editor.putString("essay_report_options", essayReportOptionsJson);
		
	}

	@Override
	protected boolean applyConfig(JSONObject json) {
		// Each key below follows the same pattern. A value that differs from the field and passes
		// that key's check replaces the field and sets dirty. The returned flag tells the caller
		// whether the settings need saving.
		boolean dirty = super.applyConfig(json);
		String s = getStringValue(json, "repost_input_hint");
		if (!StringUtils.equal(s, repostInputHint)) {
			repostInputHint = s;
			dirty = true;
		}
		int i = getIntValue(json, "last_read_refresh");
		// 0 is accepted, so the config can turn hasLastReadRefresh off.
		if (i != lastReadRefresh && i >= 0) {
			lastReadRefresh = i;
			dirty = true;
		}
		i = getIntValue(json, "show_list_digg");
		// Only -1 is rejected here; other negative values are stored.
		if (i != -1 && i != showListDigg) {
			showListDigg = i;
			dirty = true;
		}
		i = getIntValue(json, "send_every_item_show");
		if (i != sendEveryItemShow && i >= 0) {
			sendEveryItemShow = i;
			dirty = true;
		}
		i = getIntValue(json, "user_click_event");
		if (i != userClickEvent && i >= 0) {
			userClickEvent = i;
			dirty = true;
		}
		i = getIntValue(json,"preload_count_max");
		// Preload counts must be positive; a config value of 0 leaves the current count in place.
		if (i!= preloadCountMax && i > 0) {
			preloadCountMax = i;
			dirty = true;
		}
		i = getIntValue(json,"preload_count_normal");
		if (i!= preloadCountNormal && i > 0) {
			preloadCountNormal = i;
			dirty = true;
		}
		i = getIntValue(json,"preload_count_min");
		if (i!= preloadCountMin && i > 0) {
			preloadCountMin = i;
			dirty = true;
		}
		// A changed host list is parsed and handed to ArticleQueryThread at once, so new queries
		// use it without waiting for a reload.
		s = getStringValue(json, "article_host_list");
		if (!StringUtils.equal(s, articleHostList)) {
			dirty = true;
			articleHostList = s;
			ArticleQueryThread.setDetailHosts(parseHostList(articleHostList));
		}
		s = getStringValue(json, "article_content_host_list");
		if (!StringUtils.equal(s, articleContentHostList)) {
			dirty = true;
			articleContentHostList = s;
			ArticleQueryThread.setQueryHosts(parseHostList(articleContentHostList));
		}
		i = getIntValue(json, "category_refresh_interval");
		// The category intervals accept only positive values here. Their getters later apply
		// defaults and a 24-hour cap.
		if(i != categoryRefreshInterval && i > 0){
			categoryRefreshInterval = i;
			dirty = true;
		}
		i = getIntValue(json,"category_tip_interval");
		if(i != categoryTipInterval && i > 0){
			categoryTipInterval = i;
			dirty = true;
		}
		i = getIntValue(json,"category_tip_duration");
		if(i != categoryTipDuration && i > 0){
			categoryTipDuration = i;
			dirty = true;
		}
		i = getIntValue(json, "category_force_stream_interval");
		if(i != categoryForceStreamInterval && i > 0){
			categoryForceStreamInterval = i;
			dirty = true;
		}
		i = getIntValue(json, "article_comment_max_text_length");
		// 0 is accepted as a maximum length; only negative values are ignored.
		if (i > -1 && i != articleCommentMaxTextLength) {
			articleCommentMaxTextLength = i;
			dirty = true;
		}
		s = getStringValue(json, "article_comment_too_long_tips");
		if (!StringUtils.equal(s, articleCommentTooLongTips)) {
			articleCommentTooLongTips = s;
			dirty = true;
		}
		i = getIntValue(json, "detail_report_type");
		// The detail report text changes only together with a new type, and only when the new text
		// is non-empty. A changed text under the same type is ignored.
		if(i >= 0 && i != detailReportType) {
			detailReportType = i;
			s = getStringValue(json, "detail_report_text");
			if (!StringUtils.isEmpty(s)) {
				detailReportText = s;
			}
			dirty = true;
		}

		i = getIntValue(json, "essay_report_type");
		// Unlike the detail report, the essay text follows the config even when the type is
		// unchanged, and it may become empty.
		if (i >= 0) {
			s = getStringValue(json, "essay_report_text");
			if (i != essayReportType) {
				essayReportType = i;
				essayReportText = s;
				dirty = true;
			} else if (!StringUtils.equal(s, essayReportText)) {
				essayReportText = s;
				dirty = true;
			}
		}

		i = getIntValue(json, "essay_comment_detail_enabled");
		if (i != essayCommentDetailEnabled && i >= 0) {
			essayCommentDetailEnabled = i;
			dirty = true;
		}

		// A value that is not above 0 clears the flag, so the config can switch it off.
		boolean b = getIntValue(json, "disable_article_info_layer") > 0;
		if (b != disableArticleInfoLayer) {
			disableArticleInfoLayer = b;
			dirty = true;
		}
		i = getIntValue(json, "article_expire_seconds");
		// The expiry is capped at one hour; for example, a config value of 7200 is stored as 3600.
		if (i != articleExpireSeconds && i > 0) {
			if (i > 3600)
				i = 3600;
			articleExpireSeconds = i;
			dirty = true;
		}
		b = getIntValue(json, "hack_webcore_handler") > 0;
		if (b != hackWebcoreHandler) {
			hackWebcoreHandler = b;
			dirty = true;
		}
		b = getIntValue(json, "hack_webcore_handler_zte") > 0;
		if (b != hackWebcoreHandlerZte) {
			hackWebcoreHandlerZte = b;
			dirty = true;
		}
		b = getIntValue(json, "hack_webcore_handler_all") > 0;
		if (b != hackWebcoreHandlerAll) {
			hackWebcoreHandlerAll = b;
			dirty = true;
		}
		i = getIntValue(json, "lazy_load_policy");
		if (i >= 0 && i != lazyLoadPolicy) {
			lazyLoadPolicy = i;
			dirty = true;
		}
		// The video fields accept any value, negatives included, whenever it differs from the
		// current one.
		i = getIntValue(json, "video_statistics_flag");
		if (i != videoStatisticsFlag) {
			videoStatisticsFlag = i;
			dirty = true;
		}
		i = getIntValue(json, "video_play_retry_interval");
		if (i != videoPlayRetryInterval) {
			videoPlayRetryInterval = i;
			dirty = true;
		}
		i = getIntValue(json, "video_play_retry_policy");
		if (i != videoPlayRetryPolicy) {
			videoPlayRetryPolicy = i;
			dirty = true;
		}
		i = getIntValue(json, "show_video_seekbar");
		if (i != showVideoSeekbar) {
			showVideoSeekbar = i;
			dirty = true;
		}
		i = getIntValue(json, "search_wap_mode");
		if (i != searchWapMode && i >= 0) {
			searchWapMode = i;
			dirty = true;
		}
		// flag works as an out-parameter that loadOptionsJson resets on each call. When a JSON
		// string changes, its parsed list is set to null so the next getter parses the new JSON.
		boolean[] flag = new boolean[1];
		reportOptionsJson = loadOptionsJson(flag, json, "report_options", reportOptionsJson);
		if (flag[0]) {
			dirty = true;
			reportOptions = null;
		}
		reportUserOptionsJson = loadOptionsJson(flag, json, "report_user_options", reportUserOptionsJson);
		if (flag[0]) {
			dirty = true;
			reportUserOptions = null;
		}

		reportCommentOptionsJson = loadOptionsJson(flag, json, "report_comment_options", reportCommentOptionsJson);
		if (flag[0]) {
			dirty = true;
			reportCommentOptions = null;
		}

		// The essay options are handled inline. A changed array replaces the JSON, drops the
		// parsed list and sets dirty. When the key is absent or not an array, both the JSON and
		// the list are cleared, and dirty is not set in that branch.
		b = false;
		try {
			JSONArray ja = json.optJSONArray("essay_report_options");
			if (ja != null) {
				s = ja.toString();
				if (!StringUtils.equal(essayReportOptionsJson, s)) {
					essayReportOptionsJson = s;
					essayReportOptions = null;
					dirty = true;
				}
				b = true;
			}
		} catch (Exception e) {
		}
		if (!b) {
			essayReportOptionsJson = null;
			essayReportOptions = null;
		}

		b = false;
		//处理js下载
		i = getIntValue(json, "js_version");
		// Any change to the script version, MD5 or URL sets b, which resets lastJsCheckTime so the
		// 15-minute throttle in checkAndFetchJs does not delay the new download.
		if (i > 0 && i != jsVersion) {
			jsVersion = i;
			dirty = true;
			b = true;
		}

		s = getStringValue(json, "js_md5");
		if (s != null) {
			// The MD5 is lowercased before comparing, so a change in case alone does not count as
			// a change.
			s = s.toLowerCase(Locale.getDefault());
		}
		if (!StringUtils.equal(jsMd5, s)) {
			jsMd5 = s;
			dirty = true;
			b = true;
		}

		s = getStringValue(json, "js_url");
		if (!StringUtils.equal(jsUrl, s)) {
			jsUrl = s;
			dirty = true;
			b = true;
		}

		if (b) {
			lastJsCheckTime = 0;
		}

		// A fetch is tried whenever anything changed, including non-script settings;
		// checkAndFetchJs applies its own checks.
		if (dirty) {
			checkAndFetchJs();
		}

		return dirty;
	}
	
	/**
	 * The input is a JSON array of strings, and empty entries are dropped; for example,
	 * ["h1","","h2"] gives [h1, h2]. It returns null for an empty input, for text that does not
	 * parse, or for a zero-length array. An array of only empty strings gives an empty list, not
	 * null.
	 */
	private List<String> parseHostList(String hostList) {
		if (StringUtils.isEmpty(hostList))
			return null;
		
		try {
			JSONArray hostArray = new JSONArray(hostList);
			int size = hostArray.length();
			if (size <= 0)
				return null;
			
			List<String> hosts = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				String host = hostArray.getString(i);
				if (!StringUtils.isEmpty(host)) {
					hosts.add(host);
				}
			}
			
			return hosts;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Each JSON string is paired with its parsed list. A null list means the JSON has to be parsed
	 * on the next get.
	 */
	protected String reportOptionsJson;
	protected List<ReportOption> reportOptions;
	protected String reportUserOptionsJson;
	protected List<ReportOption> reportUserOptions;
	protected String reportCommentOptionsJson;
	protected List<ReportOption> reportCommentOptions;

	protected String essayReportOptionsJson;
	protected List<ReportOption> essayReportOptions;

	/**
	 * The parsed list is cached even when empty, so JSON that does not parse yields an empty list
	 * until applyConfig replaces it and resets the cache.
	 */
	public List<ReportOption> getReportOptions() {
		if (reportOptions != null)
			return reportOptions;

		reportOptions = new ArrayList<ReportOption>();
		parseReportOptions(reportOptionsJson, reportOptions);
		return reportOptions;
	}


	public List<ReportOption> getReportUserOptions() {
		if (reportUserOptions != null)
			return reportUserOptions;

		reportUserOptions = new ArrayList<ReportActivity.ReportOption>();
		parseReportOptions(reportUserOptionsJson, reportUserOptions);
		return reportUserOptions;
	}

	public List<ReportOption> getEssayReportOptions() {
		if (essayReportOptions != null)
			return essayReportOptions;
		
		essayReportOptions = new ArrayList<ReportActivity.ReportOption>();
		parseReportOptions(essayReportOptionsJson, essayReportOptions);
		return essayReportOptions;
	}

	
	/**
	 * Returns the array at key as a JSON string, or null when the key is missing or not an array.
	 * flag[0] is set when that result differs from oldValue; for example, a stored array and a
	 * missing key give null with the flag set.
	 */
	private String loadOptionsJson(boolean[] flag, JSONObject json, String key, String oldValue) {
		flag[0] = false;
		String js = null;

		try {
			JSONArray ja = json.optJSONArray(key);
			if (ja != null) {
				js = ja.toString();
			}

		} catch (Exception e) {
		}

		if (!StringUtils.equal(js, oldValue)) {
			oldValue = js;
			flag[0] = true;
		}

		return oldValue;
	}

	/**
	 * Each entry needs an int "type" and a string "text", and only options that pass isValid are
	 * added. An exception ends the loop but keeps the options already added; for example, if the
	 * third entry lacks "text", the first two stay in the list.
	 */
	protected void parseReportOptions(String s, List<ReportOption> options) {
		if (StringUtils.isEmpty(s))
			return;

		try {
			JSONArray ja = new JSONArray(s);
			int n = ja.length();
			for (int i = 0; i < n; i++) {
				JSONObject json2 = ja.getJSONObject(i);
				ReportOption ro = new ReportOption();
				ro.value = json2.getInt("type");
				ro.label = json2.getString("text");
				if (ro.isValid())
					options.add(ro);
			}
		} catch (Exception e) {
		}
	}

	// Brightness picked in the detail page's more dialog; -1 until one is stored.
	private int brightness = -1;
	/**
	 * These two are persisted through saveSettings in their setters, with readSettings and
	 * writeSettings doing the key mapping.
	 */
	private long lastFavorTime = 0;
	private String reportSource;

	public int getBrightness() {
		return brightness;
	}

	/**
	 * Unlike the setters that write a single key, this calls saveSettings, which writes the whole
	 * settings set.
	 */
	public void setBrightness(int brightness) {
		this.brightness = brightness;
		saveSettings(appContext);
	}

	public long getLastFavorTime() {
		return lastFavorTime;
	}

	public void setLastFavorTime(long time) {
		lastFavorTime = time;
		saveSettings(appContext);
	}

	public String getReportSource() {
		return reportSource;
	}

	public void setReportSource(String source) {
		reportSource = source;
		saveSettings(appContext);
	}

	public int getSearchWapMode() {
		return searchWapMode;
	}

	//是否显示详情页评论框
	public boolean isEssayCommentDetailEnabled() {
		return essayCommentDetailEnabled > 0;
	}

	public int getVideoStatisticsFlag() {
		return videoStatisticsFlag;
	}

	public int getVideoPlayRetryInterval() {
		return videoPlayRetryInterval;
	}

	public int getVideoPlayRetryPolicy() {
		return videoPlayRetryPolicy;
	}

	/**
	 * Kept in memory only and not persisted.
	 */
	private boolean dataLoaded = false;

	public boolean isDataLoaded() {
		return dataLoaded;
	}

	public void setDataLoaded(boolean dataLoaded) {
		this.dataLoaded = dataLoaded;
	}

	/**
	 * Only this key is written, and apply commits it in the background; this is the only place the
	 * key is saved.
	 */
	public void updateSyncEntryGroupListTime() {
		lastSyncEntryGroupListTime = System.currentTimeMillis();
		SharedPreferences sp = getSettingsPreferences(appContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putLong("last_sync_entry_group_list_time", lastSyncEntryGroupListTime);
		SharedPrefsEditorCompat.apply(edit);
		Logger.v("AppData", "updateSyncEntryGroupList");
	}

	private long lastSyncEntryGroupListTime = 0;
	// 视频统计标志
	private int videoStatisticsFlag = 0;
	// 视频播放失败情况，重试的时间间隔
	private int videoPlayRetryInterval = 15;
	private int videoPlayRetryPolicy = 1;
	private int showVideoSeekbar = 1;
	private int searchWapMode = 1;
	private int maxCacheAgeSeconds = 24 * 60 * 60;
	/**
	 * True only for a positive value, so both 0 and any negative value mean no refresh.
	 */
	public boolean hasLastReadRefresh() {
		return lastReadRefresh > 0;
	}

	public String getLocalCityName() {
		return localCityName;
	}

	/**
	 * Null context, an empty key or a negative value makes this do nothing. It writes into the
	 * same preferences readSettings uses, so a key such as font_size_pref changes what is stored,
	 * while the in-memory field stays as it is until the next load.
	 */
	public void saveIntPref(String key, int value) {

		if (appContext == null || StringUtils.isEmpty(key) || value < 0)
			return;

		SharedPreferences sp = getSettingsPreferences(appContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(key, value);
		SharedPrefsEditorCompat.apply(edit);
	}

	/**
	 * A missing key also returns 0, so callers cannot tell it apart from a stored 0.
	 */
	public int getIntPref(String key) {
		if (appContext == null || StringUtils.isEmpty(key))
			return 0;

		SharedPreferences sp = getSettingsPreferences(appContext);

		return sp.getInt(key, 0);
	}

	//面板监听
	public static interface PanelListener {
		public void onPanelRefresh(long groupId);

		public void onPanelDislike(long groupId);
	}
	public final ListenerList<PanelListener> panelListeners = new ListenerList<PanelListener>();
	
	public void addPanelListener(PanelListener panelListener) {
		panelListeners.add(panelListener);
	}
	
	/**
	 * Ignores a group id of 0 or less and an empty category. When hiding, it queues a database
	 * cell removal keyed by group id and category; for example, 42 and "news" give "42-news". It
	 * then posts message 23 with arg1 0 for hide and 1 otherwise, and handleMsg later turns that
	 * into onPanelDislike or onPanelRefresh.
	 */
	public void notifyItemAction(long groupId, String categoryName, boolean isHide){
		if (groupId <= 0 || StringUtils.isEmpty(categoryName)) {
			return;
		}
		DbHelper dbHelper = DbHelper.getInstance(appContext);
		if (isHide && dbHelper != null) {
			dbHelper.queueCellRemoval(25, groupId + "-" + categoryName,
					categoryName);
		}
		
		Message msg = handler.obtainMessage(23);
		msg.obj = groupId;
		msg.arg1 = isHide ? 0 : 1;
		handler.sendMessage(msg);
	}
	
	/**
	 * Null listeners are skipped, and a group id of 0 or less notifies no one.
	 */
	private void notifyPanelListeners(long groupId, boolean isDislike) {
		if(groupId <= 0){
			return;
		}
		for (PanelListener listener : panelListeners) {
			if (null == listener) {
				continue;
			}
			if(isDislike){
				listener.onPanelDislike(groupId);
			} else {
				listener.onPanelRefresh(groupId);
			}
		}
	}
	
	/**
	 * With notify set (message arg1 == 0), the article is dropped from articleCache before the
	 * listeners get onGroupDeleted, so any lookup they make misses the removed entry.
	 */
	private void handleArticleDeletion(Article group, boolean notify, boolean isOnlyLocal) {
		if (null == group) {
			return;
		}

		if (notify) {
			articleCache.remove(group.getItemKey());
			for (final DataListener listener : dataListeners) {
				if (null == listener) {
					continue;
				}
				listener.onGroupDeleted(group);
			}
		} else {
			if (!isOnlyLocal) {
				boolean shouldRemove = articleCache.get(group.getItemKey()) != null;
			}
		}
	}

	/**
	 * Called from handleMsg code 24 with the ad id taken from the message.
	 */
	private void notifyAdDeleted(long adId) {
		for (final DataListener listener : dataListeners) {
			if (null == listener) {
				continue;
			}
			listener.onAdDeleted(adId);
		}
	}

	public void setLastAdId(long adId) {
		lastAdId = adId;
	}
	
	public boolean shouldShowDislikeReadingDialog() {
		// The dialog is due only while it has not been shown and after at least 4 attempts have
		// been counted.
		return !hasShownDislikeReadingDialog && tryShowDislikeReadingDialogCount >= 4;
	}
	
	/**
	 * Writes only this one key, applied in the background.
	 */
	public void setHasShownDislikeReadingDialog(boolean hasShown) {
		hasShownDislikeReadingDialog = hasShown;
		SharedPreferences sp = getSettingsPreferences(appContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("has_show_dislike_reading_dlg", hasShownDislikeReadingDialog);
		SharedPrefsEditorCompat.apply(edit);
	}
	
	/**
	 * Ignores a null item or one without a cellKey. Otherwise it removes the cellKey from
	 * groupCache and queues an ad removal for the item's content id through DbHelper.
	 */
	public void cacheItem(CellRef group){
		if (group == null || StringUtils.isEmpty(group.cellKey)) {
			return;
		}
		
		if(groupCache != null && !groupCache.isEmpty()){
			groupCache.remove(group.cellKey);
		}
		
		DbHelper actionHandler = DbHelper.getInstance(appContext);
		actionHandler.queueAdRemoval(group.getContentId());
	}

	public boolean isImageLoadAllowed(Context context) {
		// Policy 2 allows images only on Wi-Fi; policies 0 and 1 always allow them.
		return loadImagePolicy != 2 || NetworkUtils.isWifi(context);
	}

	public int getLoadImagePolicy() {
		return loadImagePolicy;
	}

	/**
	 * No range check is made here. A stored value outside 0 to 2 is reset to 0 on the next
	 * readSettings.
	 */
	public void setLoadImagePolicy(int loadImagePolicy) {
		this.loadImagePolicy = loadImagePolicy;
		SharedPreferences sp = getSettingsPreferences(appContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("load_image_pref", this.loadImagePolicy);
		SharedPrefsEditorCompat.apply(edit);
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Only dirtyFlag is set, so the new size reaches the preferences only when the settings are
	 * next saved.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		dirtyFlag = true;
	}

	public boolean isListDiggShown() {
		return showListDigg > 0;
	}

	public boolean isShowAbstract() {
		return showAbstract;
	}
	
	public int getPreloadCountMax() {
		return preloadCountMax;
	}
	
	public int getPreloadCountNormal() {
		return preloadCountNormal;
	}

	public int getPreloadCountMin() {
		return preloadCountMin;
	}

	public int getArticleCommentMaxTextLength() {
		return articleCommentMaxTextLength;
	}

	public String getArticleCommentTooLongTips() {
		return articleCommentTooLongTips;
	}

	/**
	 * isEnabled is unboxed, so it must not be null. The event goes to the passed context, while
	 * the preference goes to appContext.
	 */
	public void setInteractiveEnabled(Context context, Boolean isEnabled){
		interactiveEnabled = isEnabled;
		SharedPreferences sp = getSettingsPreferences(appContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("interactive_enabled", interactiveEnabled);
		SharedPrefsEditorCompat.apply(edit);
		EventLogger.onEvent(context, "more_tab", isEnabled ? "interactive_on" : "interactive_off");
	}

	public boolean isInteractiveEnabled() {
		return interactiveEnabled;
	}

	public int getDetailReportType() {
		return detailReportType;
	}

	public String getDetailReportText() {
		return detailReportText;
	}

	public int getEssayReportType() {
		return essayReportType;
	}

	public String getEssayReportText() {
		return essayReportText;
	}

	public int getArticleExpireSeconds() {
		return articleExpireSeconds;
	}

	public boolean isHackWebcoreHandler() {
		return hackWebcoreHandler;
	}
	
	public boolean isHackWebcoreHandlerZte() {
		return hackWebcoreHandlerZte;
	}

	public boolean isHackWebcoreHandlerAll() {
		return hackWebcoreHandlerAll;
	}

	public boolean isDisableArticleInfoLayer() {
		return disableArticleInfoLayer;
	}

	public int getLazyLoadPolicy() {
		return lazyLoadPolicy;
	}

	public int getClickShowLargeImageBtn() {
		return clickShowLargeImageBtn;
	}

	/**
	 * Writes only this one key, applied in the background.
	 */
	public void setClickShowLargeImageBtn(int clickShowLargeImageBtn) {
		this.clickShowLargeImageBtn = clickShowLargeImageBtn;
		SharedPreferences sp = getSettingsPreferences(appContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("click_show_large_image_btn", this.clickShowLargeImageBtn);
		SharedPrefsEditorCompat.apply(edit);
	}

	/**
	 * Downloads the script to a temp file, checks its MD5 and renames it into place as android.js.
	 * The result is true when the file on disk matches the snapshot values. jsUpdated records that
	 * the old file was found stale or was touched, which onPostExecute uses to clear the saved
	 * version.
	 */
	private class JsFetchTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * The fields are copied on the calling thread, so the background work uses one consistent
		 * set even if applyConfig changes them during the download.
		 */
		JsFetchTask() {
			fetchJsVersion = jsVersion;
			fetchJsMd5 = jsMd5;
			fetchJsUrl = jsUrl;
			saveJsVersion = savedJsVersion;
			saveJsMd5 = savedJsMd5;
		}
		
		final int fetchJsVersion;
		final String fetchJsMd5;
		final String fetchJsUrl;
		
		final int saveJsVersion;
		final String saveJsMd5;
		
		boolean jsUpdated = false;

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Nothing is fetched without a positive version, an MD5 and a URL.
			if (fetchJsVersion <= 0 || StringUtils.isEmpty(fetchJsMd5) || StringUtils.isEmpty(fetchJsUrl)) {
				return false;
			}

			if (!NetworkUtils.isNetworkAvailable(appContext)) {
				return false;
			}
			
			try {
				Logger.d("AppData", "try fetch js:" + fetchJsVersion + " " + saveJsVersion);
				
				// The files directory is created if needed; if it is still not a directory, the
				// fetch gives up.
				File files = appContext.getFilesDir();
				if (!files.exists()) {
					files.mkdirs();
				}
				if (!files.isDirectory()) {
					Logger.w("AppData", "files dir not exists");
					return false;
				}

				// Downloading to a temp name means a partial download never replaces the current
				// android.js.
				String tmpFile = "android.js." + "tmp";
				String saveDir = files.getPath();
				File saveFile = new File(files, "android.js");
				
				// When the advertised version is already saved, the file's MD5 is checked against
				// the saved MD5, and a match ends the task with success and no download. A
				// mismatch or a read error marks the file as changed and falls through to a fresh
				// download.
				if (saveJsVersion == fetchJsVersion) {
					try {
						String md5 = UrlUtils.getFileMd5(saveFile);
						if (md5 != null && md5.equals(saveJsMd5)) {
							return true;
						}
					} catch (Exception e) {
					}
					//Md5不同，需要更新
					jsUpdated = true;
				}

				List<NameValuePair> headers = new ArrayList<NameValuePair>();
				headers.add(new BasicNameValuePair("Accept-Encoding", "gzip"));

				// The request asks for gzip encoding.
				boolean success = NetworkUtils.downloadFile(100 * 1024, fetchJsUrl, saveDir,
						null, tmpFile, null, null, null, headers, null, null);
				
				if(success){
					File file = new File(files, tmpFile);
					if(!file.isFile()){
						return false;
					}
					
					long length = file.length();
					String md5 = UrlUtils.getFileMd5(file);
					// A temp file whose MD5 differs from the advertised one fails the task, and
					// android.js is left untouched.
					if(!fetchJsMd5.equals(md5)){
						return false;
					}
					
					// jsUpdated is set before the rename, so a failed rename that deletes
					// android.js also clears the saved version in onPostExecute.
					jsUpdated = true;
					
					// If the rename fails or the renamed file's length differs from the temp
					// file's, android.js is deleted so a bad copy is not used.
					if (!file.renameTo(saveFile) || length != saveFile.length() ) {
						if (saveFile.exists())
							saveFile.delete();
						return false;
					}
					return true;
					
				}
			} catch (Exception e) {
				Logger.w("AppData","fetch js exception: " + e);
			}

			return false;

		}

		@Override
		protected void onPostExecute(Boolean success) {
			// onPostExecute runs on the UI thread, and clearing jsFetching here lets the next
			// checkAndFetchJs start a new task.
			jsFetching = false;

			if (success == null)
				success = false;
			
			// A failure after the old file was found stale or was replaced means the disk no
			// longer holds the saved version. For example, with savedJsVersion 5000, a mismatched
			// MD5 and then a failed download, savedJsVersion becomes 0, and getJsPath then returns
			// null.
			boolean jsChanged = !success && jsUpdated;

			Logger.i("AppData", "fetch js result: " + success + " " + jsChanged + " " + jsVersion + " " + savedJsVersion);

			if (success) {
				// On success with the same version and MD5 already saved, nothing is written.
				if (fetchJsVersion == savedJsVersion && fetchJsMd5.equals(savedJsMd5)) {
					return;
				}
				savedJsVersion = fetchJsVersion;
				savedJsMd5 = fetchJsMd5;
			}
			if (jsChanged) {
				savedJsVersion = 0;
				savedJsMd5 = null;
			}

			// The saved version and MD5 are written with apply; any error here is ignored.
			try {
				SharedPreferences sp = getSettingsPreferences(appContext);
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("saved_js_version", savedJsVersion);
				edit.putString("saved_js_md5", savedJsMd5);
				SharedPrefsEditorCompat.apply(edit);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * A fetch starts only when all of these hold: jsVersion is above 4860, no fetch is running,
	 * the MD5 and URL are set, at least 15 minutes (900000 ms) have passed since the last check,
	 * and a network is available. The flag and check time are set before execute, so a second call
	 * during the download returns early.
	 */
	private void checkAndFetchJs() {
		if (4860 >= jsVersion || jsFetching) {
			return;
		}

		if (StringUtils.isEmpty(jsMd5) || StringUtils.isEmpty(jsUrl)) {
			return;
		}
		
		long now = System.currentTimeMillis();
		if (now - lastJsCheckTime < 15 * 60 * 1000) {
			return;
		}

		if (!NetworkUtils.isNetworkAvailable(appContext)) {
			return;
		}

		jsFetching = true;
		lastJsCheckTime = now;

		JsFetchTask jsFetchTask = new JsFetchTask();
		jsFetchTask.execute();
	}

	/**
	 * Returns null unless the saved version is above 4860. The path is built once from the files
	 * directory and reused. It also returns null when android.js is missing and jsPathTime is more
	 * than 20 seconds old, or when any exception occurs.
	 */
	public String getJsPath() {
		if (4860 >= savedJsVersion) {
			return null;
		}
		
		File js = null;
		long now = System.currentTimeMillis();
		try {
			if (jsPath == null) {
				File files = appContext.getFilesDir();
				js = new File(files, "android.js");
				jsPath = js.getPath();
				jsFile = js;
			}
			
			js = jsFile;
			if (now - jsPathTime > 20 * 1000 && !js.exists()) {
				return null;
			}
		
			return jsPath;
		} catch (Exception e) {
		}
		
		return null;
	}

	public static interface AppDataListener {
	}

	/**
	 * A non-null listener is added to appDataListeners.
	 */
	public void onAccountChanged(AppDataListener listener) {
		if (listener != null) {
			appDataListeners.add(listener);
		}
	}

	public void removeAppDataListener(AppDataListener listener) {
		if (listener != null) {
			appDataListeners.remove(listener);
		}
	}

	private final ListenerList<AppDataListener> appDataListeners = new ListenerList<AppDataListener>();

	/**
	 * Position 1 gives a key per category, e.g. "_recent_news"; positions 2, 3 and 4 give fixed
	 * keys that ignore the category. Any other position gives null, so putCardCache does nothing
	 * and getCardCache returns null.
	 */
	private static String buildCacheKey(int positionIndex, String categoryName) {
		switch (positionIndex) {
		case 1:
			return "_recent_" + categoryName;
		case 2:
			return "_favor_";
		case 3:
			return "_search_";
		case 4:
			return "_pgc_";
		}

		return null;
	}

	public void putCardCache(ListState data, int positionIndex, String categoryName) {
		final String cacheKey = buildCacheKey(positionIndex, categoryName);
		if (cacheKey == null)
			return;

		// A copy is stored, so later changes to the caller's ListState do not reach the cache; a
		// null state is stored as a null mapping.
		cardCache.put(cacheKey, data != null ? new ListState(data) : null);
	}

	public ListState getCardCache(int positionIndex, String categoryName) {
		final String cacheKey = buildCacheKey(positionIndex, categoryName);
		if (cacheKey == null)
			return null;

		ListState data;
		ListState listState = cardCache.get(cacheKey);
		// The caller always gets a copy, or a new empty state when nothing is cached. Any position
		// other than 1 has canLoadMore forced off.
		data = listState != null ? new ListState(listState) : new ListState();

		if (positionIndex != 1) {
			data.canLoadMore = false;
		}

		return data;
	}

	/**
	 * Only the three HashMap caches are cleared; the KeyedCache fields keep their entries.
	 */
	public void clearCaches() {
		essayImageListCache.clear();
		essayImageListCacheById.clear();
		cardCache.clear();
	}

	/**
	 * The KeyedCaches are keyed by item or cell key. handleMsg updates articleCache in place, and
	 * filterFeedItems merges through three of them.
	 */
	protected KeyedCache<String, Article> articleCache = new KeyedCache<String, Article>();
	protected KeyedCache<String, ArticleCard> itemCache = new KeyedCache<String, ArticleCard>();
	protected KeyedCache<String, CellRef> groupCache = new KeyedCache<String, CellRef>();
	protected KeyedCache<String, ArticleCard> extraItemCache = new KeyedCache<String, ArticleCard>();

	protected HashMap<String, ListState> cardCache = new HashMap<String, ListState>();
	protected HashMap<String, EssayImageListData> essayImageListCache = new HashMap<String, EssayImageListData>();
	protected HashMap<String, EssayImageListData> essayImageListCacheById = new HashMap<String, EssayImageListData>();

	@Override
	public void onActivityResumed(Activity activity) {
		super.onActivityResumed(activity);

		// Every resume tries a script fetch, and the 15-minute throttle in checkAndFetchJs limits
		// how often one actually runs.
		checkAndFetchJs();
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
		super.onActivityPaused(activity);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMsg(Message msg) {
		// Code 20 carries a list of articles. For each one the user repinned, a cached copy that
		// is not yet marked repinned gets the mark and keeps the later of the two repin times; for
		// example, a cached time of 100 and an incoming 200 give 200. A wrong payload type throws,
		// and the exception is swallowed.
		if (msg.what == 20) {
			try {
				if (msg.obj == null) {
					return;
				}
				
				List<Article> groups = (List<Article>) msg.obj;
				if (!groups.isEmpty()) {
					for (Article group : groups) {
						if (!group.mUserRepin) {
							continue;
						}
						Article cached = articleCache.get(group.getItemKey());
						if (cached != null && !cached.mUserRepin) {
							cached.mUserRepin = true;
							if (cached.mUserRepinTime < group.mUserRepinTime) {
								cached.mUserRepinTime = group.mUserRepinTime;
							}
						}
					}
				}
			} catch (Exception e) {
			}
		} else if (msg.what == 21) {

			// Code 21 merges the update into the cached instance when there is one, and listeners
			// receive that shared object rather than the message's copy.
			Article group = null;
			if (msg.obj instanceof Article)
				group = (Article) msg.obj;

			if (group == null || group.mGroupId <= 0)
				return;
			
			String key = group.getItemKey();
			Article cached = articleCache.get(key);
			if (cached != null) {
				cached.updateItemFields(group);
				group = cached;
			}

			for (final DataListener listener : dataListeners) {
				if (null == listener) {
					continue;
				}
				listener.onGroupUpdate(group);
			}

		} else if(msg.what == 22) {

			// Code 22: arg1 == 0 means notify the listeners and evict the article from the cache,
			// and arg2 == 1 is passed as the local-only flag.
			if (msg.obj instanceof SpipeItem) {
				try {
					handleArticleDeletion((Article) msg.obj, msg.arg1 == 0, msg.arg2 == 1);
				} catch (Exception e) {
					Logger.e("AppData", "exception in handlemsg : " + e.toString());
				}
			}

		} else if(msg.what == 24) {

			// Code 24 carries the deleted ad id as a Long.
			if (msg.obj instanceof Long) {
				try {
					notifyAdDeleted(((Long) msg.obj).longValue());
				} catch (Exception e) {
					Logger.e("AppData", "exception in handlemsg : " + e.toString());
				}
			}

		}  else if(msg.what == 23) {

			// Code 23 comes from notifyItemAction, and arg1 == 0 selects the dislike callback.
			try {
				notifyPanelListeners((Long) msg.obj, msg.arg1 == 0);
			} catch (Exception e) {
				Logger.e("AppData", "exception in handlemsg : " + e.toString());
			}

		} else {
			super.handleMsg(msg);
		}
	}

	@Override
	public DBHelper getItemActionHandler(ItemType itemType) {
		// The same DbHelper instance is returned for every item type.
		return DbHelper.getInstance(appContext);
	}
	
	@Override
	public String getDefaultId(){
		// The value returned here is the stored repost input hint.
		return repostInputHint;
	}

	@Override
	protected void onItemEvent(int type, SpipeItem item) {
		// Only an Article routed to a DbHelper is handled. Its like state and like count are
		// merged into its ext JSON, which is then queued for saving. If the existing ext JSON does
		// not parse, the exception is swallowed and nothing is saved.
		if (item == null)
			return;
		DBHelper dbHelper = getItemActionHandler(item.mItemType);
		if (dbHelper == null)
			return;
		if ((dbHelper instanceof DbHelper) && (item instanceof Article)) {
			Article article = (Article) item;
			try {
				JSONObject extJson;
				if (StringUtils.isEmpty(article.mExtJson)) {
					extJson = new JSONObject();
				} else {
					extJson = new JSONObject(article.mExtJson);
				}
				extJson.put("user_like", article.mUserLike);
				extJson.put("like_count", article.mLikeCount);
				article.mExtJson = extJson.toString();
				((DbHelper)dbHelper).queueArticleSave(article);
			} catch (Exception e) {
			}
		}
	}

	// impressionPolicy 是位掩码，负数表示全部处理
	@Override
	public boolean shouldHandleAction(int action, String categoryName) {
		// Action 1 uses bit 1, or bit 2 for categories starting with "subject_". Action 2 uses bit
		// 4, action 3 uses bit 8 for "dongtai" and 0x10 otherwise, 4 uses 0x20 and 5 uses 0x40;
		// unknown actions pass. For example, policy 5 passes action 1 for "news", rejects it for
		// "subject_9", and passes action 2.
		if (impressionPolicy < 0)
			return true;
		if (impressionPolicy == 0)
			return false;

		switch (action) {
			case 1: {
				if (categoryName != null && categoryName.startsWith("subject_")) {
					return (impressionPolicy & 2) > 0;
				} else {
					return (impressionPolicy & 1) > 0;
				}
			}
			case 2: {
				return (impressionPolicy & 4) > 0;
			}
			case 3: {
				if ("dongtai".equals(categoryName)) {
					return (impressionPolicy & 8) > 0;
				} else {
					return (impressionPolicy & 0x10) > 0;
				}
			}
			case 4:
				return (impressionPolicy & 0x20) > 0;
			case 5:
				return (impressionPolicy & 0x40) > 0;
		}
		return true;
	}
	
	@Override
	public boolean isImageLoadDisabled() {
		// Always true, whatever loadImagePolicy holds.
		return true;
	}
	
	@Override
	public String transformUrl(String url) {
		// The URL is handed to UrlDayModeHelper together with the current night-mode state.
		return UrlDayModeHelper.ensureDayMode(url, isNightMode());
	}
	
	@Override
	public Class<? extends AdsAppBaseActivity> getActivityClass(){
		return AdsAppActivity.class;
	}

	public List<CellRef> filterFeedItems(List<CellRef> rawItems) {

	    // groupCache, articleCache and itemCache are passed to the merge; extraItemCache is not.
	    return FeedMerger.mergeItems(groupCache, articleCache, itemCache, rawItems);
	}

	public Article getArticle(String itemKey) {
		if (articleCache != null)
			return articleCache.get(itemKey);
		return null;
	}

	private LastReadManager feedController;

	/**
	 * Created once from the settings preferences and then reused.
	 */
	public LastReadManager getFeedController() {
		if (feedController == null)
			feedController = LastReadManager.getInstance(getSettingsPreferences(appContext));
		return feedController;
	}
	
	public int getListCommentPrefValue() {
		return listCommentPref;
	}
	

	/**
	 * getDimensionPixelSize turns both minimum sizes into pixels, so they compare directly with
	 * the raw pixel sizes passed in. Both dimensions must reach their minimum.
	 */
	public static boolean isLargeScreen(Context context, int widthPixels,
			int heightPixels) {
		Resources res = context.getResources();
		int wdp = res.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen",
				"large_pad_min_width"));
		int hdp = res.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen",
				"large_pad_min_height"));
		return widthPixels >= wdp && heightPixels >= hdp;
	}

	/**
	 * Needs at least two flags. Both flags get the same value: true in big mode, or in small mode
	 * unless the image policy is 2.
	 */
	public void computeDisplayFlags(ItemBinder group, boolean[] flags) {
		
		// For example, with a network but no Wi-Fi, policy 2 leaves both flags false and policy 0
		// sets both to true. With Wi-Fi, both are true under any policy.
		if(group == null || flags == null || flags.length < 2){
			return;
		}
		
		boolean smallMode = group.isNetworkAvailable();
		boolean bigMode = group.isWifi();
		
		int policy = getLoadImagePolicy();
	
		boolean showSmall = false, showBig = false;

		if ((smallMode && policy != 2) || bigMode)
			showSmall = showBig = true;

		flags[0] = showSmall;
		flags[1] = showBig;
		
	}

	/**
	 * Nothing is recorded unless both the subject id and the group id are positive. The impression
	 * goes to the recorder keyed "subject_" plus the subject id, and its id is the item id when
	 * positive, else the group id; for example, subject 7, group 100 and item 0 give key
	 * "subject_7" and id "100".
	 */
	public void reportSubjectClick(long subjectId, long groupId, long itemId,
			int aggrType) {
		if(subjectId <= 0 || groupId <= 0){
			return;
		}
		String key = "subject_" + subjectId;
	
		ImpressionListener helper = ImpressionManager.getInstance().getOrCreateRecorder(1, key);
        if (helper != null)
            helper.recordImpression(1, String.valueOf(itemId > 0 ? itemId : groupId),
            								String.valueOf(groupId),
            								"item_id", itemId,
            								"aggr_type", aggrType);
		
	}
	
	public boolean isSendEveryItemShowEnabled() {
		return sendEveryItemShow > 0;
	}

	public boolean isUserClickEventEnabled() {
		return userClickEvent > 0;
	}

	/**
	 * One entry per category. lastLoadedTime is set by markItemLoaded, lastUpdateTime by
	 * markItemStale, contentTime by a successful tip fetch and lastCheckTime by a failed one.
	 * version decides whether a fetched tip still applies.
	 */
	private static class CacheEntry {
		public final String key;
		public long lastLoadedTime;
		public long lastCheckTime;
		public long lastUpdateTime;
		public long contentTime;
		public long version;
		public String content;
		public String contentExtra; 

		public CacheEntry(String key) {
			this.key = key;
		}
	}
	
	protected final HashMap<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();
	
	/** Told when a category's tip has been fetched. */
	public static interface CategoryTipListener {
		public void handleCategoryTip(String category, String tip);
	}
	/**
	 * Each listener receives the tip text after a successful fetch whose version still matches the
	 * entry.
	 */
	public final ListenerList<CategoryTipListener> categoryTipListeners = new ListenerList<CategoryTipListener>();

	//one pending request runs at a time
	private boolean feedSaveRunning = false;
	/**
	 * Queries are keyed by category. getItemCache removes a key before putting it back, so a
	 * re-queued category moves to the end of the insertion order.
	 */
	LinkedHashMap<String, CategoryTipQuery> pendingFeedRequests = new LinkedHashMap<String, CategoryTipQuery>();

	/**
	 * Creates the entry if missing, so a later setItemVersion updates this same entry.
	 */
	public void markItemLoaded(String categoryName, long now) {
	    if (StringUtils.isEmpty(categoryName)) {
	        return;
	    }
	    CacheEntry entry = cacheEntries.get(categoryName);
	    if (entry == null) {
	        entry = new CacheEntry(categoryName);
	        cacheEntries.put(categoryName, entry);
	    }

	    entry.lastLoadedTime = now;
	}

	/**
	 * Only existing entries are touched. lastUpdateTime counts as fresh content in getItemCache,
	 * which delays the next tip fetch for the full tip interval.
	 */
	public void markItemStale(String categoryName, long now) {
		if (StringUtils.isEmpty(categoryName)) {
			return;
		}

		CacheEntry entry = cacheEntries.get(categoryName);
		if (entry == null) {
			return;
		}

		entry.content = null;
		entry.contentExtra = null;
		entry.lastUpdateTime = now;
	}
	
	/**
	 * A new entry starts at the given version. A different version clears the content and resets
	 * contentTime and lastCheckTime, so the next getItemCache may queue a fetch at once. An equal
	 * version changes nothing.
	 */
	public void setItemVersion(String categoryName, long version) {
		if (StringUtils.isEmpty(categoryName)) {
			return;
		}
		
		CacheEntry entry = cacheEntries.get(categoryName);
		if (entry == null) {
			entry = new CacheEntry(categoryName);
			entry.version = version;
			cacheEntries.put(categoryName, entry);
		} else if (entry.version != version) {
			entry.version = version;
			entry.content = null;
			entry.contentExtra = null;
			entry.contentTime = 0;
			entry.lastCheckTime = 0;
			//不去获取内容，等队列获取
		}
	}
	
	/**
	 * For example, with the default 12-hour interval, a category loaded one hour ago is fresh. A
	 * category without an entry is never fresh.
	 */
	public boolean isItemFresh(String categoryName) {
		if (StringUtils.isEmpty(categoryName)) {
			return false;
		}
		
		CacheEntry entry = cacheEntries.get(categoryName);
		long freshInterval = getCategoryRefreshIntervalSeconds() * 1000L;
		long now = System.currentTimeMillis();
		
		return entry != null && now - entry.lastLoadedTime < freshInterval;
	}

	/**
	 * A value of 0 or less gives 43200 seconds, and anything over 86400 is capped; for example,
	 * 100000 becomes 86400.
	 */
	public long getCategoryRefreshIntervalSeconds() {
		if (categoryRefreshInterval <= 0)
			return 12 * 3600;
		if (categoryRefreshInterval > 24 * 3600)
			return 24 * 3600;
		return categoryRefreshInterval;
	}

	/**
	 * A value of 0 or less gives 15 seconds; the cap is 86400 seconds.
	 */
	public long getCategoryTipDurationSeconds() {
		if (categoryTipDuration <= 0)
			return 15;
		if (categoryTipDuration > 24 * 3600)
			return 24 * 3600;
		return categoryTipDuration;
	}

	/**
	 * A value of 0 or less gives 900 seconds; the cap is 86400 seconds.
	 */
	public long getCategoryTipIntervalSeconds() {
		if (categoryTipInterval <= 0)
			return 15 * 60;
		if (categoryTipInterval > 24 * 3600)
			return 24 * 3600;
		return categoryTipInterval;
	}
	
	/**
	 * The return is always the content already cached; any fetched tip arrives later through the
	 * listeners. With addQueue and a positive version, a query is queued when the newest of the
	 * loaded, content and update times is older than the tip interval, the last check is more than
	 * 20 seconds old, and a network is available. For example, with a 900-second interval and a
	 * load 1000 seconds ago, a query is queued.
	 */
	public String getItemCache(String categoryName, boolean addQueue) {
		if (StringUtils.isEmpty(categoryName)) {
			return null;
		}

		CacheEntry entry = cacheEntries.get(categoryName);
		String content = entry != null ? entry.content : null;
		if (!addQueue) {
			return content;
		}
		if (entry == null || entry.version <= 0) {
			return content;
		}
		
		long now = System.currentTimeMillis();
		long contentTime = entry.lastLoadedTime;
		if (entry.contentTime > contentTime) {
			contentTime = entry.contentTime;
		}
		if (entry.lastUpdateTime > contentTime) {
			contentTime = entry.lastUpdateTime;
		}

		//大于interval才请求
		if (now - contentTime > getCategoryTipIntervalSeconds() * 1000) {
			if (now - entry.lastCheckTime > 20 * 1000) {
				if (NetworkUtils.isNetworkAvailable(appContext)) {
					CategoryTipQuery tq = pendingFeedRequests.get(categoryName);
					if (tq != null) {
						pendingFeedRequests.remove(categoryName);
						// A queued query built for an older version is dropped, and a new one is
						// created for the current version.
						if (tq.version != entry.version) {
							//有改变
							tq = null;
						}
					}
					if (tq == null) {
						tq = new CategoryTipQuery(categoryName, entry.version, localCityName);
					}

					pendingFeedRequests.put(categoryName, tq);
					
					saveNextPendingFeed();
				}
			}
		}
		
		return content;
	}

	/**
	 * The pending entry is removed only if it is this same query, so a newer query queued under
	 * the same key stays. A result is applied only when its version still matches the entry. A
	 * failed fetch sets lastCheckTime, which holds off a retry for 20 seconds.
	 */
	void onCategoryTipQueryFinished(CategoryTipQuery tq) {
		if (tq == null)
			return;

		CategoryTipQuery pending = pendingFeedRequests.get(tq.key);
		if (tq == pending)
			pendingFeedRequests.remove(tq.key);

		if (tq.version <= 0) {
			return;
		}

		CacheEntry entry = cacheEntries.get(tq.key);

		if (entry != null && entry.version == tq.version) {
			if (tq.fetched) {
				entry.content = tq.content;
				entry.contentExtra = tq.contentExtra;
				entry.contentTime = System.currentTimeMillis();
				for (CategoryTipListener listener : categoryTipListeners) {
					listener.handleCategoryTip(tq.key, tq.content);
				}
			} else {
				entry.lastCheckTime = System.currentTimeMillis();
			}
		}

		if (NetworkUtils.isNetworkAvailable(appContext))
			saveNextPendingFeed();
	}

	/**
	 * Picks the last key in insertion order, the most recently queued category. The query stays in
	 * the map until onCategoryTipQueryFinished removes it.
	 */
	private void saveNextPendingFeed() {
		if (feedSaveRunning)
			return;

		String latestKey = null;
		for (String key : pendingFeedRequests.keySet()) {
			latestKey = key;
		}

		CategoryTipQuery tq = null;
		if (latestKey != null) {
			tq = (CategoryTipQuery)pendingFeedRequests.get(latestKey);
		}

		if (tq != null) {
			feedSaveRunning = true;
			SaveFeedTask task = new SaveFeedTask();
			task.execute(tq);
		}
	}

	class SaveFeedTask extends AsyncTask<CategoryTipQuery, Void, CategoryTipQuery> {
		/**
		 * Any Throwable from the fetch is swallowed, and the query is returned anyway; its fetched
		 * flag tells onCategoryTipQueryFinished whether content arrived.
		 */
		protected CategoryTipQuery saveFeedInBackground(CategoryTipQuery... categoryTipQueries) {
			CategoryTipQuery tq = null;

			if (categoryTipQueries != null && categoryTipQueries.length > 0) {
				tq = categoryTipQueries[0];
			}
			
			if (tq == null)
				return null;
			
			try {
				ArticleQueryThread.fetchCategoryTip(appContext, tq);
			} catch (Throwable t) {
			}
			
			return tq;
		}
		
		/**
		 * The running flag is cleared first, so the saveNextPendingFeed call inside
		 * onCategoryTipQueryFinished can start the next query.
		 */
		protected void onFeedSaved(CategoryTipQuery tq) {
			feedSaveRunning = false;
			onCategoryTipQueryFinished(tq);
		}
		
		@Override
		protected void onPostExecute(CategoryTipQuery tq) {
			onFeedSaved(tq);
		}
		
		@Override
		protected CategoryTipQuery doInBackground(CategoryTipQuery... params) {
			return saveFeedInBackground(params);
		}
	}

	/**
	 * A weak reference, so this singleton does not keep the host alive; getHost returns null when
	 * no host was set or it has been collected.
	 */
	private WeakReference<FeedHost> hostRef;

	public FeedHost getHost() {

		if (hostRef != null)
			return hostRef.get();

		return null;
	}

	public void setHost(FeedHost home) {
		hostRef = new WeakReference<FeedHost>(home);
	}
	

    /**
     * Returns the show_video_seekbar setting, which defaults to 1.
     */
    public int getPlayerConfig() {
        return showVideoSeekbar;
    }
}

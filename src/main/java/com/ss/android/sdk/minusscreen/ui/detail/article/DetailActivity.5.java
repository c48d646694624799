package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.WebViewLoadCompat;
import com.ss.android.sdk.article.base.account.model.ItemIdInfo;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.ViewActionHelper;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.data.FetchResult;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.action.ActionHelper;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.detail.ArticleItem;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import com.ss.android.sdk.minusscreen.ui.feed.card2.CardViewHolder;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends SSActivity 
		implements ActiveStateHolder, WeakHandler.HandlerCallback, 
		CommentDialog.SectionMoreListener, CommentAdapter.CommentSuccessListener,
		ImageListListener, SwipeController, CommentEventListener, 
		ImageProvider.ImageLoadListener, ActionHelper.ActionCallback,
		DetailActionHelper.CommentActionListener {

	/**
	 * 600000 ms, which is 10 minutes. Cached ItemDetail entries older than this are fetched again.
	 */
	final long timeoutMillis = 600000L;
	long lastActiveTime = 0;

	ItemIdInfo readRecord;
	long readAdId = 0;
	
	boolean hasAd;
	long adId;
	long groupId;
	long itemId;
	int aggrType;
	long endTime;
	ArticleItem articleDetail;

	Article article;
	int clickCount = 0;
	int currentPosition;
	String categoryName;

	AppData appSettings;
	Resources resources;
	DbHelper feedLoader;

	private ArticleViewHolder viewHolder;

	protected String currentUrl = null;
	protected boolean isApn = false;
	protected String articleUrl = null;

	protected Context appContext;
	DetailWebViewClient webListener;
	int fontSizeLevel;

	InfoLRUCache<ItemDetail> articleCache;
	InfoLRUCache<CommentData> commentCache;
	
	int backgroundColor;
	String deletedText = "";
	String deletedText2;
	
	class Holder {
		int index;
		ImpressionTracker controller;
	}

	private class ActionHandler extends ViewActionHelper {
		public ActionHandler(View view) {
			super(view);
		}

		@Override
		protected void onAction() {
			DetailActivity.this.handleViewAction(2);
		}
	}

	AsyncLoader<String, Article, SpipeItem, Void, ArticleItem> articleLoader;
	AsyncLoader<String, Article, SpipeItem, Void, ArticleItem> articleTask;
	AsyncLoader<String, Article, String, Void, ArticleItem> contentLoader;
	AsyncLoader<Long, CommentParams, Void, Void, Boolean> commentLoader;
	AsyncLoader<String, Article, String, Void, ItemDetail> embedInfoLoader;
	AsyncLoader<String, Long, Void, Void, FetchResult> wapContentLoader;

	// 2 while the web view waits for the wap content to be fetched, else 0
	int loadState = 0;
	
	FetchResult mCachedItem2;

	/**
	 * toString omits lastScrollY.
	 */
	private static class PageScrollInfo {
		public String url;
		public int screenCount;
		public float percentage;
		public int maxScrollHeight;
		public int lastScrollY = 0;

		@Override
		public String toString() {
			return "url = " + url + ", screencount = " + screenCount
					+ ", precentage = " + percentage + ", maxscrollheight = "
					+ maxScrollHeight;
		}
	}

	/**
	 * Loads the URL into the holder's web view and returns the URL actually loaded, including any
	 * appended fragment parameters. Returns "" when holder is null.
	 */
	String bindWebView(ArticleViewHolder holder, String url, boolean jsFlag) {
		if (holder == null) {
			return "";
		}
		WebView wv = holder.webView;
		holder.scrollView.setVisibility(View.VISIBLE);
		// prepare webview
		if (jsFlag) {
			boolean isNightMode = appSettings.isNightMode();
			int bgId = NightModeManager.resolveColorId(backgroundColor,
					isNightMode);
			wv.setBackgroundColor(resources.getColor(bgId));
		}
		holder.loadingView.setVisibility(View.INVISIBLE);
		holder.emptyView.setVisibility(View.GONE);
		holder.errorView.setVisibility(View.GONE);
		holder.contentView.setVisibility(View.GONE);
		updateFooterVisibility();

		// Clears the stored history tag so the new page starts without an earlier history record.
		int GSON_MSG2 = ResourceUtils.getInstance().getResourceId("id", "webview_history_key");
		wv.setTag(GSON_MSG2, null);
		holder.visible = true;

		if (jsFlag) {
			// Font levels 1, 2 and 3 map to "s", "l" and "xl"; any other level, including 0, falls
			// back to "m".
			String fontSize = "m";
			if (fontSizeLevel == 1) {
				fontSize = "s";
			} else if (fontSizeLevel == 2) {
				fontSize = "l";
			} else if (fontSizeLevel == 3) {
				fontSize = "xl";
			}

			int loadImgPolicy = appSettings.getLoadImagePolicy();

			NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(appContext);
			boolean isWifi;

			// && binds tighter than ||, so images are off when there is no network at all, or when
			// the network is not Wi-Fi and the image policy is 2; every other case turns them on.
			if (networkType == NetworkUtils.NetworkType.NONE || networkType != NetworkUtils.NetworkType.WIFI
					&& loadImgPolicy == 2) {
				isWifi = false;
			} else {
				isWifi = true;
			}
			// The page flag is inverted relative to the setting: 1 means day mode, 0 means night
			// mode.
			int dayMode = (appSettings.isNightMode() ? 0 : 1);

			StringBuilder sbUrl = new StringBuilder(url);
			if (url != null && url.indexOf('#') > 0) {
				sbUrl.append("&");
			} else {
				sbUrl.append("#");
			}
			sbUrl.append("tt_font=").append(fontSize);
			sbUrl.append("&tt_daymode=").append(dayMode);
			sbUrl.append("&tt_image=").append(isWifi ? 1 : 0);
			sbUrl.append("&tt_from=app");
			url = sbUrl.toString();
		}
		// The JS tag is set to TRUE only for JS-capable pages and is cleared otherwise; both
		// transform tags are always reset before loading.
		int GSON_MSG5 = ResourceUtils.getInstance().getResourceId("id", "webview_support_js");
		wv.setTag(GSON_MSG5, jsFlag ? Boolean.TRUE : null);
		int GSON_MSG_CLIENT = ResourceUtils.getInstance().getResourceId("id",
				"webview_client_transform_key");
		wv.setTag(GSON_MSG_CLIENT, null);
		int GSON_MSG_TRANSFORM = ResourceUtils.getInstance().getResourceId("id",
				"webview_transform_key");
		wv.setTag(GSON_MSG_TRANSFORM, null);

		AppUtil.loadUrl(url, holder.webView);
		trackPageUrl(url);
		if (article != null) {
			markRead(article);
		}
		startStayTimer(holder);
		return url;
	}

	/**
	 * When article is non-null, the groupId argument is replaced by the article's own group id.
	 */
	void bindArticle(ArticleViewHolder holder, Article article, long groupId,
			long adId, boolean reload) {
		String webUrl = null;
		String html = null;
		boolean jsFlag = false;

		long itemId = 0;
		int aggrType = 0;
		if (holder == null) {
			return;
		}
		
		if (article != null) {
			groupId = article.mGroupId;
			itemId = article.mItemId;
			aggrType = article.mAggrType;

			if (article.mDeleted) {
				html = deletedText;
			} else if (article.isWebType()) {
				webUrl = article.mArticleUrl;
				jsFlag = article.supportJs();
				boolean transformWeb = article.getTransformWeb() && adId <= 0;
			}
		}

		if (!StringUtils.isEmpty(webUrl)) {
			// A reload or an ad page loads straight away. Otherwise the wap content is fetched
			// first, and the page is bound later in onWapContentLoaded while loadState is 2.
			if (reload || adId > 0) {
				if (webUrl.equals(holder.webView.getUrl())) {
					WebViewLoadCompat.loadUrl(holder.webView, "about:blank");
				}

				// Uses the cached fetch only if it succeeded with status 200, has a real URL, and
				// matches webUrl when fragments are ignored.
				FetchResult fetchResult = mCachedItem2;
				if (fetchResult != null && fetchResult.statusCode == 200
						&& !StringUtils.isEmpty(fetchResult.realUrl)
						&& AppUtil.isSameUrlIgnoringFragment(fetchResult.url, webUrl)) {
					webUrl = fetchResult.url;
				}

				// Only non-ad pages hand their URL to the web client listener.
				if (webListener != null && !(adId > 0) ) {
					webListener.setUrl(webUrl);
				}
				String url = bindWebView(holder, webUrl, jsFlag);
				// On reload, the final URL is stored under the clear-history tag so the history
				// can be dropped once that URL loads.
				if (reload) {
					int GSON_MSG = ResourceUtils.getInstance().getResourceId("id",
							"webview_clear_history_key");
					holder.webView.setTag(GSON_MSG, url);
				}
			} else {
				holder.scrollView.setVisibility(View.VISIBLE);
				holder.emptyView.setVisibility(View.GONE);
				holder.loadingView.setVisibility(View.VISIBLE);
				holder.loadingView.setEnabled(false);
				holder.retryView.setVisibility(View.GONE);
				updateFooterVisibility();
				wapContentLoader.load(webUrl, groupId, null, null);
				loadState = 2;
			}

		} else if (StringUtils.isEmpty(html)) {
			holder.scrollView.setVisibility(View.GONE);
			holder.emptyView.setVisibility(View.VISIBLE);
			holder.errorView.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.VISIBLE);
			
			String key;
			Article spipeItem;
			if (article != null) {
				key = article.getItemKey();
				spipeItem = article;
			} else {
				key = Article.buildKey(this.groupId, this.itemId);
				spipeItem = new Article(this.groupId, this.itemId, this.aggrType);
			}
			articleTask.load(key, article, spipeItem, null);
		} else {
			bindHtml(holder, html);
		}
		
		if (holder.visible) {
			long readTs = System.currentTimeMillis();
			// Re-marks the article as read only if its last read was less than 60 * 1000 ms ago.
			if (article != null && (readTs - article.mReadTimestamp) < 60 * 1000) {
				// refresh the read timestamp of an article read within the last minute
				markRead(article);
			}
			// A lastActiveTime of zero or less means no read session is open; the first visible
			// bind opens one and records the ids and ad id.
			if (lastActiveTime <= 0) {
				lastActiveTime = readTs;

				readRecord = new ItemIdInfo(groupId, itemId, aggrType);
				this.readAdId = adId;
			}
		}
		holder.articleView.bindArticle(article);

		loadArticleInfo(article);
		fetchComments(article, holder);
	}

	/**
	 * A JSONException leaves extra partly filled, and the download dialog is still shown with it.
	 * Any other failure is only logged.
	 */
	void startDownload(String url, String extValue, String contentDisposition, String mimetype, long contentLength) {
		try {
			JSONObject extra = new JSONObject();
			JSONObject extJson = new JSONObject();
			try {
				extJson.put("url", url);
				extJson.put("ad_id", adId);
				
				String refererUrl = null;
				if (viewHolder != null && viewHolder.webView != null) {
					refererUrl = viewHolder.webView.getUrl();
					extJson.put("referer_url", refererUrl);
				}
				
				if (article != null) {
					extJson.put("group_id", article.mGroupId);

					// init_url is added only when the page has navigated away from the article
					// URL.
					if (!StringUtils.isEmpty(refererUrl)
							&& !refererUrl.equals(article.mArticleUrl)) {
						extJson.put("init_url", article.mArticleUrl);
					}
				}
				extra.put("label", "browser");
				extra.put("ext_json", extJson);
			} catch (JSONException e) {
			}
			AppUtil.showDownloadDialog(appContext, appSettings, url, extValue, contentDisposition, mimetype, contentLength, extra, null);
		} catch (Exception e) {
			Logger.w("DetailActivity", "handleDownload exception " + url + " : " + e);
		}
	}

	void loadArticleInfo(Article article) {
		if ((article != null)) {
			ItemDetail info = articleCache.get(article.mGroupId);
			long now = System.currentTimeMillis();
			// Refreshes when nothing is cached for the group, or when the entry is older than
			// timeoutMillis. Nothing is fetched while offline.
			boolean needRefresh = info == null
					|| now - info.timestamp > timeoutMillis;

			if (needRefresh) {
				if (NetworkUtils.isNetworkAvailable(appContext)) {
					embedInfoLoader.load(article.getItemKey(),
							article, isApn ? "apn" : currentUrl, null);
				}
			}
		}
	}

	/**
	 * Always resets the read session first; a new one is opened only when the article is non-null
	 * and the holder is visible.
	 */
	void refreshDetail() {
		ArticleViewHolder holder = viewHolder;
		Article article = this.article;
		long adId = this.adId;

		lastActiveTime = 0;
		readRecord = null;
		if (article != null) {
			if (holder != null && holder.loaded) {
				markRead(article);
			}
			if (holder != null && holder.visible) {
				lastActiveTime = System.currentTimeMillis();
				readRecord = new ItemIdInfo(article.mGroupId,
						article.mItemId, article.mAggrType);
				this.readAdId = adId;
			}
		}

		if (!hasAd) {
			if (article != null) {
				if (holder != null && !holder.visible
						&& holder.contentView.getVisibility() != View.VISIBLE) {
					bindArticle(holder, article, article.mGroupId, adId, false);
				}
			}
		}

		boolean refresh = true;
		boolean isWebArticle = holder == null ? false : holder
				.isWebTypeArticle(article);
		if (isWebArticle) {
			WebView webview = holder.webView;
			int progress = webview.getProgress();
			// A progress value from 1 to 99 means the web view is still loading. The progress is
			// shown and the refresh reset is skipped.
			if (progress > 0 && progress < 100) {
				this.setLoadProgress(progress);
				refresh = false;
			}
		}
		if (refresh) {
			scheduleRefreshReset();
		}
		CommentData data = null;
		if (article != null) {
			data = commentCache.get(article.mGroupId);
		}
		if (holder != null) {
			bindComments(holder, article, data);
		}
	
	}

	void bindComments(ArticleViewHolder holder, Article article,
			CommentData data) {
		if (holder == null) {
			return;
		}
		
		holder.articleView.bindArticle(article);

		if (data != null) {
			holder.commentData = data;
			if (data.loadingStates[2]) {
				holder.commentState.showLoading();
			} else if (data.commentList.items.isEmpty() && data.hotCommentList.items.isEmpty()) {
				holder.commentState.hide();
				boolean banComment = (data.banComment || article.mBanComment);
				holder.articleView.setSofaVisible(!banComment);
			} else {
				if (data.commentList.noMore) {
					holder.commentState.showNoMore();
				} else {
					holder.commentState.hide();
				}
			}

			holder.adapter.setCommentData(data);
			holder.adapter.notifyDataSetChanged();
		} else {
			holder.commentData = null;
			if (article != null) {
				if (NetworkUtils.isNetworkAvailable(appContext)) {
					CommentParams params = new CommentParams(0, article, -2, 0,
							20, 0L, true);

					long groupId = article.mGroupId;
					commentLoader.load(groupId, params, null, null);
					holder.commentState.showLoading();
				} else {
					holder.commentState.showNoConnection();
				}
			} else {
				holder.commentState.hide();
			}
			holder.adapter.setCommentData((CommentData) null);
			holder.adapter.notifyDataSetChanged();
		}
	}

	void markRead(Article article) {
		if (article == null) {
			return;
		}
		// The timestamp is set on the in-memory article before the DB lookup, so it changes even
		// when no DbHelper is available.
		article.mReadTimestamp = System.currentTimeMillis();
		DbHelper feedLoader = DbHelper.getInstance(appContext);
		if (feedLoader == null) {
			return;
		}
		feedLoader.saveReadState(article);
		checkArticleState(article);
	}

	private void checkArticleState(Article article) {
		int position = CardViewHolder.lastPosition;
		if (position < 0 || article == null) {
			return;
		}
		
		AppData appData = appSettings;
		if(appData == null){
			return;
		}
	}

	void loadDetail() {
		ArticleViewHolder holder = viewHolder;
		if (holder == null) {
			return;
		}
		
		Article article = this.article;
		// Without an ad there must be an article. With an ad, an Article is built from the stored
		// group, item and aggr ids instead.
		if (!hasAd && article == null) {
			return;
		}
		holder.contentView.setVisibility(View.VISIBLE);
		holder.errorView.setVisibility(View.GONE);
		String key;
		Article item;
		if (article != null) {
			key = article.getItemKey();
			item = article;
		} else {
			key = Article.buildKey(groupId, this.itemId);
			item = new Article(groupId, this.itemId, this.aggrType);
		}
		articleLoader.load(key, article, item, null);
	}

	/**
	 * Query failures are logged and yield null, never an exception.
	 */
	ArticleItem fetchDetail(SpipeItem item, boolean force) {
		ArticleItem article = null;
		// A null item or a negative group id returns null without querying.
		if (item == null || item.mGroupId < 0) {
			return article;
		}
		try {
			article = ArticleQueryThread.fetchArticleDetail(feedLoader,
					item.mGroupId, item.mItemId, item.mAggrType, force, null);
		} catch (Throwable t) {
			Logger.w("DetailActivity", "get article detail exception: " + t);
		}
		return article;
	}

	void onDetailLoaded(String key, Article article, ArticleItem data) {
		if(isDestroyed2()) {
			return;
		}
		onDetailResult(data);
	}

	void onWapContentLoaded(String key, long aggrId, FetchResult item) {
		if (isDestroyed2() || StringUtils.isEmpty(key) || item == null) {
			return;
		}
		
		ArticleViewHolder holder = viewHolder;
		if (holder == null) {
			return;
		}

		Article article = this.article;
		if (article == null) {
			return;
		}
		
		// Drops results for a group other than the current article, for example a fetch still in
		// flight after the article changed.
		if (article.mGroupId != aggrId) {
			return;
		}
		
		int code = item.statusCode;
		if (Logger.debug()) {
			Logger.v("DetailActivity", "onWapContentLoaded " + key + " " + code + " ");
		}

		// Kept so a later bindArticle with reload or an ad id can reuse this result when it
		// matches the article URL.
		mCachedItem2 = item;

		String fetchedUrl = null;
		// The real URL is used only after a 200 response that redirected somewhere else, and only
		// for a request made for the article's own URL.
		if (code == 200 && item.realUrl != null
				&& !item.realUrl.equals(key) && key.equals(article.mArticleUrl)) {
			fetchedUrl = item.realUrl;
		}
		// The page is bound only if the web view is still waiting; in both branches the wait ends.
		if (loadState == 2) {
			String webUrl2 = null;
			boolean jsFlag = false;
			if (article.isWebType()) {
				webUrl2 = article.mArticleUrl;
				jsFlag = article.supportJs();
				if (fetchedUrl != null) {
					webUrl2 = fetchedUrl;
				}
			}

			if (!StringUtils.isEmpty(webUrl2)) {
				long adId = this.adId;
				if (webListener != null && !(adId > 0) ) {
					webListener.setUrl(webUrl2);
				}

				bindWebView(holder, webUrl2, jsFlag);
			}
			loadState = 0;
		} else {
			loadState = 0;
		}
	}

	void markDeleted(Article article) {
		if (article != null) {
			article.mDeleted = true;
			article.mTitle = deletedText2;
			article.mAbstract = "";
			article.mCommentCount = 0;
		}
	}

	void onDetailResult(ArticleItem item) {
		String html = null;
		String webUrl = null;
		boolean jsFlag = false;
		if (item != null) {
			articleDetail = item;
			
			html = item.content;
			if (this.article == null && item.article != null) {
				this.article = item.article;
			}

			// The HTML is kept only in the local html variable; articleDetail no longer holds the
			// content after this line.
			item.content = null;

			if (this.article != null && item.deleted) {
				markDeleted(this.article);
				html = deletedText;
				onGroupCleared(this.article.mGroupId);
			}
		}
		
		// With no article from either source, only the error view can be shown.
		if (this.article == null) {
			if (viewHolder != null) {
				viewHolder.errorView.setVisibility(View.VISIBLE);
				viewHolder.contentView.setVisibility(View.GONE);
			}
			return;
		}
		Article article = this.article;

		if (article.mArticleType == 1) {
			webUrl = article.mArticleUrl;
			jsFlag = article.supportJs();
		}

		boolean contentNull = StringUtils.isEmpty(html)
				&& StringUtils.isEmpty(webUrl);
		if (hasAd) {
			if (contentNull) {
				if (viewHolder != null) {
					viewHolder.errorView.setVisibility(View.VISIBLE);
					viewHolder.contentView.setVisibility(View.GONE);
				}
				return;
			}
			
			if (viewHolder != null) {
				loadArticleInfo(article);
				fetchComments(article, viewHolder);
				updateFooterVisibility();
			}
			onArticleBound(article);
			if (viewHolder != null) {
				viewHolder.articleView.bindArticle(article);
			}
		}
		boolean hasNet = NetworkUtils.isNetworkAvailable(appContext);

		ArticleViewHolder holder = viewHolder;
		if ( (holder != null) && (hasAd || holder.contentView.getVisibility() == View.VISIBLE)) {
			if (article != null && !article.mDeleted) {
				boolean transformWeb = adId <= 0 && article.getTransformWeb();
			}

			if (!StringUtils.isEmpty(webUrl)) {
				holder.scrollView.setVisibility(View.VISIBLE);
				holder.emptyView.setVisibility(View.GONE);
				holder.loadingView.setVisibility(View.VISIBLE);
				holder.loadingView.setEnabled(false);
				holder.retryView.setVisibility(View.GONE);

				// Non-ad pages fetch wap content first and finish in onWapContentLoaded; ad pages
				// bind the web view at once.
				if (adId <= 0)  {
					wapContentLoader.load(webUrl, groupId, null, null);
					loadState = 2;
				} else {
					loadState = 0;
					bindWebView(holder, webUrl, jsFlag);
				}
			} else {
				if (!StringUtils.isEmpty(html)) {
					bindHtml(holder, html);

					long now = System.currentTimeMillis();
					// The timeout is in seconds. A positive per-article expireSeconds overrides
					// the app setting, and any value of zero or below, or above 3600, becomes 600.
					// For example, 7200 becomes 600, so a refresh starts once the content is older
					// than 600000 ms.
					long timeout = appSettings.getArticleExpireSeconds();

					if (articleDetail.expireSeconds > 0) {
						timeout = articleDetail.expireSeconds;
					}

					if (timeout <= 0 || timeout > 3600) {
						timeout = 600;
					}
					long diff = now - articleDetail.fetchTime;
					if (Logger.debug()) {
						Logger.v("DetailActivity", "check refresh: " + now + " - "
								+ articleDetail.fetchTime + " = " + diff + "  "
								+ (timeout * 1000L));
					}

					// Deleted content is never refreshed. Stale content is reloaded with its
					// cacheTag, and only when a network is available.
					if (!articleDetail.deleted && diff > (timeout * 1000L)) {
						if (hasNet) {
							String cacheTag = articleDetail.cacheTag;
							if (Logger.debug()) {
								Logger.d("DetailActivity", "try refresh detail: "
										+ article.mGroupId + " " + cacheTag);
							}
							String key2;
							if (article != null) {
								key2 = article.getItemKey();
							} else {
								key2 = Article.buildKey(groupId, this.itemId);
							}
							contentLoader.load(key2, article, cacheTag, null);
						}
					}
				} else {
					holder.errorView.setVisibility(View.VISIBLE);
					holder.contentView.setVisibility(View.GONE);
				}
			}
			bindArticleContent(holder, article);
			updateTitleBar();

			if (holder != null && holder.visible) {
				long now = System.currentTimeMillis();
				lastActiveTime = now;
				int aggrType = article.mAggrType;
				long itemId = article.mItemId;
				readRecord = new ItemIdInfo(article.mGroupId, itemId, aggrType);
				readAdId = adId;
			}
		}
		// For ad pages, the read and comment state is refreshed only after content has actually
		// been bound.
		if (hasAd) {
			if (!contentNull) {
				refreshDetail();
			}
		}
	}

	/**
	 * Any exception from the DB query yields null.
	 */
	ArticleItem queryDetail(SpipeItem item, boolean force) {
		try {
			return feedLoader.getFullArticle(item, force);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Handles the local query result. Empty content falls back to a network fetch through
	 * articleLoader when online; otherwise whatever was found is shown.
	 */
	void onDetailFetched(Article article, SpipeItem item, ArticleItem item2) {
		if (isDestroyed2()) {
			return;
		}

		String html = null;
		String webUrl = null;
		if (item2 != null) {
			html = item2.content;
			// Deleted content is replaced by deletedText and the article is marked deleted.
			if (item2.deleted) {
				html = deletedText;
				if (article != null) {
					markDeleted(article);
					onGroupCleared(article.mGroupId);
				}
			} else {
				if (article == null && item2 != null && item2.article != null) {
					Article item3 = item2.article;
					if (item3.mArticleType == 1) {
						webUrl = item3.mArticleUrl;
					}
				}
			}
		}

		onContentFetched(item.mGroupId, html);

		boolean contentNull = StringUtils.isEmpty(html)
				&& StringUtils.isEmpty(webUrl);
		if (contentNull) {
			if (NetworkUtils.isNetworkAvailable(appContext)) {
				String key = item.getItemKey();
				articleLoader.load(key, article, item, null);
			} else {
				onDetailResult(item2);
			}
		} else {
			onDetailResult(item2);
		}
	}

	ArticleItem queryDetailByUrl(Article article, String url) {
		ArticleItem item = null;
		try {
			item = ArticleQueryThread.fetchArticleDetail(feedLoader,
					article.mGroupId, article.mItemId, article.mAggrType,
					false, url);
		} catch (Throwable t) {
			Logger.w("DetailActivity", "get article detail exception: " + t);
		}
		return item;
	}

	void rebindContent(Article thiz, ArticleItem data) {
		// Ignores data belonging to a different group.
		if (thiz == null || data == null
				|| thiz.mGroupId != data.groupId) {
			return;
		}

		String html = data.content;
		
		// The deletion is applied to the model before the destroyed check, so the article is
		// updated even when nothing is rebound.
		if (data.deleted) {
			html = deletedText;
			thiz.mCommentCount = 0;
			markDeleted(thiz);
			onGroupCleared(thiz.mGroupId);
		}

		if (isDestroyed2()) {
			return;
		}
		
		if (StringUtils.isEmpty(html)) {
			return;
		}

		ArticleViewHolder holder = this.viewHolder;
		Article thiz2 = article;
		// Rebinds only while the same article instance is still displayed.
		if (holder != null && thiz2 != null && thiz2 == thiz) {
			Logger.d("DetailActivity", "rebind content upon refresh: " + thiz2.mGroupId);
			bindHtml(holder, html);
			bindArticleContent(holder, thiz2);
			updateTitleBar();
		}
	}

	private void onGroupCleared(long groupId) {
	}

	public void onImageResult(long aggrId, int index, boolean local, boolean remote) {
		if (isDestroyed2()) {
			return;
		}
		
		// Callbacks with a non-positive group id or a negative image index are ignored.
		if (aggrId <= 0 || index < 0) {
			return;
		}

		if (Logger.debug()) {
				Logger.v(
						"DetailActivity",
						"onRemoteImageLoaded " + aggrId + " " + index + " "
								+ local + " " + remote);
		}

		ArticleViewHolder holder = viewHolder;
		if (holder == null) {
			return;
		}

		long groupId;
				
		Article article = this.article;
		if (article == null) {
			groupId = this.groupId;
		} else {
			groupId = article.mGroupId;
		}

		if (Logger.debug()) {
				Logger.v(
						"DetailActivity",
						"== check image_load_cb " + aggrId + " "
								+ index + " " + groupId + " "
								+ holder.loaded);
		}

		// Notifies the page script for the current visible group only, e.g.
		// "javascript:image_load_cb(3, true, false)".
		if (groupId == aggrId 
				&& holder.visible) {
			StringBuilder sb = new StringBuilder();
			sb.append("javascript:image_load_cb(");
			sb.append(index);
			sb.append(", ").append(local ? "true" : "false");
			sb.append(", ").append(remote ? "true" : "false");
			sb.append(")");
			String js = sb.toString();
			WebViewLoadCompat.loadUrl(holder.webView, js);
		}
	}

	/**
	 * Query failures are swallowed and yield null; a null article skips the query.
	 */
	ItemDetail queryInfo(String key, Article article, String from) {
		if (article == null) {
			return null;
		}
		String category = this.categoryName;
		int flags = 0;
		try {
			long adId = this.adId;
			ItemDetail info = ArticleQueryThread.fetchArticleInfo(feedLoader,
					article, adId, category, flags, from);
			return info;
		} catch (Throwable t) {

		}
		return null;
	}
}

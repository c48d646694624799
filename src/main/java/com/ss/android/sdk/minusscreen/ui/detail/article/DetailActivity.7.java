package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.loader.ImageLoader;
import com.ss.android.common.ui.view.FullscreenVideoFrame;
import com.ss.android.common.ui.view.SwipeOverlayFrameLayout;
import com.ss.android.common.util.CommonUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.analytics.event.EventLogger;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.app.comment.CommentSection;
import com.ss.android.sdk.article.base.app.comment.CommentSender;
import com.ss.android.sdk.article.base.app.comment.CommentsThread;
import com.ss.android.sdk.article.base.data.FetchResult;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.article.ArticleController;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import com.ss.android.sdk.minusscreen.ui.search.SearchActivity;
import com.ss.android.sdk.minusscreen.ui.video.MediaPlayerActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends SSActivity implements com.ss.android.common.app.ActiveStateHolder,
		WeakHandler.HandlerCallback,
		CommentSection.SectionMoreListener,
		CommentSender.CommentSuccessListener,
		ImageListListener, SwipeController,
		CommentEventListener,
		ImageProvider.ImageLoadListener, ArticleController.Listener, CommentListAdapter.CommentActionListener {

	/**
	 * 600000 ms is 10 minutes. This is the freshness limit for cached comments and cached article
	 * info.
	 */
	final long AGE_TIME_LIMIT = 600000L;

	long lastActiveTime = 0L;
	long groupId;
	long groupId2;
	long itemId;
	int aggrType;
	Article article;
	int currentIndex = 0;
	int totalCount;
	SwipeOverlayFrameLayout swipeLayout;
	AppData appSettings;
	DbHelper feedLoader;
	ProgressBar htmlProgressBar;
	TextView actionWriteComment;
	View toolbarView;
	ImageView mRefreshButton;
	ImageView mRefreshAltIcon;
	ClipDrawable mProgressClip;
	private boolean mIsFirstVisit = true;
	private ArticleViewHolder viewHolder;
	protected long lastGroupId = 0L;
	protected long mFirstItemId = 0L;
	boolean isPaused = false;
	protected String articleUrl = null;
	FullscreenVideoFrame mFullscreenFrame;
	View mCustomView;
	WebChromeClient.CustomViewCallback mCustomViewCallback;
	boolean mCustomViewAllowed = true;
	private final WeakHandler mUiHandler = new WeakHandler(this);
	ArticleController articleController;
	protected Context appContext;
	InfoLRUCache<ItemDetail> articleCache;
	InfoLRUCache<CommentData> commentCache;
	ArticleBridge detailHelper;
	ImageLoader<Long, CommentParams, Void, Void, Boolean> commentLoader;
	private boolean mCommentEntered = false;
	FetchResult mCachedItem2;
	ImpressionTracker currentMonitor;

	class ImpressionItem {
		int index;
		ImpressionTracker tracker;
	}

	private class ActionHolder extends StateView {

		public ActionHolder(View view) {
			super(view);
		}

		@Override
		protected void onRetry() {
			setDisplayMode(2);
		}

	}

    private static class PageScrollInfo {
    	public String url;
    	public int screenCount;
    	public int maxScrollHeight;
    	public int lastScrollY = 0;
    	public float percentage;
    	
    	@Override
    	public String toString () {
    		return "url = " + url + ", screencount = " + screenCount
    				+ ", precentage = " + percentage + ", maxscrollheight = " + maxScrollHeight;
    	}
    }

	private void loadComments() {
        final ArticleViewHolder viewHolder = this.viewHolder;

        if (viewHolder == null)
        	return;
        
        final Article article = this.article;
        if (article == null) {
        	viewHolder.stateView.hide();
        	return;
        }

        // Reads whether a request was already made before marking it. The first call after data
        // arrives binds the loaded comments, and later calls page further.
        final boolean noeed = viewHolder.requested;
        viewHolder.requested = true;
        CommentData commentData = viewHolder.commentData;

        if (commentData == null) {
            
        	if (NetworkUtils.isNetworkAvailable(appContext)) {

				// load the first page of comments (20 per page)
				CommentParams params = new CommentParams(0, article,
						-2,
						0,
						20,
						0L, true);
				// The loader is keyed by group id. The request is the first page with offset 0 and
				// 20 items.
				commentLoader.loadData(article.mGroupId, params, null, null);
	            viewHolder.stateView.showLoading();
			} else {
				viewHolder.stateView.showNoConnection();
			}
        	
            return;
        } else if (article.mGroupId != commentData.groupId) {
            viewHolder.stateView.hide();
            return;
        }

        // The first pass after data arrives binds the loaded page instead of paging. enter_comment
        // is sent at most once per holder.
        if (!noeed && viewHolder.adapter.isCommentEmpty()) {
			bindComments(viewHolder, commentData);
			if (!viewHolder.enterCommentSent) {
				viewHolder.enterCommentSent = true;
				sendArticleEvent("enter_comment", article, groupId);
			}
            return;
        }

        // Nothing more to load when the last page was empty or the server reported no more.
        if (commentData.moreComments.items.isEmpty() || !commentData.moreComments.hasMore) {
            viewHolder.stateView.hide();
            return;
        }

        // loading[2] is true while a next-page thread is running. A second call only shows the
        // spinner and does not start a parallel load.
        if (commentData.loading[2]) {
            viewHolder.stateView.showLoading();
            return;
        } else if (!NetworkUtils.isNetworkAvailable(appContext)) {
            viewHolder.stateView.showNoConnection();
            return;
        }

        // Set before the thread starts, so any call made before the result arrives sees the load
        // as in progress.
        commentData.loading[2] = true;

        viewHolder.stateView.showLoading();
        
        // load the next page of comments from the current offset
        new CommentsThread(appContext, mUiHandler,
				new CommentParams(0,
						article,
						2,
						commentData.moreComments.offset,
						20,
						0L,
						true)).execute();
        
		// finish_comment is sent at most once per holder.
		if (!viewHolder.finishCommentSent) {
			viewHolder.finishCommentSent = true;
			sendArticleEvent("finish_comment", article, groupId);
		}
    }

	void initDetailView(ArticleViewHolder viewHolder) {
		if (viewHolder == null || viewHolder.articleView == null)
			return;
		refreshArticleView(viewHolder);
		refreshCommentView(viewHolder);
		checkCommentEntry(viewHolder);
		if (viewHolder.adapter.selectable2)
			viewHolder.adapter.selectable2 = false;
		// Runs after the article, comment and entry checks, so header states reflect the refreshed
		// views.
		saveScrollPosition(viewHolder);
	}
	
	// passes the current scroll offset to the adapter's header states
	private void saveScrollPosition(final ArticleViewHolder viewHolder) {
		if (viewHolder == null || viewHolder.listView == null || viewHolder.adapter == null)
			return;
		// Header states are not updated during a scroll.
		if (viewHolder.scrollView.isScrolling())
			return;
		viewHolder.adapter.updateHeaderStates(viewHolder.scrollView.getScrollY());
	}
	
	private void checkCommentEntry(final ArticleViewHolder viewHolder) {
		if (viewHolder == null || viewHolder.scrollView == null)
			return;
		
		if (viewHolder.articleView == null)
			return;

		if (viewHolder.enterCommentSent)
			return;
		
		final Article article = this.article;
		if (article == null)
			return;
		// enter_comment is sent once, when the scroll passes the comment section offset.
		if (viewHolder.scrollView.getScrollY() > viewHolder.articleView.getCommentOffset()) {
			viewHolder.enterCommentSent = true;

			sendArticleEvent("enter_comment", article, groupId);
			mCommentEntered = true;
		}
	}
	
	void updateCommentView(CommentListAdapter adapter, CommentData commentData, int total, int totalHot) {
		// The loading flags at index 0 and 1 are passed to the adapter alongside the matching
		// hasMore flags.
		boolean commentHasMore = commentData.loading[0];
		boolean replyHasMore = commentData.loading[1];
		adapter.updateCommentState(commentData.comments.hasMore, commentHasMore, total, commentData.replies.hasMore,
				replyHasMore, totalHot);
	}

	@Override
	public void onLoadMore(boolean retry) {
		setDisplayMode(1);
	}

	void fetchComments(final Article article, final ArticleViewHolder viewHolder) {
		if (article == null)
			return;
        CommentData data = commentCache.get(article.mGroupId);

		long timeNow = System.currentTimeMillis();
        // Refetches when nothing is cached or the cache is more than 10 minutes old. For example,
        // data fetched at t is refetched at t + 600001 ms.
        boolean needUpdateComments = data == null || timeNow - data.fetchTime > AGE_TIME_LIMIT;

    	if (needUpdateComments) {

			long lastCommentItemId = 0;
			int groupType = -2;
			// The first item id is passed only while the article is still lastGroupId and only
			// once. isPaused becomes true, so later refreshes send 0.
			if (article != null && article.mGroupId > 0 && article.mGroupId == lastGroupId) {
				if (!isPaused) {
					lastCommentItemId = mFirstItemId;
					isPaused = true;
				}
			}
			CommentParams params = new CommentParams(0,
					article,
					-2,
					0,
					20,
					lastCommentItemId,
					true);
			commentLoader.loadData(article.mGroupId, params, null, null);

            // The spinner is shown only when a load can actually run and the list is still empty.
            if (viewHolder != null && NetworkUtils.isNetworkAvailable(appContext) && viewHolder.adapter.getCount() == 0) {
                viewHolder.stateView.showLoading();
            }
    	}
    }

	void handleBridgeUrl(WebView view, String url) {
		// An unparsable URL is ignored rather than dispatched.
		Uri uri = null;
		try {
			uri = Uri.parse(url);
		} catch (Exception e) {
		}

		if (uri == null)
			return;

		String host = uri.getHost();
		Article article = this.article;
        long groupId = this.groupId;
		if ("large_image".equals(host)) {
			String image_url = uri.getQueryParameter("url");
			String indexStr = uri.getQueryParameter("index");
			// A missing or non-numeric index falls back to 0. Integer.parseInt throws
			// NumberFormatException on null too.
			int index = 0;
			try {
				index = Integer.parseInt(indexStr);
			} catch (NumberFormatException e) {
			}
			showImageGallery(image_url, index);
		} else if ("origin_image".equals(host)) {
			sendEvent("enlarger_image");
		}  else if ("show_image".equals(host)) {
			sendEvent("show_one_image");
		} else if ("video".equals(host)) {
		    String play_url = uri.getQueryParameter("play_url");
		    String json = uri.getQueryParameter("json");
		    String fromPage = view.getUrl();

			// Without a loaded article, the ids given to the activity are used instead.
			long deteailGroupId = article != null ? article.mGroupId : groupId2;
			long detailItemId = article != null ? article.mItemId : itemId;
			int detailAggrType = article != null ? article.mAggrType : aggrType;

		    Bundle bundle = null;
		    // Detail ids are passed to the player only for a positive group id. Otherwise the
		    // bundle stays null.
		    if(deteailGroupId > 0) {
				bundle = new Bundle();
				bundle.putLong("group_id", deteailGroupId);
				bundle.putLong("item_id", detailItemId);
				bundle.putInt("aggr_type", detailAggrType);
		    }

		    MediaPlayerActivity.start3(this, play_url, json, fromPage, AppUtil.getUserAgent(this, view), bundle);
		    JSONObject jsonObj = new JSONObject();
		    try {
				jsonObj.put("item_id", detailItemId);
				jsonObj.put("aggr_type", detailAggrType);
			} catch (JSONException e) {
			}
		    EventLogger.onEvent(this, "video", "play", deteailGroupId, 0L, jsonObj);

		} else if("contentchanged".equals(host)) {
			int height = view.getHeight();
			int contentHeight = view.getContentHeight();
			if (Logger.debug())
				Logger.d("DetailActivity", "content changed " + url + " " + height + " " + contentHeight);
		} else if ("toggle_image".equals(host)) {
			// The counter only increases. From 0 it moves to 1 silently. At exactly 1 it moves to
			// 2 and shows the dialog, so the dialog appears once. At 2 or more nothing changes.
			int mode = appSettings.getClickShowLargeImageBtn();
			if(mode == 1) {
				appSettings.setClickShowLargeImageBtn(++mode);
				final AlertDialog.Builder builder = appSettings.createDialogBuilder(this);
				builder.setTitle(ResourceUtils.getInstance().getIdentifier("string", "ss_hint"));
				builder.setMessage(ResourceUtils.getInstance().getIdentifier("string", "detail_show_large_image_dlg"));
				builder.setPositiveButton(getString(ResourceUtils.getInstance().getIdentifier("string", "ss_confirm")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the confirm button changes the image policy. Cancel just closes
							// the dialog.
							appSettings.setLoadImagePolicy(1);
						}
					});
				builder.setNegativeButton(getString(ResourceUtils.getInstance().getIdentifier("string", "ss_cancel")), null);
				builder.show();
			} else if(mode < 1) {
				appSettings.setClickShowLargeImageBtn(++mode);
			}
			sendEvent("show_image");
        }
		else if ("finish_content".equals(host)) {
			sendEvent("finish_content");
            if(article != null) {
                sendArticleEvent("finish_content", article, groupId);
            }
		} else if("finish_comment".equals(host)) {
            if(article != null) {
                sendArticleEvent("finish_comment", article, groupId);
            }
		} else if ("read_content".equals(host)) {
            if(article != null) {
                sendArticleEvent("read_content", article, groupId);
            }
		} else if ("click_source".equals(host)) {
			sendEvent("click_source");
		}	else if("keywords".equals(host)) {
            try {
                String keywords = uri.getQueryParameter("keyword");
                String index = uri.getQueryParameter("index");
                if (!StringUtils.isEmpty(keywords)) {
                    sendEvent("click_keyword_" + index);
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("keyword", keywords);
                    intent.putExtra("from", "content");
                    SpipeItem spipeItem = getCurrentArticle();
                    long groupId_ = 0;
                    long itemId_ = 0;
                    int aggrType_ = 0;
                    if(spipeItem != null) {
                        groupId_ = spipeItem.mGroupId;
                        itemId_ = spipeItem.mItemId;
                        aggrType_ = spipeItem.mAggrType;
                    }
                    intent.putExtra("group_id", groupId_);
                    intent.putExtra("item_id", itemId_);
                    intent.putExtra("aggr_type", aggrType_);
                    startActivity(intent);
                    overridePendingTransition(ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"),
						ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));
                }
                }catch (Exception e){
                Logger.w("DetailActivity", "url search excepton: " + url + " " + e);
                }
        } else if("open_origin_url".equals(host)) {
            try {
                String originUrl = uri.getQueryParameter("url");
                if(AppUtil.isHttpUrl(originUrl)) {
                    openExternalUrl(view, originUrl, true);
                }
            } catch (Exception e) {
                Logger.w("DetailActivity", "open_origin_url exception: " + url + " " + e);
            }
		} else if("article_impression".equals(host)) {
            try {
                long group_id = CommonUtils.parseLongOrDefault(uri.getQueryParameter("groupid"), 0L);
                long item_id = CommonUtils.parseLongOrDefault(uri.getQueryParameter("item_id"), 0L);
                int aggr_type = CommonUtils.parseIntOrDefault(uri.getQueryParameter("aggr_type"), 0);
                // Missing query values parse to 0, and nothing is reported unless both group ids
                // are positive.
                if(article != null && article.mGroupId > 0 && group_id > 0) {
                    appSettings.reportSubjectClick(article.mGroupId, group_id, item_id, aggr_type);
                }
            } catch (Exception e) {
            }
		} else if(detailHelper != null && detailHelper.canHandleUri(uri)) {
		    try {
                detailHelper.handleUri(uri);
            } catch (Exception e) {
                Logger.w("DetailActivity", "TTAndroidObj handleUri exception: " + e);
            }
		}
	}

	void openExternalUrl(WebView view, String linkUrl, boolean isOriginal) {
        try {  
            if (Logger.debug())
                Logger.d("DetailActivity", view.getUrl() + " " + linkUrl);
            
            boolean openInternal = false;

            if (!openInternal) {
            	if (isOriginal)
            		sendEvent("open_src_url");
            	else
            		sendEvent("open_url");
                String referer = view.getUrl();
                
                // The current page is sent as referer only if AppUtil.isHttpUrl accepts it.
                if (!AppUtil.isHttpUrl(referer)) {
                    referer = null;
                }
                loadUrlFrom(linkUrl, true, referer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Returns false only for URLs accepted by AppUtil.isHttpUrl and for about: URLs. Empty,
     * unparsable or scheme-less URLs return true, as does any URL once the activity is destroyed.
     */
    boolean shouldOverrideUrl(WebView view, String url) {
        if (StringUtils.isEmpty(url))
            return true;

        if (isDestroyed2()) {
            return true;
        }

        if (Logger.debug()) {
            Logger.v("DetailActivity", "check url: " + System.currentTimeMillis() + " " + url);
        }

        Uri uri = null;
        String scheme = null;
        try {
            uri = Uri.parse(url);
            scheme = uri.getScheme();
        } catch (Exception e) {
        }
        if(uri == null || scheme == null) {
            return true;
        }

        // bytedance: URLs are bridge commands from the page and are always consumed here.
        if(scheme.equals("bytedance")) {
        	handleBridgeUrl(view, url);
        	return true;
        }

        if (AppUtil.isHttpUrl(url)) {
        	// Clears the three per-page view tags before the new http page loads.
        	int transformKey = ResourceUtils.getInstance().getIdentifier("id", "webview_client_transform_key");
        	view.setTag(transformKey, null);
        	view.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_transform_key"), null);
        	view.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_support_js"), null);

            // Read progress is recorded before the current URL changes, so it is counted against
            // the page being left.
            recordReadProgress();
    		updateCurrentUrl(url);
    		
            ArticleViewHolder viewHolder = this.viewHolder;
            if(viewHolder != null) {
                viewHolder.webHelper.onUrlOverride(view, url);
            }

            return false;
        }

        if (scheme.equals("about") ||
                "about:blank".equals(url)) {
            int transformKey = ResourceUtils.getInstance().getIdentifier("id", "webview_transform_key");
            view.setTag(transformKey, null);

            return false;
        }

        try {
            // These two schemes are normalized before the interception check, so interceptUrl sees
            // the normalized form.
            if (scheme.equals("sslocal") || scheme.equals("localsdk")) {
                url = AdsAppBaseActivity.normalizeScheme(url);
            }

            if (appSettings.interceptUrl(url)) {
                return true;
            }

            // Any other scheme is handed to canStartActivity. Exceptions are swallowed, and the
            // URL is still consumed.
            AppUtil.canStartActivity(this, url);
        } catch (Exception e) {
        }
        return true;
    }

	void onWebError(WebView view, int errorCode, String description, String failingUrl) {
		if (Logger.debug())
			Logger.v("DetailActivity", "onReceivedError " + errorCode + " " + description);
		
		if (isDestroyed2())
			return;
		ArticleViewHolder viewHolder = this.viewHolder;
		if (viewHolder != null) {
			viewHolder.webHelper.onReceivedError(view, errorCode, failingUrl);
		}
	}

    void onPageStarted(WebView webView, String s) {
        if (Logger.debug())
            Logger.v("DetailActivity", "onPageStarted " + s + " " + webView.getOriginalUrl());
        ArticleViewHolder viewHolder = this.viewHolder;
        if (viewHolder != null) {
            viewHolder.pageLoaded = false;
            viewHolder.pageUrl = s;
        }                
        if(viewHolder != null && article != null) {
            // Night mode is the inverse of the holder's transformed state.
            boolean nightMode = !viewHolder.isTransformed();
            // Local template pages pass their own URL. Other pages pass the article URL.
            if(s.startsWith("file:///android_asset/article/")) {
                viewHolder.webHelper.onPageStarted(webView, s, nightMode, s);
            } else {
                viewHolder.webHelper.onPageStarted(webView, s, nightMode, article.mArticleUrl);
            }
        }
    }

    void onPageFinished(WebView webView, String s) {
    	
    	if (isDestroyed2())
    		return;
        if (Logger.debug())
            Logger.v("DetailActivity", "onPageFinished " + s);
        if (s == null)
            return;
        if (s.equals("about:blank"))
            return;
        
        ArticleViewHolder viewHolder = this.viewHolder;
        if (viewHolder == null)
        	return;
        Article article = this.article;
        if(article == null)
        	return;

        boolean loadInfo = false;
        boolean updateWebTc = false;

        
    	// The local article template always triggers the info load and the web tc update. An http
    	// page triggers only the info load, and only for a web-type article whose normalized
    	// finished URL matches its article URL.
    	if(s.startsWith("file:///android_asset/article/")) {
    		viewHolder.pageLoaded = true;
    		loadInfo = true;
    		updateWebTc = true;
    	} else if(AppUtil.isHttpUrl(s)){
        	viewHolder.pageLoaded = true;
            if(article.isWebType()) {
                String origUrl = webView.getOriginalUrl();
                origUrl = normalizeUrl(s);
                if(origUrl != null && origUrl.equals(article.mArticleUrl)) {
                	loadInfo = true;
                	long time = System.currentTimeMillis();
                	
                	// Both load-time fields get the same timestamp, and both are saved, once with
                	// each flag value.
                	article.mWebTcLoadTime = time;
                	article.mWebTypeLoadTime = time;
                	feedLoader.saveLoadTime(article.mGroupId, article.mItemId, time, true);
                	feedLoader.saveLoadTime(article.mGroupId, article.mItemId, time, false);
                }
            }

        }
    	viewHolder.webHelper.onPageFinished(webView, s);

		if(updateWebTc || loadInfo) {
			// reuse cached article info while it is still fresh
			ItemDetail articleInfo = articleCache.get(article.mGroupId);
			long checkTime = System.currentTimeMillis();

			// Cached info is reused while it is under 10 minutes old. Otherwise a new fetch
			// replaces it.
			if (articleInfo != null && checkTime - articleInfo.fetchTime < AGE_TIME_LIMIT) {
				embedContextInfo(viewHolder, articleInfo, updateWebTc);
			} else {
				loadArticleInfo(article);
			}
		}
		String querystringCurrent = handleQueryString(s); 
		if(!StringUtils.isEmpty(querystringCurrent)){
			// When the tracker is still empty after the query string is handled, the handler is
			// called again with an empty string after one second.
			if (currentMonitor != null && currentMonitor.getItems().isEmpty()) {
				mUiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handleQueryString("");
					}
				}, 1000L);
			}
		}
    }

	void onPageUpdate(WebView view, String url, boolean change, boolean pageLoaded) {
		if (isDestroyed2())
			return;
		if (view == null)
			return;
		ArticleViewHolder viewHolder = this.viewHolder;
		if (viewHolder == null)
			return;

        if(article == null || groupId <= 0)
        	return;
        
        viewHolder.webHelper.onUpdateHistory(view, url, change);

	}

	/**
	 * Returns the cached item only when both URLs are non-null and AppUtil.isSameUrl matches them.
	 * Otherwise returns null.
	 */
	FetchResult getCachedItem(String url) {
		FetchResult cachedItem = this.mCachedItem2;
		if (url == null || cachedItem == null || cachedItem.url == null)
			return null;
		if (AppUtil.isSameUrl(url, cachedItem.url))
			return cachedItem;
		return null;
	}

	void setLoadProgress(int progress) {
		htmlProgressBar.setProgress(progress);
		// ClipDrawable levels run from 0 to 10000 while web progress runs from 0 to 100, so the
		// progress is scaled by 100. For example, 45 percent gives level 4500.
		mProgressClip.setLevel(progress * 100);
		// Cancels any pending message 14 so a reset scheduled by an earlier 100 percent report
		// does not hide the bar while a new load is still in progress.
		mUiHandler.removeMessages(14);
		if (htmlProgressBar.getVisibility() != View.VISIBLE) {
			Animation in = AnimationUtils.loadAnimation(appContext, android.R.anim.fade_in);
			htmlProgressBar.startAnimation(in);
			htmlProgressBar.setVisibility(View.VISIBLE);
		}

		mRefreshButton.setImageResource(NightModeManager.resolveColorId(
				ResourceUtils.getInstance().getIdentifier("drawable", "titlebar_refresh_detail_cancel"), appSettings.isNightMode()));
		mIsFirstVisit = true;
	}

	void showRefreshButton() {
		if (isDestroyed2())
			return;
		Animation out = AnimationUtils.loadAnimation(appContext, android.R.anim.fade_out);
		if (mRefreshAltIcon.getVisibility() == View.VISIBLE) {
			mRefreshAltIcon.setAnimation(out);
			mRefreshAltIcon.setVisibility(View.GONE);
		}

		mProgressClip.setLevel(0);
		if (htmlProgressBar.getVisibility() == View.VISIBLE) {
			htmlProgressBar.startAnimation(out);
			htmlProgressBar.setVisibility(View.GONE);
		}
		mRefreshButton.setImageResource(NightModeManager.resolveColorId(
				ResourceUtils.getInstance().getIdentifier("drawable", "titlebar_refresh_detail"), appSettings.isNightMode()));

		mIsFirstVisit =false;
	}

	/*
	 * hides the progress bar after a short delay
	 */
	void scheduleRefreshReset() {
		// Message 14 reaches handleMsg after 500 ms and calls showRefreshButton. Removing it first
		// keeps only one reset pending.
		mUiHandler.removeMessages(14);
		mUiHandler.sendEmptyMessageDelayed(14, 500L);
	}

	void onProgressChanged(WebView view, int newProgress) {
		if (isDestroyed2())
			return;
		ArticleViewHolder viewHolder = this.viewHolder;
		if (viewHolder != null && viewHolder.webView == view) {
			// Only the holder's own web view drives the bar. Reaching 100 schedules the reset, and
			// lower values update the bar.
			if (newProgress >= 100) {
				scheduleRefreshReset();
			} else {
				setLoadProgress(newProgress);
			}
		}
	}
	
	void onShowCustomView2(View view, WebChromeClient.CustomViewCallback callback)
	{
		try {
			if (!mCustomViewAllowed)
				return;
			// Only one custom view is shown at a time. A second request is refused by reporting it
			// hidden at once.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomViewCallback = callback;
			mFullscreenFrame.addView(view);
			mCustomView = view;
			mFullscreenFrame.setVisibility(View.VISIBLE);
			mFullscreenFrame.requestFocus();
		} catch (Throwable e) {
			Logger.e("DetailActivity",  "exception in : client_onHideCustomView : " + e.toString());
		}
	}

	void onHideCustomView2() {
		// With no custom view shown there is nothing to remove, so only the stale callback is
		// dropped.
		if (mCustomView == null) {
			mCustomViewCallback = null;
			return;
		}
		try {
			mFullscreenFrame.setVisibility(View.GONE);
			mFullscreenFrame.removeView(mCustomView);
			// Cleared before the callback runs, so a new custom view is accepted later even if the
			// callback throws.
			mCustomView = null;

			mCustomViewCallback.onCustomViewHidden();
        } catch (Throwable e) {
            Logger.e("DetailActivity",  "exception in : client_onHideCustomView : " + e.toString());
        }
    }

    // -1: nothing more to load, 2: more comments, 1: more replies
    int getCommentStatus(ArticleViewHolder viewHolder) {
        // Returns -1 while a comment or reply page is loading. More comments take priority over
        // more replies.
        int result = -1;
        if (viewHolder == null || viewHolder.commentData == null
                || viewHolder.commentData.loading[2]
                || viewHolder.commentData.loading[1])
            return result;

        if (viewHolder != null && viewHolder.commentData != null) {
            if (viewHolder.commentData.moreComments != null && viewHolder.commentData.moreComments.hasMore) {
                result = 2;
            } else if (viewHolder.commentData.replies != null && viewHolder.commentData.replies.hasMore) {
                result = 1;
            }
        }

        return result;
    }

    public void handleMsg(Message msg) {
        if (!isViewValid()) {
            return;
        }

        // The controller sees every message first, and any message it consumes is not handled
        // here.
        if(articleController!=null&&articleController.processMessage(msg))
            return;
        final boolean nightMode = appSettings.isNightMode();
        boolean success = false;

        final ArticleViewHolder viewHolder = this.viewHolder;
        switch (msg.what) {
            case 14:
                showRefreshButton();
                break;
			// 1003 marks a successful comment load and falls into 1004, which handles the failure
			// case with success false.
			case 1003:
				success = true;
				// falls through
			case 1004:
				if (msg.obj instanceof CommentParams) {
					onCommentsLoaded((CommentParams) msg.obj, success);
				}
				break;
			case 10001:
				showCommentPopup(NightModeManager.resolveColorId(
						ResourceUtils.getInstance().getIdentifier("drawable", "ic_toast_post_ok"),
						nightMode), ResourceUtils.getInstance().getIdentifier("string", "toast_report_ok"));
                break;
            case 10002:
				showCommentPopup(NightModeManager.resolveColorId(
						ResourceUtils.getInstance().getIdentifier("drawable", "ic_toast_post_fail"),
						nightMode), ResourceUtils.getInstance().getIdentifier("string", "toast_report_fail"));
                break;
            case 10011:
				// stop network loads of the web view while the activity is inactive
				if (!isActive() && viewHolder != null) {
                    try {
                    	viewHolder.webView.getSettings().setBlockNetworkLoads(true);
                    } catch(Exception e) {
                    }
				}
				break;
            default:
                break;
        }
    }

}

package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.NetworkUtils.NetworkType;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.analytics.event.EventLogger;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.app.comment.CommentState;
import com.ss.android.sdk.article.base.app.comment.CommentsThread;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.action.ArticleController;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.detail.ArticleItem;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import java.util.List;

public class DetailActivity extends SSActivity implements
  ActiveStateHolder, WeakHandler.HandlerCallback, CommentAdapter.SectionMoreListener,
  CommentDialog.CommentSuccessListener, ImageListListener, SwipeController, CommentEventListener,
  ImageProvider.ImageLoadListener, ArticleController.ActionListener,
  DetailCommentHelper.CommentActionListener {

  protected boolean pendingEnterComment = false;
  protected SpipeData account;

  protected String articleUrl = null;
  String pageToken = null;

  final long timeoutMillis = 10 * 60 * 1000;
  long lastActiveTime = 0;

  private final WeakHandler mUiHandler = new WeakHandler(this);
  private ArticleViewHolder viewHolder;

  public static String imageProviderName;

  long groupId;
  int currentPosition;
  Article article;
  ArticleItem articleDetail;
  private CommentItem pendingComment = null;

  TextView textView;
  View toolbarSeparator;
  View extraView;

  int clickCount = 0;

  ArticleBridge detailHelper;
  int bindCount = 0;

  protected Context appContext;
  ArticleController articleController;
  int backgroundColor;
  int fontSizeLevel;
  boolean nightMode = false;
  boolean webContentLoaded = false;

  Resources resources;
  InfoLRUCache<ItemDetail> articleCache;
  InfoLRUCache<CommentData> commentCache;
  AppData appSettings;
  ArticleDiggBuryHelper favorHelper;

  private String mGrowthFrom;

  private int commentCount;

  String deletedText = "";

  private static class PageScrollInfo {
    public String url;
    public int screenCount;

    /**
     * Max scroll height
     */
    public int maxScrollHeight;

    /**
     * Percentage
     */
    public float percentage;

    public int lastScrollY = 0;

    @Override
    public String toString() {
      return "url = " + url + ", screencount = " + screenCount + ", precentage = " + percentage + ", maxscrollheight = " + maxScrollHeight;
    }
  }

  class Holder {
    ImpressionTracker controller;
    int index;
  }

  void copyCommentState(CommentState dest, CommentState src) {
    dest.articles.clear();
    if (src != null) {
      dest.articles.addAll(src.articles);
      dest.hasMore = src.hasMore;
      dest.count = src.count;
    }
    if (dest.count < dest.articles.size()) {
      dest.count = dest.articles.size();
    }
    if (dest.articles.isEmpty()) {
      dest.hasMore = false;
    }
  }
  void onCommentLoaded(CommentParams msg, boolean success) {
    if (isDestroyed2()) {
      return;
    }

    final CommentParams param = msg;
    if (param == null || param.item == null) {
      return;
    }

    long grpId = param.item.mGroupId;
    long itmId = param.item.mItemId;
    int aggId = param.item.mAggrType;
    if (Logger.debug()) {
      Logger.d("DetailActivity", "onCommentLoaded " + grpId + " " + param.aggrType + " " + param.resultFlag + " " + success);
    }

    ArticleViewHolder holder = this.viewHolder;
    if (param.aggrType == -2) {
      if (success == false) {
        if (holder != null) {
          // 12 means the request failed for lack of network
          if (param.errorCode == 12) {
            holder.stateView.showNoNetwork();
          } else {
            holder.stateView.showLoadError();
          }
        }
        return;
      }
      CommentData data = new CommentData(grpId);
      this.commentCache.put(grpId, data);
      data.timestamp = System.currentTimeMillis();
      data.banComment = param.banComment;
      data.hintOnly = param.hintOnly;
      copyCommentState(data.friendComments, param.friendState);
      copyCommentState(data.hotComments, param.hotState);
      copyCommentState(data.recentComments, param.recentState);

      if (holder != null) {
        holder.commentData = data;

        boolean noComments = data.recentComments.articles.isEmpty() && data.hotComments.articles.isEmpty()
            && data.friendComments.articles.isEmpty();
        if (noComments) {
          holder.stateView.hide();
          boolean banned = data.banComment || param.item.mBanComment;
          holder.articleView.setSofaVisible(!banned);
        } else {
          if (data.hintOnly && !holder.commentsLoaded) {
            holder.stateView.setMoreText(
                ResourceUtils.getInstance().getIdentifier("string", "label_click_to_view_comments"));
            holder.stateView.showMore();
          } else {
            holder.stateView.setMoreText(
                ResourceUtils.getInstance().getIdentifier("string", "ss_load_more_comment"));
            if (data.recentComments.hasMore) {
              holder.stateView.showMore();
            } else {
              holder.stateView.hide();
            }
          }
        }
        boolean needScroll = false;
        if (data.hintOnly && !holder.commentsLoaded) {
          holder.adapter.bindData((CommentData) null);
        } else {
          holder.adapter.bindData(data);
          if (param.anchorId > 0L) {
            needScroll = true;
          }
        }
        holder.adapter.setSticky(param.stickyFlag);
        holder.adapter.notifyDataSetChanged();
        if (needScroll) {
          int headerCount = holder.listView.getHeaderViewsCount();
          try {
            holder.listView.setSelection(headerCount);
          } catch (Exception e) {
          }
        }
      }

      if (param.totalCount >= 0 && param.item != null) {
        if (param.totalCount < data.recentComments.articles.size()) {
          param.totalCount = data.recentComments.articles.size();
        }

        data.totalCount = param.totalCount;
        if (param.item.mCommentCount != param.totalCount) {
          param.item.mCommentCount = param.totalCount;
          DbHelper.getInstance(appContext).saveCommentCount(grpId, itmId, param.totalCount);

          holder = this.viewHolder;
          Article curr = this.article;
          if (holder != null && curr != null && curr == param.item) {
            if (data.banComment) {
              param.item.mBanComment = true;
            }
            bindArticle(curr);
          }
        }
      }

      flushPendingComment();
    } else {
      if (holder != null && holder.adapter != null) {
        holder.adapter.setSticky(param.stickyFlag);
      }
      int ttype = -1;
      CommentState cs = null;
      CommentState inner = null;
      CommentData commentData = this.commentCache.get(param.item.mGroupId);
      if (commentData == null) {
        return;
      }
      if (param.aggrType == 3) {
        ttype = 0;
        cs = commentData.friendComments;
        inner = param.friendState;
      } else if (param.aggrType == 1) {
        ttype = 1;
        cs = commentData.hotComments;
        inner = param.hotState;
      } else if (param.aggrType == 2) {
        ttype = 2;
        cs = commentData.recentComments;
        inner = param.recentState;
      }
      if (ttype < 0) {
        return;
      }
      commentData.loadingFlags[ttype] = false;
      if (cs == null || cs.articles == null) {
        return;
      }
      if (success == false) {
        if (holder != null) {
          if (holder.commentData == commentData) {
            if (ttype == 2) {
              holder.stateView.showLoadError();
            } else {
              int friendError = 0;
              int hotError = 0;
              if (param.aggrType == 3) {
                friendError = param.errorCode;
              } else {
                hotError = param.errorCode;
              }
              updateCommentView(holder.adapter, commentData, friendError, hotError);
              holder.adapter.notifyDataSetChanged();
            }
          }
        }
      } else {
        if (inner == null) {
          inner = new CommentState();
          inner.hasMore = false;
        }
        List unique = AppUtil.mergeUnique(cs.articles, inner.articles);
        cs.articles.addAll(unique);
        cs.count += param.loadedCount;
        cs.hasMore = inner.hasMore;
        if (inner.articles.isEmpty()) {
          cs.hasMore = false;
        }

        if (holder != null) {
          updateCommentView(holder.adapter, commentData, 0, 0);

          if (ttype == 2) {
            if (cs.hasMore) {
              holder.stateView.showMore();
            } else {
              holder.stateView.hide();
            }
          }
          holder.adapter.notifyDataSetChanged();
        }
      }

      flushPendingComment();
    }
  }

  private void flushPendingComment() {
    if (pendingEnterComment) {
      pendingEnterComment = false;
      if (!StringUtils.isEmpty(mGrowthFrom)) {
        EventLogger.onEvent(this, "enter_comment", mGrowthFrom);
      }
      notifyCommentState(true, 4, true);
    }
  }

  public void onCommentAdded(CommentItem item) {
    if (isDestroyed2()) {
      return;
    }

    ArticleViewHolder holder = this.viewHolder;
    if (holder == null) {
      return;
    }

    Article art = this.article;
    if (art == null || item == null) {
      return;
    }

    boolean sameItem = art.mGroupId == item.groupId && art.mItemId == item.itemId;
    if (!sameItem) {
      sameItem = art.getItemKey().equals(item.itemKey);
    }
    CommentData data = this.commentCache.get(art.mGroupId);
    if (data != null) {
      data.recentComments.articles.add(0, item);
      if (data.totalCount >= 0) {
        data.totalCount++;
      }
    }
    if (!sameItem) {
      return;
    }

    if (StringUtils.isEmpty(item.replyText)) {
      return;
    }
    art.mCommentCount++;

    if (holder.commentData == data) {
      holder.articleView.setSofaVisible(false);
      holder.adapter.notifyDataSetChanged();
      bindArticle(art);
    }

    notifyCommentState(true, 2, true);

    if (commentCount > 0 && detailHelper != null) {
      detailHelper.onCommentPosted(commentCount, item.commentId);
    }
  }
  void onArticleInfoLoaded(ItemDetail data, Article art) {
    if (isDestroyed2()) {
      return;
    }

    if (art == null || art != this.article) {
      return;
    }

    if (data == null) {
      long gid = 0;
      if (art != null) {
        gid = art.mGroupId;
      }
      if (Logger.debug()) {
        ToastUtils.showToast(appContext, "load info failed: " + gid);
      }
      return;
    }
    if (Logger.debug()) {
      Logger.d("DetailActivity", "onArticleInfoLoaded " + data.itemId);
    }

    this.articleCache.put(data.itemId, data);

    this.pageToken = data.pageToken;

    ArticleViewHolder holder = this.viewHolder;
    if (holder != null && !StringUtils.isEmpty(this.pageToken)) {
      holder.tokenView.setToken(this.pageToken);
    }

    boolean dirty = false;
    if (data.offsetStart >= 0 && art.mDiggCount != data.offsetStart) {
      art.mDiggCount = data.offsetStart;
      dirty = true;
    } else {
      data.offsetStart = -1;
    }

    if (data.offsetEnd >= 0 && art.mBuryCount != data.offsetEnd) {
      art.mBuryCount = data.offsetEnd;
      dirty = true;
    } else {
      data.offsetEnd = -1;
    }

    if (data.hasMore) {
      if (art.mUserDigg || art.mUserBury) {
        data.hasMore = false;
      } else {
        art.mUserDigg = true;
        dirty = true;
      }
      data.isLoaded = false;
    } else if (data.isLoaded) {
      if (art.mUserDigg || art.mUserBury) {
        data.isLoaded = false;
      } else {
        art.mUserBury = true;
        dirty = true;
      }
    }

    if (StringUtils.isEmpty(data.subtitle) == false && !data.subtitle.equals(art.mShareUrl)) {
      art.mShareUrl = data.subtitle;
      dirty = true;
    } else {
      data.subtitle = null;
    }
    if (StringUtils.isEmpty(data.avatarUrl) == false && !data.avatarUrl.equals(art.mDisplayUrl)) {
      art.mDisplayUrl = data.avatarUrl;
      dirty = true;
    } else {
      data.avatarUrl = null;
    }

    if (StringUtils.isEmpty(data.userName) == false && !data.userName.equals(art.mDisplayTitle)) {
      art.mDisplayTitle = data.userName;
      dirty = true;
    } else {
      data.userName = null;
    }

    if (data.isCollected) {
      art.mDeleted = true;
      art.mCommentCount = 0;
    }

    if (data.isDigged) {
      if (art.mBanComment == false) {
        art.mBanComment = true;
        dirty = true;
      }
    }

    if (dirty) {
      if (!data.isCollected) {
        DbHelper.getInstance(appContext).saveItemDetail(data);
      }
    }

    if (this.article == art) {
      bindArticle(art);
    }
    if (holder != null && this.article == art) {
      if (art.mDeleted) {
        bindContent(holder, deletedText);
      } else {
        if ((StringUtils.isEmpty(data.title) == false || StringUtils.isEmpty(data.source) == false)) {
          if (holder.contentReady) {
            String url = this.normalizeUrl(holder.webView.getOriginalUrl());

            boolean isLocalPage = url != null && url.startsWith("file:///android_asset/article/");
            boolean isReloading = isLocalPage;
            if (!isReloading && !holder.webView.canGoBack() && art.isWebType()) {
              if (url != null && url.equals(art.mArticleUrl)) {
                isReloading = true;
              }
            }

            if (isLocalPage || isReloading) {
              embedContextInfo(holder, data, isLocalPage);
            }
          }
        }
      }

      if (art.mDeleted) {
        data.tagList.clear();
        data.relatedArticles.clear();
        holder.articleView.setSofaVisible(false);
        onGroupCleared(art.mGroupId);
      }

      holder.articleView.bindDetail(data);
    }
    this.viewHolder.adapter.setArticle(this.article);
  }

  void bindContent(ArticleViewHolder holder, String title) {
    if (holder == null || this.article == null) {
      return;
    }

    this.bindCount += 1;
    holder.contentReady = false;
    holder.contentBound = true;
    holder.loadToken++;

    holder.scrollView.setVisibility(View.VISIBLE);
    holder.loadingView.setVisibility(View.GONE);
    Article art = this.article;
    if (art == null) {
      return;
    }
    markRead(art);
    startStayTimer(holder);

    long gid = art.mGroupId;
    String html = null;
    String baseUrl;

    baseUrl = "file:///android_asset/article/?item_id=" + gid + "&token=" + holder.loadToken;

    String jsPath = appSettings.getJsPath();
    String jsFull = (jsPath == null) ? "android.js" : "file://" + jsPath;

    StringBuilder sb = new StringBuilder();
    if (Logger.debug()) {
      Logger.v("DetailActivity", "bindContent for " + art.mGroupId + " " + jsFull);
    }
    int loadPolicy = appSettings.getLoadImagePolicy();
    NetworkType type = NetworkUtils.getNetworkType(appContext);
    boolean showAvator = true;
    String imgPolicy = "thumb";
    if (type == NetworkType.NONE) {
      showAvator = false;
      imgPolicy = "none";
    } else if (type == NetworkType.WIFI || loadPolicy == 1) {
      imgPolicy = "origin";
    } else if (loadPolicy == 2) {
      showAvator = false;
      imgPolicy = "none";
    }
    int digg = art.mUserDigg ? 1 : 0;
    int bury = art.mUserBury ? 1 : 0;
    String fontSize = "m";
    if (fontSizeLevel == 1) {
      fontSize = "s";
    } else if (fontSizeLevel == 2) {
      fontSize = "l";
    } else if (fontSizeLevel == 3) {
      fontSize = "xl";
    }

    sb.append("<html><head>");
    sb.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0\" >\n");

    if (appSettings.isNightMode()) {
      sb.append("<meta name=\"night_mode\" content=\"1\" >\n");
    }

    int showVideo = 0;
    if (NetworkUtils.isNetworkAvailable(appContext)) {
      showVideo = 1;
    }

    int providerVersion = 13;

    String prefix = null;
    if (providerVersion != 13) {
      if (providerVersion > 0) {
        prefix = "com.ss.android.sdk.minusscreen.app.ImageProvider" + providerVersion + "/";
      }
    }

    int lazyPolicy = appSettings.getLazyLoadPolicy();
    boolean noLazyLoad = true;
    if (!TextUtils.isEmpty(imageProviderName)) {
      noLazyLoad = false;
    }
    int closeLazyLoad = 0;
    if (lazyPolicy == 1 || lazyPolicy == 2) {
      if (lazyPolicy == 2) {
        if (type == NetworkType.MOBILE_3G || type == NetworkType.WIFI) {
          closeLazyLoad = 1;
        }
      }
      if (lazyPolicy == 1) {
        if (type == NetworkType.WIFI) {
          closeLazyLoad = 1;
        }
      }
    }

    sb.append("<meta name=\"show_avatar\" content=\"").append(showAvator ? 1 : 0).append("\" >\n");
    sb.append("<meta name=\"show_video\" content=\"").append(showVideo).append("\" >\n");
    sb.append("<meta name=\"load_image\" content=\"").append(imgPolicy).append("\" >\n");
    sb.append("<meta name=\"digg_count\" content=\"").append(art.mDiggCount).append("\" >\n");
    sb.append("<meta name=\"bury_count\" content=\"").append(art.mBuryCount).append("\" >\n");
    sb.append("<meta name=\"user_digg\" content=\"").append(digg).append("\" >\n");
    sb.append("<meta name=\"user_bury\" content=\"").append(bury).append("\" >\n");
    sb.append("<meta name=\"font_size\" content=\"").append(fontSize).append("\" >\n");
    sb.append("<meta name=\"group_id\" content=\"").append(art.mGroupId).append("\" >\n");
    sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append("android.css").append("\" />\n");
    if (prefix != null || closeLazyLoad != 0 || noLazyLoad) {
      sb.append("<script type=\"text/javascript\">\n");
      if (prefix != null) {
        sb.append("  var url_prefix = \"" + prefix + "\";\n");
      }
      if (closeLazyLoad != 0) {
        sb.append("  var close_lazyload = true;\n");
      }
      if (noLazyLoad) {
        if (!StringUtils.isEmpty(articleDetail.tag)) {
          sb.append(" var image_detail = " + articleDetail.tag + ";\n");
        }
        if (!StringUtils.isEmpty(articleDetail.summary)) {
          sb.append(" var thumb_image = " + articleDetail.summary + ";\n");
        }
      }
      sb.append("</script>\n");
    }

    sb.append("</head><body>");
    sb.append(title);
    sb.append("<script type=\"text/javascript\" src=\"").append(jsFull).append("\" ></script>");
    sb.append("<script type=\"text/javascript\" src=\"").append("TTBridge.js").append("\" ></script>");
    sb.append("</body></html>");

    html = sb.toString();

    holder.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", baseUrl);

    holder.webView.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(backgroundColor, nightMode)));
    holder.webView.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_transform_key"), Boolean.TRUE);
    holder.webView.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_client_transform_key"), null);
    holder.webView.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_support_js"), null);
    holder.webView.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_clear_history_key"), baseUrl);
    this.webContentLoaded = true;
    trackLoadedUrl(baseUrl);
  }

  public void setInfoLayerDisabled(boolean disabled) {
    final ArticleViewHolder holder = this.viewHolder;
    if (holder == null) {
      return;
    }
    holder.scrollView.setDisableInfoLayer(disabled);
  }

  void sendFavorAction(Article item, long last, boolean digg) {
    if (item == null) {
      return;
    }

    // 18 = digg, 19 = bury
    int type = digg ? 18 : 19;
    if (type > -1) {
      favorHelper.sendAction(type, item, last);
    }
  }

  void refreshContent() {
    if (viewHolder == null || this.article == null) {
      return;
    }
    CommentItem comment = pendingComment;
    if (comment == null || this.article.mGroupId != pendingComment.groupId) {
      pendingComment = null;
      return;
    }

    EventLogger.onEvent(this, "comment", "click_comment");
    EventLogger.onEvent(this, "comment", "repost_menu");

    if (articleController != null) {
      articleController.setBusy(true);
      articleController.openComment(comment.withAccount(account), comment.commentId, false);
      commentCount = 0;
    }
  }

  public void showCommentDialog(String caption, String extra, long commentId, int commentCount) {
    if (!isActive()) {
      return;
    }
    final ArticleViewHolder holder = this.viewHolder;
    Article curr;
    if (holder == null || (curr = this.article) == null || curr.mBanComment || account == null) {
      return;
    }
    if (articleController != null) {
      this.commentCount = commentCount;
      articleController.openComment(CommentItem.create(account, caption, extra), commentId, true);
    }
  }

  void bindCommentData(ArticleViewHolder holder, CommentData data) {
    if (holder == null) {
      return;
    }
    boolean noComments = data.recentComments.articles.isEmpty() && data.hotComments.articles.isEmpty()
        && data.friendComments.articles.isEmpty();
    if (noComments) {
      holder.stateView.hide();
      holder.articleView.setSofaVisible(!data.banComment);
    } else {
      holder.stateView.setMoreText(ResourceUtils.getInstance().getIdentifier("string", "ss_load_more_comment"));
      if (data.recentComments.hasMore) {
        holder.stateView.showMore();
      } else {
        holder.stateView.hide();
      }
    }
    holder.adapter.bindData(data);
    holder.adapter.notifyDataSetChanged();
  }

  private void fetchMoreComments() {
    ArticleViewHolder holder = this.viewHolder;
    if (holder == null || holder.commentData == null) {
      return;
    }

    Article curr = this.article;
    if (curr == null || curr.mGroupId != holder.commentData.groupId) {
      return;
    }

    if (holder.commentData.hotComments.articles.isEmpty() || holder.commentData.loadingFlags[1]) {
      return;
    }

    int errorCode = 0;
    if (holder.commentData.hotComments.hasMore) {
      if (NetworkUtils.isNetworkAvailable(appContext)) {
        int pageSize = 20;
        int offset = holder.commentData.hotComments.count;
        CommentParams params = new CommentParams(0, curr, 1, offset, pageSize, 0L, true);
        (new CommentsThread(appContext, mUiHandler, params)).execute();
        holder.commentData.loadingFlags[1] = true;

        if (!holder.commentFinishSent) {
          holder.commentFinishSent = true;
          logCommentEvent("finish_comment", curr, groupId);
        }
      } else {
        errorCode = 12;
      }
    }

    updateCommentView(holder.adapter, holder.commentData, 0, errorCode);
    holder.adapter.notifyDataSetChanged();
  }

  private void setDisplayMode(int mode) {
    switch (mode) {
      case 1:
        fetchMoreComments();
        break;
      case 2:
        loadComments();
        break;
      default:
        break;
    }
  }

  private class ActionHolder extends StateView {

    public ActionHolder(View view) {
      super(view);
    }

    @Override protected void onRetry() {
      DetailActivity.this.setDisplayMode(2);
    }
  }
}

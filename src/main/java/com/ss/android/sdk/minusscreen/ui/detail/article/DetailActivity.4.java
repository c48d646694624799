package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.WebViewDebugCompat;
import com.ss.android.common.util.WebViewLoadCompat;
import com.ss.android.sdk.applog.event.EventLogger;
import com.ss.android.sdk.applog.log.AppLog;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.FileCacheManager;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.ImageViewerDialog;
import com.ss.android.sdk.article.base.app.LargeImageLoader;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.WebViewLifecycle;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.article.base.app.comment.CommentMode;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.data.FetchResult;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.ui.webview.WebViewSettingsHelper;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.action.ActionManager;
import com.ss.android.sdk.minusscreen.control.video.VideoActions;
import com.ss.android.sdk.minusscreen.control.video.VideoController;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.detail.ArticleItem;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 文章详情页面
 */
public class DetailActivity extends SSActivity implements ActiveStateHolder, WeakHandler.IHandler,
        CommentAdapter.SectionMoreListener, CommentDialog.CommentSuccessListener,
        ImageListListener, SwipeController,
        CommentEventListener, ImageProvider.ImageLoadListener, ActionManager.ActionListener,
        CommentListAdapter.CommentActionListener {

    final long timeoutMillis = 60 * 10 * 1000L;
    long startTime = 0L;
    /**
     * 当前组Id值
     */
    long groupId;
    long itemId;
    long groupId2;
    /**
     * 聚合类型
     */
    int aggrType;
    /**
     * Category name of the current article
     * 当前文章类别名
     */
    String categoryName;
    /**
     * 当前文章，文章项
     */
    Article article;
    /**
     * 文章详情
     */
    ArticleItem articleDetail;
    int clickCount = 0;
    int currentPosition;
    long endTime;
    boolean hasAd;
    protected int loadMode = 1;
    /**
     * 用户数据，包含用户名、用户登录状态
     */
    protected SpipeData account;
    /**
     * 上一组Id值
     */
    protected long lastGroupId = 0;
    /**
     * True if already shown the bottom of the article(webview)
     */
    boolean hasShownBottom = false;
    boolean isPaused = false;
    /**
     * True means turn on noimage mode
     * 是否无图模式
     */
    protected boolean isNoImage = false;

    protected String articleUrl = null;
    ArticleBridge detailHelper;
    /**
     * 动作管理器实例
     */
    ActionManager articleController;
    protected CancelSignal imageLoader;
    /**
     * User agent key
     */
    String userAgentKey;
    private ItemBinder asyncTask;
    /**
     * 配置文件变量
     */
    AppData appSettings;
    DbHelper feedLoader;
    FileCacheManager downloadHelper;
    /**
     * 资源变量
     */
    Resources resources;
    /**
     * WebView listeners
     */
    DetailWebViewClient webListener;
    DetailChromeClient webChromeClient;
    /**
     * Large image viewer dialog
     * 对话框图像查看
     */
    ImageViewerDialog imageDialog;
    LargeImageLoader actionTask;
    /**
     * Cache for article detail and comments
     * 缓存 文章详细，评论
     */
    InfoLRUCache<ItemDetail> articleCache;
    InfoLRUCache<CommentData> commentCache;
    int headerHeight;
    int footerHeight;
    /**
     * Padding
     */
    int paddingTop;
    int paddingBottom;
    private AvatarLoader adapterCallback;
    private ImageLoader itemCallback;
    ImageLoader firstCallback;
    ImageLoader secondCallback;
    /**
     * Article header layout mode
     * 文章头部layout模式
     */
    private int layoutMode;
    /**
     * 自定义用户代理
     */
    String customUserAgent = null;
    /**
     * 内容大小
     * 屏幕密度
     */
    int fontSizeLevel;
    float screenDensity;
    int backgroundColor;
    /**
     * 文章已删除文本
     */
    String deletedText = "";
    String deletedText2;
    boolean hasInfoLayer;
    private int commentCount;
    AsyncLoader<String, Article, SpipeItem, Void, ArticleItem> articleLoader;
    AsyncLoader<String, Article, String, Void, ArticleItem> contentLoader;
    AsyncLoader<String, Article, SpipeItem, Void, ArticleItem> articleTask;
    AsyncLoader<String, Long, Void, Void, FetchResult> userLoader;
    AsyncLoader<String, Article, String, Void, ItemDetail> embedInfoLoader;
    AsyncLoader<Long, CommentParams, Void, Void, Boolean> commentLoader;

    private VideoActions mDetailController;

    private String mPendingTitle;
    private int mPendingType;
    private int mPendingFlags;
    private int mPendingWidth;
    private int mPendingHeight;

    private String mPendingUrl;

    boolean isFirstLoad = true;

    private ArticleViewHolder viewHolder;

    private static class PageScrollInfo {
        public String url;
        public int screenCount;
        public int lastScrollY = 0;
        public float percentage;
        public int maxScrollHeight;

        @Override
        public String toString() {
            return "url = " + url + ", screencount = " + screenCount +
                    ", precentage = " + percentage + ", maxscrollheight = " + maxScrollHeight;
        }
    }

    /**
     * LRU 缓存
     */
    static class InfoLRUCache<T> extends LinkedHashMap<Long, T> {

        private static final long serialVersionUID = 6166255753998387313L;
        final int mMaxSize;

        public InfoLRUCache(int maxSize, int initialCapacity) {
            super(initialCapacity, 0.75f, true);
            this.mMaxSize = maxSize;
            if (mMaxSize <= 0) {
                throw new IllegalArgumentException("maxSize <= 0");
            }
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, T> eldest) {
            return size() > mMaxSize;
        }
    }

    class Holder {
        int index;
        ImpressionTracker controller;
    }

    private class ActionHolder extends StateView {
        public ActionHolder(View superView) {
            super(superView);
        }

        @Override
        protected void onRetry() {
            setDisplayMode(2);
        }
    }

    // Layout of the activity
    // 布局活动
    protected Context appContext;
    protected LayoutInflater layoutInflater;
    View rootView;
    View titleBar;
    View infoTitleBar;
    View actionBar;
    ImageView actionReport;
    View bottomBar2;
    ImageView commentIcon;
    PopupMenu moreMenu;
    ImageView actionReportIcon;
    FeedSettings commentPopup;
    View contentView;
    final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ResourceUtils.getInstance().getIdentifier("id", "retry")) {
                loadDetail();
            } else if (id == ResourceUtils.getInstance().getIdentifier("id", "repost_layout")) {
                trackArticleView();
            }
        }
    };

    void showScreenOrientation(int resId) {
        ToastUtils.showToast(this, resId);
    }

    /**
     * 显示评论popup
     */
    public void showCommentPopup(int marginTop, int size) {
        if (isDestroyed2()) {
            return;
        }
        if (commentPopup == null || commentPopup.isDismissed()) {
            commentPopup = new FeedSettings(this);
        }

        View root = rootView;
        if (root == null) {
            return;
        }

        commentPopup.showAt(root, marginTop, size);
    }

    void initViews2() {
        layoutInflater = LayoutInflater.from(this);
        fontSizeLevel = appSettings.getFontSize();
        screenDensity = getResources().getDisplayMetrics().density;
        backgroundColor = ResourceUtils.getInstance().getIdentifier("color", "activity_bg_color");
        articleCache = new InfoLRUCache<>(8, 8);
        commentCache = new InfoLRUCache<>(8, 8);

        articleLoader = new AsyncLoader<>(articleLoaderProxy);
        articleTask = new AsyncLoader<>(6, 1, articleTaskProxy);
        contentLoader = new AsyncLoader<>(6, 2, contentLoaderProxy);
        userLoader = new AsyncLoader<>(6, 1, userLoaderProxy);
        embedInfoLoader = new AsyncLoader<>(4, 1, embedInfoLoaderProxy);
        commentLoader = new AsyncLoader<>(4, 1, commentLoaderProxy);
        downloadHelper = new FileCacheManager(appContext);
        imageLoader = new CancelSignal();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webListener = new CachingWebViewClient(this);
        } else {
            webListener = new DetailWebViewClient(this);
        }
        webChromeClient = new DetailChromeClient(this);
        ImageProvider.register(this);
        deletedText2 = appContext.getString(ResourceUtils.getInstance().getIdentifier("string", "info_article_deleted"));
        deletedText = new StringBuilder().append("<p style=\"text-align: center\">").append(deletedText2).append("</p>").toString();
        hasInfoLayer = appSettings.isDisableArticleInfoLayer();
    }

    /**
     * 文章额外内容插入Div, 并执行info脚本
     */
    void embedContextInfo(ArticleViewHolder holder, ItemDetail info, boolean showinfopanel) {
        if (info == null || holder == null) {
            return;
        }

        boolean isHeaderDiv = false;
        boolean isShowInfoNeed = false;
        String headerDivJson = info.title;
        if (showinfopanel && !StringUtils.isEmpty(headerDivJson)) {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:insertDiv(");
            sb.append(headerDivJson);
            sb.append(")");
            String script = sb.toString();
            WebViewLoadCompat.loadUrl(holder.webView, script);
            isHeaderDiv = true;
        }

        try {
            String headerjs = info.source;
            if (!StringUtils.isEmpty(headerjs)) {
                isShowInfoNeed = true;
                String infoscript = "javascript:" + headerjs;
                WebViewLoadCompat.loadUrl(holder.webView, infoscript);
            }
        } catch (Exception ex) {
            Logger.w("DetailActivity", "load info script exception: " + ex);
        }

        if (Logger.debug()) {
            Logger.v("DetailActivity", "embedContextInfo " + groupId2 + " " + isHeaderDiv + " " + isShowInfoNeed);
        }
    }

    /**
     * 图片展示
     */
    @Override
    public void onImagesSelected(List<ImageInfo> images, int selectIndex) {
        if (images == null || images.isEmpty()) {
            return;
        }
        if (isDestroyed2()) {
            return;
        }
        if (imageDialog != null && imageDialog.isShowing()) {
            return;
        }
        if (imageDialog == null) {
            FileCacheManager fcm = new FileCacheManager(appContext);
            imageDialog = new ImageViewerDialog(appContext, fcm, true);
            actionTask = new LargeImageLoader(appContext, imageLoader, downloadHelper, imageDialog,
                    imageDialog);
            imageDialog.setImageLoader(actionTask);
        }
        imageDialog.setImages(images, selectIndex);
        imageDialog.show();
        imageDialog.onEmpty();
    }

    /**
     * 显示图片对话框
     */
    void showImageGallery(String imageUrl, int position) {
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }
        if (isDestroyed2()) {
            return;
        }
        if (imageDialog != null && imageDialog.isShowing()) {
            return;
        }
        List<ImageInfo> imageList = new ArrayList<ImageInfo>();
        if (articleDetail != null && articleDetail.imageList != null) {
            imageList.addAll(articleDetail.imageList);
        }
        if (imageList.isEmpty() && AppUtil.isHttpUrl(imageUrl)) {
            imageList.add(new ImageInfo(imageUrl, null));
        }
        if (imageList.isEmpty()) {
            return;
        }

        EventLogger.logEvent(this, "image", "enter_detail");

        logDetailEvent("image_button");

        onImagesSelected(imageList, position);
    }

    private void closeVideoNotice() {
        try {
            ArticleViewHolder holder = viewHolder;
            if (StringUtils.isEmpty(mPendingUrl)) {
                WebViewLoadCompat.loadUrl(holder.webView, "javascript:appCloseVideoNoticeWeb('" + escapeJsString(mPendingTitle) + "')");
            } else {
                WebViewLoadCompat.loadUrl(holder.webView, "javascript:appCloseVideoNoticeWeb('" + escapeJsString(mPendingUrl) + "')");
            }
        } catch (Exception ex) {
            // ignore.
        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-' || c == '/' || c == ':' || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * 设置视频信息
     */
    public void setVideoInfo(String dialogTitle, int videoType, int networkState, int width,
                             int videoid, int height) {
        mPendingTitle = dialogTitle;
        mPendingType = videoType;
        mPendingFlags = networkState;
        mPendingWidth = width;
        mPendingHeight = height;
        checkNetworkAndPlay();
    }

    /**
     * 设置视频部分信息
     */
    public void setVideoInfoPartial(String url, int networkState, int width, int height) {
        mPendingUrl = url;
        mPendingFlags = networkState;
        mPendingWidth = width;
        mPendingHeight = height;
        checkNetworkAndPlay();
    }

    /**
     * 获取视频控制
     *
     * @return 视频控制
     */
    public VideoActions getVideoController() {
        if (mDetailController == null) {
            View holder = findViewById(
                    ResourceUtils.getInstance().getIdentifier("id", "top_video_holder"));
            if (holder != null) {
                mDetailController = new VideoController(this, (ViewGroup) holder, false);
                ((VideoController) mDetailController).setCloseListener(videoCloseListener);
            }
        }
        return mDetailController;
    }

    // 视频关闭监听器
    final VideoController.OnVideoCloseListener videoCloseListener =
            new VideoController.OnVideoCloseListener() {
                @Override
                public void onVisibilityChanged(boolean isTiny) {
                    if (isTiny) {
                        onBackPressed();
                    } else {
                        closeVideoNotice();
                    }
                }
            };

    /**
     * 检查网络并播放
     */
    private void checkNetworkAndPlay() {
        if (!NetworkUtils.isNetworkAvailable(appContext)) { // no network
            closeVideoNotice();
            showScreenOrientation(
                    ResourceUtils.getInstance().getIdentifier("string", "network_unavailable"));
        } else if (NetworkUtils.isWifi(appContext) || AppData.getInstance().isDataLoaded()) {
            playVideoNow();
        } else {
            showMobileDataDialog(appContext);
        }
    }

    /**
     * 视频即刻播放
     */
    private void playVideoNow() {
        VideoActions controller = getVideoController();
        if (controller == null) {
            return;
        }
        Article article = getArticle();
        if (article == null) {
            return;
        }
        boolean ok = controller.uploadVideo(mPendingUrl, categoryName, article.mTitle,
                getGroupId(), article, mPendingTitle, mPendingType, mPendingFlags,
                mPendingWidth, article.mVideoAdTrackUrls);
        if (detailHelper != null && mPendingHeight > 0 && ok) {
            if (StringUtils.isEmpty(mPendingUrl)) {
                detailHelper.onVideoHeightReady(mPendingHeight, mPendingTitle,
                        ToastUtils.pxToDip(appContext, controller.getStatus() - titleBar.getHeight()));
            } else {
                detailHelper.onPageHeightReady(mPendingHeight, mPendingUrl,
                        ToastUtils.pxToDip(appContext, controller.getStatus() - titleBar.getHeight()));
            }
        }
    }

    /**
     * 显示移动数据弹窗
     *
     * @param context 上下文
     */
    private void showMobileDataDialog(final Context context) {
        AlertDialog.Builder builder = appSettings.createDialogBuilder(context);
        final long detailGroupId = getGroupId();
        final long articleGroupId = getArticle() == null ? 0 : getArticle().mGroupId;
        builder.setMessage(ResourceUtils.getInstance().getIdentifier("string", "video_mobile_play_dlg_content"));

        builder.setPositiveButton(
                ResourceUtils.getInstance().getIdentifier("string", "video_mobile_play"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appSettings.setDataLoaded(true);
                        playVideoNow();
                        if (detailGroupId > 0 && articleGroupId > 0) {
                            EventLogger.logEvent(context, "video", "net_alert_confirm",
                                    articleGroupId, detailGroupId);
                        }
                    }
                });
        builder.setNegativeButton(
                ResourceUtils.getInstance().getIdentifier("string", "video_mobile_stop"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (detailGroupId > 0 && articleGroupId > 0) {
                            EventLogger.logEvent(context, "video", "net_alert_cancel",
                                    articleGroupId, detailGroupId);
                        }
                    }
                });

        EventLogger.logEvent(context, "video", "net_alert_show",
                articleGroupId, detailGroupId);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 绑定详情视图
     *
     * @param cview 当前视图
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void bindDetailViews(final View cview) {
        final ArticleViewHolder holder = new ArticleViewHolder();

        holder.scrollView = (DetailScrollView) cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "webview_layout"));
        holder.webView = (ScrollWebView) cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "top_webview"));
        holder.listView = (ListView) cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "bottom_listview"));
        holder.webAltView = cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "wv_alt_view"));
        holder.transformLoadingView = (TextView) cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "wv_transform_loading"));
        holder.altView = cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "alt_view"));
        holder.retryView = cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "retry"));
        holder.progressBar = (ProgressBar) cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "progressbar"));
        holder.loadingView = (ImageView) cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "detail_loading"));
        holder.nightModeOverlay = cview.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "night_mode_overlay"));

        holder.retryView.setOnClickListener(retryClickListener);

        boolean loadImages = true;

        if (isNoImage) {
            loadImages = false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            loadImages = false;
        }

        WebViewSettingsHelper.with(this).setLoadImages(loadImages).apply(holder.webView);
        holder.webView.setWebViewClient(webListener);
        holder.webView.setWebChromeClient(webChromeClient);

        WebViewDebugCompat.setDebuggingEnabled(true);

        String ua = holder.webView.getSettings().getUserAgentString();
        if (!StringUtils.isEmpty(ua)) {
            AppLog.setUserAgent(ua);
        }

        customUserAgent = appSettings.getCustomUserAgent(this, holder.webView);
        if (!StringUtils.isEmpty(customUserAgent)) {
            holder.webView.getSettings().setUserAgentString(customUserAgent);
        }

        userAgentKey = appSettings.getUserAgentKey();

        // 下载
        holder.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                startDownload(url, userAgent, contentDisposition, mimetype,
                        contentLength);
            }
        });

        holder.webView.setOnScrollChangeListener(new ScrollWebView.OnScrollYChangedListener() {
            @Override
            public void onScrollYChanged(int scrollY) {
                onScrolled(scrollY);
                if (viewHolder == null || viewHolder.webView == null) {
                    return;
                }
                PageScrollInfo info = getCurrentPageInfo();
                if (info == null) {
                    return;
                }
                info.maxScrollHeight = Math.max(info.maxScrollHeight, scrollY);
            }
        });

        if (detailHelper == null) {
            detailHelper = new ArticleBridge(appSettings, this);
            detailHelper.attachWebView(holder.webView);
        }
        cview.setTag(holder);
        WebViewLifecycle.hackWebcoreHandler(appSettings.isHackWebcoreHandler(),
                appSettings.isHackWebcoreHandlerZte(),
                appSettings.isHackWebcoreHandlerAll());

        holder.adapter = new CommentListAdapter(appContext, CommentMode.TRIPLE_SECTION, null, this);
        holder.adapter.setArticle(getArticle());
        holder.adapter.setShowSection(false);

        holder.adapter.setActionListener(this);
        holder.adapter.setListView(holder.listView);

        View footerContainer = layoutInflater.inflate(
                ResourceUtils.getInstance().getIdentifier("layout", "ss_new_comment_footer"), holder.listView, false);
        View footerContent = footerContainer.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "ss_footer_content"));
        holder.footerStateView = new ActionHolder(footerContent);
        holder.footerStateView.reset();
        holder.moreView = (TextView) footerContainer.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "ss_more"));

        holder.listView.addFooterView(footerContainer, null, false);

        View h1 = layoutInflater.inflate(
                ResourceUtils.getInstance().getIdentifier("layout", "detail_info_first_header"),
                holder.listView, false);
        View h2 = layoutInflater.inflate(
                ResourceUtils.getInstance().getIdentifier("layout", "detail_info_second_header"),
                holder.listView, false);

        holder.scrollView.bindInfoViews(h1, footerContainer);

        holder.scrollView.setDisableInfoLayer(hasInfoLayer || !appSettings.isInteractiveEnabled());
        holder.headerHolder = new ArticleDetailHolder(this, asyncTask, layoutInflater, h1, h2, adapterCallback,
                itemCallback, secondCallback, firstCallback, headerHeight, footerHeight, paddingTop, paddingBottom,
                layoutMode);

        holder.headerHolder.likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleViewHolder current = viewHolder;
                if (current == null) {
                    return;
                }
                ItemDetail detail = current.headerHolder.detailInfo;
                if (detail == null) {
                    return;
                }
                setUserLike(!detail.hasError);
            }
        });
        View.OnClickListener commentListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (articleController != null) {
                    articleController.notifyAction("", 0L, true);
                    commentCount = 0;
                }
            }
        };
        holder.headerHolder.commentButton.setOnClickListener(commentListener);
        holder.headerHolder.commentLabel.setOnClickListener(commentListener);
        holder.listView.addHeaderView(h1, null, false);
        holder.listView.addHeaderView(h2, null, false);
        holder.listView.setAdapter(holder.adapter);
        holder.listView.setRecyclerListener(holder.adapter);
        holder.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private ArticleViewHolder findHolder(AbsListView view) {
                ViewParent parent = view.getParent();
                if (parent != null) {
                    parent = parent.getParent();
                }
                View holderView = null;
                if (parent instanceof View) {
                    holderView = (View) parent;
                }
                if (holderView == null) {
                    return null;
                }
                Object tag = holderView.getTag();
                ArticleViewHolder viewHolder = null;
                if (tag instanceof ArticleViewHolder) {
                    viewHolder = (ArticleViewHolder) tag;
                }
                return viewHolder;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ArticleViewHolder holder = findHolder(view);
                if (holder == null) {
                    return;
                }
                if (!holder.adapter.selectable2) {
                    holder.adapter.selectable2 = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                ArticleViewHolder holder = findHolder(view);
                if (holder == null) {
                    return;
                }
                updateScrollProgress(holder);
                recordScrollDepth(holder);
                checkCommentEntry(holder);
                if (firstVisibleItem + visibleItemCount < totalItemCount) {
                    return;
                }

                if (view instanceof ListView) {
                    ListView mView = (ListView) view;
                    if (totalItemCount <= mView.getHeaderViewsCount() +
                            mView.getFooterViewsCount()) {
                        return;
                    }
                }

                if (!NetworkUtils.isNetworkAvailable(appContext)) {
                    return;
                }

                int type = getCommentStatus(holder);
                if (type < 0) {
                    return;
                }
                setDisplayMode(type);
            }
        });

        viewHolder = holder;
    }

    /**
     * 重置并绑定当前文章视图
     */
    private void bindWebViewState() {
        if (viewHolder == null) {
            return;
        }
        final ArticleViewHolder holder = viewHolder;
        holder.scrollView.setMyOnChangedListener(new DetailScrollView.OnChangedListener() {
            @Override
            public void onInfoLayerChanged(boolean showInfo) {
                Article current = article;
                if (current == null) {
                    return;
                }
                infoTitleBar.setVisibility(current.isNatant() && showInfo ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onExpand() {
                initDetailView(holder);
            }

            @Override
            public void onCollapse() {
                saveScrollPosition(holder);
            }
        });
        if (holder.webView.canGoBack() || holder.webView.canGoForward()) {
            holder.webView.clearHistory();
        }
        holder.webView.setTag(
                ResourceUtils.getInstance().getIdentifier("id", "webview_history_key"), null);
        holder.loadingMore = false;
        holder.hasShownAd = false;
        holder.contentReady = false;
        holder.infoLoaded = false;
        holder.commentsLoaded = false;
        holder.showBottomOnFirstLayout = false;
        holder.adapter.setCommentData((CommentData) null);
        holder.adapter.notifyDataSetChanged();
        Article current = article;
        long articleGroupId = groupId;
        long aggrGroupId = groupId2;
        holder.headerHolder.bindArticle(current);
        if (current != null) {
            aggrGroupId = current.mGroupId;
        }
        if (aggrGroupId > 0) {
            holder.adapter.setGroupId(String.valueOf(aggrGroupId));
        }

        holder.scrollView.scrollTo(0, 0);

        if (current != null && current.mGroupId == lastGroupId && lastGroupId > 0 && !hasShownBottom) {
            hasShownBottom = true;
            holder.showBottomOnFirstLayout = true;
            holder.scrollView.setShowBottomViewOnFirstLayout(true);
        }

        if (1 != 0) {
            bindArticle(holder, current, aggrGroupId, articleGroupId, false);
        } else {
            holder.scrollView.setVisibility(View.GONE);
            holder.altView.setVisibility(View.VISIBLE);
            holder.retryView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        applyDayNightTheme(holder, appSettings.isNightMode());

        bindArticleHeader(holder, current);

        updateTitleBar();
        updateFooterVisibility();
    }

    @Override
    public int getArticleDisplayType() {
        Article article = getArticle();
        if (article == null) {
            return 0;
        }
        return article.getDisplayType();
    }
}

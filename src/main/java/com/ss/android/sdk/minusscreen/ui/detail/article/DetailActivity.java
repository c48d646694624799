/*
 * Runs the article detail screen: a WebView shows the article body above a comment ListView, and
 * both sit inside a DetailScrollView that pages between them. The body comes from one of two
 * routes. Stored or fetched HTML is wrapped by bindContent and loaded under a local asset base
 * URL. A remote web article is fetched first through wapContentLoader and then served to the
 * WebView from cachedFetchResult by CachingWebViewClient. Several AsyncLoaders fetch detail, extra
 * info and comments, and their callbacks feed onDetailResult, onArticleInfoLoaded and
 * onCommentLoaded, which update the shared article, viewHolder and the two LRU caches. onCreate
 * reads the intent and builds views and loaders; the first onResume calls bindWebViewState to
 * start loading; pause, stop and destroy pause or release the loaders and report read time, scroll
 * depth and impressions.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.ui.view.FullscreenVideoFrame;
import com.ss.android.common.ui.view.SwipeOverlayFrameLayout;
import com.ss.android.common.util.BrightnessUtils;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.ClipboardUtils;
import com.ss.android.common.util.CommonUtils;
import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.NetworkUtils.NetworkType;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.WebFontSizeUtils;
import com.ss.android.common.util.WebViewDebugCompat;
import com.ss.android.common.util.WebViewLoadCompat;
import com.ss.android.common.util.WebViewUtils;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.applog.log.AppLog;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.account.AccountDialogHelper;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.FavoriteShareHelper;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.FileCacheManager;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.ImageViewerDialog;
import com.ss.android.sdk.article.base.app.LargeImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.ViewActionHelper;
import com.ss.android.sdk.article.base.app.WapStatHelper;
import com.ss.android.sdk.article.base.app.WebViewLifecycle;
import com.ss.android.sdk.article.base.app.comment.CommentActionThread;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.article.base.app.comment.CommentMode;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.app.comment.CommentState;
import com.ss.android.sdk.article.base.app.comment.CommentsThread;
import com.ss.android.sdk.article.base.app.impression.ImpressionListener;
import com.ss.android.sdk.article.base.app.impression.ImpressionManager;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.data.FetchResult;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.ui.webview.SSWebChromeClient;
import com.ss.android.sdk.article.base.ui.webview.WebViewSettingsHelper;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.ShareHelper;
import com.ss.android.sdk.minusscreen.control.action.DetailActionHelper;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.control.video.VideoActions;
import com.ss.android.sdk.minusscreen.control.video.VideoController;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.minusscreen.model.detail.ArticleItem;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import com.ss.android.sdk.minusscreen.ui.detail.article.CommentListAdapter;
import com.ss.android.sdk.minusscreen.ui.feed.card2.CardViewHolder;
import com.ss.android.sdk.minusscreen.ui.search.SearchActivity;
import com.ss.android.sdk.minusscreen.ui.video.MediaPlayerActivity;
import com.ss.android.sdk.lifecycle.event.EventLogger;

public class DetailActivity extends SSActivity implements ActiveStateHolder, WeakHandler.HandlerCallback,
        com.ss.android.sdk.article.base.app.comment.CommentAdapter.SectionMoreListener,
        com.ss.android.sdk.article.base.app.comment.CommentDialog.CommentSuccessListener,
        ImageListListener, SwipeController, CommentEventListener,
        ImageProvider.ImageLoadListener, DetailActionHelper.ItemProvider,
        com.ss.android.sdk.minusscreen.ui.detail.article.CommentListAdapter.CommentActionListener {
    public ShareHelper shareHelper;
    public static String imageProviderName;
    /**
     * Age limit, 600000 ms or ten minutes, after which loadArticleInfo treats a cached ItemDetail
     * in articleCache as stale and requests it again.
     */
    final long timeoutMillis = 600000L;
    final long refreshIntervalMillis = 3000L;
// 10 分钟
    long lastActiveTime = 0L;
    /**
     * Group, item and aggregation ids of the article whose stay is being timed. startStayTimer
     * compares its group id with the current article to tell whether a new stay period must begin.
     */
    com.ss.android.sdk.article.base.account.model.ArticleItem readRecord;
    /**
     * Ad id logged with stay events. startStayTimer and onResume copy it from openAdId, onPause
     * resets it to 0, and getStartTime hands it to the action helper.
     */
    long adId = 0L;
    /**
     * True when the activity was opened with explicit group and item ids, as launch() does. False
     * when the article is taken from a cached feed list by position. closePage, loadDetail and
     * onDetailResult branch on it.
     */
    boolean viewSingleId;
    /**
     * When true, a right swipe on swipeLayout does not close the page. initViews resets it to
     * false.
     */
    boolean swipeBlocked = false;
    /**
     * 当前组Id值
     */
    long openAdId;
    /**
     * Log extra copied from the feed cell when that cell carries a positive openAdId. onDestroy
     * passes it to reportJumpLinks.
     */
    String logPb;
    long groupId;
    long itemId;
    /**
     * 聚合类型
     */
    int aggrType;
    /**
     * Group id from the "from_gid" extra. buildExtraJson adds it to the go_detail event only when
     * it is positive.
     */
    long fromGroupId;
    /**
     * 文章详情
     */
    ArticleItem articleDetail;
    /**
     * 当前新闻的Article对象
     */
    Article article;
    int clickCount = 0;
    /**
     * List type from the "list_type" extra, 1 to 4 on the list path. getEnterFrom maps it to the
     * enter-from label, and loadIntentExtras uses it to look up the cached card list.
     */
    int currentPosition;
    /**
     * Category name of the current article
     * 当前文章类别名
     */
    String categoryName;
    boolean nightMode = false;

    // 左滑布局
    SwipeOverlayFrameLayout swipeLayout;
    /**
     * 配置文件变量
     */
    AppData appSettings;
    /**
     * 资源变量
     */
    Resources resources;
    /**
     * Shared DbHelper used by the detail and info queries and to save page load times in
     * onPageFinished.
     */
    DbHelper feedLoader;
    View rootView;

    //======标题栏控件
    View titleBar;
    View bottomBar;
    TextView backButton;
    TextView moreButton;

    // 次级标题栏
    View infoTitleBar;
    TextView favorButton;
    TextView infoTitle;
    ProgressBar htmlProgressBar;
    View commentBar;
    // 收藏栏
    View favorIcon;
    ImageView actionFavor;
    // 撰写评论
    View writeCommentLayout;
    TextView actionWriteComment;
    // 转发
    View repostLayout;
    ImageView actionRepost;
    // 举报
    View reportLayout;
    ImageView actionReport;
    View actionLayout;
    ImageView commentIcon;
    TextView actionCommentCount;
    View detailDivider;
    View toolbarSeparator;
    PopupMenu moreMenu;
    RelativeTimeFormatter timeFormatter;
    /**
     * Large image viewer dialog
     * 对话框图像查看
     */
    ImageViewerDialog imageDialog;
    /**
     * Popup reused by showCommentPopup for short confirmation messages. It is rebuilt once it
     * reports being dismissed, and onPause and onDestroy dismiss it.
     */
    FeedSettings commentPopup;
    ArticleDiggBuryHelper diggBuryHelper;
    FavoriteShareHelper favorStats;

    // 地址栏
    View emptyView;
    EditText titleEdit;
    ImageView refreshIcon;
    ImageView mRefreshButton;
    ImageView mRefreshAltIcon;
    ClipDrawable mProgressClip;
    /**
     * Set to true by setLoadProgress while a page is loading and to false by showRefreshButton
     * when the progress bar is hidden again.
     */
    private boolean mIsFirstVisit = (true);
    private ArticleViewHolder viewHolder;
    /**
     * True until the first onResume. That first resume logs "enter", sends the apn event when
     * needed, calls bindWebViewState to begin loading, and logs go_detail.
     */
    boolean isFirstLoad = true;
    protected boolean jumpComment = false;
    protected String currentUrl = null;
    /**
     * Value of the "stay_tt" extra. A value of 0 makes loadIntentExtras read the previous task's
     * id and intent, and makes closePage try to return to that task instead of relaunching the
     * app.
     */
    protected int loadMode = 1;
    /**
     * Raw JSON from the "gd_ext_json" extra. buildExtraJson parses it into the go_detail payload
     * and ignores it when it cannot be parsed.
     */
    protected String extraJson = null;
    /**
     * Group id of the article opened with the "view_comments" extra. bindWebViewState scrolls that
     * article to its bottom view once, and fetchComments sends mFirstItemId with its first comment
     * request.
     */
    long lastItemId = 0;
    /**
     * 上一组Id值
     */
    protected long lastGroupId = 0;
    /**
     * Id of the comment attached to the feed cell's article. fetchComments passes it once, guarded
     * by isPaused, as the comment id of the first-page request.
     */
    protected long mFirstItemId = 0;
    boolean contentShown = false;
    boolean commentShown = false;

    protected boolean isApn = false;
    /**
     * True means turn on noimage mode
     * 是否无图模式
     */
    protected boolean isNoImage = false;
    /**
     * Task id and URI-form intent of the task that opened this page. closePage reopens that intent
     * when loadMode is 0 and the recent-task list still shows that task next.
     */
    protected int previousTaskId = -1;
    protected String previousTaskIntent = null;
    protected WeakReference<Dialog> shareDialogRef = null;
    private boolean mPageStarted = false;
    private boolean mPageFinished = false;
    private boolean mPageError = false;
    private boolean mInfoRequested = false;
    private boolean mInfoLoaded = false;
    FullscreenVideoFrame mFullscreenFrame;
    View mCustomView;
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    boolean mCustomViewAllowed = true;
    String lastUrl = null;


    // handler stuffs
    // ============================================================
    private final WeakHandler mUiHandler = new WeakHandler(this);
    /**
     * 用户数据，包含用户名、用户登录状态
     */
    protected SpipeData account;
    protected LayoutInflater layoutInflater;
    protected boolean isTitleBarHidden = false;
    protected CancelSignal cancelSignal;
    protected ImageDataHolder imageData;
    /**
     * 动作管理器实例
     */
    DetailActionHelper articleController;
    private AvatarLoader adBannerLoader;
    private com.ss.android.sdk.article.base.app.ImageLoader contentImageLoader;
    /**
     * Usable width for detail images and ads
     */
    private int contentWidth;
    /**
     * User agent key
     */
    String userAgentKey;
    private ItemBinder asyncTask;
    private VideoActions videoActions;
    private String mPendingUrl;
    private int mImageWidth;
    private int mImageHeight;
    private int mAdWidth;
    private int mAdHeight;
    private String mPendingTag;
    private int mScreenHeight = 0;
    /**
     * Close listener for the video controller. When exitPage is true the page is left through
     * onBackPressed; otherwise the web page is told that the video closed.
     */
    final VideoController.OnVideoCloseListener videoCallback = new VideoController.OnVideoCloseListener() {
        public void onVisibilityChanged(boolean exitPage) {
            if (exitPage) {
                onBackPressed();
            } else {
                closeVideoNotice();
            }
        }
    };
    private final Map<String, PageScrollInfo> scrollInfoMap = new HashMap<>();
    /**
     * Cache manager passed to LargeImageLoader when the image viewer is first opened.
     */
    FileCacheManager downloadHelper;
    LargeImageLoader actionTask;
    /**
     * Size of small related-list thumbnails, computed in initViews from the screen width and
     * passed to thumbLoader and ArticleDetailHolder.
     */
    int thumbWidth;
    int thumbHeight;
    /**
     * Related list width and cap on its large image height
     */
    int relatedListWidth;
    int relatedMaxImageHeight;
    com.ss.android.sdk.article.base.app.ImageLoader largeImageLoader;
    com.ss.android.sdk.article.base.app.ImageLoader thumbLoader;
    /**
     * WebView listeners
     */
    DetailWebViewClient webListener;
    DetailChromeClient webChromeClient;

    // Layout of the activity
    // 布局活动
    protected Context appContext;
    /**
     * 自定义用户代理
     */
    String customUserAgent = null;
    /**
     * 内容大小
     * 屏幕密度
     */
    int fontSizeLevel;
    int fontSizeOffset = 0;
    float screenDensity;
    private CommentItem mCommentItem = null;
    /**
     * Cache for article detail and comments
     * 缓存 文章详细，评论
     */
    InfoLRUCache<ItemDetail> articleCache;
    /**
     * Comment data per group id, holding at most 8 entries (see initLoadersAndSettings).
     * onCommentLoaded replaces an entry on each first-page load and appends later pages into it.
     */
    InfoLRUCache<CommentData> commentCache;
    /**
     * When true the scroll view's info layer is turned off. bindDetailViews also turns it off when
     * interactive features are disabled.
     */
    boolean disableInfoLayer;
    /**
     * Resource id, not a color value, of the activity background. NightModeManager.resolveColorId
     * resolves it for the current mode before it is applied to the WebView.
     */
    int backgroundColor;
    /**
     * 文章已删除文本
     */
    String deletedText = "";
    String deletedTitle;
    /**
     * Bridge between the page scripts and the app. It gets the WebView in bindDetailViews, follows
     * the activity lifecycle, and receives bridge URIs, console messages and geolocation prompts.
     */
    ArticleBridge detailHelper;
    private int lastProgress;
    /**
     * Network detail loader. The background step forces a fresh fetch when no Article was passed,
     * and the result goes through onDetailLoaded into onDetailResult.
     */
    AsyncLoader<String, Article, SpipeItem, Void, ArticleItem> articleLoader;
    AsyncLoader.Callback<String, Article, SpipeItem, Void, ArticleItem> articleLoaderCallback =
            new AsyncLoader.Callback<String, Article, SpipeItem, Void, ArticleItem>() {
                public ArticleItem doInBackground(String key, Article article, SpipeItem item) {
                    return fetchDetail(item, article == null);
                }

                public void onLoaded(String key, Article article, SpipeItem item, Void param, ArticleItem result) {
                    onDetailLoaded(key, article, result);
                }
            };
    /**
     * Local detail loader. queryDetail builds the ArticleItem from the database, and
     * onDetailFetched either shows it or, with no content and a network, falls back to
     * articleLoader.
     */
    AsyncLoader<String, Article, SpipeItem, Void, ArticleItem> articleTask;
    AsyncLoader.Callback<String, Article, SpipeItem, Void, ArticleItem> articleTaskCallback =
            new AsyncLoader.Callback<String, Article, SpipeItem, Void, ArticleItem>() {
                public ArticleItem doInBackground(String key, Article article, SpipeItem item) {
                    return queryDetail(item, article == null);
                }

                public void onLoaded(String key, Article article, SpipeItem item, Void param, ArticleItem result) {
                    onDetailFetched(article, item, result);
                }
            };
    /**
     * Refresh loader for stale HTML. The third key value is the cache token from articleDetail,
     * passed to queryDetailByUrl in the url parameter, and rebindContent swaps in the new body.
     */
    AsyncLoader<String, Article, String, Void, ArticleItem> contentLoader;
    AsyncLoader.Callback<String, Article, String, Void, ArticleItem> contentLoaderCallback =
            new AsyncLoader.Callback<String, Article, String, Void, ArticleItem>() {
                public ArticleItem doInBackground(String key, Article article, String url) {
                    return queryDetailByUrl(article, url);
                }

                public void onLoaded(String key, Article article, String url, Void param, ArticleItem result) {
                    rebindContent(article, result);
                }
            };
    /**
     * First-page comment loader keyed by group id. Its result reaches onCommentLoaded with the
     * success flag returned by CommentsThread.requestComments.
     */
    AsyncLoader<Long, CommentParams, Void, Void, Boolean> commentLoader;
    AsyncLoader.Callback<Long, CommentParams, Void, Void, Boolean> commentLoaderCallback =
            new AsyncLoader.Callback<Long, CommentParams, Void, Void, Boolean>() {
                public Boolean doInBackground(Long key, CommentParams params, Void extra) {
                    return CommentsThread.requestComments(appContext, params);
                }

                public void onLoaded(Long key, CommentParams params, Void extra, Void progress, Boolean success) {
                    onCommentLoaded(params, success);
                }
            };
    /**
     * Loader for the article's extra info (counts, titles, related items, header scripts). Its
     * result goes to onArticleInfoLoaded, which applies it only if the same Article is still
     * shown.
     */
    AsyncLoader<String, Article, String, Void, ItemDetail> embedInfoLoader;
    AsyncLoader.Callback<String, Article, String, Void, ItemDetail> embedInfoLoaderCallback =
            new AsyncLoader.Callback<String, Article, String, Void, ItemDetail>() {
                public ItemDetail doInBackground(String url, Article article, String orgSource) {
                    return queryInfo(url, article, orgSource);
                }

                public void onLoaded(String url, Article article, String orgSource, Void extra,
                              ItemDetail itemDetail) {
                    onArticleInfoLoaded(itemDetail, article);
                }
            };
    /**
     * Fetches the raw web article with gzip, the stored referer and the custom user agent, passing
     * 512000 to AppUtil.fetchUrl with the headers. The result reaches onWapContentLoaded with the
     * group id as itemId.
     */
    AsyncLoader.Callback<String, Long, Void, Void, FetchResult> userLoaderCallback =
            new AsyncLoader.Callback<String, Long, Void, Void, FetchResult>() {
                public FetchResult doInBackground(String key, Long itemId, Void extra) {
                    List<Header> headers = new ArrayList<Header>();
                    headers.add(new BasicHeader("Accept-Encoding", "gzip"));
                    if (!StringUtils.isEmpty(userAgentKey)) headers.add(new BasicHeader("Referer", userAgentKey));
                    if (!StringUtils.isEmpty(customUserAgent)) headers.add(new BasicHeader("User-Agent", customUserAgent));
                    return AppUtil.fetchUrl(key, 512000, headers);
                }

                public void onLoaded(String key, Long itemId, Void extra, Void progress, FetchResult result) {
                    onWapContentLoaded(key, itemId, result);
                }
            };
    AsyncLoader<String, Long, Void, Void, FetchResult> userLoader;

	// 2 while the web view waits for the wap content to be fetched, else 0
	int loadState = 0;
    /**
     * Flag used when comment loading starts and ends.
     */
    boolean isLoadingComments = false;
    int settingValue;
    private boolean mHasCommentLoaded = false;
    private boolean mCommentEntered = false;
    private boolean mHasImageLoaded = false;
    /**
     * Last raw page fetched by wapContentLoader. CachingWebViewClient serves its body through
     * getCachedItem, and bindArticle uses its URL when it matches the article URL ignoring the
     * fragment.
     */
    FetchResult cachedFetchResult;
    /**
     * Shared click handler: the retry view reloads the detail through loadDetail, and the repost
     * layout shares the article.
     */
    final View.OnClickListener retryClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == ResourceUtils.getInstance().getIdentifier("id", "retry")) {
                loadDetail();
            } else if (id == ResourceUtils.getInstance().getIdentifier("id", "repost_layout")) {
                onActionShare();
            }
        }
    };
    private String mGrowthFrom;
    private boolean footerShown = false;

    /**
     * Impression trackers keyed "groupId_normalizedUrl". Each Holder's index is the map size when
     * it was created, so it gives creation order.
     */
    final Map<String, Holder> monitors = new HashMap<String, Holder>();
    /**
     * Tracker for the page now shown. ensureMonitorKey sets it, and recordReadProgress pauses it.
     */
    ImpressionTracker currentMonitor;
    // 查看评论
    View viewCommentLayout;
    ImageView closeAllButton;

    private boolean accountResultReceived = false;
    // 返回按钮是否被单击
    private boolean backButtonClicked = false;
    // 关闭全部按钮是否被单击
    private boolean closeButtonClicked = false;
    // 是否使用了返回手势
    private boolean backGestureUsed = false;
    protected ImageDataHolder imageDataHolder;
    private VideoActions mDetailController;



    /**
     * When true, onBackPressed checks whether the only earlier history entry is about:blank before
     * going back.
     */
    boolean blankPageCheckEnabled = false;

    /**
     * Exit style for closePage: 0 finishes at once, any other value slides the root view out
     * through exitWithAnimation.
     */
    int exitMode;


    private static final String TAG = "DetailActivity";
    public static final String URL_SOURCE_TYPE_ARTICLE = "file:///android_asset/article/";

    // handler messages

    private static final int WHAT_BLOCK_NETWORK_LOADS = 10011;
    View toolbar;
    View actionRepostLayout;
    View actionReportLayout;
    PopupMenu popupMenu;

    /**
     * Scroll stats per normalized page URL. lastScrollY holds the entry's insertion index rather
     * than a scroll offset, so the first recorded page has 0, and onPause picks that entry for the
     * read_pct event.
     */
    private final Map<String, PageScrollInfo> pageInfos = new HashMap<>();
    long startTime = 0L;
    /**
     * True if already shown the bottom of the article(webview)
     */
    boolean hasShownBottom = false;
    /**
     * Makes fetchComments send mFirstItemId with only one first-page request. It is set true after
     * that use.
     */
    boolean isPaused = false;
    /**
     * Comment count passed in by showCommentDialog. onCommentSuccess reports it to the bridge when
     * positive, and other ways of opening the comment editor reset it to 0.
     */
    private int commentCount;

    private String mPendingTitle;
    private int mPendingType;
    private int mPendingFlags;
    private int mPendingWidth;
    private int mPendingHeight;
    View actionBar;
    ImageView actionReportIcon;
    View contentView;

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
	 * Ad id captured with readRecord when bindArticle, refreshDetail or onDetailResult start a
	 * stay period.
	 */
	long readAdId = 0;
	/**
	 * Same instance as userLoader, assigned together in initLoadersAndSettings.
	 */
	AsyncLoader<String, Long, Void, Void, FetchResult> wapContentLoader;


  /**
   * When set, flushPendingComment scrolls to the comments after the next comment result and logs
   * enter_comment with mGrowthFrom.
   */
  protected boolean pendingEnterComment = false;
  /**
   * Token from the latest article info, handed to the WebView through tokenView.setToken.
   */
  String pageToken = null;
  /**
   * Comment chosen through onCountClick. refreshContent opens a reply to it if it belongs to the
   * current group, and otherwise drops it.
   */
  private CommentItem pendingComment = null;

  TextView textView;
  View extraView;
  int bindCount = 0;
  boolean webContentLoaded = false;


	/**
	 * Ten minutes. Cached comment data older than this is fetched again by fetchComments, and
	 * onPageFinished reuses cached info only while it is younger.
	 */
	final long AGE_TIME_LIMIT = 600000L;
	int currentIndex = 0;
	int totalCount;
	View toolbarView;
    boolean stateFlag;
    int screenHeight;

    Resources res;

    View topBar;
    TextView titleText;
    View customTopBar;
    TextView infoText;
    TextView extraText;
    View actionShare;
    protected String extraParam = null;

    private CommentItem mCachedItem = null;

    /**
     * Opens a detail page by ids. From a non-Activity context the intent needs
     * FLAG_ACTIVITY_NEW_TASK; from an Activity the slide-in transition is applied.
     */
    public static void launch(Context context, long groupId, long itemId, int aggrType) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("view_single_id", true);
        intent.putExtra("group_id", groupId);
        intent.putExtra("item_id", itemId);
        intent.putExtra("aggr_type", aggrType);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"), ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters. appSettings must be set before loadIntentExtras reads it.
        // contentWidth must exist before initViews creates contentImageLoader. bindDetailViews
        // needs the loaders from initViews and the WebView clients from initLoadersAndSettings.
        // repostLayout is only assigned in initViews.
        super.onCreate(savedInstanceState);
        appSettings = AppData.getInstance();
        settingValue = appSettings.getWebViewMode();
        asyncTask = new ItemBinder(this);
        diggBuryHelper = new ArticleDiggBuryHelper(this, appSettings, null, null);
        articleController = new DetailActionHelper(this, ItemType.ARTICLE,
                mUiHandler, diggBuryHelper, "detail");
        articleController.bindViews();
        appContext = this;
        resources = appContext.getResources();
        account = SpipeData.getInstance();
        setContentView(ResourceUtils.getInstance().getIdentifier("layout", "detail_activity"));

        nightMode = false;
        isFirstLoad = true;
        feedLoader = DbHelper.getInstance(this);

        // Missing extras, a non-positive group id, a bad list type or an empty card cache all end
        // the activity here, before any view is built.
        if (!loadIntentExtras()) {
            finish();
            return;
        }

        {
            // The no-image flag from the intent wins; otherwise the global image-loading setting
            // decides.
            if (!isNoImage) {
                isNoImage = appSettings.isImageLoadDisabled();
            }
        }
        getIntent();
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // Width left for detail images and ads: screen width minus the left and right ad margins.
        // For example, 1080 px minus two 30 px margins gives 1020 px.
        contentWidth = getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getIdentifier("dimen", "detail_image_ad_margin_left"))
                - getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getIdentifier("dimen", "detail_image_ad_margin_right"));
        initViews();
        initLoadersAndSettings();
        bindDetailViews(findViewById(ResourceUtils.getInstance().getIdentifier("id", "detail_page")));

        {
            shareHelper = new ShareHelper(this, 200);
            shareHelper.setSource(categoryName);
        }

        repostLayout.setOnClickListener(retryClickListener);
        // The provider authority is static and is resolved once per process. bindContent turns
        // lazy-load handling on or off depending on whether it is empty.
        if (TextUtils.isEmpty(imageProviderName)) {
            imageProviderName = IntentUtils.getProviderAuthority(this, ImageProvider.class.getName());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the action helper present, the helper adds its items and true is returned. Any
        // exception means no menu is shown.
        try {
            if (!(articleController == null)) {
                articleController.prepareMenu(menu);
                super.onCreateOptionsMenu(menu);
                return true;
            } else {
                return super.onCreateOptionsMenu(menu);
            }
        }
        catch (Exception e) {

            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            boolean flag = super.onPrepareOptionsMenu(menu);
            if (articleController != null) {
                Article article = getArticle();
                if (article != null && !article.mDeleted) {
                    hideCommentBar();
                    flag = true;
                }
            } else {
                return flag;
            }
            return flag;
        }
        catch (Exception exception1) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns false when the page cannot be shown: no extras, no positive group id on the id path,
     * or on the list path an unknown list type, an empty cache, an offset outside the list, or a
     * cell without an article.
     */
    boolean loadIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) return false;
        Bundle extra = intent.getExtras();
        if (extra == null) return false;
        {
            // The no-image flag is read from the "bundle_no_hw_acceleration" extra.
            isNoImage = extra.getBoolean("bundle_no_hw_acceleration", false);
        }
        {
            isApn = false;
        }
        extraJson = extra.getString("gd_ext_json");
        categoryName = extra.getString("category");
        boolean viewComments = extra.getBoolean("view_comments", false);
        // A request to open comments is dropped, and a hint dialog shown, when interactive
        // features are turned off.
        if (viewComments) {
            boolean loaded = appSettings.isInteractiveEnabled();
            if (!loaded) {
                showCommentHint(0);
                viewComments = false;
            }
        }
        jumpComment = extra.getBoolean("is_jump_comment", false);
        mGrowthFrom = extra.getString("growth_from");
        if (extra.containsKey("detail_source")) {
            currentUrl = extra.getString("detail_source");
        } else {
            if (isApn) {
                currentUrl = "click_apn";
            }
        }
        if (extra.containsKey("stay_tt")) {
            loadMode = extra.getInt("stay_tt");
            if (loadMode == 0) {
                previousTaskId = extra.getInt("previous_task_id");
                previousTaskIntent = extra.getString("previous_task_intent");
            }
        }

        viewSingleId = extra.getBoolean("view_single_id", false);
        if (viewSingleId) {
            groupId = extra.getLong("group_id", 0L);
            itemId = extra.getLong("item_id", 0L);
            aggrType = extra.getInt("aggr_type", 0);
            if (groupId <= 0L) return false;
            fromGroupId = extra.getLong("from_gid", 0L);
            // On this path openAdId comes from the "ad_id" extra, while the list path takes it from
            // the cell's itemId.
            openAdId = extra.getLong("ad_id", 0L);
            // With a positive item id the article is taken from the in-memory cache. Otherwise it
            // stays null, and loadDetail later builds one from the ids.
            String itemKey = Article.buildKey(groupId, itemId);
            if (itemId > 0L) {
                article = appSettings.getArticle(itemKey);
            }
        } else {
            currentPosition = extra.getInt("list_type", 0);
            // List type 1 needs a category and then falls through to break. Types 2 to 4 are
            // accepted as they are, and any other value rejects the intent.
            switch (currentPosition) {
                case 1:
                    if (StringUtils.isEmpty(categoryName)) return false;
                case 2:
                case 3:
                case 4:
                    break;
                default:
                    return false;
            }
            ListState listData = appSettings.getCardCache(currentPosition, categoryName);
            if (listData == null) return false;
            List<CellRef> items = listData.panels;
            if (items == null || items.isEmpty()) return false;
            // offset is the index of the tapped cell. An index outside the list leaves article
            // null, and the check at the end then returns false.
            int index = listData.offset;
            if (index >= 0 && index < items.size()) {
                CellRef cell = items.get(index);
                if (cell != null && cell.isArticle() && cell.article != null) {
                    openAdId = cell.itemId;
                    article = cell.article;
                    groupId = article.mGroupId;
                    itemId = article.mItemId;
                    aggrType = article.mAggrType;
                    // The log extra is only kept when the cell carries a positive id in openAdId.
                    if (openAdId > 0L) {
                        logPb = cell.logExtra;
                    }
                }
                // Opening straight into comments records the group and the cell's comment id,
                // which bindWebViewState and fetchComments use later.
                if (viewComments && article != null) {
                    lastGroupId = article.mGroupId;
                    if (article.mComment != null) {
                        {
                            mFirstItemId = article.mComment.id;
                        }
                    }
                }
            }

            if (article == null) return false;
        }

        return true;
    }

    // Access-ordered map that drops its eldest entry once more than mMaxSize entries are held.
    static class InfoLRUCache<T> extends LinkedHashMap<Long, T> {
        private static final long serialVersionUID = 6166255753998387313L;
        final int mMaxSize;

        /**
         * The map is built access-ordered (third argument true), so a get moves an entry to the
         * end. With maxSize 8, a ninth put evicts the least recently used key. A maxSize of 0 or
         * less is rejected.
         */
        public InfoLRUCache(int maxSize, int initialCapacity) {
            super(initialCapacity, 0.75F, true);
            mMaxSize = maxSize;
            if (mMaxSize <= 0) {
                throw new IllegalArgumentException("maxSize <= 0");
            }
        }

        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Long, T> entry) {
            // Called by LinkedHashMap after every put. Returning true once size passes mMaxSize
            // drops the eldest entry, so with maxSize 8 the size drops back to 8.
            return size() > mMaxSize;
        }
    }

    /**
     * State view whose retry action asks for the next page of recent comments.
     */
    private class ActionHolder extends StateView {
        public ActionHolder(View view) {
            super(view);
        }

        @Override
        protected void onRetry() {
            DetailActivity.this.setDisplayMode(2);
        }
    }

  /**
   * Scroll stats for one page: the deepest scroll seen, how many screens long the page is, and the
   * largest fraction read.
   */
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

    /**
     * Entry in monitors: an impression tracker and its creation index.
     */
    class Holder {
        int index;
        ImpressionTracker controller;
    }

    /**
     * Wires the title bar, address bar, bottom comment bar and swipe layout, and creates the image
     * loaders sized from screen metrics. It runs after loadIntentExtras and before
     * bindDetailViews, which uses these loaders.
     */
    protected void initViews() {



        swipeBlocked = false;
        articleController.bindViews();
        favorStats = new FavoriteShareHelper(this, this, appSettings, false);

        timeFormatter = new RelativeTimeFormatter(this);



        clickCount++;



        mCustomViewAllowed = appSettings.isAllowHtmlVideo();
        // This local shadows the field. The field stays false until tryRefreshTheme, so only the
        // views set up here start in night mode.
        final boolean nightMode = appSettings.isNightMode();

        mFullscreenFrame = (FullscreenVideoFrame) findViewById(ResourceUtils.getInstance().getResId("id", "customview_layout"));
        // Leaving the fullscreen frame hides the WebView's custom video view.
        mFullscreenFrame.setListener(new FullscreenVideoFrame.Listener() {
            @Override
            public void onExitFullscreen() {
                hideCustomView();
            }
        });

        rootView = findViewById(ResourceUtils.getInstance().getResId("id", "root_view"));
        rootView.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "activity_bg_color"), nightMode));


        // 初始化titleBar

        titleBar = findViewById(ResourceUtils.getInstance().getResId("id", "title_bar"));
        TextView title = (TextView) titleBar.findViewById(ResourceUtils.getInstance().getResId("id", "title"));

        title.setText(ResourceUtils.getInstance().getResId("string", "title_detail"));
        bottomBar = findViewById(ResourceUtils.getInstance().getResId("id", "title_bar_divider"));

        backButton = (TextView) titleBar.findViewById(ResourceUtils.getInstance().getResId("id", "back"));
        // backButtonClicked is set before onBackPressed so that closePage and the back event log
        // name the title-bar button rather than the hardware key.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backButtonClicked = true;
                onBackPressed();
            }
        });



        moreButton = (TextView) titleBar.findViewById(ResourceUtils.getInstance().getResId("id", "top_more_title"));
        moreButton.setVisibility(View.GONE);

        infoTitleBar = findViewById(ResourceUtils.getInstance().getResId("id", "info_title_bar"));
        infoTitle = (TextView) infoTitleBar.findViewById(ResourceUtils.getInstance().getResId("id", "info_title"));
        favorButton = (TextView) infoTitleBar.findViewById(ResourceUtils.getInstance().getResId("id", "info_back"));
        favorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateScrollState();
            }
        });

        // 地址栏布局信息

        emptyView = findViewById(ResourceUtils.getInstance().getResId("id", "address_layout"));
        // 地址栏--刷新图标
        mRefreshButton = ((ImageView) findViewById(ResourceUtils.getInstance().getResId("id", "address_refresh_btn")));
        // 地址栏--地址
        titleEdit = ((EditText) findViewById(ResourceUtils.getInstance().getResId("id", "address_edit")));
        // 地址栏--关闭全部
        closeAllButton = ((ImageView) findViewById(ResourceUtils.getInstance().getResId("id", "close_all_webpage")));
        mRefreshAltIcon = ((ImageView) findViewById(ResourceUtils.getInstance().getResId("id", "load_progress")));// 地址栏 加载进度
        // The load-progress icon's background is a ClipDrawable. setLoadProgress sets its level to
        // progress times 100, out of 10000.
        mProgressClip = (ClipDrawable) mRefreshAltIcon.getBackground();



        closeAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeButtonClicked = true;
                closePage();
            }
        });



        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (viewHolder == null) {
                    return;
                }

                if (mIsFirstVisit) {
                }
            }
        });


        titleEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddressEditor();
            }
        });

        htmlProgressBar = (ProgressBar) findViewById(ResourceUtils.getInstance().getResId("id", "ss_htmlprogessbar"));
        swipeLayout = (SwipeOverlayFrameLayout) findViewById(ResourceUtils.getInstance().getResId("id", "swipe_overlay"));
        swipeLayout.setVisibility(View.VISIBLE);
        // A right swipe marks backGestureUsed, so closePage logs "back_gesture", and then closes
        // the page, unless swipeBlocked is set.
        swipeLayout.setOnSwipeListener(new SwipeOverlayFrameLayout.OnSwipeListener() {
            public boolean onSwipeLeft() {
                return false;
            }

            public boolean onSwipeRight() {
                if (swipeBlocked)
                    return false;
                backGestureUsed = true;
                closePage();
                return true;
            }
        });

        // 下部评论栏
        commentBar = findViewById(ResourceUtils.getInstance().getResId("id", "tool_bar"));
        // The comment bar starts hidden. updateTitleBar shows it for display types 0 and 1.
        commentBar.setVisibility(View.GONE);
        detailDivider = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "toolbar_divider"));
        toolbarSeparator = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "toolbar_seperator"));
        actionCommentCount = (TextView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_comment_count"));


        // 收藏
        favorIcon = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "favor_layout"));
        actionFavor = (ImageView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_favor"));
        // The favor icon toggles the article's favorite state through handleFavorClick.
        favorIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                handleFavorClick(favorIcon);
                mHasImageLoaded = true;


            }
        });
        // 撰写评论
        writeCommentLayout = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "write_comment_layout"));
        actionWriteComment = (TextView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_write_comment"));
        writeCommentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                writeComment();
            }
        });
        // 查看评论
        viewCommentLayout = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "view_comment_layout"));
        // The view-comment button is the action that updateTitleBar hides in no-comments mode.
        actionShare = viewCommentLayout;
        commentIcon = (ImageView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_view_comment"));
        // Scrolls to the comments, or shows the enable-interaction hint when interactive features
        // are off.
        viewCommentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onActionLike();
            }
        });
        // 举报
        reportLayout = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "report_layout"));
        actionReport = (ImageView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_report"));
        reportLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reportArticle();
            }
        });
        // 转发
        repostLayout = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "repost_layout"));
        actionRepost = (ImageView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_repost"));


        Resources res = getResources();
        int imageSize = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "detail_ad_banner_img_size"));
        int radiusSize = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "detail_ad_banner_img_corner"));
        this.cancelSignal = new CancelSignal();
        this.imageDataHolder = new ImageDataHolder(this);
        adBannerLoader = new AvatarLoader(ResourceUtils.getInstance().getResId("drawable", "detail_ad_banner_img_bg"), cancelSignal, imageDataHolder, imageSize, false, radiusSize, false);
        // Detail-body images use contentWidth as their width and 2000 as the height argument.
        contentImageLoader = new com.ss.android.sdk.article.base.app.ImageLoader(this, cancelSignal, 4, 8, 2, imageDataHolder, contentWidth, 2000, ResourceUtils.getInstance().getResId("drawable", "clip_progress_listpage"));

        int maxWidth = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "item_image_max_width"));
        int imgHeight = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "item_image_height"));
        int imgWidth = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "item_image_width"));
        int screenWidth = res.getDisplayMetrics().widthPixels;
        int padding = res.getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "item_image_total_padding"));
        int adPadding = res.getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "item_ad_total_padding"));
        // Thumbnail width is a third of the padded screen width, clamped between item_image_width
        // and item_image_max_width, and the height keeps the design ratio. For example, (1080 −
        // 60) / 3 = 340 px, and with a 200×150 design size the height is 340 × 150 / 200 = 255 px.
        int picWidth = (screenWidth - padding) / 3;
        if (picWidth < imgWidth) {
            picWidth = imgWidth;
        }
        if (picWidth > maxWidth) {
            picWidth = maxWidth;
        }
        thumbWidth = picWidth;
        thumbHeight = picWidth * imgHeight / imgWidth;
        // The related list width is the screen width minus item_ad_total_padding. The same value is
        // used for both dimensions passed to largeImageLoader.
        relatedListWidth = screenWidth - adPadding;
        relatedMaxImageHeight = relatedListWidth;
        // Thumbnail loader sized to the computed thumbnail box, sharing cancelSignal and
        // imageDataHolder with the other loaders.
        this.thumbLoader = new com.ss.android.sdk.article.base.app.ImageLoader(this, cancelSignal, 16, 20, 2, imageDataHolder, thumbWidth, thumbHeight);
        this.largeImageLoader = new com.ss.android.sdk.article.base.app.ImageLoader(this, cancelSignal, 4, 8, 2, imageDataHolder, relatedListWidth, relatedMaxImageHeight, ResourceUtils.getInstance().getResId("drawable", "clip_progress_listpage"));
    }



    /**
     * Forwards to loadUrlFrom with no referer.
     */
    private void loadUrl(String url, boolean fromUserInput) {
        this.loadUrlFrom(url, fromUserInput, null);
    }

    private void loadUrlFrom(String url, boolean fromUserInput, String from) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
    }

    @SuppressLint("InflateParams")
    private void showAddressEditor() {
        final Dialog dialog = new Dialog(this, ResourceUtils.getInstance().getResId("style", "address_bar_dialog"));
        View contentView = LayoutInflater.from(this).inflate(ResourceUtils.getInstance().getResId("layout", "addr_edit_dialog"), null);
        // address bars in content view
        View addressBar = contentView.findViewById(ResourceUtils.getInstance().getResId("id", "address_layout"));
        final EditText addressBarUrlEdit = (EditText) contentView.findViewById(ResourceUtils.getInstance().getResId("id", "address_edit"));
        final ImageView emptyAddressButton = (ImageView) contentView.findViewById(ResourceUtils.getInstance().getResId("id", "address_stop_btn"));
        TextView cancelButton = (TextView) contentView.findViewById(ResourceUtils.getInstance().getResId("id", "addr_bar_cancel"));

        Object addressBarTag = titleEdit.getTag();
        if (addressBarTag == null) {
            addressBarTag = "";
        }
        String addressBarUrl = "" + addressBarTag;
        addressBarUrlEdit.setText(addressBarUrl);
        addressBarUrlEdit.selectAll();
        // selectAll is followed by setSelection at the end, so the cursor finally rests after the
        // last character with nothing selected.
        addressBarUrlEdit.setSelection(addressBarUrl.length());


        final boolean nightMode = appSettings.isNightMode();
        contentView.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_bg_titlebar"), nightMode));


        ToastUtils.setViewBackground(addressBar, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_titlebar_edit_bg"), nightMode));

        addressBarUrlEdit.setTextColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_title_bar_url"), nightMode)));

        emptyAddressButton.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "titlebar_refresh_detail_cancel"), nightMode));


        cancelButton.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "btn_back_detail"), nightMode), 0, 0, 0);

        addressBarUrlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!isViewValid()) {
                    return true;
                }
                if (EditorInfo.IME_ACTION_DONE == actionId || EditorInfo.IME_ACTION_UNSPECIFIED == actionId) {
                    Logger.d("DetailActivity", "action id is " + actionId);
                    String url = addressBarUrlEdit.getText().toString();
                    if (!TextUtils.isEmpty(url)) {
                        if (com.ss.android.sdk.article.base.util.AppUtil.isHttpUrl(url)) {
                            loadUrl(url, true);
                        } else {
                            url = "http://" + url;
                            loadUrl(url, true);
                        }
                    }
                    dialog.dismiss();
                }
                return true;
            }
        });



        emptyAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressBarUrlEdit.setText("");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isViewValid()) {
                    return;
                }
                dialog.dismiss();
            }
        });
        // Top gravity, full width (-1) and wrapped height (-2), with the soft keyboard forced
        // visible.
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.getWindow().setLayout(-1, -2);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Get this activity's article.
     */
    public Article getArticle() {
        return article;
    }

    /** The current article, for the action helper. */
    @Override
    public SpipeItem getItem() {
        return getArticle();
    }

    /** The action helper sends this along with item actions as their ad id. */
    @Override
    public long getStartTime() {
        return adId;
    }

    public void disableSwipe() {
        if (swipeLayout != null) {
            swipeLayout.setSwipeEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        recordReadProgress();
        if (viewHolder != null)
            logWebEvent(viewHolder.webView, "backPressed");

        if (viewHolder == null || viewHolder.webView == null || !viewHolder.webView.canGoBack()) {
            // 网页无法后退，直接关闭
            this.closePage();
            this.backButtonClicked = false;
            return;
        }

        String url = viewHolder.webView.getUrl();
        if (url != null && url.startsWith("file:///android_asset/article/")) {
            this.closePage();
            this.backButtonClicked = false;
            return;
        }

        // canGoBackOrForward(-2) being false means fewer than two steps back exist. A history of
        // [about:blank, current] then closes the page; any other single-step history reloads the
        // article with reload set to true.
        if (blankPageCheckEnabled && !viewHolder.webView.canGoBackOrForward(-2)) {
            WebBackForwardList l = null;
            try {
                l = viewHolder.webView.copyBackForwardList();
            } catch (Exception e) {
            }
            // 返回一级，且位于空白页，则直接close
            if (l != null && l.getCurrentIndex() == 1 && "about:blank".equals(l.getItemAtIndex(0).getUrl())) {
                this.closePage();
                this.backButtonClicked = false;
                return;
            }

            bindArticle(viewHolder, article, article != null ? article.mGroupId : 0, openAdId, true);

        } else {
            viewHolder.webView.goBack();
            viewHolder.webView.setTag(ResourceUtils.getInstance().getResId("id", "webview_transform_key"), null);
            this.showCloseButton();
        }
        // Releases the scroll view and logs whether the title-bar button or the hardware key was
        // used. The button flag is then cleared.
        viewHolder.scrollView.release();
        this.logDetailEvent(this.backButtonClicked ? "page_back_button" : "page_back_key");
        this.backButtonClicked = false;
    }


    static void logWebEvent(WebView webView, String tag) {
        com.ss.android.sdk.article.base.util.AppUtil.logBackForwardList(webView, "DetailActivity", tag);
    }


    /**
     * The close-all button appears 300 ms after the request, and only if it is not already
     * visible.
     */
    private void showCloseButton() {
        if (this.closeAllButton != null && this.closeAllButton.getVisibility() != View.VISIBLE) {
            this.closeAllButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DetailActivity.this.closeAllButton.setVisibility(View.VISIBLE);
                }
            }, 300L);
        }
    }

    /**
     * A playing video blocks closing. The close event name is chosen in order of precedence: swipe
     * gesture, then the close-all button, then the title-bar back button, otherwise the hardware
     * key.
     */
    void closePage() {
        if (mDetailController != null && mDetailController.isPlaying()) {
            return;
        }
        this.showCloseButton();
        String eventName;
        if (this.backGestureUsed) {
            eventName = "back_gesture";
        } else if (this.closeButtonClicked) {
            eventName = "close_button";
        } else if (this.backButtonClicked) {
            eventName = "page_close_button";
        } else {
            eventName = "page_close_key";
        }
        this.logDetailEvent(eventName);


        if (this.viewSingleId) {
            Intent intent = null;
            // A task-root page outside loadMode 0 relaunches the app's launcher intent with
            // "quick_launch", so leaving the page does not leave the user without a screen.
            boolean exit = 0 == loadMode;
            if (this.isTaskRoot() && !exit) {
                intent = IntentUtils.getLaunchIntent(this, getPackageName());
            }

            if (intent != null) {
                this.finish();
                intent.putExtra("quick_launch", true);
                this.startActivity(intent);
            } else {
                boolean found = false;
                // Applies only in loadMode 0 with a positive previousTaskId and a non-empty
                // previousTaskIntent. getRecentTasks(2, ...) returns this task first, so index 1 is the
                // previous task. If its id equals previousTaskId, previousTaskIntent is parsed as an
                // intent: URI and started.
                if (exit && previousTaskId > 0 && !StringUtils.isEmpty(this.previousTaskIntent)) {
                    // 上一个最近任务的 id 与记录的 id 相同时，重新打开记录的 intent
                    try {
                        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RecentTaskInfo> list = activityManager.getRecentTasks(2, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                        ActivityManager.RecentTaskInfo info = null;
                        if (list != null && list.size() > 1) {
                            info = list.get(1);
                        }
                        if (info != null && info.id == previousTaskId) {
                            finish();
                            startActivity(Intent.parseUri(previousTaskIntent, Intent.URI_INTENT_SCHEME));
                            found = true;
                        }
                    } catch (Exception e) {

                    }
                }

                // If the app was not relaunched and the previous task was not resumed, the page
                // finishes plainly or with the slide-out animation, depending on exitMode.
                if (!found) {
                    if (this.exitMode == 0) {
                        this.finish();
                    } else {
                        exitWithAnimation();
                    }
                }
            }
        } else {
            // On the list path the caller gets RESULT_OK, and the plain exit plays the slide-right
            // transition.
            setResult(RESULT_OK, new Intent());
            if (this.exitMode == 0) {
                this.finish();
                overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_left"), ResourceUtils.getInstance().getResId("anim", "slide_out_right"));
            } else {
                exitWithAnimation();
            }
        }
    }

    private void exitWithAnimation() {
        // mHasCommentLoaded guards against starting the exit animation twice. It is cleared just
        // before finish. If the animation cannot start, the activity finishes at once.
        if (!mHasCommentLoaded && !isFinishing()) {
            try {
                mHasCommentLoaded = true;
                Animation rightOut = AnimationUtils.loadAnimation(DetailActivity.this, ResourceUtils.getInstance().getResId("anim", "slide_out_right"));
                rightOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (isFinishing())
                            return;
                        try {
                            mHasCommentLoaded = false;
                            finish();
                            overridePendingTransition(0, 0);
                        } catch (Throwable e) {
                            Logger.e("DetailActivity", "exception in onAnimationEnd " + e.toString());
                        }
                    }
                });
                rootView.startAnimation(rightOut);
            } catch (Throwable t) {
                this.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The account dialog gets the result first. Request 1003 refreshes the action helper.
        // Anything else goes to the chrome client and then to the superclass.
        if (AccountDialogHelper.handleActivityResult(requestCode, resultCode, data)) {
            this.accountResultReceived = true;
            return;
        }
        if (requestCode == 1003) {
            articleController.refresh();
            return;
        }
        if (webChromeClient != null) {
            webChromeClient.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        if (this.asyncTask != null) {
            this.asyncTask.onResume();
        }
        ArticleViewHolder holder = this.viewHolder;
        if (holder != null) {
            // WHAT_BLOCK_NETWORK_LOADS is cancelled before network loads are unblocked on the
            // web view, so a queued message no longer acts after the activity is visible again.
            this.mUiHandler.removeMessages(WHAT_BLOCK_NETWORK_LOADS);
            holder.webView.getSettings().setBlockNetworkLoads(false);
            // The header holder is resumed only after the first resume has bound the page.
            if (!isFirstLoad && holder.articleView != null)
                holder.articleView.resume();
        }
        super.onResume();
        this.userAgentKey = this.appSettings.getHttpReferer();
        if (this.isFirstLoad) {
            this.isFirstLoad = false;
            logDetailEvent("enter");
            if (this.isApn) {
                JSONObject json = new JSONObject();
                try {
                    json.put("item_id", itemId);
                    json.put("aggr_type", aggrType);
                } catch (Exception e) {
                }
                AppLogManager.onEvent(this, "apn", "notice", null, this.groupId, 0L, json);
            }
            bindWebViewState();
            logGoDetail(new com.ss.android.sdk.article.base.account.model.ArticleItem(groupId, itemId, aggrType), openAdId);
        }

        // Re-applies the theme and rereads the font size in case settings changed while the page
        // was hidden.
        tryRefreshTheme();

        this.fontSizeLevel = this.appSettings.getFontSize();

        if (articleTask != null) {
            articleTask.resume();
        }

        if (articleLoader != null) {
            articleLoader.resume();
        }

        if (contentLoader != null) {
            contentLoader.resume();
        }

        if (commentLoader != null) {
            commentLoader.resume();
        }

        if (embedInfoLoader != null) {
            embedInfoLoader.resume();
        }

        if (actionTask != null) {
            actionTask.resume();
        }
        if (this.thumbLoader != null) {
            thumbLoader.resume();
        }
        if (this.largeImageLoader != null) {
            largeImageLoader.resume();
        }

        if (holder != null) {
            holder.adapter.onResume();
            com.ss.android.common.util.WebViewUtils.resume(holder.webView);
        }
        if (this.contentImageLoader != null) {
            this.contentImageLoader.resume();
        }
        Article article = this.article;
        long adId = this.openAdId;
        // lastActiveTime, readRecord and adId are set only when an article exists and the holder
        // reports loaded. Otherwise all three are reset to zero or null, so a stale record from an
        // earlier resume never survives. adId takes the value of openAdId here.
        if (article != null && holder != null && holder.loaded) {
            this.lastActiveTime = System.currentTimeMillis();
            this.readRecord = new com.ss.android.sdk.article.base.account.model.ArticleItem(article.mGroupId, article.mItemId, article.mAggrType);
            this.adId = adId;
        } else {
            this.lastActiveTime = 0;
            this.readRecord = null;
            this.adId = 0;
        }
        // Refreshes the title text, item key tag and bottom-bar counts from the current article.
        if (article != null) {
            this.bindArticle(article);
        }
        this.accountResultReceived = false;
        if (this.adBannerLoader != null) {
            this.adBannerLoader.resume();
        }
        if (this.detailHelper != null) {
            this.detailHelper.onResume();
        }
    }

    /**
     * Refreshes the bar and title views for an article. The address field shows the display title
     * or nothing, and its tag holds the item key used by the address editor.
     */
    void bindArticle(Article item) {
        if (item == null) {
            return;
        }
        updateCommentState();
        if (articleController != null) {
            titleEdit.setTag(item.getItemKey());
        }
        String title = "";
        if (!TextUtils.isEmpty(item.mDisplayTitle)) {
            title = item.mDisplayTitle;
        }
        titleEdit.setText(title);
        infoTitle.setText(item.mTitle);
    }

    /**
     * When interactive features are off, the detail-page hint is shown; otherwise the list jumps
     * to its comments without smooth scrolling, using mode 4, which positions after one header.
     */
    public void onActionLike() {
        if (!appSettings.isInteractiveEnabled()) {
            showCommentHint(1);
        } else {
            scrollToCommentPosition(false, 4, false);
        }
    }

    /**
     * Shares the current article through ShareHelper with 0 as the ad id.
     */
    public void onActionShare() {
        Article item = getArticle();
        if (articleController != null) {
            shareHelper.share(item, 0L, true);
        }
    }

    /**
     * Called from onDetailFetched with the loaded HTML. It returns at once for a dead view or when
     * the article shown is not article_id.
     */
    void shareArticle(long article_id, String content) {
        if (!isViewValid()) {
            return;
        }
        Article item = getArticle();
        if (item == null || item.mGroupId != article_id) {
            return;
        }
        Dialog dialog = null;
        shareDialogRef = null;
        if (shareDialogRef != null) {
            dialog = shareDialogRef.get();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            if (StringUtils.isEmpty(content)) {
                ToastUtils.showToast(this, ResourceUtils.getInstance().getResId("string", "toast_article_content_not_loaded"));
                return;
            }

            EventLogger.onEvent(this, "xiangping", "system_share_content");
            String separator = "-----------------------------";
            // Turns the article HTML into a plain mail body
            try {
                // Removes the first toggle_img block together with its link.
                content = content.replaceFirst(
                        "\\s*<div\\s+id=\"toggle_img\"\\s*>\\s*<a(\\s+[a-zA-Z_]+=\"[^\"]*\")*\\s*>[^<>]*</a>\\s*</div>\\s*",
                        "");
                // Adds a dashed separator line after the first time span.
                content = content
                        .replaceFirst(
                                "<span\\s+class=\"time\"\\s*>[^<>]+</span>",
                                "$0 <br/>" + separator + "<br/>");
                // The first title div becomes bold text followed by a line break.
                content = content.replaceFirst(
                        "<div\\s+class=\"title\"\\s*>([^<>]+)</div>",
                        "<b>$1</b><br/>");
                // Each image link with an origin_src becomes an img tag for that source followed
                // by the URL as text.
                content = content
                        .replaceAll(
                                "<a\\s+class=\"image\"\\s+href=\"ttiaound://large_image[^\"]+\"\\s+origin_src=\"([^\"]+)\"\\s+thumb_src=\"[^\"]+\"(\\s+[a-zA-Z_]+=\"[^\"]*\")*\\s*>\\s*<span\\s+class=\"i-holder\"></span>\\s*<span\\s+class=\"t-holder\"\\s*>[^<>]*</span>",
                                "<img src=\"$1\" /> $1 ");
                // Drops the source-link block and then strips style blocks. If a regex throws, the
                // content keeps whatever replacements were already applied.
                content = content
                        .replaceFirst(
                                "<div\\s*id=\"src\">\\s*<a\\s*href=\"([^\"]+)\"\\s*>([^<>]+)</a>\\s*</div>",
                                " ");
                content = content.replaceAll("<style>[^<>]+</style>", " ");
            } catch (Exception e) {
                Logger.w(TAG, "convert content exception: " + e);
            }
            // The mail body is app blurb, converted content, source and comment links when a share
            // URL exists, slogan and download link. It is rendered with Html.fromHtml and sent as
            // message/rfc822 through a chooser.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String downloadAddress = getString(ResourceUtils.getInstance().getResId("string", "app_download_content_link"));
            String appName = getString(ResourceUtils.getInstance().getResId("string", "app_name"));
            StringBuilder sb = new StringBuilder();
            sb.append("<p>(")
                    .append(getString(ResourceUtils.getInstance().getResId("string", "html_share_text")))
                    .append(" <a href=\"")
                    .append(downloadAddress)
                    .append("\">").append(appName)
                    .append("</a> ")
                    .append(downloadAddress).append(")</p>");
            sb.append(content);
            if (!StringUtils.isEmpty(item.mShareUrl)) {
                sb.append("<br/><a href=\"").append(item.mShareUrl).append("\">")
                        .append(getString(ResourceUtils.getInstance().getResId("string", "html_share_view_src"))).append("</a> ").append(item.mShareUrl);

                // The comment link label is formatted with the article's comment count.
                String view_comment = String.format(
                        getString(ResourceUtils.getInstance().getResId("string", "html_share_view_comment")),
                        item.mCommentCount);
                sb.append("<br/><a href=\"").append(item.mShareUrl).append("\">")
                        .append(view_comment).append("</a> ").append(item.mShareUrl);
            }
            sb.append("<p> </p>" + separator + "<br/>");
            sb.append(getString(ResourceUtils.getInstance().getResId("string", "html_share_slogan"))).append("<p>")
                    .append(getString(ResourceUtils.getInstance().getResId("string", "html_share_desc"))).append("</p>");
            sb.append("<p>").append(getString(ResourceUtils.getInstance().getResId("string", "html_share_download"))).append(" <a href=\"")
                    .append(downloadAddress).append("\">").append(appName).append("</a> ")
                    .append(downloadAddress).append("</p>");
            CharSequence original = Html.fromHtml(sb.toString());
            intent.putExtra(Intent.EXTRA_TEXT, original);
            intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    String.format(getString(ResourceUtils.getInstance().getResId("string", "share_subject_fmt")),
                            item.mTitle));
            intent.setType("message/rfc822");
            Intent chooserIntent = Intent.createChooser(intent,
                    getResources().getString(ResourceUtils.getInstance().getResId("string", "action_html_share")));
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(chooserIntent);
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

    /**
     * An explicit "detail_source" extra wins. Otherwise the list type gives the label: category
     * "__all__" gives "click_headline", category "tech" gives "click_tech", and types 3, 4 and 2
     * give search, pgc list and favorite. An unmatched case returns currentUrl, which is null or
     * empty.
     */
    String getEnterFrom() {
        String enterFrom = currentUrl;
        if (!StringUtils.isEmpty(enterFrom)) {
            return enterFrom;
        }
        if (currentPosition == 1) {
            if ("__all__".equals(categoryName)) {
                enterFrom = "click_headline";
            } else if (!StringUtils.isEmpty(categoryName)) {
                enterFrom = "click_" + categoryName;
            }
        } else if (currentPosition == 3) {
            enterFrom = "click_search";
        } else if (currentPosition == 4) {
            enterFrom = "click_pgc_list";
        } else if (currentPosition == 2) {
            enterFrom = "click_favorite";
        }
        return enterFrom;
    }

    protected void logStay(String tag, com.ss.android.sdk.article.base.account.model.ArticleItem item, long extValue) {
        logStay(tag, item, extValue, null);
    }

    /**
     * An empty tag logs nothing. A null item logs group id 0, item id 0 and aggr type 0.
     */
    protected void logStay(String tag, com.ss.android.sdk.article.base.account.model.ArticleItem item, long extValue, JSONObject extJson) {
        String enterFrom = getEnterFrom();
        if (StringUtils.isEmpty(tag)) {
            return;
        }

        long itemId = item != null ? item.mItemId : 0l;
        int aggrType = item != null ? item.mAggrType : 0;

        // A caller-supplied extJson is modified in place. Keys it already has for item_id
        // and aggr_type are kept, not overwritten.
        try {
            if (extJson == null) {
                extJson = new JSONObject();
            }
            if (!extJson.has("item_id")) {
                extJson.put("item_id", itemId);
            }
            if (!extJson.has("aggr_type")) {
                extJson.put("aggr_type", aggrType);
            }
        } catch (Exception e) {
        }

        EventLogger.onEvent(
                this, tag, enterFrom,
                item != null ? item.mGroupId : 0l,
                extValue,
                extJson);
    }

    /**
     * go_detail carries the parsed extra JSON and from_gid, with extValue as the event value.
     */
    protected void logGoDetail(com.ss.android.sdk.article.base.account.model.ArticleItem item, long extValue) {
        logStay("go_detail", item, extValue, buildExtraJson());
    }

    /**
     * Returns null when extraJson is empty or unparsable and fromGroupId is not positive. For example,
     * extraJson "{}" with fromGroupId 0 gives an empty object, not null.
     */
    private JSONObject buildExtraJson() {
        JSONObject obj = null;
        try {
            if (!StringUtils.isEmpty(extraJson)) {
                try {
                    obj = new JSONObject(extraJson);
                } catch (Exception e) {
                }
            }
            if (fromGroupId > 0) {
                if (obj == null) {
                    obj = new JSONObject();
                }
                obj.put("from_gid", fromGroupId);
            }
        } catch (JSONException e) {
        }
        return obj;
    }

    private void recordReadProgress() {

        recordPageInfo("");
        if (currentMonitor != null) {
            currentMonitor.onPause();
        }
        final int contentHeight = getContentHeight();
        final int webContentHeight = getWebContentHeight();
        PageScrollInfo pageInfo = getCurrentPageInfo();

        if (pageInfo == null) {
            return;
        }

        // Read fraction = (deepest scroll + visible height) / total content height, and the
        // largest value is kept. For example, (1500 + 800) / 4600 = 0.5. The screen count rounds
        // up: 4600 / 800 leaves a remainder of 600, so 5 + 1 = 6.
        float percentage = (float) (pageInfo.maxScrollHeight + contentHeight)
                / (float) webContentHeight;
        pageInfo.percentage = Math.max(pageInfo.percentage, percentage);
        pageInfo.screenCount = webContentHeight / contentHeight +
                ((webContentHeight % contentHeight) == 0 ? 0 : 1);
    }

    /**
     * Number of visible-height screens the content spans, rounded up. For example, 3000 / 800
     * gives 3, plus 1 for the remaining 600 px, so 4.
     */
    private int getPageCount() {
        final int contentHeight = getContentHeight();
        final int webContentHeight = getWebContentHeight();
        return webContentHeight / contentHeight +
                ((webContentHeight % contentHeight) == 0 ? 0 : 1);
    }


    /**
     * Starts or continues stay timing for the shown article, only while the activity is active.
     * Switching to another group first reports the previous stay and then starts a fresh record.
     */
    void startStayTimer(ArticleViewHolder holder) {
        if (holder == null) {
            return;
        }
        final Article item = this.article;
        if (!isActive() || item == null) {
            return;
        }
        if (readRecord == null || readRecord.mGroupId != item.mGroupId) {
            reportStayDuration();
            lastActiveTime = 0;
            readRecord = new com.ss.android.sdk.article.base.account.model.ArticleItem(item.mGroupId, item.mItemId, item.mAggrType);
        }
        adId = openAdId;
        if (lastActiveTime <= 0) {
            lastActiveTime = System.currentTimeMillis();
        }
    }

    /**
     * Only stays longer than 3000 ms are logged. For example, 4500 ms with adId 77 logs stay_page
     * with {"ad_id":77}, then stay_page2 with 77 as its value. The stat helper is also told when
     * openAdId is positive.
     */
    void reportStayDuration() {
        if (readRecord != null && readRecord.mGroupId > 0 && lastActiveTime > 0) {
            long stay = System.currentTimeMillis() - lastActiveTime;
            if (stay > 3000) {
                JSONObject extJson = null;
                // The ad_id payload is attached only for a positive adId.
                // Otherwise extJson stays null, and logStay builds its own object.
                if (adId > 0) {
                    try {
                        String json = "{\"ad_id\":" + adId + "}";
                        extJson = new JSONObject(json);
                    } catch (Exception e) {
                        extJson = null;
                    }
                }
                logStay("stay_page", readRecord, stay, extJson);
                if (viewHolder != null && openAdId > 0) {
                    viewHolder.statHelper.reportStayPage(this, stay, openAdId);
                }
                if (adId > 0) {
                    logStay("stay_page2", readRecord, adId);
                }
            }
        }
    }

    @Override
    protected void onPause() {

        if (mDetailController != null) {
            if (mDetailController.isPlaying()) {
                mDetailController.reset();
                mDetailController = null;

                closeVideoNotice();
            }
        }

        recordReadProgress();

        final ArticleViewHolder holder = viewHolder;
        final Article item = article;
        if (holder != null && item != null && holder.webActive) {
            if (readRecord != null && item.mGroupId == readRecord.mGroupId) {
                reportStayDuration();
            }
        }
        lastActiveTime = 0;
        readRecord = null;
        adId = 0;
        // When finishing, the first recorded page (index 0) is reported as read_pct if it is the
        // local article page or the article URL. The percentage is truncated, so 0.734 is sent as
        // 73.
        if (isFinishing() && article != null) {
            PageScrollInfo pageInfo = null;
            for (PageScrollInfo info : pageInfos.values()) {
                if (info.lastScrollY == 0) {
                    pageInfo = info;
                }
                if (Logger.debug())
                    Logger.v(TAG, "== "
                            + info.lastScrollY + " " + info.url + " "
                            + info.percentage + " "
                            + info.screenCount);

            }
            if (pageInfo != null && pageInfo.url != null
                    && (pageInfo.url.startsWith(URL_SOURCE_TYPE_ARTICLE) || pageInfo.url
                    .equals(article.mArticleUrl))) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("pct", (int) (pageInfo.percentage * 100f));
                    object.put("page_count", pageInfo.screenCount);
                    object.put("item_id", article.mItemId);
                    object.put("aggr_type", article.mAggrType);
                    AppLogManager.onEvent(this, "article", "read_pct",
                            getEnterFrom(), article.mGroupId, openAdId, object);
                } catch (JSONException e) {
                    // ignore
                }
            }
            // Web-type articles also report load statistics for the WebView.
            if (holder != null && article.isWebType()) {
                holder.statHelper.reportLoadStat(holder.webView, article, openAdId);
            }
        }
        if (holder != null) {
            holder.adapter.onPause();
            WebViewUtils.pause(holder.webView);
            WebViewLifecycle.attach(appContext, holder.webView);
            // Network loads are blocked after 120000 ms (two minutes) in the background. When
            // finishing this is skipped.
            if (!isFinishing()) {
                // Leaving for 120000 ms, two minutes, blocks the WebView's network loads through
                // handleMsg. onResume cancels the message.
                mUiHandler.sendEmptyMessageDelayed(WHAT_BLOCK_NETWORK_LOADS, 120000L);
            }
        }
        super.onPause();
        if (detailHelper != null) {
            detailHelper.onPause();
        }
        if (commentPopup != null) {
            commentPopup.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adBannerLoader != null) {
            adBannerLoader.pause();
        }
        if (viewHolder != null && viewHolder.adapter != null) {
            viewHolder.adapter.onStop();
        }
        if (articleTask != null) {
            articleTask.pause();
        }
        if (articleLoader != null) {
            articleLoader.pause();
        }
        if (contentLoader != null) {
            contentLoader.pause();
        }
        if (commentLoader != null) {
            commentLoader.pause();
        }
        if (embedInfoLoader != null) {
            embedInfoLoader.pause();
        }
        if (actionTask != null) {
            actionTask.pause();
        }
        if (contentImageLoader != null) {
            contentImageLoader.pause();
        }
        if (thumbLoader != null) {
            thumbLoader.pause();
        }
        if (largeImageLoader != null) {
            largeImageLoader.pause();
        }
    }

    @Override
    protected void onDestroy() {
        releaseMonitors();
        if (commentPopup != null) {
            commentPopup.dismiss();
        }
        if (asyncTask != null) {
            asyncTask.onDestroy();
        }
        if (adBannerLoader != null) {
            adBannerLoader.stop();
        }
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        ArticleViewHolder holder = viewHolder;
        if (holder != null) {
            holder.adapter.release();
            if (article != null) {
                holder.statHelper.reportJumpCount(this, openAdId);
                holder.statHelper.reportJumpLinks(this, openAdId, logPb);
            }
            WebViewLifecycle.detach(holder.webView);
        }
        if (articleTask != null) {
            articleTask.stop();
        }
        if (articleLoader != null) {
            articleLoader.stop();
        }
        if (contentLoader != null) {
            contentLoader.stop();
        }
        if (commentLoader != null) {
            commentLoader.stop();
        }
        if (embedInfoLoader != null) {
            embedInfoLoader.stop();
        }
        if (thumbLoader != null) {
            thumbLoader.release();
        }
        if (largeImageLoader != null) {
            largeImageLoader.release();
        }
        if (actionTask != null) {
            actionTask.stop();
        }
        if (contentImageLoader != null) {
            contentImageLoader.release();
        }
        ImageProvider.removeListener(this);
        if (detailHelper != null) {
            detailHelper.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void tryRefreshTheme() {
        if (!isActive()) {
            return;
        }
        final boolean nightMode = appSettings.isNightMode();
        if (nightMode == this.nightMode) {
            return;
        }
        this.nightMode = nightMode;

        articleController.refresh();
        final Resources resources = getResources();
        rootView.setBackgroundResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "activity_bg_color"), nightMode));

        commentBar.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "toolbar_bg"), nightMode)));
        detailDivider.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "detail_divider"), nightMode)));
        toolbarSeparator.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "toolbar_separator"), nightMode)));


        actionCommentCount.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "action_comment_bg"), nightMode)));
        actionCommentCount.setTextColor(resources.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "action_comment_text"), nightMode)));
        actionWriteComment.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "detail_action_write_comment_text"), nightMode)));
        actionWriteComment.setCompoundDrawablesWithIntrinsicBounds(
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "ic_action_write"), nightMode), 0, 0, 0);

        commentIcon.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable",
                "ic_action_comment"), nightMode));
        actionFavor.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "ic_action_favor"),
                nightMode));
        actionRepost.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "ic_action_repost"),
                nightMode));
        actionReport.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "ic_action_report"),
                nightMode));

        ToastUtils.setImageResource(mRefreshAltIcon,
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_title_bar_clip"), nightMode));

        int titleTextColor = NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "detail_title_bar_url"), nightMode);
        titleEdit.setTextColor(resources.getColor(titleTextColor));
        infoTitle.setTextColor(resources.getColor(titleTextColor));
        favorButton.setTextColor(resources
                .getColorStateList(NightModeManager
                        .resolveColorId(
                                ResourceUtils.getInstance().getResId("drawable",
                                        "btn_detail_title_bar_back"), nightMode)));
        infoTitleBar.setBackgroundResource(NightModeManager
                .resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_bg_titlebar"), nightMode));

        bottomBar.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_divider"),
                nightMode));
        int backId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "btn_back_detail"), nightMode);
        backButton.setCompoundDrawablesWithIntrinsicBounds(backId, 0, 0, 0);
        int moreId = NightModeManager.resolveColorId(getTitleIconRes(), nightMode);
        moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, moreId, 0);
        int bar = NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("drawable", "detail_bg_titlebar"), nightMode);
        titleBar.setBackgroundResource(bar);
        setDayMode(nightMode);
    }

    /**
     * The page script receives 0 for night and 1 for day. This script and the background color go
     * only to locally bound content or to web articles that support JS; then the holder's own
     * views are themed and the footer is rechecked.
     */
    void setDayMode(boolean nightMode) {
        String script = nightMode ? "javascript: TouTiao.setDayMode(0)"
                : "javascript: TouTiao.setDayMode(1)";
        final ArticleViewHolder holder = viewHolder;
        if (holder == null) {
            return;
        }
        final Article item = this.article;
        if (!holder.isWebTypeArticle(item) || item != null && item.supportJs()) {
            holder.webView.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(
                    backgroundColor, nightMode)));
            WebViewLoadCompat.loadUrl(holder.webView, script);
            Logger.d(TAG, script);
        }
        applyDayNightTheme(holder, nightMode);
        updateFooterVisibility();
        holder.adapter.notifyDataSetChanged();
    }

    /**
     * A holder whose transformed flag is false hides the footer. Otherwise a null article shows
     * it, a non-web article hides it, and a web article shows it when active without JS, or, when
     * not active, if it lacks JS or its transform mask is visible.
     */
    void updateFooterVisibility() {
        ArticleViewHolder holder = viewHolder;
        if (holder == null || holder.footerView == null) {
            return;
        }
        if (!holder.transformed) {
            holder.footerView.setVisibility(View.INVISIBLE);
            return;
        }
        final Article item = this.article;
        boolean visible;
        if (item == null) {
            visible = true;
        } else if (item.isWebType()) {
            if (holder.webActive) {
                visible = !item.supportJs();
            } else {
                if (item.supportJs()) {
                    visible = holder.transformMask.getVisibility() == View.VISIBLE;
                } else {
                    visible = true;
                }
            }
        } else {
            visible = false;
        }
        holder.footerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns early when holder.transformed already equals nightMode, so repeated calls do no
     * work. It then recolors the mask, loading text, loading icon, header holder, footer and
     * comment dividers.
     */
    void applyDayNightTheme(ArticleViewHolder holder, boolean nightMode) {
        if (holder == null || holder.transformed == nightMode) {
            return;
        }

        holder.transformed = nightMode;
        holder.transformMask.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable",
                "detail_transform_mask"), nightMode));
        holder.transformLoadingText.setTextColor(getResources().getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "detail_transform_loading"), nightMode)));
        holder.loadingIcon.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable",
                "detail_loading"), nightMode));

        holder.articleView.applyNightMode();
        holder.articleView.nightMode = nightMode;

        holder.footerText.setTextColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color",
                "list_footer_text"), nightMode)));
        holder.footerText.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color",
                "ss_comment_triple_section_bg"), nightMode));

        int sectionLineColor = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color",
                "comment_line"), nightMode);
        if (holder.commentHeader.topDivider != null) {
            holder.commentHeader.topDivider.setBackgroundResource(sectionLineColor);
        }
        if (holder.commentHeader.bottomDivider != null) {
            holder.commentHeader.bottomDivider.setBackgroundResource(sectionLineColor);
        }
    }

    /**
     * The WebView text size is first reset to level 2. Pages without the JS bridge then get 1 for
     * value 1, 3 for value 2, 4 for value 3, and 2 otherwise; pages with the bridge get the scope
     * letter through the page script instead.
     */
    void applyFontSize(String scope, int value) {
        String script = "javascript: TouTiao.setFontSize('" + scope + "')";
        final ArticleViewHolder holder = viewHolder;
        if (holder == null) {
            return;
        }
        WebFontSizeUtils.setTextSize(holder.webView, 2);
        if (holder.isWebTypeArticle(article) && !holder.isJsSupported()) {
            // Pages without the JS bridge are scaled through the WebView settings
            int level = 2;
            if (value == 1) {
                level = 1;
            }
            if (value == 2) {
                level = 3;
            }
            if (value == 3) {
                level = 4;
            }
            WebFontSizeUtils.setTextSize(holder.webView, level);
        } else {
            WebViewLoadCompat.loadUrl(holder.webView, script);
        }
        holder.adapter.notifyDataSetChanged();
        holder.articleView.applyTextSize(value);
    }

    protected void logDetailEvent(String category) {
        EventLogger.onEvent(DetailActivity.this, "detail", category);
    }

    /**
     * Events for a non-positive group id are dropped. Item id and aggr type go into the extra
     * JSON.
     */
    protected void logItemEvent(String category, com.ss.android.sdk.article.base.account.model.ArticleItem item) {
        if (item == null || item.mGroupId <= 0) {
            return;
        }
        JSONObject extJson = new JSONObject();
        try {
            extJson.put("item_id", item.mItemId);
            extJson.put("aggr_type", item.mAggrType);
        } catch (JSONException e) {
        }
        EventLogger.onEvent(DetailActivity.this, "detail", category, item.mGroupId, 0L, extJson);
    }

    /**
     * Shows a short toast for the given string resource.
     */
    void showScreenOrientation(int resId) {
        ToastUtils.showToast(this, resId);
    }

    /**
     * 显示评论popup
     */
    public void showCommentPopup(int marginTop, int size) {
        // The popup is reused unless it reports being dismissed. Callers pass an icon resource, or
        // 0 for none, and a string resource.
        if (isDestroyedCompat()) {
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

    /**
     * Both caches hold at most 8 entries. wapContentLoader and userLoader are one instance. On API
     * 11 and above the caching client is installed, so prefetched web pages can be served from
     * memory.
     */
    void initLoadersAndSettings() {
        layoutInflater = LayoutInflater.from(this);
        fontSizeLevel = appSettings.getFontSize();
        screenDensity = getResources().getDisplayMetrics().density;
        backgroundColor = ResourceUtils.getInstance().getIdentifier("color", "activity_bg_color");
        articleCache = new InfoLRUCache<>(8, 8);
        commentCache = new InfoLRUCache<>(8, 8);

        articleLoader = new AsyncLoader<>(articleLoaderCallback);
        articleTask = new AsyncLoader<>(6, 1, articleTaskCallback);
        contentLoader = new AsyncLoader<>(6, 2, contentLoaderCallback);
        wapContentLoader = userLoader = new AsyncLoader<>(6, 1, userLoaderCallback);
        embedInfoLoader = new AsyncLoader<>(4, 1, embedInfoLoaderCallback);
        commentLoader = new AsyncLoader<>(4, 1, commentLoaderCallback);
        downloadHelper = new FileCacheManager(appContext);
        cancelSignal = new CancelSignal();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webListener = new CachingWebViewClient(this);
        } else {
            webListener = new DetailWebViewClient(this);
        }
        webChromeClient = new DetailChromeClient(this);
        ImageProvider.addListener(this);
        deletedTitle = appContext.getString(ResourceUtils.getInstance().getIdentifier("string", "info_article_deleted"));
        deletedText = new StringBuilder().append("<p style=\"text-align: center\">").append(deletedTitle).append("</p>").toString();
        disableInfoLayer = appSettings.isDisableArticleInfoLayer();
    }

    /**
     * 文章额外内容插入Div, 并执行info脚本
     */
    void embedContextInfo(ArticleViewHolder holder, ItemDetail info, boolean showinfopanel) {
        // insertDiv receives info.title unquoted, so the title must already be a valid script
        // expression. It is inserted only when showinfopanel is true. Any info.source text is then
        // run as script.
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
            Logger.v("DetailActivity", "embedContextInfo " + groupId + " " + isHeaderDiv + " " + isShowInfoNeed);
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
        if (isDestroyedCompat()) {
            return;
        }
        if (imageDialog != null && imageDialog.isShowing()) {
            return;
        }
        if (imageDialog == null) {
            FileCacheManager fcm = new FileCacheManager(appContext);
            imageDialog = new ImageViewerDialog(appContext, fcm, true);
            actionTask = new LargeImageLoader(appContext, cancelSignal, downloadHelper, imageDialog,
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
        if (isDestroyedCompat()) {
            return;
        }
        if (imageDialog != null && imageDialog.isShowing()) {
            return;
        }
        List<ImageInfo> imageList = new ArrayList<ImageInfo>();
        if (articleDetail != null && articleDetail.imageDetailList != null) {
            imageList.addAll(articleDetail.imageDetailList);
        }
        if (imageList.isEmpty() && AppUtil.isHttpUrl(imageUrl)) {
            imageList.add(new ImageInfo(imageUrl, null));
        }
        if (imageList.isEmpty()) {
            return;
        }

        EventLogger.onEvent(this, "image", "enter_detail");

        logDetailEvent("image_button");

        onImagesSelected(imageList, position);
    }

    /**
     * Tells the page the video closed, passing the escaped URL or, when no URL was given, the
     * escaped title. Exceptions such as a missing holder are swallowed.
     */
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
        // The controller is created on first use inside top_video_holder. It stays null when that
        // view is absent, and callers then do nothing.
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

    /**
     * 检查网络并播放
     */
    private void checkNetworkAndPlay() {
        // Without a network, the page is told the video closed and a toast appears. On wifi, or
        // after mobile data was accepted, the video plays now. Otherwise the user is asked first.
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
                getOpenAdId(), article, mPendingTitle, mPendingType, mPendingFlags,
                mPendingWidth, article.mVideoAdTrackUrls);
        // After a successful start with a positive height, the bridge gets that height and the
        // video's top offset in dp, computed as the controller status minus the title-bar height.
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
        // The dialog cannot be cancelled. Confirming stores the mobile-data flag, so
        // checkNetworkAndPlay later plays without asking. The confirm and cancel events are logged
        // only when both ids are positive.
        AlertDialog.Builder builder = appSettings.createDialogBuilder(context);
        final long adId = getOpenAdId();
        final long articleGroupId = getArticle() == null ? 0 : getArticle().mGroupId;
        builder.setMessage(ResourceUtils.getInstance().getIdentifier("string", "video_mobile_play_dlg_content"));

        builder.setPositiveButton(
                ResourceUtils.getInstance().getIdentifier("string", "video_mobile_play"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appSettings.setDataLoaded(true);
                        playVideoNow();
                        if (adId > 0 && articleGroupId > 0) {
                            EventLogger.onEvent(context, "video", "net_alert_confirm",
                                    articleGroupId, adId);
                        }
                    }
                });
        builder.setNegativeButton(
                ResourceUtils.getInstance().getIdentifier("string", "video_mobile_stop"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adId > 0 && articleGroupId > 0) {
                            EventLogger.onEvent(context, "video", "net_alert_cancel",
                                    articleGroupId, adId);
                        }
                    }
                });

        EventLogger.onEvent(context, "video", "net_alert_show",
                articleGroupId, adId);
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
        // Builds the single ArticleViewHolder: finds the views, points the alias fields at them,
        // configures the WebView and its clients, and sets up the comment list with headers,
        // footer and scroll handling. viewHolder is assigned last.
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
        holder.errorView = holder.retryView;
        holder.emptyView = holder.altView;
        holder.contentView = holder.scrollView;
        holder.transformMask = holder.webAltView;
        holder.transformLoadingText = holder.transformLoadingView;
        holder.loadingIcon = (ImageView) holder.loadingView;
        holder.tokenView = holder.webView;

        boolean loadImages = true;

        // WebView image loading is off in no-image mode and below API 16.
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

        // The default user agent is recorded for logging before a custom one replaces it.
        String ua = holder.webView.getSettings().getUserAgentString();
        if (!StringUtils.isEmpty(ua)) {
            AppLog.setUserAgent(ua);
        }

        customUserAgent = appSettings.getUserAgent(this, holder.webView);
        if (!StringUtils.isEmpty(customUserAgent)) {
            holder.webView.getSettings().setUserAgentString(customUserAgent);
        }

        userAgentKey = appSettings.getHttpReferer();

        // 下载
        holder.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                startDownload(url, userAgent, contentDisposition, mimetype,
                        contentLength);
            }
        });

        // Each vertical scroll updates the current impression tracker and raises the page's
        // deepest-scroll mark used by recordReadProgress.
        holder.webView.setOnScrollChangeListener(new ScrollWebView.OnScrollYChangedListener() {
            @Override
            public void onScrollYChanged(int scrollY) {
                updateReadProgress(scrollY);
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
            detailHelper.setWebView(holder.webView);
        }
        // The holder is tagged on the page view. The list's scroll listener finds it again through
        // the list's grandparent.
        cview.setTag(holder);
        WebViewLifecycle.hackWebcoreHandler(appSettings.isHackWebcoreHandler(),
                appSettings.isHackWebcoreHandlerZte(),
                appSettings.isHackWebcoreHandlerAll());

        holder.adapter = new CommentListAdapter(appContext, CommentMode.TRIPLE_SECTION, null, this);
        holder.adapter.setArticle(getArticle());
        holder.adapter.setTopPaddingEnabled(false);

        holder.adapter.actionListener = this;
        holder.adapter.setSectionMoreListener(this);
        holder.adapter.setListView(holder.listView);

        View footerContainer = layoutInflater.inflate(
                ResourceUtils.getInstance().getIdentifier("layout", "ss_new_comment_footer"), holder.listView, false);
        View footerContent = footerContainer.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "ss_footer_content"));
        holder.footerStateView = new ActionHolder(footerContent);
        holder.footerStateView.hide();
        // One footer StateView serves as stateView, commentState and commentHeader.
        holder.stateView = holder.commentState = holder.commentHeader = holder.footerStateView;
        holder.moreView = (TextView) footerContainer.findViewById(ResourceUtils.getInstance().getIdentifier("id",
                "ss_more"));
        holder.footerText = holder.moreView;

        holder.listView.addFooterView(footerContainer, null, false);

        View firstInfoHeader = layoutInflater.inflate(
                ResourceUtils.getInstance().getIdentifier("layout", "detail_info_first_header"),
                holder.listView, false);
        View secondInfoHeader = layoutInflater.inflate(
                ResourceUtils.getInstance().getIdentifier("layout", "detail_info_second_header"),
                holder.listView, false);

        holder.scrollView.bindInfoViews(firstInfoHeader, footerContainer);

        // The info layer is disabled by the setting or when interactive features are off.
        holder.scrollView.setDisableInfoLayer(disableInfoLayer || !appSettings.isInteractiveEnabled());
        holder.headerHolder = new ArticleDetailHolder(this, asyncTask, layoutInflater, firstInfoHeader, secondInfoHeader, adBannerLoader,
                contentImageLoader, thumbLoader, largeImageLoader, thumbWidth, thumbHeight, relatedListWidth, relatedMaxImageHeight,
                contentWidth);
        holder.articleView = holder.headerHolder;

        holder.headerHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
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
                applyLikeState(!detail.userLiked);
            }
        });
        View.OnClickListener commentListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (articleController != null) {
                    articleController.showComment("", 0L, true);
                    commentCount = 0;
                }
            }
        };
        holder.headerHolder.sofaImage.setOnClickListener(commentListener);
        holder.headerHolder.sofaText.setOnClickListener(commentListener);
        holder.listView.addHeaderView(firstInfoHeader, null, false);
        holder.listView.addHeaderView(secondInfoHeader, null, false);
        holder.listView.setAdapter(holder.adapter);
        holder.listView.setRecyclerListener(holder.adapter);
        holder.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Climbs two parents from the list to the view tagged in bindDetailViews. It returns
            // null if that view carries no ArticleViewHolder tag.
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
                // Any change in scroll state marks the adapter's selectable2 flag true.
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
                trackVisibleAds(holder);
                trackCommentEntryVisible(holder);
                checkCommentEntry(holder);
                // Work past this point happens only when the list end is visible, the list holds
                // more than its headers and footers, and a network exists. getCommentStatus then
                // asks for recent comments (2) or hot ones (1).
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
        // Resets the holder's history, flags and comment list, then binds the current article. The
        // first onResume calls it. It also decides whether to open at the bottom view for a
        // view-comments launch.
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
                // The info title bar is shown only for natant articles while the info layer is
                // open.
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
            // Clears history left from any earlier page, so back navigation starts at this
            // article.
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
        holder.adapter.bindData((CommentData) null);
        holder.adapter.notifyDataSetChanged();
        Article current = article;
        long adId = openAdId;
        long aggrGroupId = groupId;
        holder.headerHolder.bindArticle(current);
        if (current != null) {
            aggrGroupId = current.mGroupId;
        }
        if (aggrGroupId > 0) {
            holder.adapter.setSource(String.valueOf(aggrGroupId));
        }

        holder.scrollView.scrollTo(0, 0);

        // A page opened to view comments starts at its bottom view once. hasShownBottom keeps this
        // to the first bind.
        if (current != null && current.mGroupId == lastGroupId && lastGroupId > 0 && !hasShownBottom) {
            hasShownBottom = true;
            holder.showBottomOnFirstLayout = true;
            holder.scrollView.setShowBottomViewOnFirstLayout(true);
        }

        if (1 != 0) {
            bindArticle(holder, current, aggrGroupId, adId, false);
        } else {
            holder.scrollView.setVisibility(View.GONE);
            holder.altView.setVisibility(View.VISIBLE);
            holder.retryView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        applyDayNightTheme(holder, appSettings.isNightMode());

        holder.articleView.bindArticle(current);

        updateTitleBar();
        updateFooterVisibility();
    }

    public int getArticleDisplayType() {
        Article article = getArticle();
        if (article == null) {
            return 0;
        }
        return article.getDisplayType();
    }

	private class ActionHandler extends ViewActionHelper {
		public ActionHandler(View view) {
			super(view);
		}

		@Override
		protected void onAction() {
			DetailActivity.this.setDisplayMode(2);
		}
	}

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
		holder.contentView.setVisibility(View.VISIBLE);
		updateFooterVisibility();

		int historyTagId = ResourceUtils.getInstance().getResourceId("id", "webview_history_key");
		wv.setTag(historyTagId, null);
		holder.visible = true;

		if (jsFlag) {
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
			boolean loadImages;

			// Images are off with no network, or on a non-wifi connection when the image policy is
			// 2.
			if (networkType == NetworkUtils.NetworkType.NONE || networkType != NetworkUtils.NetworkType.WIFI
					&& loadImgPolicy == 2) {
				loadImages = false;
			} else {
				loadImages = true;
			}
			int dayMode = (appSettings.isNightMode() ? 0 : 1);

			StringBuilder sbUrl = new StringBuilder(url);
			if (url != null && url.indexOf('#') > 0) {
				sbUrl.append("&");
			} else {
				sbUrl.append("#");
			}
			sbUrl.append("tt_font=").append(fontSize);
			sbUrl.append("&tt_daymode=").append(dayMode);
			sbUrl.append("&tt_image=").append(loadImages ? 1 : 0);
			sbUrl.append("&tt_from=app");
			url = sbUrl.toString();
		}
		int supportJsTagId = ResourceUtils.getInstance().getResourceId("id", "webview_support_js");
		// The support-JS tag is TRUE only for JS pages. The transform tags are cleared, so
		// isWebTypeArticle treats this as a web page.
		wv.setTag(supportJsTagId, jsFlag ? Boolean.TRUE : null);
		int clientTransformTagId = ResourceUtils.getInstance().getResourceId("id",
				"webview_client_transform_key");
		wv.setTag(clientTransformTagId, null);
		int transformTagId = ResourceUtils.getInstance().getResourceId("id",
				"webview_transform_key");
		wv.setTag(transformTagId, null);

		AppUtil.loadUrl(url, holder.webView);
		// After the load starts, the page is recorded for scroll tracking, marked read, and stay
		// timing begins.
		recordPageInfo(url);
		if (article != null) {
			markRead(article);
		}
		startStayTimer(holder);
		return url;
	}

	/**
	 * Chooses how to show the article. Deleted articles get deletedText, web articles get their
	 * URL, and anything else is read from the database through articleTask. Article info and
	 * comments are requested afterwards in every case where a holder exists.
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
			// A reload or an ad loads the URL directly, first blanking the view when that URL is
			// already shown so it loads again. Otherwise the page is prefetched through
			// wapContentLoader and loadState becomes 2 until the fetch returns.
			if (reload || adId > 0) {
				if (webUrl.equals(holder.webView.getUrl())) {
					WebViewLoadCompat.loadUrl(holder.webView, "about:blank");
				}

				FetchResult fetchResult = cachedFetchResult;
				// A successful cached fetch for the same URL, fragment ignored, supplies the exact
				// URL so the caching client can serve it.
				if (fetchResult != null && fetchResult.statusCode == 200
						&& !StringUtils.isEmpty(fetchResult.finalUrl)
						&& AppUtil.isSameUrlIgnoringFragment(fetchResult.url, webUrl)) {
					webUrl = fetchResult.url;
				}

				// The caching client intercepts only this URL, so ad pages, which skip this call,
				// are fetched by the WebView itself.
				if (webListener != null && !(adId > 0) ) {
					webListener.setUrl(webUrl);
				}
				String url = bindWebView(holder, webUrl, jsFlag);
				// On reload the loaded URL is stored under the clear-history key;
				// doUpdateVisitedHistory wipes the back stack once that URL is reached.
				if (reload) {
					int clearHistoryTagId = ResourceUtils.getInstance().getResourceId("id",
							"webview_clear_history_key");
					holder.webView.setTag(clearHistoryTagId, url);
				}
			} else {
				holder.scrollView.setVisibility(View.VISIBLE);
				holder.emptyView.setVisibility(View.GONE);
				holder.loadingView.setVisibility(View.VISIBLE);
				holder.loadingView.setEnabled(false);
				holder.retryView.setVisibility(View.GONE);
				updateFooterVisibility();
				wapContentLoader.loadData(webUrl, groupId, null, null);
				loadState = 2;
			}

		} else if (StringUtils.isEmpty(html)) {
			// No URL and no HTML: the empty view is shown and the detail is queried from the
			// database, with an Article built from the stored ids when none exists.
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
			articleTask.loadData(key, article, spipeItem, null);
		} else {
			bindContent(holder, html);
		}
		
		// If the content is visible, a read within the last 60 s gets a fresh read timestamp, and
		// stay timing starts if not already running.
		if (holder.visible) {
			long readTs = System.currentTimeMillis();
			if (article != null && (readTs - article.mReadTimestamp) < 60 * 1000) {
				// refresh the read timestamp of an article read within the last minute
				markRead(article);
			}
			if (lastActiveTime <= 0) {
				lastActiveTime = readTs;

				readRecord = new com.ss.android.sdk.article.base.account.model.ArticleItem(groupId, itemId, aggrType);
				this.readAdId = adId;
			}
		}
		holder.articleView.bindArticle(article);

		loadArticleInfo(article);
		fetchComments(article, holder);
	}

	/**
	 * The second argument is the user agent from the download callback. ext_json holds the URL, ad
	 * id and referer, plus the group id and the original article URL when the referer differs from
	 * it.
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

	/**
	 * Requests info when none is cached for the group or it is older than timeoutMillis, and only
	 * with a network. The source label is "apn" for notification opens, otherwise the enter-from
	 * value.
	 */
	void loadArticleInfo(Article article) {
		if ((article != null)) {
			ItemDetail info = articleCache.get(article.mGroupId);
			long now = System.currentTimeMillis();
			boolean needRefresh = info == null
					|| now - info.timestamp > timeoutMillis;

			if (needRefresh) {
				if (NetworkUtils.isNetworkAvailable(appContext)) {
					embedInfoLoader.loadData(article.getItemKey(),
							article, isApn ? "apn" : currentUrl, null);
				}
			}
		}
	}

	/**
	 * Restarts stay timing for the visible content and marks it read if loaded. It then updates
	 * the progress bar: a page at 1 to 99 percent shows progress, anything else schedules the bar
	 * to hide. Comments are bound last.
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
				readRecord = new com.ss.android.sdk.article.base.account.model.ArticleItem(article.mGroupId,
						article.mItemId, article.mAggrType);
				this.readAdId = adId;
			}
		}

		if (!viewSingleId) {
			if (article != null) {
				// On the list path an article whose content is not visible yet is bound now.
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

	/**
	 * With cached data, the footer shows loading while recent comments load, a sofa prompt when
	 * there are none and commenting is allowed, and a load-more state when recent comments have
	 * more. Without data, the first 20 comments are requested when online.
	 */
	void bindComments(ArticleViewHolder holder, Article article,
			CommentData data) {
		if (holder == null) {
			return;
		}
		
		holder.articleView.bindArticle(article);

		if (data != null) {
			holder.commentData = data;
			if (data.sectionLoading[2]) {
				holder.commentState.showLoading();
			} else if (data.recentSection.articles.isEmpty() && data.hotSection.articles.isEmpty()) {
				holder.commentState.hide();
				boolean banComment = (data.banComment || article.mBanComment);
				holder.articleView.setSofaVisible(!banComment);
			} else {
				if (data.recentSection.hasMore) {
					holder.commentState.showEmptyState();
				} else {
					holder.commentState.hide();
				}
			}

			holder.adapter.bindData(data);
			holder.adapter.notifyDataSetChanged();
		} else {
			holder.commentData = null;
			if (article != null) {
				if (NetworkUtils.isNetworkAvailable(appContext)) {
					CommentParams params = new CommentParams(0, article, -2, 0,
							20, 0L, true);

					long groupId = article.mGroupId;
					commentLoader.loadData(groupId, params, null, null);
					holder.commentState.showLoading();
				} else {
					holder.commentState.showNoConnection();
				}
			} else {
				holder.commentState.hide();
			}
			holder.adapter.bindData((CommentData) null);
			holder.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stamps the read time, then saves read state through the database helper.
	 */
	void markRead(Article article) {
		if (article == null) {
			return;
		}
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

	/**
	 * Retry path for a failed detail. It needs an article unless the page was opened by ids, and
	 * then fetches from the network through articleLoader.
	 */
	void loadDetail() {
		ArticleViewHolder holder = viewHolder;
		if (holder == null) {
			return;
		}
		
		Article article = this.article;
		// Without viewSingleId there must be an article. With it, an Article is built from the stored
		// group, item and aggr ids instead.
		if (!viewSingleId && article == null) {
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
		articleLoader.loadData(key, article, item, null);
	}

	/**
	 * A null item or negative group id returns null at once. A failed fetch is logged and also
	 * returns null, which onDetailResult shows as an error.
	 */
	ArticleItem fetchDetail(SpipeItem item, boolean force) {
		ArticleItem article = null;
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
		if(isDestroyedCompat()) {
			return;
		}
		onDetailResult(data);
	}

	/**
	 * Drops results for a dead activity, a missing holder or article, or a different group. The
	 * fetch is kept for the caching client. While loadState is 2 the page is loaded, using the
	 * redirect target when the fetch for the article URL ended at another final URL; loadState
	 * returns to 0 either way.
	 */
	void onWapContentLoaded(String key, long aggrId, FetchResult item) {
		if (isDestroyedCompat() || StringUtils.isEmpty(key) || item == null) {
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
		
		if (article.mGroupId != aggrId) {
			return;
		}
		
		int code = item.statusCode;
		if (Logger.debug()) {
			Logger.v("DetailActivity", "onWapContentLoaded " + key + " " + code + " ");
		}

		cachedFetchResult = item;

		String fetchedUrl = null;
		if (code == 200 && item.finalUrl != null
				&& !item.finalUrl.equals(key) && key.equals(article.mArticleUrl)) {
			fetchedUrl = item.finalUrl;
		}
		if (loadState == 2) {
			String webUrl = null;
			boolean jsFlag = false;
			if (article.isWebType()) {
				webUrl = article.mArticleUrl;
				jsFlag = article.supportJs();
				if (fetchedUrl != null) {
					webUrl = fetchedUrl;
				}
			}

			if (!StringUtils.isEmpty(webUrl)) {
				long adId = this.adId;
				if (webListener != null && !(adId > 0) ) {
					webListener.setUrl(webUrl);
				}

				bindWebView(holder, webUrl, jsFlag);
			}
			loadState = 0;
		} else {
			loadState = 0;
		}
	}

	/**
	 * Replaces the article's title with the deleted notice and clears its abstract and comment
	 * count.
	 */
	void markDeleted(Article article) {
		if (article != null) {
			article.mDeleted = true;
			article.mTitle = deletedTitle;
			article.mAbstract = "";
			article.mCommentCount = 0;
		}
	}

	/**
	 * Shows a loaded detail. It adopts the item's Article when none is set, switches to
	 * deletedText for deleted items, and shows the error view when no article results. It then
	 * loads a web URL or binds HTML, scheduling a background refresh for stale HTML.
	 */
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

			// The HTML has already been read into html, so the item's copy is cleared before
			// articleDetail keeps the item.
			item.content = null;

			if (this.article != null && item.deleted) {
				markDeleted(this.article);
				html = deletedText;
				onGroupCleared(this.article.mGroupId);
			}
		}
		
		if (this.article == null) {
			if (viewHolder != null) {
				viewHolder.errorView.setVisibility(View.VISIBLE);
				viewHolder.contentView.setVisibility(View.GONE);
			}
			return;
		}
		Article article = this.article;

		// Only article type 1 is loaded as a web page.
		if (article.mArticleType == 1) {
			webUrl = article.mArticleUrl;
			jsFlag = article.supportJs();
		}

		boolean contentNull = StringUtils.isEmpty(html)
				&& StringUtils.isEmpty(webUrl);
		if (viewSingleId) {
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
			bindArticle(article);
			if (viewHolder != null) {
				viewHolder.articleView.bindArticle(article);
			}
		}
		boolean hasNet = NetworkUtils.isNetworkAvailable(appContext);

		ArticleViewHolder holder = viewHolder;
		if ( (holder != null) && (viewSingleId || holder.contentView.getVisibility() == View.VISIBLE)) {
			if (article != null && !article.mDeleted) {
				boolean transformWeb = adId <= 0 && article.getTransformWeb();
			}

			if (!StringUtils.isEmpty(webUrl)) {
				holder.scrollView.setVisibility(View.VISIBLE);
				holder.emptyView.setVisibility(View.GONE);
				holder.loadingView.setVisibility(View.VISIBLE);
				holder.loadingView.setEnabled(false);
				holder.retryView.setVisibility(View.GONE);

				// Non-ad pages are prefetched so the caching client can serve them. Ad pages load
				// directly and leave loadState at 0.
				if (adId <= 0)  {
					wapContentLoader.loadData(webUrl, article.mGroupId, null, null);
					loadState = 2;
				} else {
					loadState = 0;
					bindWebView(holder, webUrl, jsFlag);
				}
			} else {
				if (!StringUtils.isEmpty(html)) {
					bindContent(holder, html);

					long now = System.currentTimeMillis();
					// Expiry comes from settings and is overridden by a positive expireSeconds;
					// anything outside 1 to 3600 s becomes 600 s. For example, with setting 7200
					// and no override, content older than 600000 ms is refreshed with its cache
					// token when online.
					long timeout = appSettings.getArticleExpireSeconds();

					if (articleDetail.expireSeconds > 0) {
						timeout = articleDetail.expireSeconds;
					}

					if (timeout <= 0 || timeout > 3600) {
						timeout = 600;
					}
					long diff = now - articleDetail.timestamp;
					if (Logger.debug()) {
						Logger.v("DetailActivity", "check refresh: " + now + " - "
								+ articleDetail.timestamp + " = " + diff + "  "
								+ (timeout * 1000L));
					}

					if (!articleDetail.deleted && diff > (timeout * 1000L)) {
						if (hasNet) {
							String cacheTag = articleDetail.cacheToken;
							if (Logger.debug()) {
								Logger.d("DetailActivity", "try refresh detail: "
										+ article.mGroupId + " " + cacheTag);
							}
							String itemKey;
							if (article != null) {
								itemKey = article.getItemKey();
							} else {
								itemKey = Article.buildKey(groupId, this.itemId);
							}
							contentLoader.loadData(itemKey, article, cacheTag, null);
						}
					}
				} else {
					holder.errorView.setVisibility(View.VISIBLE);
					holder.contentView.setVisibility(View.GONE);
				}
			}
			updateScrollOverState(holder, article);
			updateTitleBar();

			// Visible content restarts stay timing from now with this article and the current ad
			// id.
			if (holder != null && holder.visible) {
				long now = System.currentTimeMillis();
				lastActiveTime = now;
				int aggrType = article.mAggrType;
				long itemId = article.mItemId;
				readRecord = new com.ss.android.sdk.article.base.account.model.ArticleItem(article.mGroupId, itemId, aggrType);
				readAdId = adId;
			}
		}
		// For viewSingleId pages, the read and comment state is refreshed only after content has
		// actually been bound.
		if (viewSingleId) {
			// Pages opened by ids refresh read and comment state only after content was actually
			// found.
			if (!contentNull) {
				refreshDetail();
			}
		}
	}

	/**
	 * Builds the detail from the local database, forcing a fresh build when no Article was known.
	 * Any exception gives null.
	 */
	ArticleItem queryDetail(SpipeItem item, boolean force) {
		try {
			return feedLoader.buildArticleItem(item, force);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Handles the local lookup. Deleted items switch to deletedText, and a web URL is found only
	 * when no Article was passed in. Empty content with a network triggers the network fetch
	 * through articleLoader; otherwise the result goes to onDetailResult.
	 */
	void onDetailFetched(Article article, SpipeItem item, ArticleItem articleItem) {
		if (isDestroyedCompat()) {
			return;
		}

		String html = null;
		String webUrl = null;
		if (articleItem != null) {
			html = articleItem.content;
			if (articleItem.deleted) {
				html = deletedText;
				if (article != null) {
					markDeleted(article);
					onGroupCleared(article.mGroupId);
				}
			} else {
				if (article == null && articleItem != null && articleItem.article != null) {
					Article fetchedArticle = articleItem.article;
					if (fetchedArticle.mArticleType == 1) {
						webUrl = fetchedArticle.mArticleUrl;
					}
				}
			}
		}

		// Offers the HTML to the mail-share path.
		shareArticle(item.mGroupId, html);

		boolean contentNull = StringUtils.isEmpty(html)
				&& StringUtils.isEmpty(webUrl);
		if (contentNull) {
			if (NetworkUtils.isNetworkAvailable(appContext)) {
				String key = item.getItemKey();
				articleLoader.loadData(key, article, item, null);
			} else {
				onDetailResult(articleItem);
			}
		} else {
			onDetailResult(articleItem);
		}
	}

	/**
	 * url carries the cache token given to contentLoader, so the server can reply with changed
	 * content only.
	 */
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

	/**
	 * Applies a refreshed body only when the group matches. Deleted results mark the article
	 * deleted. The page is rebound only if that same Article object is still the one shown and the
	 * body is non-empty.
	 */
	void rebindContent(Article refreshed, ArticleItem data) {
		if (refreshed == null || data == null
				|| refreshed.mGroupId != data.groupId) {
			return;
		}

		String html = data.content;
		
		if (data.deleted) {
			html = deletedText;
			refreshed.mCommentCount = 0;
			markDeleted(refreshed);
			onGroupCleared(refreshed.mGroupId);
		}

		if (isDestroyedCompat()) {
			return;
		}
		
		if (StringUtils.isEmpty(html)) {
			return;
		}

		ArticleViewHolder holder = this.viewHolder;
		Article shown = article;
		if (holder != null && shown != null && shown == refreshed) {
			Logger.d("DetailActivity", "rebind content upon refresh: " + shown.mGroupId);
			bindContent(holder, html);
			updateScrollOverState(holder, shown);
			updateTitleBar();
		}
	}

	private void onGroupCleared(long groupId) {
	}

	/**
	 * Calls the page's image_load_cb when the image belongs to the shown group and the content is
	 * visible. For example, aggrId 123, index 2, local true, remote false runs
	 * "javascript:image_load_cb(2, true, false)". Without an article, openAdId is compared
	 * instead.
	 */
	public void onImageResult(long aggrId, int index, boolean local, boolean remote) {
		if (isDestroyedCompat()) {
			return;
		}
		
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
			groupId = this.openAdId;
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
	 * Fetches extra info for the article with the current ad id, the category and flags 0.
	 * Failures return null, which onArticleInfoLoaded ignores.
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

  /**
   * Replaces dest's list with src's. The count is raised to at least the list size, so 5 articles
   * with count 3 give count 5, and an empty list turns hasMore off.
   */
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
  /**
   * aggrType -2 marks a first-page result: it replaces the cache entry and rebuilds the view.
   * Types 3, 1 and 2 are later pages for the friend, hot and recent sections and are merged into
   * the cached entry.
   */
  void onCommentLoaded(CommentParams msg, boolean success) {
    if (isDestroyedCompat()) {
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
      Logger.d("DetailActivity", "onCommentLoaded " + grpId + " " + param.aggrType + " " + param.errorCode + " " + success);
    }

    ArticleViewHolder holder = this.viewHolder;
    if (param.aggrType == -2) {
      if (success == false) {
        if (holder != null) {
          // 12 means the request failed for lack of network
          if (param.errorCode == 12) {
            holder.stateView.showNoConnection();
          } else {
            holder.stateView.showNetworkError();
          }
        }
        return;
      }
      // The new data goes into the cache before it is filled, and later section pages find it
      // there.
      CommentData data = new CommentData(grpId);
      this.commentCache.put(grpId, data);
      data.fetchTime = System.currentTimeMillis();
      data.banComment = param.banComment;
      data.hintOnly = param.detailNoComment;
      copyCommentState(data.friendSection, param.friendState);
      copyCommentState(data.hotSection, param.hotState);
      copyCommentState(data.recentSection, param.recentState);

      if (holder != null) {
        holder.commentData = data;

        boolean noComments = data.recentSection.articles.isEmpty() && data.hotSection.articles.isEmpty()
            && data.friendSection.articles.isEmpty();
        if (noComments) {
          holder.stateView.hide();
          boolean banned = data.banComment || param.item.mBanComment;
          holder.articleView.setSofaVisible(!banned);
        } else {
          // With hintOnly and comments not yet loaded, the footer offers "click to view comments"
          // and the adapter stays empty.
          if (data.hintOnly && !holder.commentsLoaded) {
            holder.stateView.setMoreText(
                ResourceUtils.getInstance().getIdentifier("string", "label_click_to_view_comments"));
            holder.stateView.showEmptyState();
          } else {
            holder.stateView.setMoreText(
                ResourceUtils.getInstance().getIdentifier("string", "ss_load_more_comment"));
            if (data.recentSection.hasMore) {
              holder.stateView.showEmptyState();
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
          // A request aimed at one comment id scrolls the list to the first row after the headers.
          if (param.itemId > 0L) {
            needScroll = true;
          }
        }
        holder.adapter.setSelectable(param.selectable);
        holder.adapter.notifyDataSetChanged();
        if (needScroll) {
          int headerCount = holder.listView.getHeaderViewsCount();
          try {
            holder.listView.setSelection(headerCount);
          } catch (Exception e) {
          }
        }
      }

      // The server total is raised to at least the recent list size. If it differs from the
      // article's count, the count is saved to the database, and the bars are rebound when this
      // article is still shown.
      if (param.totalCount >= 0 && param.item != null) {
        if (param.totalCount < data.recentSection.articles.size()) {
          param.totalCount = data.recentSection.articles.size();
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
        holder.adapter.setSelectable(param.selectable);
      }
      int ttype = -1;
      CommentState cs = null;
      CommentState inner = null;
      // Later pages need a cached entry for the group. Without one the result is dropped.
      CommentData commentData = this.commentCache.get(param.item.mGroupId);
      if (commentData == null) {
        return;
      }
      if (param.aggrType == 3) {
        ttype = 0;
        cs = commentData.friendSection;
        inner = param.friendState;
      } else if (param.aggrType == 1) {
        ttype = 1;
        cs = commentData.hotSection;
        inner = param.hotState;
      } else if (param.aggrType == 2) {
        ttype = 2;
        cs = commentData.recentSection;
        inner = param.recentState;
      }
      if (ttype < 0) {
        return;
      }
      // The section's loading flag is cleared before any early return, so the next page can be
      // requested.
      commentData.sectionLoading[ttype] = false;
      if (cs == null || cs.articles == null) {
        return;
      }
      // Failures reach the view only when the holder still shows this data. Recent sections show a
      // network error; other sections pass the error code to the adapter.
      if (success == false) {
        if (holder != null) {
          if (holder.commentData == commentData) {
            if (ttype == 2) {
              holder.stateView.showNetworkError();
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
        // Only comments not already present are appended, the count grows by fetchedCount, and an
        // empty page ends paging for the section.
        List unique = AppUtil.mergeUnique(cs.articles, inner.articles);
        cs.articles.addAll(unique);
        cs.count += param.fetchedCount;
        cs.hasMore = inner.hasMore;
        if (inner.articles.isEmpty()) {
          cs.hasMore = false;
        }

        if (holder != null) {
          updateCommentView(holder.adapter, commentData, 0, 0);

          if (ttype == 2) {
            if (cs.hasMore) {
              holder.stateView.showEmptyState();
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

  /**
   * Runs once after a comment result when a scroll to comments was requested, logging
   * enter_comment with the growth source when set.
   */
  private void flushPendingComment() {
    if (pendingEnterComment) {
      pendingEnterComment = false;
      if (!StringUtils.isEmpty(mGrowthFrom)) {
        EventLogger.onEvent(this, "enter_comment", mGrowthFrom);
      }
      scrollToCommentPosition(true, 4, true);
    }
  }

  /**
   * A posted comment is inserted at the top of the cached recent list for the shown group, and the
   * total rises if known. The article count, sofa, bars and the scroll to hot comments change only
   * when the comment belongs to this item and has text.
   */
  public void onCommentSuccess(CommentItem item) {
    if (isDestroyedCompat()) {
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
      data.recentSection.articles.add(0, item);
      if (data.totalCount >= 0) {
        data.totalCount++;
      }
    }
    if (!sameItem) {
      return;
    }

    if (StringUtils.isEmpty(item.text)) {
      return;
    }
    art.mCommentCount++;

    if (holder.commentData == data) {
      holder.articleView.setSofaVisible(false);
      holder.adapter.notifyDataSetChanged();
      bindArticle(art);
    }

    scrollToCommentPosition(true, 2, true);

    if (commentCount > 0 && detailHelper != null) {
      detailHelper.onCommentPosted(commentCount, item.id);
    }
  }
  /**
   * Applies server info to the shown Article and caches it by group. Each "new" field that changes
   * nothing is reset to -1, null or false. Changed, non-deleted data is queued for a database
   * update. The page is then rebound and header scripts run when the content is ready.
   */
  void onArticleInfoLoaded(ItemDetail data, Article art) {
    if (isDestroyedCompat()) {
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

    this.articleCache.put(data.groupId, data);

    this.pageToken = data.pageToken;

    ArticleViewHolder holder = this.viewHolder;
    if (holder != null && !StringUtils.isEmpty(this.pageToken)) {
      holder.tokenView.setToken(this.pageToken);
    }

    boolean dirty = false;
    if (data.newDiggCount >= 0 && art.mDiggCount != data.newDiggCount) {
      art.mDiggCount = data.newDiggCount;
      dirty = true;
    } else {
      data.newDiggCount = -1;
    }

    if (data.newBuryCount >= 0 && art.mBuryCount != data.newBuryCount) {
      art.mBuryCount = data.newBuryCount;
      dirty = true;
    } else {
      data.newBuryCount = -1;
    }

    // A vote from the server is applied only when the user has not voted either way. A digg also
    // clears any bury flag in the data.
    if (data.newUserDigg) {
      if (art.mUserDigg || art.mUserBury) {
        data.newUserDigg = false;
      } else {
        art.mUserDigg = true;
        dirty = true;
      }
      data.newUserBury = false;
    } else if (data.newUserBury) {
      if (art.mUserDigg || art.mUserBury) {
        data.newUserBury = false;
      } else {
        art.mUserBury = true;
        dirty = true;
      }
    }

    if (StringUtils.isEmpty(data.newShareUrl) == false && !data.newShareUrl.equals(art.mShareUrl)) {
      art.mShareUrl = data.newShareUrl;
      dirty = true;
    } else {
      data.newShareUrl = null;
    }
    if (StringUtils.isEmpty(data.newDisplayUrl) == false && !data.newDisplayUrl.equals(art.mDisplayUrl)) {
      art.mDisplayUrl = data.newDisplayUrl;
      dirty = true;
    } else {
      data.newDisplayUrl = null;
    }

    if (StringUtils.isEmpty(data.newDisplayTitle) == false && !data.newDisplayTitle.equals(art.mDisplayTitle)) {
      art.mDisplayTitle = data.newDisplayTitle;
      dirty = true;
    } else {
      data.newDisplayTitle = null;
    }

    if (data.deleted) {
      art.mDeleted = true;
      art.mCommentCount = 0;
    }

    if (data.banComment) {
      if (art.mBanComment == false) {
        art.mBanComment = true;
        dirty = true;
      }
    }

    if (dirty) {
      if (!data.deleted) {
        DbHelper.getInstance(appContext).queueItemDetailUpdate(data);
      }
    }

    if (this.article == art) {
      bindArticle(art);
    }
    if (holder != null && this.article == art) {
      if (art.mDeleted) {
        bindContent(holder, deletedText);
      } else {
        // Scripts run only on loaded content: the local article page gets the info panel, and a
        // remote article at its history root with its own URL gets the source script only.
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
    holder.emptyView.setVisibility(View.GONE);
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
    // No network means no avatars and image mode "none". Wifi or image policy 1 gives "origin".
    // Policy 2 on mobile gives "none". Otherwise "thumb".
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

    // Lazy loading is turned off for policy 2 on 3G or wifi, and for policy 1 on wifi. When no
    // image provider name is known, image data is embedded directly as script variables.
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
    // A script block is written only when one of the three settings needs a variable.
    if (prefix != null || closeLazyLoad != 0 || noLazyLoad) {
      sb.append("<script type=\"text/javascript\">\n");
      if (prefix != null) {
        sb.append("  var url_prefix = \"" + prefix + "\";\n");
      }
      if (closeLazyLoad != 0) {
        sb.append("  var close_lazyload = true;\n");
      }
      if (noLazyLoad) {
        if (!StringUtils.isEmpty(articleDetail.imageDetailJson)) {
          sb.append(" var image_detail = " + articleDetail.imageDetailJson + ";\n");
        }
        if (!StringUtils.isEmpty(articleDetail.thumbImageJson)) {
          sb.append(" var thumb_image = " + articleDetail.thumbImageJson + ";\n");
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

    // The base URL is used as both base and history URL, so relative android.css and the scripts
    // resolve inside the asset folder.
    holder.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", baseUrl);

    holder.webView.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(backgroundColor, nightMode)));
    // The transform tag TRUE marks local content, so isWebTypeArticle returns false. The
    // clear-history key makes doUpdateVisitedHistory drop earlier pages once this one is reached.
    holder.webView.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_transform_key"), Boolean.TRUE);
    holder.webView.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_client_transform_key"), null);
    holder.webView.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_support_js"), null);
    holder.webView.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_clear_history_key"), baseUrl);
    this.webContentLoaded = true;
    recordPageInfo(baseUrl);
  }

  public void setInfoLayerDisabled(boolean disabled) {
    final ArticleViewHolder holder = this.viewHolder;
    if (holder == null) {
      return;
    }
    holder.scrollView.setDisableInfoLayer(disabled);
  }

  void sendFavorAction(Article item, long adId, boolean digg) {
    if (item == null) {
      return;
    }

    // 18 = digg, 19 = bury
    int type = digg ? 18 : 19;
    if (type > -1) {
      diggBuryHelper.sendAction(type, item, adId);
    }
  }

  /**
   * Opens a reply to the pending comment when it belongs to the shown group; otherwise the pending
   * comment is discarded.
   */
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
      articleController.setCursorAtStart(true);
      articleController.showComment(comment.getReplyText(account), comment.id, false);
      commentCount = 0;
    }
  }

  /**
   * Opens the editor pre-filled from caption and extra, unless inactive, without a holder or
   * article, with comments banned, or without an account. The given count is kept for
   * onCommentSuccess.
   */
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
      articleController.showComment(CommentItem.create(account, caption, extra), commentId, true);
    }
  }

  /**
   * Binds cached data whose lists are already filled. data must not be null.
   */
  void bindCommentData(ArticleViewHolder holder, CommentData data) {
    if (holder == null) {
      return;
    }
    boolean noComments = data.recentSection.articles.isEmpty() && data.hotSection.articles.isEmpty()
        && data.friendSection.articles.isEmpty();
    if (noComments) {
      holder.stateView.hide();
      holder.articleView.setSofaVisible(!data.banComment);
    } else {
      holder.stateView.setMoreText(ResourceUtils.getInstance().getIdentifier("string", "ss_load_more_comment"));
      if (data.recentSection.hasMore) {
        holder.stateView.showEmptyState();
      } else {
        holder.stateView.hide();
      }
    }
    holder.adapter.bindData(data);
    holder.adapter.notifyDataSetChanged();
  }

  /**
   * Requests the next 20 hot comments from the section's current count, once at a time, and logs
   * finish_comment once per holder. Without a network, error code 12 is passed to the adapter
   * instead.
   */
  private void fetchMoreComments() {
    ArticleViewHolder holder = this.viewHolder;
    if (holder == null || holder.commentData == null) {
      return;
    }

    Article curr = this.article;
    if (curr == null || curr.mGroupId != holder.commentData.groupId) {
      return;
    }

    if (holder.commentData.hotSection.articles.isEmpty() || holder.commentData.sectionLoading[1]) {
      return;
    }

    int errorCode = 0;
    if (holder.commentData.hotSection.hasMore) {
      if (NetworkUtils.isNetworkAvailable(appContext)) {
        int pageSize = 20;
        int offset = holder.commentData.hotSection.count;
        CommentParams params = new CommentParams(0, curr, 1, offset, pageSize, 0L, true);
        (new CommentsThread(appContext, mUiHandler, params)).execute();
        holder.commentData.sectionLoading[1] = true;

        if (!holder.commentFinishSent) {
          holder.commentFinishSent = true;
          logStay("finish_comment", curr, openAdId);
        }
      } else {
        errorCode = 12;
      }
    }

    updateCommentView(holder.adapter, holder.commentData, 0, errorCode);
    holder.adapter.notifyDataSetChanged();
  }

  /**
   * Mode 1 loads more hot comments, mode 2 more recent ones. Other values do nothing.
   */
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

	class ImpressionItem {
		int index;
		ImpressionTracker tracker;
	}

	/**
	 * The first call with no data requests the first 20 comments. A first request with an empty
	 * adapter binds what is cached and logs enter_comment. Later calls page recent comments from
	 * their count, one request at a time.
	 */
	private void loadComments() {
        final ArticleViewHolder viewHolder = this.viewHolder;

        if (viewHolder == null)
        	return;
        
        final Article article = this.article;
        if (article == null) {
        	viewHolder.stateView.hide();
        	return;
        }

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

        if (!noeed && viewHolder.adapter.hasNoComments()) {
			bindComments(viewHolder, article, commentData);
			if (!viewHolder.enterCommentSent) {
				viewHolder.enterCommentSent = true;
				logStay("enter_comment", article, openAdId);
			}
            return;
        }

        if (commentData.recentSection.articles.isEmpty() || !commentData.recentSection.hasMore) {
            viewHolder.stateView.hide();
            return;
        }

        if (commentData.sectionLoading[2]) {
            viewHolder.stateView.showLoading();
            return;
        } else if (!NetworkUtils.isNetworkAvailable(appContext)) {
            viewHolder.stateView.showNoConnection();
            return;
        }

        commentData.sectionLoading[2] = true;

        viewHolder.stateView.showLoading();
        
        // load the next page of comments from the current offset
        new CommentsThread(appContext, mUiHandler,
				new CommentParams(0,
						article,
						2,
						commentData.recentSection.count,
						20,
						0L,
						true)).execute();
        
		if (!viewHolder.finishCommentSent) {
			viewHolder.finishCommentSent = true;
			logStay("finish_comment", article, openAdId);
		}
    }

	/**
	 * Runs when the scroll view expands to the list: ad and entry visibility checks, then the
	 * header scroll state.
	 */
	void initDetailView(ArticleViewHolder viewHolder) {
		if (viewHolder == null || viewHolder.articleView == null)
			return;
		trackVisibleAds(viewHolder);
		trackCommentEntryVisible(viewHolder);
		checkCommentEntry(viewHolder);
		if (viewHolder.adapter.selectable2)
			viewHolder.adapter.selectable2 = false;
		saveScrollPosition(viewHolder);
	}
	
	// passes the current scroll offset to the adapter's header states
	private void saveScrollPosition(final ArticleViewHolder viewHolder) {
		// Skipped while the scroll view is still moving.
		if (viewHolder == null || viewHolder.listView == null || viewHolder.adapter == null)
			return;
		if (viewHolder.scrollView.isScrolling())
			return;
		viewHolder.adapter.updateHeaderStates(viewHolder.scrollView.getScrollY());
	}
	
	/**
	 * Scrolling past the article header's height counts as entering comments. It is logged once
	 * per holder.
	 */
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
		if (viewHolder.scrollView.getScrollY() > viewHolder.articleView.getHeaderHeight()) {
			viewHolder.enterCommentSent = true;

			logStay("enter_comment", article, openAdId);
			mCommentEntered = true;
		}
	}
	
	/**
	 * Passes each section's hasMore and loading flags, plus the friend and hot error codes, to the
	 * adapter's loading rows.
	 */
	void updateCommentView(CommentListAdapter adapter, CommentData commentData, int total, int totalHot) {
		boolean commentHasMore = commentData.sectionLoading[0];
		boolean replyHasMore = commentData.sectionLoading[1];
		adapter.setLoadingState(commentData.friendSection.hasMore, commentHasMore, total, commentData.hotSection.hasMore,
				replyHasMore, totalHot);
	}

	@Override
	public void onLoadMore(boolean retry) {
		setDisplayMode(1);
	}

	/**
	 * Requests the first comment page when none is cached or it is older than AGE_TIME_LIMIT. The
	 * first request for a view-comments launch carries mFirstItemId. Loading is shown only when
	 * online with an empty adapter.
	 */
	void fetchComments(final Article article, final ArticleViewHolder viewHolder) {
		if (article == null)
			return;
        CommentData data = commentCache.get(article.mGroupId);

		long timeNow = System.currentTimeMillis();
        boolean needUpdateComments = data == null || timeNow - data.fetchTime > AGE_TIME_LIMIT;

    	if (needUpdateComments) {

			long lastCommentItemId = 0;
			int groupType = -2;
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

            if (viewHolder != null && NetworkUtils.isNetworkAvailable(appContext) && viewHolder.adapter.getCount() == 0) {
                viewHolder.stateView.showLoading();
            }
    	}
    }

	/**
	 * Dispatches page bridge URLs by host: image viewing, video playback, image toggling,
	 * read-progress events, keyword search, origin links and impressions. Any other host goes to
	 * the bridge if it accepts the URI.
	 */
	void handleBridgeUrl(WebView view, String url) {
		Uri uri = null;
		try {
			uri = Uri.parse(url);
		} catch (Exception e) {
		}

		if (uri == null)
			return;

		String host = uri.getHost();
		Article article = this.article;
        long adId = this.openAdId;
		if ("large_image".equals(host)) {
			String image_url = uri.getQueryParameter("url");
			String indexStr = uri.getQueryParameter("index");
			int index = 0;
			// A missing or non-numeric index falls back to image 0.
			try {
				index = Integer.parseInt(indexStr);
			} catch (NumberFormatException e) {
			}
			showImageGallery(image_url, index);
		} else if ("origin_image".equals(host)) {
			logDetailEvent("enlarger_image");
		}  else if ("show_image".equals(host)) {
			logDetailEvent("show_one_image");
		} else if ("video".equals(host)) {
		    String play_url = uri.getQueryParameter("play_url");
		    String json = uri.getQueryParameter("json");
		    String fromPage = view.getUrl();

			long detailGroupId = article != null ? article.mGroupId : groupId;
			long detailItemId = article != null ? article.mItemId : itemId;
			int detailAggrType = article != null ? article.mAggrType : aggrType;

		    Bundle bundle = null;
		    if(detailGroupId > 0) {
				bundle = new Bundle();
				bundle.putLong("group_id", detailGroupId);
				bundle.putLong("item_id", detailItemId);
				bundle.putInt("aggr_type", detailAggrType);
		    }

		    MediaPlayerActivity.launch(this, play_url, json, fromPage, AppUtil.getUserAgent(this, view), bundle);
		    JSONObject jsonObj = new JSONObject();
		    try {
				jsonObj.put("item_id", detailItemId);
				jsonObj.put("aggr_type", detailAggrType);
			} catch (JSONException e) {
			}
		    EventLogger.onEvent(this, "video", "play", detailGroupId, 0L, jsonObj);

		} else if("contentchanged".equals(host)) {
			int height = view.getHeight();
			int contentHeight = view.getContentHeight();
			if (Logger.debug())
				Logger.d("DetailActivity", "content changed " + url + " " + height + " " + contentHeight);
		} else if ("toggle_image".equals(host)) {
			// The large-image hint counter stops at 2. At 1 the dialog is shown once and the
			// counter moves to 2; below 1 it only increments. Confirming sets the image policy to
			// 1.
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
							appSettings.setLoadImagePolicy(1);
						}
					});
				builder.setNegativeButton(getString(ResourceUtils.getInstance().getIdentifier("string", "ss_cancel")), null);
				builder.show();
			} else if(mode < 1) {
				appSettings.setClickShowLargeImageBtn(++mode);
			}
			logDetailEvent("show_image");
        }
		else if ("finish_content".equals(host)) {
			logDetailEvent("finish_content");
            if(article != null) {
                logStay("finish_content", article, adId);
            }
		} else if("finish_comment".equals(host)) {
            if(article != null) {
                logStay("finish_comment", article, adId);
            }
		} else if ("read_content".equals(host)) {
            if(article != null) {
                logStay("read_content", article, adId);
            }
		} else if ("click_source".equals(host)) {
			logDetailEvent("click_source");
		}	else if("keywords".equals(host)) {
            try {
                String keywords = uri.getQueryParameter("keyword");
                String index = uri.getQueryParameter("index");
                if (!StringUtils.isEmpty(keywords)) {
                    logDetailEvent("click_keyword_" + index);
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("keyword", keywords);
                    intent.putExtra("from", "content");
                    SpipeItem spipeItem = getArticle();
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
                // A clicked related item is reported only when both the shown group and the
                // clicked group id are positive.
                if(article != null && article.mGroupId > 0 && group_id > 0) {
                    appSettings.reportSubjectClick(article.mGroupId, group_id, item_id, aggr_type);
                }
            } catch (Exception e) {
            }
		} else if(detailHelper != null && detailHelper.isAllowedUri(uri)) {
		    try {
                detailHelper.handleUri(uri);
            } catch (Exception e) {
                Logger.w("DetailActivity", "TTAndroidObj handleUri exception: " + e);
            }
		}
	}

	/**
	 * Logs open_src_url or open_url and hands the link on with the current page as referer, but
	 * only if that page is an http URL.
	 */
	void openExternalUrl(WebView view, String linkUrl, boolean isOriginal) {
        try {  
            if (Logger.debug())
                Logger.d("DetailActivity", view.getUrl() + " " + linkUrl);
            
            boolean openInternal = false;

            if (!openInternal) {
            	if (isOriginal)
            		logDetailEvent("open_src_url");
            	else
            		logDetailEvent("open_url");
                String referer = view.getUrl();
                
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
     * Returns true to stop the WebView loading the URL, false to let it load. Bridge URLs are
     * dispatched, http pages load after their tags are cleared and reading is recorded, about:
     * pages load, and other schemes are normalized and then either blocked or given to another
     * activity.
     */
    boolean shouldOverrideUrl(WebView view, String url) {
        if (StringUtils.isEmpty(url))
            return true;

        if (isDestroyedCompat()) {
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

        if(scheme.equals("bytedance")) {
        	handleBridgeUrl(view, url);
        	return true;
        }

        if (AppUtil.isHttpUrl(url)) {
        	int transformKey = ResourceUtils.getInstance().getIdentifier("id", "webview_client_transform_key");
        	view.setTag(transformKey, null);
        	view.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_transform_key"), null);
        	view.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_support_js"), null);

            recordReadProgress();
    		recordPageInfo(url);
    		
            ArticleViewHolder viewHolder = this.viewHolder;
            if(viewHolder != null) {
                viewHolder.statHelper.onLinkClicked(view, url);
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
            if (scheme.equals("sslocal") || scheme.equals("localsdk")) {
                url = AdsAppBaseActivity.normalizeScheme(url);
            }

            if (appSettings.isInterceptedUrl(url)) {
                return true;
            }

            AppUtil.canStartActivity(this, url);
        } catch (Exception e) {
        }
        return true;
    }

	/**
	 * Passes load errors to the stat helper. A destroyed activity is ignored.
	 */
	void onWebError(WebView view, int errorCode, String description, String failingUrl) {
		if (Logger.debug())
			Logger.v("DetailActivity", "onReceivedError " + errorCode + " " + description);
		
		if (isDestroyedCompat())
			return;
		ArticleViewHolder viewHolder = this.viewHolder;
		if (viewHolder != null) {
			viewHolder.statHelper.onReceiveError(view, errorCode, failingUrl);
		}
	}

    /**
     * Marks the page as loading and tells the stat helper the reference URL: the page itself for
     * local content, the article URL otherwise. The flag passed is the negation of isTransformed.
     */
    void onPageStarted(WebView webView, String s) {
        if (Logger.debug())
            Logger.v("DetailActivity", "onPageStarted " + s + " " + webView.getOriginalUrl());
        ArticleViewHolder viewHolder = this.viewHolder;
        if (viewHolder != null) {
            viewHolder.pageLoaded = false;
            viewHolder.pageUrl = s;
        }                
        if(viewHolder != null && article != null) {
            boolean nightMode = !viewHolder.isTransformed();
            if(s.startsWith("file:///android_asset/article/")) {
                viewHolder.statHelper.onPageStarted(webView, s, nightMode, s);
            } else {
                viewHolder.statHelper.onPageStarted(webView, s, nightMode, article.mArticleUrl);
            }
        }
    }

    /**
     * Marks the local page or any http page as loaded. The local page gets info with the panel.
     * The article's own URL stores its load time twice in the database. Cached info younger than
     * AGE_TIME_LIMIT is embedded directly; otherwise it is requested.
     */
    void onPageFinished(WebView webView, String s) {
    	
    	if (isDestroyedCompat())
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

        
    	if(s.startsWith("file:///android_asset/article/")) {
    		viewHolder.pageLoaded = true;
    		loadInfo = true;
    		updateWebTc = true;
    	} else if(AppUtil.isHttpUrl(s)){
        	viewHolder.pageLoaded = true;
            if(article.isWebType()) {
                String origUrl = webView.getOriginalUrl();
                // The finished URL is compared after normalization, so added display parameters do
                // not break the match.
                origUrl = normalizeUrl(s);
                if(origUrl != null && origUrl.equals(article.mArticleUrl)) {
                	loadInfo = true;
                	long time = System.currentTimeMillis();
                	
                	article.mWebTcLoadTime = time;
                	article.mWebTypeLoadTime = time;
                	feedLoader.saveLoadTime(article.mGroupId, article.mItemId, time, true);
                	feedLoader.saveLoadTime(article.mGroupId, article.mItemId, time, false);
                }
            }

        }
    	viewHolder.statHelper.onPageFinished(webView, s);

		if(updateWebTc || loadInfo) {
			// reuse cached article info while it is still fresh
			ItemDetail articleInfo = articleCache.get(article.mGroupId);
			long checkTime = System.currentTimeMillis();

			if (articleInfo != null && checkTime - articleInfo.timestamp < AGE_TIME_LIMIT) {
				embedContextInfo(viewHolder, articleInfo, updateWebTc);
			} else {
				loadArticleInfo(article);
			}
		}
		String querystringCurrent = normalizeUrl(s); 
		if(!StringUtils.isEmpty(querystringCurrent)){
			if (currentMonitor != null && currentMonitor.getItems().isEmpty()) {
				mUiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						normalizeUrl("");
					}
				}, 1000L);
			}
		}
    }

	/**
	 * Reports in-page navigation to the stat helper only for ad pages with a known article.
	 */
	void onPageUpdate(WebView view, String url, boolean change, boolean pageLoaded) {
		if (isDestroyedCompat())
			return;
		if (view == null)
			return;
		ArticleViewHolder viewHolder = this.viewHolder;
		if (viewHolder == null)
			return;

        if(article == null || openAdId <= 0)
        	return;
        
        viewHolder.statHelper.onUrlLoading(view, url, change);

	}

	/**
	 * Returns the prefetched page when it matches the requested URL ignoring the fragment, so
	 * display parameters do not stop the caching client from serving it.
	 */
	FetchResult getCachedItem(String url) {
		FetchResult cachedItem = this.cachedFetchResult;
		if (url == null || cachedItem == null || cachedItem.url == null)
			return null;
		if (AppUtil.isSameUrlIgnoringFragment(url, cachedItem.url))
			return cachedItem;
		return null;
	}

	/**
	 * Shows progress and cancels any pending hide (message 14). The clip level is progress times
	 * 100, so 45 percent gives 4500 of 10000. The refresh icon switches to cancel.
	 */
	void setLoadProgress(int progress) {
		htmlProgressBar.setProgress(progress);
		mProgressClip.setLevel(progress * 100);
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

	/**
	 * Fades out the progress views, resets the clip level and restores the refresh icon.
	 */
	void showRefreshButton() {
		if (isDestroyedCompat())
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
		mUiHandler.removeMessages(14);
		// A newer request replaces a pending hide, so the bar hides 500 ms after the last one.
		mUiHandler.sendEmptyMessageDelayed(14, 500L);
	}

	/**
	 * Only progress from the holder's own WebView counts. At 100 the bar hides after a delay.
	 */
	void onProgressChanged(WebView view, int newProgress) {
		if (isDestroyedCompat())
			return;
		ArticleViewHolder viewHolder = this.viewHolder;
		if (viewHolder != null && viewHolder.webView == view) {
			if (newProgress >= 100) {
				scheduleRefreshReset();
			} else {
				setLoadProgress(newProgress);
			}
		}
	}
	
	/**
	 * Only one custom view is shown at a time. A second request is hidden at once through its own
	 * callback. Disallowed HTML video ignores the request.
	 */
	void showCustomView(View view, WebChromeClient.CustomViewCallback callback)
	{
		try {
			if (!mCustomViewAllowed)
				return;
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

	/**
	 * Removes the fullscreen view and tells the WebView it was hidden. Without a view it only
	 * drops the stored callback.
	 */
	void hideCustomView() {
		if (mCustomView == null) {
			mCustomViewCallback = null;
			return;
		}
		try {
			mFullscreenFrame.setVisibility(View.GONE);
			mFullscreenFrame.removeView(mCustomView);
			mCustomView = null;

			mCustomViewCallback.onCustomViewHidden();
        } catch (Throwable e) {
            Logger.e("DetailActivity",  "exception in : client_onHideCustomView : " + e.toString());
        }
    }

    // -1: nothing more to load, 2: more comments, 1: more replies
    int getCommentStatus(ArticleViewHolder viewHolder) {
        int result = -1;
        // Nothing is offered while recent or hot comments are already loading. Recent comments are
        // offered before hot ones.
        if (viewHolder == null || viewHolder.commentData == null
                || viewHolder.commentData.sectionLoading[2]
                || viewHolder.commentData.sectionLoading[1])
            return result;

        if (viewHolder != null && viewHolder.commentData != null) {
            if (viewHolder.commentData.recentSection != null && viewHolder.commentData.recentSection.hasMore) {
                result = 2;
            } else if (viewHolder.commentData.hotSection != null && viewHolder.commentData.hotSection.hasMore) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * The action helper may consume a message first. 1003 marks success and falls through to 1004,
     * which delivers a comment page. 10001 and 10002 show report results.
     */
    public void handleMsg(Message msg) {
        if (!isViewValid()) {
            return;
        }

        if(articleController!=null&&articleController.handleMessage(msg))
            return;
        final boolean nightMode = appSettings.isNightMode();
        boolean success = false;

        final ArticleViewHolder viewHolder = this.viewHolder;
        switch (msg.what) {
            case 14:
                showRefreshButton();
                break;
			case 1003:
				success = true;
				// falls through
			case 1004:
				if (msg.obj instanceof CommentParams) {
					onCommentLoaded((CommentParams) msg.obj, success);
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
            case WHAT_BLOCK_NETWORK_LOADS:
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

    /**
     * Type 0 is the feed hint, type 1 the detail hint, and other values show nothing. Enabling
     * turns interactive features on, loads comments and scrolls to them.
     */
    private void showCommentHint(int type) {
        int baseId = 0;
        switch (type) {
        case 0:
            baseId = ResourceUtils.getInstance().getId("string", "hint_interactive_feed_comment");
            break;
        case 1:
            baseId = ResourceUtils.getInstance().getId("string", "hint_interactive_detail_comment");
            break;
        default:
            break;
        }
        if (baseId == 0) {
            return;
        }
        AlertDialog.Builder themedAlert = appSettings.createDialogBuilder(this);
        themedAlert.setTitle(ResourceUtils.getInstance().getId("string", "tip"));
        themedAlert.setMessage(baseId);
        themedAlert.setNegativeButton(ResourceUtils.getInstance().getId("string", "disable"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isViewValid()) {
                            return;
                        }
                        dialog.dismiss();
                    }
                });
        themedAlert.setPositiveButton(ResourceUtils.getInstance().getId("string", "enable"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isViewValid()) {
                            return;
                        }
                        dialog.dismiss();

                        appSettings.setInteractiveEnabled(appContext, Boolean.TRUE);
                        loadComments();
                        scrollToCommentPosition(true, 4, false);
                    }
                });
        themedAlert.setCancelable(true);
        themedAlert.show();
    }

    /**
     * Mode 1 targets the first comment, mode 2 the hot-comment header, and mode 4 positions after
     * one header. Natant articles switch to mode 2 when checkNatant is set. For example, with 2
     * headers and the hot header at 3, mode 2 selects row 5.
     */
    private void scrollToCommentPosition(boolean smooth, int what, boolean checkNatant) {
        if (isDestroyedCompat()) {
            return;
        }
        ArticleViewHolder viewHolder = this.viewHolder;
        if (viewHolder == null) {
            return;
        }

        int headerCount = viewHolder.listView.getHeaderViewsCount();
        int pos = 0;
        Article article = getArticle();
        if (article != null && article.isNatant() && checkNatant) {
            what = 2;
        }
        switch (what) {
        case 1:
            pos = viewHolder.adapter.getFirstCommentPosition();
            break;
        case 2:
            pos = viewHolder.adapter.getHotHeaderPosition();
            break;
        case 4:
            headerCount = 1;
            break;
        default:
            break;
        }
        try {
            viewHolder.adapter.notifyDataSetChanged();
            viewHolder.listView.setSelection(headerCount + pos);
        } catch (Exception e) {
        }
        if (viewHolder.adapter.selectable2) {
            viewHolder.adapter.selectable2 = false;
        }

        if (smooth) {
            viewHolder.scrollView.scrollToComments();
        } else {
            updateScrollState();
        }
    }

    /**
     * Once per holder, when comments become visible, cached comment data is bound into an adapter
     * that still has none.
     */
    void updateScrollState() {
        if (isDestroyedCompat()) {
            return;
        }
        ArticleViewHolder viewHolder = this.viewHolder;
        if (viewHolder == null) {
            return;
        }

        if (viewHolder.adapter.selectable2) {
            viewHolder.adapter.selectable2 = false;
        }

        if (viewHolder.scrollView.getVisibility() == View.VISIBLE &&
                viewHolder.scrollView.isCommentsVisible() &&
                !viewHolder.hasBoundComments) {
            viewHolder.hasBoundComments = true;

            if (viewHolder.adapter.hasNoComments() && viewHolder.commentData != null) {
                bindCommentData(viewHolder, viewHolder.commentData);
            }
        }
    }

    /**
     * Logs a show event with the ad's log extra and fires its track URLs. Invalid or null ads are
     * ignored.
     */
    private void showAd(ArticleAd ad) {
        if (ad == null || !ad.isValid()) {
            return;
        }

        JSONObject logParams = null;
        try {
            logParams = new JSONObject();
            logParams.put("log_extra", ad.logExtra);
        } catch (Exception e) {
            logParams = null;
        }
        EventLogger.onEvent(appContext, "detail_ad", "show", ad.adId, 0L, logParams);
        AppUtil.sendTrackUrls(ad.trackUrls, appContext);

    }

    private void bindItemDetail(ItemDetail itemDetail) {
    }

    /**
     * Once per holder, when the ad block's top lies between 0 and the scroll view's bottom on
     * screen, all five ad slots are reported.
     */
    private void trackVisibleAds(ArticleViewHolder viewHolder) {
        if (viewHolder == null) {
            return;
        }
        if (viewHolder.hasShownAd) {
            return;
        }
        if (viewHolder.articleView == null || viewHolder.articleView.detailInfo == null || !viewHolder.articleView.hasAdContent()) {
            return;
        }

        // 判断ad是否在可视范围
        int[] position = new int[2];
        viewHolder.scrollView.getLocationOnScreen(position);
        final int viewBottom = position[1] + viewHolder.scrollView.getHeight();
        viewHolder.articleView.adLayout.getLocationOnScreen(position);
        int top = position[1];
        if (top < 0 || top > viewBottom) {
            return;
        }

        // 在有效范围内，尝试显示广告
        showAd(viewHolder.articleView.detailInfo.imageTextItem);
        showAd(viewHolder.articleView.detailInfo.textItem);
        showAd(viewHolder.articleView.detailInfo.imageGroupItem);
        showAd(viewHolder.articleView.detailInfo.adItem);
        showAd(viewHolder.articleView.detailInfo.appAd);

        viewHolder.hasShownAd = true;
    }

    /**
     * Once per holder, when the comment entry header is within the scroll view on screen and the
     * detail marks isSelectedAll, the visible state is recorded.
     */
    private void trackCommentEntryVisible(ArticleViewHolder viewHolder) {
        if (viewHolder == null) {
            return;
        }
        if (viewHolder.hasShownFooter) {
            return;
        }
        if (viewHolder.articleView == null || viewHolder.articleView.detailInfo == null || !viewHolder.articleView.detailInfo.isSelectedAll || viewHolder.articleView.headerView == null) {
            return;
        }

        // 判断评论入口是否在可视范围
        int[] position = new int[2];
        viewHolder.scrollView.getLocationOnScreen(position);
        final int top = position[1];
        final int viewBottom = top + viewHolder.scrollView.getHeight();
        viewHolder.articleView.headerView.getLocationOnScreen(position);
        int entryTop = position[1];
        if (entryTop < top || entryTop > viewBottom) {
            return;
        }

        bindItemDetail(viewHolder.articleView.detailInfo);
        viewHolder.hasShownFooter = true;
    }

    /**
     * Disables over-scroll for natant articles. It works on the field viewHolder, not on the
     * parameter.
     */
    private void updateScrollOverState(ArticleViewHolder viewHolder, Article article) {
        if (this.viewHolder == null) return;
        this.viewHolder.scrollView.setDisableScrollOver(article != null && article.isNatant());
    }

    /**
     * Switches tracking to the given page: the matching tracker is paused and the current one
     * resumed. An existing entry only has its deepest-scroll mark reset; a new one gets the next
     * insertion index.
     */
    private void recordPageInfo(String urlParam) {
        String url = normalizeUrl(urlParam);
        if (url == null) {
            return;
        }

        pauseMonitor(ensureMonitorKey(url));

        if (currentMonitor != null) {
            currentMonitor.onResume();
        }

        PageScrollInfo info = pageInfos.get(url);
        if (info != null) {
            info.maxScrollHeight = 0;
            return;
        }
        info = new PageScrollInfo();
        info.url = url;
        info.lastScrollY = pageInfos.size();
        pageInfos.put(url, info);
    }

    public String normalizeUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        int hashPos = url.indexOf('#');
        if (hashPos > 0) {
            int tfPos = url.indexOf("tt_font=", hashPos);
            if (tfPos == hashPos + 1) {
                url = url.substring(0, hashPos);
            } else if (tfPos > hashPos) {
                tfPos = url.indexOf("&tt_font=", hashPos);
                if (tfPos > hashPos) {
                    url = url.substring(0, tfPos);
                }
            }
        }
        if (url.startsWith("file:///android_asset/article/")) {
            int tokenPos = url.indexOf("&token=");
            if (tokenPos > 0) {
                url = url.substring(0, tokenPos);
            }
        }

        return url;

    }

    /**
     * Returns the stats for the WebView's current page, creating an entry when it is missing. It
     * returns null without a page or on about:blank.
     */
    private PageScrollInfo getCurrentPageInfo() {
        String url = getWebViewUrl();
        if (url == null) {
            return null;
        }

        PageScrollInfo info = pageInfos.get(url);
        if (info == null) {
            info = new PageScrollInfo();
            info.url = url;
            info.lastScrollY = pageInfos.size();
            pageInfos.put(url, info);
        }
        return info;
    }

    public long getOpenAdId() {
        return openAdId;
    }

    /**
     * Sets up the title-bar menu and bottom bar by display type. 0 shows everything; 1 hides the
     * view-comment action; 2 opens a full popup menu and hides the bar; 3 offers copy link and
     * browser and hides the bar. The mode is then logged once.
     */
    public void updateTitleBar() {
        Article a = getArticle();
        if (a == null) {
            return;
        }
        boolean nightMode = appSettings.isNightMode();

        moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, NightModeManager.resolveColorId(getTitleIconRes(), nightMode), 0);
        moreButton.setVisibility(View.VISIBLE);

        switch (getArticleDisplayType()) {
        case 0:
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreferences();
                }
            });

            commentBar.setVisibility(View.VISIBLE);
            favorIcon.setVisibility(View.VISIBLE);
            writeCommentLayout.setVisibility(View.VISIBLE);
            actionShare.setVisibility(View.VISIBLE);
            reportLayout.setVisibility(View.VISIBLE);
            repostLayout.setVisibility(View.VISIBLE);
            break;
        case 1:
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreferences();
                }
            });
            commentBar.setVisibility(View.VISIBLE);
            favorIcon.setVisibility(View.VISIBLE);
            writeCommentLayout.setVisibility(View.VISIBLE);
            actionShare.setVisibility(View.GONE);
            reportLayout.setVisibility(View.VISIBLE);
            repostLayout.setVisibility(View.VISIBLE);
            break;
        case 2:
            moreButton.setOnClickListener(new View.OnClickListener()
              {
              final SpipeItem item = a;
              final DetailActivity outer = DetailActivity.this;

              @TargetApi(11)
              public void onClick(View view)
              {
                try
                {
                  // The menu is rebuilt on each click, and the favor and dislike items are
                  // replaced with labels that match the current state.
                  this.outer.moreMenu = new PopupMenu(this.outer.appContext, this.outer.moreButton);
                  this.outer.moreMenu.getMenuInflater().inflate(ResourceUtils.getInstance().getIdentifier("menu", "menu_detail"), this.outer.moreMenu.getMenu());
                  this.outer.moreMenu.getMenu().setGroupVisible(ResourceUtils.getInstance().getIdentifier("id", "group_invisible"), true);
                  this.outer.moreMenu.getMenu().removeItem(ResourceUtils.getInstance().getIdentifier("id", "menu_favor"));
                  this.outer.moreMenu.getMenu().add(ResourceUtils.getInstance().getIdentifier("id", "group_invisible"), ResourceUtils.getInstance().getIdentifier("id", "menu_favor"), 1, this.item.mUserRepin ? ResourceUtils.getInstance().getIdentifier("string", "detail_menu_unfavor") : ResourceUtils.getInstance().getIdentifier("string", "detail_menu_favor"));
                  this.outer.moreMenu.getMenu().removeItem(ResourceUtils.getInstance().getIdentifier("id", "menu_dislike"));
                  this.outer.moreMenu.getMenu().add(ResourceUtils.getInstance().getIdentifier("id", "group_invisible"), ResourceUtils.getInstance().getIdentifier("id", "menu_dislike"), 4, this.item.mUserDislike ? ResourceUtils.getInstance().getIdentifier("string", "detail_menu_undislike") : ResourceUtils.getInstance().getIdentifier("string", "detail_menu_dislike"));

                  this.outer.moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                  {
                    public boolean onMenuItemClick(MenuItem menuItem) {
            			int id=menuItem.getItemId();
			
            			if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_favor"))
            				outer.handleFavorClick(null);
            			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_share"))
            				outer.onActionShare();
            			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_setting"))
            				outer.showPreferences();
            			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_dislike"))
            			{if(outer.articleController!=null)outer.articleController.toggleDislike();}
            			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_report"))
            				outer.reportArticle();
			
            			return true;
            		}
                    });
                  this.outer.moreMenu.show();
                } catch (Throwable ignored) {
                }
              }
            });
            commentBar.setVisibility(View.GONE);
            break;
        case 3:
            moreButton.setOnClickListener(new View.OnClickListener()
              {
              final DetailActivity outer = DetailActivity.this;

              @TargetApi(11)
              public void onClick(View view)
              {
                try
                {
                  this.outer.moreMenu = new PopupMenu(this.outer.appContext, this.outer.moreButton);
                  this.outer.moreMenu.getMenuInflater().inflate(ResourceUtils.getInstance().getIdentifier("menu", "menu_detail"), this.outer.moreMenu.getMenu());
                  this.outer.moreMenu.getMenu().setGroupVisible(ResourceUtils.getInstance().getIdentifier("id", "group_lite"), true);
                  this.outer.moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                  {
            		public boolean onMenuItemClick(MenuItem menuItem) {
            			int id=menuItem.getItemId();
			
            			// The link is the display URL, then the source URL, then the article URL.
            			String url=outer.getDisplayUrl(outer.getArticle());
			
            			if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_copylink"))
            				outer.copyLink(url);
            			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_browser"))
            				outer.openInBrowser(url);
			
			
            			return true;
            		}
            	});
                  this.outer.moreMenu.show();
                } catch (Exception ignored) {
                }
              }
            });
            commentBar.setVisibility(View.GONE);
            break;
        default:
            break;
        }
        updateDisplayMode();
    }

    /**
     * Types 0 and 1 use the settings icon, 2 and 3 the more icon, and other types 0.
     */
    private int getTitleIconRes() {
        switch (getArticleDisplayType()) {
        case 0:
            // fall through
        case 1:
            return ResourceUtils.getInstance().getId("drawable", "btn_detail_title_settings");
        case 2:
            // fall through
        case 3:
            return ResourceUtils.getInstance().getId("drawable", "btn_more_title_detail");
        default:
            return 0;
        }
    }

    /**
     * Types 0 and 1 show the favorite state on the favor icon. The comment count shows only when
     * positive, and writing is disabled for banned comments.
     */
    public void updateCommentState() {
        SpipeItem item = getArticle();
        if (item == null) {
            return;
        }

        switch (getArticleDisplayType()) {
        case 0:
            // fall through
        case 1:
            favorIcon.setSelected(item.mUserRepin);
            break;
        default:
            break;
        }

        int commentCount = item.mCommentCount;
        boolean commentEnabled = !item.mBanComment;
        if (commentCount > 0) {
            actionCommentCount.setVisibility(View.VISIBLE);
            actionCommentCount.setText(String.valueOf(commentCount));
        } else {
            actionCommentCount.setVisibility(View.INVISIBLE);
        }

        writeCommentLayout.setEnabled(commentEnabled);
    }

    private void openInBrowser(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the URL and confirms with a toast. Empty URLs are ignored.
     */
    final void copyLink(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        ClipboardUtils.copyText(this, "", url);
        showScreenOrientation(ResourceUtils.getInstance().getId("string", "toast_copylink_success"));
    }

    /**
     * Hides any open comment editor and the bottom bar.
     */
    public void hideCommentBar() {
        if (articleController != null) {
            articleController.hideCommentDialog();
        }
        commentBar.setVisibility(View.GONE);
    }

    public int getBottomBarHeight() {
        return commentBar != null && commentBar.getVisibility() == View.VISIBLE ? commentBar.getHeight() : 0;
    }

    public int getTitleBarHeight() {
        int height = 0;
        if (customTopBar != null && customTopBar.getVisibility() == View.VISIBLE) {
            height = customTopBar.getHeight();
        } else if (topBar != null) {
            height = topBar.getVisibility() == View.VISIBLE ? topBar.getHeight() : 0;
        }
        return height;
    }

    public int getStatusBarHeight() {
        return ToastUtils.getStatusBarHeight(appContext);
    }

    // Height left for the content between the status bar, the title bar and the bottom bar.
    public int getContentHeight() {
        return mScreenHeight - getStatusBarHeight() - getTitleBarHeight() - getBottomBarHeight();
    }

    /**
     * Content height scaled by the WebView zoom. For example, 2000 at scale 1.5 gives 3000 px. It
     * is 0 without a WebView.
     */
    public int getWebContentHeight() {
        if (viewHolder != null && viewHolder.webView != null) {
            return (int) (WebViewUtils.getScale(viewHolder.webView) * viewHolder.webView.getContentHeight());
        }
        return 0;
    }

    /**
     * Two events are logged, then the report page opens through articleController.
     */
    public void reportArticle() {

        if (getArticle() == null) {
            return;
        }

        logDetailEvent("report_button");
        logDetailEvent("report");
        articleController.openReport(getArticle(), null);
    }

    /**
     * Logs the display mode once per activity. Type 1 logs no_comments_mode, 2 hide_mode, 3
     * simple_mode, and 0 nothing.
     */
    public void updateDisplayMode() {
        Article article = this.getArticle();
        if (footerShown) {
            return;
        }

        footerShown = true;
        String adTag = "";
        switch (article.getDisplayType()) {
        case 1:
            adTag = "no_comments_mode";
            break;
        case 2:
            adTag = "hide_mode";
            break;
        case 3:
            adTag = "simple_mode";
            break;
        default:
            break;
        }
        if (StringUtils.isEmpty(adTag)) {
            return;
        }
        logItemEvent(adTag, article);
    }

    /**
     * Toggles favorite, updates the bar, shows a popup and changes the repin count, which stays at
     * 0 or above. Favoriting uses action 4 and shares to logged-in platforms when that setting is
     * on, else records the favorite locally. Unfavoriting uses action 5.
     */
    public void handleFavorClick(View v) {
        Article a = this.article;
        if (a == null) {
            return;
        }
        long adId = openAdId;
        a.mUserRepin = !a.mUserRepin;
        logItemEvent(a.mUserRepin ? "favorite_button" : "unfavorite_button", a);
        this.bindArticle(a);

        boolean nightMode = appSettings.isNightMode();
        int action;
        if (a.mUserRepin) {
            showCommentPopup(NightModeManager.resolveColorId(ResourceUtils.getInstance().getId("drawable", "doneicon_popup_textpage"), nightMode),
                    ResourceUtils.getInstance().getId("string", "toast_favor"));
            a.mRepinCount++;
            action = 4;
        } else {
            showCommentPopup(0, ResourceUtils.getInstance().getId("string", "toast_unfavor"));
            a.mRepinCount--;
            if (a.mRepinCount < 0) {
                a.mRepinCount = 0;
            }
            action = 5;
        }
        appSettings.setLastFavorTime(System.currentTimeMillis());

        List targetAccountsList = this.account.getLoggedInPlatforms();
        if (a.mUserRepin) {
            if (appSettings.isShareWhenFavor() && !targetAccountsList.isEmpty()) diggBuryHelper.sendAction(action, a, adId, targetAccountsList);
            else {
                diggBuryHelper.sendAction(action, a, adId);
                favorStats.favorItem(a, adId);
            }
        } else {
            diggBuryHelper.sendAction(action, a, adId);
        }
    }

    /**
     * Banned articles disable the write button instead of opening the editor.
     */
    void writeComment() {
        logDetailEvent("write_button");
        SpipeItem item = getArticle();
        if (item == null) {
            return;
        }

        if (item.mBanComment) {
            writeCommentLayout.setEnabled(false);

            return;
        }

        if (articleController != null) {
            articleController.showComment("", 0L, true);
            commentCount = 0;
        }

    }

    /**
     * Views and per-page flags for the single detail page. The three methods at the end read
     * WebView tags set by bindWebView, bindContent and shouldOverrideUrl.
     */
    static class ArticleViewHolder {
        public DetailScrollView scrollView;
        public ScrollWebView webView;
        public ListView listView;
        public View footerView;
        public TextView titleView;
        public View loadingView;
        public View commentView;
        public View adView;
        public ProgressBar progressBar;
        public ImageView shareIcon;
        public ArticleDetailHolder articleView;
        public CommentListAdapter adapter;
        public CommentData commentData;
        public StateView stateView;
        public TextView tipView;

        public boolean hasShownTip = false;
        public boolean hasBoundComments = false;
        public boolean webLoaded;
        public boolean pageFinished;
        public String webUrl;
        public WapStatHelper statHelper = new WapStatHelper();

        public int scrollY = 0;

        public boolean hasShownAd = false;
        public boolean hasShownVideo = false;
        public boolean hasSetHeight = false;
        public boolean hasShownFooter = false;

        // Names the other parts of the page use for the views and flags above; bindDetailViews
        // points each alias at the view it stands for.
        public ArticleDetailHolder headerHolder;
        public StateView footerStateView, commentState, commentHeader;
        public View webAltView, altView, retryView, nightModeOverlay, transformMask, contentView, emptyView, errorView;
        public TextView transformLoadingView, transformLoadingText, moreView, footerText;
        public ImageView loadingIcon;
        public ScrollWebView tokenView;
        public String pageUrl;
        public int loadToken = 0;
        public boolean visible, loaded, webActive, transformed, requested, pageLoaded, infoLoaded, loadingMore,
                contentReady, contentBound, commentsLoaded, showBottomOnFirstLayout, enterCommentSent,
                finishCommentSent, commentFinishSent;

        /**
         * Locally bound HTML sets the transform tag TRUE, so only a page loaded from a URL for a
         * web-type article counts.
         */
        public boolean isWebTypeArticle(Article article) {
            if (this.webView.getTag(ResourceUtils.getInstance().getId("id", "webview_transform_key")) == Boolean.TRUE) {
                return false;
            }
            if (article != null && article.isWebType()) {
                return true;
            }
            return false;
        }

        public boolean isTransformed() {
            return (this.webView.getTag(ResourceUtils.getInstance().getId("id", "webview_client_transform_key")) == Boolean.TRUE);
        }

        public boolean isJsSupported() {
            return (this.webView.getTag(ResourceUtils.getInstance().getId("id", "webview_support_js")) == Boolean.TRUE);
        }
    }

    public void applyNightMode(boolean nightMode) {
        appSettings.setNightMode(nightMode);
        tryRefreshTheme();
    }

    /**
     * Maps 1 to "s", 2 to "l", 3 to "xl", and any other value to "m" before applying it.
     */
    public void setFontSize(int size) {
        String tag = "m";
        if (size == 1) {
            tag = "s";
        } else if (size == 2) {
            tag = "l";
        } else if (size == 3) {
            tag = "xl";
        }
        applyFontSize(tag, size);
    }

    /**
     * Returns the display URL, then the source URL, then the article URL. A null article gives an
     * empty string.
     */
    public String getDisplayUrl(Article a) {
        if (a == null) {
            return "";
        }
        String url = "";

        if (!TextUtils.isEmpty(a.mDisplayUrl)) {
            url = a.mDisplayUrl;
        } else if (!TextUtils.isEmpty(a.mSrcUrl)) {
            url = a.mSrcUrl;
        } else {
            url = a.mArticleUrl;
        }
        return url;
    }

    /**
     * Brightness progress is scaled by 1/255 (0.003921569), so 128 becomes about 0.502, and
     * compared with the current brightness to log up or down before it is applied.
     */
    public void showPreferences() {
        logDetailEvent("preferences");
        final DetailMoreTitleDialog dialog = new DetailMoreTitleDialog(this, appSettings,
                new DetailMoreTitleDialog.DetailMoreListener() {
                    @Override
                    public void onNightModeChanged(boolean isNightMode) {
                        applyNightMode(isNightMode);
                        logDetailEvent(isNightMode ? "click_to_night" : "click_to_day");
                    }

                    @Override
                    public void onFontSizeChanged(int size) {
                        setFontSize(size);
                        if (size == 0) {
                            logDetailEvent("font_middle");
                        } else if (size == 1) {
                            logDetailEvent("font_small");
                        } else if (size == 2) {
                            logDetailEvent("font_big");
                        } else if (size == 3) {
                            logDetailEvent("font_ultra_big");
                        }
                    }

                    @Override
                    public void onBrightnessChanged(int progress) {
                        float percetage = Float.valueOf(progress) * 0.003921569F;
                        float curPercentage = BrightnessUtils.getBrightness((Activity) appContext);

                        if (percetage >= curPercentage) {
                            logDetailEvent("intensity_up");
                        } else {
                            logDetailEvent("intensity_down");
                        }
                        BrightnessUtils.setBrightness((Activity) appContext, progress);
                    }
                });

        dialog.getWindow().setLayout(-2, -2);
        dialog.show();
    }

    /**
     * Opens a reply to the chosen comment through refreshContent.
     */
    public void onCountClick(CommentItem item) {
        if (!isViewValid() || item == null) {
            return;
        }
        pendingComment = item;
        refreshContent();
    }

    /** Deletes the reader's own comment on the server, and takes it off the list and the count. */
    public void onDeleteClick(CommentItem item) {
        ArticleViewHolder holder = viewHolder;
        Article art = article;
        if (item == null || holder == null || holder.commentData == null || art == null) {
            return;
        }
        new CommentActionThread(this, null, "delete", item, art).execute();
        // Only the hot and recent lists are searched. Counts stay at 0 or above.
        holder.commentData.hotSection.articles.remove(item);
        holder.commentData.recentSection.articles.remove(item);
        if (holder.commentData.totalCount > 0) {
            holder.commentData.totalCount--;
        }
        if (art.mCommentCount > 0) {
            art.mCommentCount--;
        }
        holder.adapter.notifyDataSetChanged();
        bindArticle(art);
    }

    /**
     * 获取normalized url
     */
    private String getWebViewUrl() {
        if (viewHolder == null || viewHolder.webView == null) {
            return null;
        }

        String url = viewHolder.webView.getOriginalUrl();
        if (StringUtils.isEmpty(url) || url.equals("about:blank")) {
            return null;
        }
        return normalizeUrl(url);
    }

    /**
     * make sure has a valid monitor and is in the controller which manage by lifecycle
     */
    String ensureMonitorKey(String key) {
        if (StringUtils.isEmpty(key)) {
            key = getWebViewUrl();
        } else {
            key = normalizeUrl(key);
        }
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        ImpressionTracker controller = null;
        Article a = getArticle();
        long groupId = a != null ? a.mGroupId : 0;
        String monitorKey = String.valueOf(groupId) + '_' + key;
        Holder holder = monitors.get(monitorKey);
        if (holder == null) {
            holder = new Holder();
            holder.index = monitors.size();
            holder.controller = controller = new ImpressionTracker(String.valueOf(groupId) + '_' + holder.index + '_' + key, 4);
            registerLifeCycleMonitor(controller);
            monitors.put(monitorKey, holder);
        } else {
            controller = holder.controller;
        }
        if (controller == null) {
            return null;
        }

        controller.ensureItems(getPageCount(), 31);

        currentMonitor = controller;
        return monitorKey;
    }

    /**
     * Pauses the tracker stored under exactly this key.
     */
    void pauseMonitor(String key) {
        if (StringUtils.isEmpty(key) || monitors.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Holder> entry : monitors.entrySet()) {
            if (!key.equals(entry.getKey())) {
                continue;
            }

            Holder holder = entry.getValue();

            if (holder != null && holder.index >= 0) {
                ImpressionTracker controller = holder.controller;

                if (controller != null) {
                    controller.onPause();
                }
            }
        }
    }

    /**
     * Reports each tracker's impressions under its name, skipping trackers without a listener.
     */
    void releaseMonitors() {
        for (Map.Entry<String, Holder> entry : monitors.entrySet()) {
            Holder holder = entry.getValue();
            if (holder == null || holder.index < 0) continue;
            ImpressionTracker controller = holder.controller;
            if (controller == null) continue;

            ImpressionListener listener = controller.impressionHelper;
            if (listener == null) continue;

            ImpressionManager.getInstance().reportImpression(listener, controller.name);
        }
    }

    /**
     * The screen index is the scroll offset divided by the visible height. For example, 2500 / 800
     * gives 3. A non-positive height reports nothing.
     */
    void updateReadProgress(int scrollY) {
        this.ensureMonitorKey("");
        ImpressionTracker controller = this.currentMonitor;
        if (controller == null) return;
        int contentHeight = this.getContentHeight();
        if (contentHeight <= 0) return;
        controller.onPositionChanged(scrollY / contentHeight);
    }

    final void updateShareHelper() {
        Article article = getArticle();
        if (shareHelper != null && article != null) {
            shareHelper.setCategoryName(categoryName);
            shareHelper.updateArticle(article, openAdId, true);
        }
    }

    /**
     * Adjusts like counts on both the detail and its Article, keeping them at 0 or above. It then
     * sends action 18 or 19, refreshes the like view and logs the event.
     */
    private void applyLikeState(boolean like) {
        ArticleViewHolder viewHolder = this.viewHolder;
        if (viewHolder == null) {
            return;
        }
        ItemDetail itemDetail = viewHolder.articleView.detailInfo;
        Article detailArticle = viewHolder.articleView.article;
        if (detailArticle == null || itemDetail == null) {
            return;
        }
        if (like) {
            itemDetail.likeCount++;
            detailArticle.mLikeCount++;
            showCommentPopup(NightModeManager.resolveColorId(ResourceUtils.getInstance().getId("drawable", "doneicon_popup_textpage"), appSettings.isNightMode()),
                    ResourceUtils.getInstance().getId("string", "article_detail_like_toast"));

        } else {
            itemDetail.likeCount--;
            detailArticle.mLikeCount--;
            if (itemDetail.likeCount < 0) {
                itemDetail.likeCount = 0;
            }
            if (detailArticle.mLikeCount < 0) {
                detailArticle.mLikeCount = 0;
            }
        }
        detailArticle.mUserLike = like;
        itemDetail.userLiked = like;
        sendFavorAction(detailArticle, openAdId, like);
        viewHolder.articleView.refreshLikeState();
        logDetailEvent(like ? "like" : "like_cancle");
    }

    public SpipeItem ensureToastHelper() {
        return getArticle();
    }

    /**
     * Holds the activity weakly so the WebView does not keep it alive. url is volatile because
     * shouldInterceptRequest reads it off the UI thread.
     */
    static class DetailWebViewClient extends WebViewClient {
        final WeakReference<DetailActivity> activityRef;
        volatile String url;

        public DetailWebViewClient(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            if (Logger.debug()) {
                if (!AppUtil.isHttpUrl(url)) {
                    Logger.d("DetailActivity", "onLoadResource " + url);
                }
            }
            DetailActivity activity = activityRef.get();
            ArticleBridge bridge = activity != null ? activity.detailHelper: null;
            if (bridge != null) {
                try {
                    bridge.handleLegacyUrl(url);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPageStarted(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                return activity.shouldOverrideUrl(view, url);
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onWebError(view, errorCode, description, failingUrl);
            }

        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPageFinished(view, url);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (Logger.debug()) {
                Logger.v("DetailActivity", "doUpdateVisitedHistory " + url + " " + isReload);
            }
            DetailActivity.logWebEvent(view, "updateHistory");
            String orig = view.getOriginalUrl();
            if (orig != null && orig.equals(view.getTag(ResourceUtils.getInstance().getIdentifier(
                    "id", "webview_clear_history_key")))) {
                if (view.canGoBack() || view.canGoForward()) {
                    view.clearHistory();
                }
                view.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_clear_history_key"), null);
                DetailActivity.logWebEvent(view, "updateHistory-clear");
            }
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPageUpdate(view, url, isReload,
                        view.getTag(ResourceUtils.getInstance().getIdentifier("id", "webview_history_key")) != Boolean.TRUE);
            }
            view.setTag(ResourceUtils.getInstance().getIdentifier("id", "webview_history_key"), Boolean.TRUE);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class CachingWebViewClient extends DetailWebViewClient {

        public CachingWebViewClient(DetailActivity activity) {
            super(activity);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            if (!AppUtil.isHttpUrl(url)) {
                return null;
            }
            String pageUrl = this.url;
            boolean root = url.equals(pageUrl);
            if (!root) {
                // very rough check, for extra parameters added in url
                int idx = url.indexOf('#');
                if (idx > 0) {
                    int idx2 = url.indexOf("tt_font=", idx);
                    if (idx2 > idx) {
                        root = url.substring(0, idx2 -1).equals(pageUrl);
                    }
                }
                if (!root) {
                    return null;
                }
            }
            if (Logger.debug()) {
                Logger.d("DetailActivity", "try interceptRequest " + url);
            }
            WebResourceResponse ret = null;
            FetchResult result = null;
            String mime = null;
            String charEncoding = null;
            boolean hit = false;
            final long start = System.currentTimeMillis();
            DetailActivity activity = activityRef != null ? activityRef.get() : null;
            if (result == null && activity != null) {
                result = activity.getCachedItem(url);
            }
            if (result != null && result.statusCode == 200 && result.body != null &&
                    result.body.length > 0) {

                Pair<String, String> contentData = NetworkUtils.parseContentType(result
                        .contentType);
                if (contentData != null) {
                    mime = contentData.first;
                    if (contentData.second != null && Charset.isSupported(contentData.second)) {
                        charEncoding = contentData.second;
                    }
                }
                ret = new WebResourceResponse(mime, charEncoding, new ByteArrayInputStream(result
                        .body));
            }
            if (Logger.debug()) {
                String append;
                if (ret != null) {
                    append = hit ? " hit local cache" : "hit memory cache";
                } else {
                    append = "miss";
                }
                Logger.d("DetailActivity", "interceptRequest take " + (System.currentTimeMillis() - start) + "" +
                        " ms " + url + " " + append);
            }
            return ret;
        }
    }

    static class DetailChromeClient extends SSWebChromeClient {
        final WeakReference<DetailActivity> activityRef;

        public DetailChromeClient(DetailActivity activity) {
            super(activity);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (Logger.debug()) {
                Logger.d("DetailActivity", message + " -- line " + lineNumber);
            }
            try {
                DetailActivity activity = activityRef.get();
                ArticleBridge bridge = activity != null ? activity.detailHelper: null;
                if (bridge != null) {
                    bridge.handleLegacyUrl(message);
                }
            } catch (Exception e) {
                //ignore
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.showCustomView(view, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            DetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.hideCustomView();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            DetailActivity activity = activityRef.get();
            ArticleBridge bridge = activity != null ? activity.detailHelper: null;
            if (bridge != null) {
                bridge.showGeolocationPrompt(origin, callback);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            DetailActivity activity = activityRef.get();
            ArticleBridge bridge = activity != null ? activity.detailHelper: null;
            if (bridge != null) {
                bridge.dismissGeolocationPrompt();
            }
        }
    }

    /**
     * State view whose retry action asks for the next page of recent comments.
     */
    private class RetryStateView extends StateView {
        public RetryStateView(View layout) {
            super(layout);
        }

        @Override
        protected void onRetry() {
            DetailActivity.this.setDisplayMode(2);
        }
    }
}

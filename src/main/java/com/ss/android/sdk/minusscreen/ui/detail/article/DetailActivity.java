package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.ui.view.FullscreenVideoFrame;
import com.ss.android.common.ui.view.SwipeOverlayFrameLayout;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.ReadRecord;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.ImageViewerDialog;
import com.ss.android.sdk.article.base.app.LargeImageLoader;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.FavoriteShareHelper;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.app.comment.CommentsThread;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.FileCacheManager;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.data.FetchResult;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.ShareHelper;
import com.ss.android.sdk.minusscreen.control.action.ItemActionHelper;
import com.ss.android.sdk.minusscreen.control.video.VideoActions;
import com.ss.android.sdk.minusscreen.control.video.VideoController;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.minusscreen.model.detail.ArticleItem;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class DetailActivity extends SSActivity implements ActiveStateHolder, WeakHandler.HandlerCallback,
        com.ss.android.sdk.article.base.app.comment.CommentAdapter.SectionMoreListener,
        com.ss.android.sdk.article.base.app.comment.CommentDialog.CommentSuccessListener,
        ImageListListener, SwipeController, CommentEventListener,
        ImageProvider.ImageLoadListener, ItemActionHelper.ActionCallback,
        com.ss.android.sdk.minusscreen.ui.detail.article.CommentListAdapter.CommentActionListener {
    public ShareHelper articleTracker;
    public static String imageProviderName;
    /**
     * 600000 ms is 10 minutes.
     */
    final long timeoutMillis = 600000L;
    /**
     * 3000 ms is 3 seconds.
     */
    final long refreshIntervalMillis = 3000L;
    long lastActiveTime = 0L;
    ReadRecord readRecord;
    long adId = 0L;
    boolean hasAd;
    boolean swipeBlocked = false;
    long groupId;
    String logPb;
    long groupId2;
    long itemId;
    int aggrType;
    long endTime;
    ArticleItem articleDetail;
    Article article;
    int clickCount = 0;
    int currentPosition;
    String categoryName;
    boolean nightMode = false;
    SwipeOverlayFrameLayout swipeLayout;
    AppData appSettings;
    Resources resources;
    DbHelper feedLoader;
    View rootView;
    View titleBar;
    View bottomBar;
    TextView backButton;
    TextView moreButton;
    View infoTitleBar;
    TextView favorButton;
    TextView infoTitle;
    ProgressBar htmlProgressBar;
    View commentBar;
    View favorIcon;
    ImageView actionFavor;
    View writeCommentLayout;
    TextView actionWriteComment;
    View commentBar2;
    ImageView actionRepost;
    View bottomBar2;
    ImageView actionReport;
    View actionLayout;
    ImageView commentIcon;
    TextView actionCommentCount;
    View detailDivider;
    View toolbarSeparator;
    PopupMenu moreMenu;
    RelativeTimeFormatter menuHelper;
    ImageViewerDialog imageDialog;
    FeedSettings commentPopup;
    ArticleDiggBuryHelper favorHelper;
    FavoriteShareHelper favorStats;
    View emptyView;
    EditText titleEdit;
    ImageView refreshIcon;
    ImageView mRefreshButton;
    ImageView mRefreshAltIcon;
    ClipDrawable mProgressClip;
    private boolean mIsFirstVisit = (true);
    private ArticleViewHolder viewHolder;
    boolean isFirstLoad = true;
    protected boolean jumpComment = false;
    protected String currentUrl = null;
    protected int loadMode = 1;
    protected String extraJson = null;
    long lastItemId = 0;
    protected long lastGroupId = 0;
    protected long mFirstItemId = 0;
    boolean contentShown = false;
    boolean commentShown = false;

    protected boolean isApn = false;
    protected boolean isNoImage = false;
    protected int fontSizeIndex = -1;
    protected String articleUrl = null;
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
    private final WeakHandler mUiHandler = new WeakHandler(this);
    protected SpipeData account;
    protected LayoutInflater layoutInflater;
    protected boolean isTitleBarHidden = false;
    protected CancelSignal imageLoader;
    protected ImageDataHolder imageData;
    ItemActionHelper articleController;
    private AvatarLoader adapterCallback;
    private com.ss.android.sdk.article.base.app.ImageLoader itemCallback;
    private int layoutMode;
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
    final VideoController.Callback videoCallback = new VideoController.Callback() {
        // A completed video either leaves the page or restores the normal detail layout. It never
        // does both.
        public void onVideoComplete(boolean exitPage) {
            if (exitPage) {
                onBackPressed();
            } else {
                restoreAfterVideo();
            }
        }
    };
    private final Map<String, PageScrollInfo> scrollInfoMap = new HashMap<>();
    FileCacheManager downloadHelper;
    LargeImageLoader actionTask;
    int headerHeight;
    int footerHeight;
    int paddingTop;
    int paddingBottom;
    com.ss.android.sdk.article.base.app.ImageLoader firstCallback;
    com.ss.android.sdk.article.base.app.ImageLoader secondCallback;
    DetailWebViewClient webListener;
    DetailChromeClient webChromeClient;
    protected Context appContext;
    String customUserAgent = null;
    int fontSizeLevel;
    int fontSizeOffset = 0;
    float screenDensity;
    private CommentItem mCommentItem = null;
    InfoLRUCache<ItemDetail> articleCache;
    InfoLRUCache<CommentData> commentCache;
    boolean hasInfoLayer;
    int backgroundColor;
    String deletedText = "";
    String deletedText2;
    ArticleBridge detailHelper;
    private int lastProgress;
    AsyncLoader<String, Article, SpipeItem, Void, ArticleItem> articleLoader;
    AsyncLoader.Worker<String, Article, SpipeItem, Void, ArticleItem> articleLoaderCallback =
            new AsyncLoader.Worker<String, Article, SpipeItem, Void, ArticleItem>() {
                public ArticleItem doInBackground(String key, Article article, SpipeItem item) {
                    // The flag is true when the request carried no Article, so the fetch has only
                    // the item to work from.
                    return fetchDetail(item, article == null);
                }

                public void onLoaded(String key, Article article, SpipeItem item, Void param, ArticleItem result) {
                    onDetailLoaded(key, article, result);
                }
            };
    AsyncLoader<String, Article, SpipeItem, Void, ArticleItem> articleTask;
    AsyncLoader.Worker<String, Article, SpipeItem, Void, ArticleItem> articleTaskCallback =
            new AsyncLoader.Worker<String, Article, SpipeItem, Void, ArticleItem>() {
                public ArticleItem doInBackground(String key, Article article, SpipeItem item) {
                    // Same contract as the loader above: the flag tells the query that no Article
                    // was supplied.
                    return queryDetail(item, article == null);
                }

                public void onLoaded(String key, Article article, SpipeItem item, Void param, ArticleItem result) {
                    onDetailFetched(article, item, result);
                }
            };
    AsyncLoader<String, Article, String, Void, ArticleItem> contentLoader;
    AsyncLoader.Worker<String, Article, String, Void, ArticleItem> contentLoaderCallback =
            new AsyncLoader.Worker<String, Article, String, Void, ArticleItem>() {
                public ArticleItem doInBackground(String key, Article article, String url) {
                    return queryDetailByUrl(article, url);
                }

                public void onLoaded(String key, Article article, String url, Void param, ArticleItem result) {
                    rebindContent(article, result);
                }
            };
    AsyncLoader<Long, CommentParams, Void, Void, Boolean> commentLoader;
    AsyncLoader.Worker<Long, CommentParams, Void, Void, Boolean> commentLoaderCallback =
            new AsyncLoader.Worker<Long, CommentParams, Void, Void, Boolean>() {
                public Boolean doInBackground(Long key, CommentParams params, Void extra) {
                    return CommentsThread.execute(appContext, params);
                }

                // Both the request params and the success flag are handed back so the handler can
                // tell which comment request finished.
                public void onLoaded(Long key, CommentParams params, Void extra, Void progress, Boolean success) {
                    onCommentsLoaded(params, success);
                }
            };
    AsyncLoader<String, Article, String, Void, ItemDetail> embedInfoLoader;
    AsyncLoader.Worker<String, Article, String, Void, ItemDetail> embedInfoLoaderCallback =
            new AsyncLoader.Worker<String, Article, String, Void, ItemDetail>() {
                // The request key is the URL itself, so repeated requests for one URL share a key.
                public ItemDetail doInBackground(String url, Article article, String orgSource) {
                    return queryInfo(url, article, orgSource);
                }

                public void onLoaded(String url, Article article, String orgSource, Void extra,
                              ItemDetail itemDetail) {
                    bindItemDetail(itemDetail, article);
                }
            };
    /**
     * Fetches the page at the key URL with gzip accepted. Referer and User-Agent headers are added
     * only when their values are non-empty, so an empty value falls back to the fetcher's
     * defaults.
     */
    AsyncLoader.Worker<String, Long, Void, Void, FetchResult> userLoaderCallback =
            new AsyncLoader.Worker<String, Long, Void, Void, FetchResult>() {
                public FetchResult doInBackground(String key, Long itemId, Void extra) {
                    List<Header> headers = new ArrayList<Header>();
                    headers.add(new BasicHeader("Accept-Encoding", "gzip"));
                    if (!StringUtils.isEmpty(userAgentKey)) headers.add(new BasicHeader("Referer", userAgentKey));
                    if (!StringUtils.isEmpty(customUserAgent)) headers.add(new BasicHeader("User-Agent", customUserAgent));
                    return com.ss.android.sdk.article.base.network.HttpFetcher.fetch(key, 512000, headers);
                }

                public void onLoaded(String key, Long itemId, Void extra, Void progress, FetchResult result) {
                    onWapContentLoaded(key, itemId, result);
                }
            };
    AsyncLoader<String, Long, Void, Void, FetchResult> userLoader;
    int loadState = 0;
    boolean isLoadingComments = false;
    int settingValue;
    private boolean mHasCommentLoaded = false;
    private boolean mCommentEntered = false;
    private boolean mHasImageLoaded = false;
    FetchResult mCachedItem2;
    /**
     * View ids are looked up by resource name on every click because they are not compile-time
     * constants here.
     */
    final View.OnClickListener retryClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == ResourceUtils.getInstance().getIdentifier("id", "retry")) {
                loadDetail();
            } else if (id == ResourceUtils.getInstance().getIdentifier("id", "repost_layout")) {
                trackArticleView();
            }
        }
    };
    private String mGrowthFrom;
    private boolean footerShown = false;
    final Map<String, Holder> monitors = new HashMap<String, Holder>();
    ImpressionTracker currentMonitor;

    public static void launch(Context context, long groupId, long itemId, int aggrType) {
        Intent intent = new Intent(context, DetailActivity.class);
        // This flag sends loadIntentExtras down the id-based path instead of the cached list path.
        intent.putExtra("view_single_id", true);
        intent.putExtra("group_id", groupId);
        intent.putExtra("item_id", itemId);
        intent.putExtra("aggr_type", aggrType);
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // A transition can only be overridden on an Activity, so other contexts get the default
        // animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"), ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = AppData.getInstance();
        settingValue = appSettings.getSettingValue();
        asyncTask = new ItemBinder(this);
        favorHelper = new ArticleDiggBuryHelper(this, appSettings, null, null);
        articleController = new ItemActionHelper(this, ItemType.ARTICLE,
                mUiHandler, favorHelper, "detail");
        articleController.init();
        appContext = this;
        resources = appContext.getResources();
        account = SpipeData.getInstance();
        setContentView(ResourceUtils.getInstance().getIdentifier("layout", "detail_activity"));

        nightMode = false;
        isFirstLoad = true;
        feedLoader = DbHelper.getInstance(this);

        // This runs after appSettings is assigned because loadIntentExtras reads the comment
        // permission, the article map and the card cache through it. On false the method returns
        // before any view is created, so nothing below may assume the layout fields exist.
        if (!loadIntentExtras()) {
            finish();
            return;
        }

        {
            // A true value from the intent wins; otherwise the app-wide no-image setting decides.
            if (!isNoImage) {
                isNoImage = appSettings.isNoImage();
            }
        }
        getIntent();
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // Usable width for detail images and ads is the screen width minus both side margins, e.g.
        // 1080 - 32 - 32 = 1016 px.
        layoutMode = getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getIdentifier("dimen", "detail_image_ad_margin_left"))
                - getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getIdentifier("dimen", "detail_image_ad_margin_right"));
        initViews();
        initViews2();
        bindDetailViews(findViewById(ResourceUtils.getInstance().getIdentifier("id", "detail_page")));

        {
            articleTracker = new ShareHelper(this, 200);
            articleTracker.setSource(categoryName);
        }

        commentBar2.setOnClickListener(retryClickListener);
        // The provider authority is kept in a static field, so it is resolved once per process and
        // reused by later instances.
        if (TextUtils.isEmpty(imageProviderName)) {
            imageProviderName = IntentUtils.getProviderAuthority(this, ImageProvider.class.getName());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any exception while building the menu is swallowed and reported as false, so no menu is
        // shown. When the controller exists the result of super is ignored and the menu is always
        // shown.
        try {
            if (!(articleController == null)) {
                articleController.inflateMenu(menu);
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
            // The menu is forced visible only for a present, non-deleted article; otherwise the
            // result of super stands. An exception hides it.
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
     * Reads every launch parameter and returns false when the page cannot be shown, which makes
     * onCreate finish at once. A null intent or null extras gives false. The "view_single_id" path
     * needs a positive group id. The list path needs a cached article at the stored offset.
     */
    boolean loadIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) return false;
        Bundle extra = intent.getExtras();
        if (extra == null) return false;
        {
            isNoImage = extra.getBoolean("bundle_no_hw_acceleration", false);
        }
        {
            isApn = false;
        }
        extraJson = extra.getString("gd_ext_json");
        categoryName = extra.getString("category");
        boolean viewComments = extra.getBoolean("view_comments", false);
        // A comment jump request is dropped when the settings do not allow viewing comments. The
        // hint is shown and later steps see viewComments as false.
        if (viewComments) {
            boolean loaded = appSettings.canViewComments();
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
            // Mode 0 is the only mode that also carries the previous task's id and intent.
            if (loadMode == 0) {
                fontSizeIndex = extra.getInt("previous_task_id");
                articleUrl = extra.getString("previous_task_intent");
            }
        }

        hasAd = extra.getBoolean("view_single_id", false);
        if (hasAd) {
            groupId2 = extra.getLong("group_id", 0L);
            itemId = extra.getLong("item_id", 0L);
            aggrType = extra.getInt("aggr_type", 0);
            // Only the group id is required here. The item id may be zero, in which case no cached
            // article is looked up and the method still returns true with article null.
            if (groupId2 <= 0L) return false;
            endTime = extra.getLong("from_gid", 0L);
            // On this path groupId comes from the "ad_id" extra, while the list path takes it from
            // the cell's itemId.
            groupId = extra.getLong("ad_id", 0L);
            String itemKey = Article.buildKey(groupId2, itemId);
            // The cache is only consulted with a positive item id, so a key built from a zero item
            // id is never used for lookup.
            if (itemId > 0L) {
                article = appSettings.getArticle(itemKey);
            }
        } else {
            currentPosition = extra.getInt("list_type", 0);
            switch (currentPosition) {
                // Type 1 is a category list, so it needs a category name; once that check passes
                // it falls through to the shared break. Types 2 to 4 need no category, and any
                // other value rejects the launch.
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
            int index = listData.offset;
            // An offset outside the panel list is not an error by itself; article then stays null
            // and the check after this block rejects the launch.
            if (index >= 0 && index < items.size()) {
                CellRef cell = items.get(index);
                if (cell != null && cell.isArticle() && cell.article != null) {
                    groupId = cell.itemId;
                    article = cell.article;
                    groupId2 = article.mGroupId;
                    itemId = article.mItemId;
                    aggrType = article.mAggrType;
                    // The log extra is only kept when the cell carries a positive id in groupId.
                    if (groupId > 0L) {
                        logPb = cell.logExtra;
                    }
                }
                // The comment jump target is only recorded when the jump survived the permission
                // check and an article was found.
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

        public InfoLRUCache(int maxSize, int initialCapacity) {
            // The true argument selects access order, so a get moves an entry to the youngest
            // position and eviction removes the least recently used key.
            super(initialCapacity, 0.75F, true);
            mMaxSize = maxSize;
            // A size of zero or less would evict every entry right after insertion, so it is
            // rejected at construction.
            if (mMaxSize <= 0) {
                throw new IllegalArgumentException("maxSize <= 0");
            }
        }

        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Long, T> entry) {
            // Called after each insert. With mMaxSize 3, a fourth distinct key pushes size to 4
            // and the least recently used entry is dropped.
            return size() > mMaxSize;
        }
    }

    /**
     * Retrying from the error state switches the page back to display mode 2.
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
     * Per-URL scroll record kept in scrollInfoMap; lastScrollY starts at 0 until the first scroll
     * is recorded.
     */
    private static class PageScrollInfo {
        public String url;
        public int screenCount;
        public float percentage;
        public int lastScrollY = 0;
        public int maxScrollHeight;

        @Override
        public String toString() {
            return "url = " + url + ", screencount = " + screenCount + ", precentage = " + percentage + ", maxscrollheight = " + maxScrollHeight;
        }
    }

    /**
     * Pairs an impression tracker with its index for the monitors map, which is keyed by string.
     */
    class Holder {
        int index;
        ImpressionTracker controller;
    }
}

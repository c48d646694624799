package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.ui.view.FullscreenVideoFrame;
import com.ss.android.common.ui.view.SwipeOverlayFrameLayout;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.account.AccountDialogHelper;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.FavoriteShareHelper;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.LargeImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.app.comment.CommentPublisher;
import com.ss.android.sdk.article.base.app.comment.CommentSection;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.action.ArticleActionController;
import com.ss.android.sdk.minusscreen.control.video.VideoActions;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.detail.ArticleDetail;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import java.util.List;
import org.json.JSONObject;

public class DetailActivity extends SSActivity implements ActiveStateHolder, WeakHandler.HandlerCallback,
        CommentSection.SectionMoreListener, CommentPublisher.CommentSuccessListener, ImageListListener, SwipeController,
        CommentEventListener, ImageProvider.ImageLoadListener, ArticleActionController.ActionCallback,
        DetailCommentPanel.CommentActionListener {

    class Holder {
        ImpressionTracker controller;
        int index;
    }

    private class ActionHolder extends StateView {
        public ActionHolder(View result) {
            super(result);
        }

        @Override
        protected void onRetry() {
            // Retrying from the error state reloads with mode 2.
            DetailActivity.this.retryLoad(2);
        }
    }

    /**
     * Scroll position of one page. toString is used only for readable log output.
     */
    private static class PageScrollInfo {
        public float percentage;
        public int maxScrollHeight;
        public int lastScrollY = 0;
        public String url;
        public int screenCount;

        @Override
        public String toString() {
            return "url = " + this.url + ", screencount = " + this.screenCount + ", precentage = " + this.percentage + ", maxscrollheight = "
                    + this.maxScrollHeight;
        }
    }


    final long timeoutMillis = 600000L;// 10 分钟
    long lastActiveTime = 0;

    ArticleItem readRecord;
    long adId = 0;
    boolean hasAd;
    boolean swipeBlocked = false;

    long groupId;
    long groupId2;
    long itemId;
    int aggrType;
    long endTime;
    /**
     * 当前新闻的Article对象
     */
    Article article;

    int clickCount = 0;
    int currentPosition;

    // 左滑布局
    SwipeOverlayFrameLayout swipeLayout;


    // 设置文件
    AppData appSettings;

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
    View commentBar2;
    ImageView actionRepost;
    // 举报
    View bottomBar2;
    ImageView actionReport;
    // 查看评论
    View viewCommentLayout;
    ImageView commentIcon;
    TextView actionCommentCount;

    View detailDivider;

    View toolbarSeparator;


    RelativeTimeFormatter menuHelper;

    FavoriteShareHelper favorStats;

    // 地址栏
    View emptyView;
    EditText titleEdit;
    ImageView closeAllButton;
    ImageView mRefreshButton;
    ImageView mRefreshAltIcon;
    ClipDrawable mProgressClip;
    private boolean mIsFirstVisit = true;
    private ArticleViewHolder viewHolder;

    boolean isFirstLoad = true;

    protected int loadMode = 1;
    protected long mFirstItemId = 0L;
    protected boolean isApn = false;
    protected int fontSizeIndex = -1;
    protected String articleUrl = null;

    private boolean accountResultReceived = false;
    // 返回按钮是否被单击
    private boolean backButtonClicked = false;
    // 关闭全部按钮是否被单击
    private boolean closeButtonClicked = false;
    // 是否使用了返回手势
    private boolean backGestureUsed = false;

    FullscreenVideoFrame mFullscreenFrame;

    boolean mCustomViewAllowed = true;


    // handler stuffs
    // ============================================================
    private final WeakHandler mUiHandler = new WeakHandler(this);

    ArticleActionController articleController;
    private AvatarLoader adapterCallback;
    private com.ss.android.sdk.article.base.app.ImageLoader itemCallback;
    private int layoutMode;
    protected CancelSignal imageLoader;
    protected ImageDataHolder imageDataHolder;
    String userAgentKey;
    private ItemBinder asyncTask;
    private VideoActions mDetailController;


    LargeImageLoader actionTask;


    int headerHeight;
    int footerHeight;
    int paddingTop;
    int paddingBottom;


    com.ss.android.sdk.article.base.app.ImageLoader firstCallback;
    com.ss.android.sdk.article.base.app.ImageLoader secondCallback;
    DetailChromeClient webChromeClient;



    int fontSizeLevel;


    ArticleBridge detailHelper;

    AsyncLoader<String, Article, SpipeItem, Void, ArticleDetail> articleLoader;

    AsyncLoader<String, Article, SpipeItem, Void, ArticleDetail> articleTask;
    AsyncLoader<String, Article, String, Void, ArticleDetail> contentLoader;
    AsyncLoader<Long, CommentParams, Void, Void, Boolean> commentLoader;
    AsyncLoader<String, Article, String, Void, ItemDetail> embedInfoLoader;



    boolean blankPageCheckEnabled = false;

    int exitMode;

    private boolean mHasCommentLoaded = false;
    private boolean mHasImageLoaded = false;

    /**
     * This needs the content view to be set and needs articleController and appSettings assigned,
     * because all three are used without null checks. Each call increments clickCount and rebuilds
     * the helpers and image loaders.
     */
    protected void initViews() {



        swipeBlocked = false;
        articleController.reset();
        favorStats = new FavoriteShareHelper(this, this, appSettings, false);

        menuHelper = new RelativeTimeFormatter(this);



        clickCount++;



        mCustomViewAllowed = appSettings.isCustomViewAllowed();
        final boolean nightMode = appSettings.isNightMode();

        mFullscreenFrame = (FullscreenVideoFrame) findViewById(ResourceUtils.getInstance().getResId("id", "customview_layout"));
        mFullscreenFrame.setListener(new FullscreenVideoFrame.FullscreenListener() {
            @Override
            public void onHideFullscreen() {
                onHideCustomView2();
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
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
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
            public void onClick(View paramAnonymousView) {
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
        // The load_progress view must have a ClipDrawable background, or this cast throws.
        mProgressClip = (ClipDrawable) mRefreshAltIcon.getBackground();



        closeAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                closeButtonClicked = true;
                closePage();
            }
        });



        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                if (viewHolder == null) {
                    return;
                }

                if (mIsFirstVisit) {
                }
            }
        });


        titleEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                showAddressEditor();
            }
        });

        htmlProgressBar = (ProgressBar) findViewById(ResourceUtils.getInstance().getResId("id", "ss_htmlprogessbar"));
        swipeLayout = (SwipeOverlayFrameLayout) findViewById(ResourceUtils.getInstance().getResId("id", "swipe_overlay"));
        swipeLayout.setVisibility(View.VISIBLE);
        swipeLayout.setOnSwipeListener(new SwipeOverlayFrameLayout.OnSwipeListener() {
            // Left swipes are never handled.
            public boolean onSwipeLeft() {
                return false;
            }

            public boolean onSwipeRight() {
                // While swipeBlocked is set, a right swipe is not consumed and nothing closes. A
                // consumed swipe is recorded as a back gesture before closing.
                if (swipeBlocked)
                    return false;
                backGestureUsed = true;
                closePage();
                return true;
            }
        });

        // 下部评论栏
        commentBar = findViewById(ResourceUtils.getInstance().getResId("id", "tool_bar"));
        commentBar.setVisibility(View.GONE);
        detailDivider = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "toolbar_divider"));
        toolbarSeparator = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "toolbar_seperator"));
        actionCommentCount = (TextView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_comment_count"));


        // 收藏
        favorIcon = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "favor_layout"));
        actionFavor = (ImageView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_favor"));
        favorIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {

                handleFavorClick(favorIcon);
                mHasImageLoaded = true;


            }
        });
        // 撰写评论
        writeCommentLayout = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "write_comment_layout"));
        actionWriteComment = (TextView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_write_comment"));
        writeCommentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                writeComment();
            }
        });
        // 查看评论
        viewCommentLayout = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "view_comment_layout"));
        commentIcon = (ImageView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_view_comment"));
        viewCommentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                onActionLike();
            }
        });
        // 举报
        bottomBar2 = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "report_layout"));
        actionReport = (ImageView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_report"));
        bottomBar2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                reportArticle();
            }
        });
        // 转发
        commentBar2 = commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "repost_layout"));
        actionRepost = (ImageView) commentBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_repost"));


        Resources res = getResources();
        int imageSize = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "detail_ad_banner_img_size"));
        int radiusSize = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "detail_ad_banner_img_corner"));
        this.imageLoader = new CancelSignal();
        this.imageDataHolder = new ImageDataHolder(this);
        adapterCallback = new AvatarLoader(ResourceUtils.getInstance().getResId("drawable", "detail_ad_banner_img_bg"), imageLoader, imageDataHolder, imageSize, false, radiusSize, false);
        itemCallback = new com.ss.android.sdk.article.base.app.ImageLoader(this, imageLoader, 4, 8, 2, imageDataHolder, layoutMode, 2000, ResourceUtils.getInstance().getResId("drawable", "clip_progress_listpage"));

        int maxWidth = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "item_image_max_width"));
        int imgHeight = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "item_image_height"));
        int imgWidth = res.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "item_image_width"));
        int margin = res.getDisplayMetrics().widthPixels;
        int padding = res.getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "item_image_total_padding"));
        int adPadding = res.getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "item_ad_total_padding"));
        // Thumbnail width is a third of the screen width minus the total item padding, clamped
        // first up to item_image_width and then down to item_image_max_width, so the maximum wins
        // if the two bounds cross. For example, a 1080 px screen with 60 px padding gives (1080 -
        // 60) / 3 = 340, which stays 340 with bounds 300..400.
        int picWidth = (margin - padding) / 3;
        if (picWidth < imgWidth) {
            picWidth = imgWidth;
        }
        if (picWidth > maxWidth) {
            picWidth = maxWidth;
        }
        headerHeight = picWidth;
        // Height keeps the item_image_width : item_image_height ratio. Multiplying before dividing
        // keeps precision, and the remainder is truncated: 340 * 200 / 300 = 226.
        footerHeight = picWidth * imgHeight / imgWidth;
        // Here margin holds the full screen width, so the ad image size is the screen width minus
        // item_ad_total_padding. The same value is used for both dimensions passed to
        // firstCallback.
        paddingTop = margin - adPadding;
        paddingBottom = paddingTop;
        this.secondCallback = new com.ss.android.sdk.article.base.app.ImageLoader(this, imageLoader, 16, 20, 2, imageDataHolder, headerHeight, footerHeight);
        this.firstCallback = new com.ss.android.sdk.article.base.app.ImageLoader(this, imageLoader, 4, 8, 2, imageDataHolder, paddingTop, paddingBottom, ResourceUtils.getInstance().getResId("drawable", "clip_progress_listpage"));
    }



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

        // A missing tag becomes an empty string, and the string concatenation turns any other tag
        // object into text.
        Object addressBarTag = titleEdit.getTag();
        if (addressBarTag == null) {
            addressBarTag = "";
        }
        String addressBarUrl = "" + addressBarTag;
        addressBarUrlEdit.setText(addressBarUrl);
        addressBarUrlEdit.selectAll();
        // setSelection replaces the selectAll above, leaving the cursor at the end of the address.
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
        // The dialog is pinned to the top of the screen, -1 / -2 are MATCH_PARENT width and
        // WRAP_CONTENT height, and the soft keyboard is forced visible.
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

    public void disableSwipe() {
        if (swipeLayout != null) {
            swipeLayout.setSwipeEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Read progress is recorded before any decision, so it is saved even when the page closes.
        recordReadProgress();
        if (viewHolder != null)
            logWebEvent(viewHolder.webView, "backPressed");

        // backButtonClicked must be cleared on every exit path. It is set only by the title bar
        // back button, and a stale true would make a later hardware back key be logged as a button
        // press.
        if (viewHolder == null || viewHolder.webView == null || !viewHolder.webView.canGoBack()) {
            // 网页无法后退，直接关闭
            this.closePage();
            this.backButtonClicked = false;
            return;
        }

        String url = viewHolder.webView.getUrl();
        // Pages served from the bundled article assets are the article itself, so back closes the
        // activity rather than stepping through history inside them.
        if (url != null && url.startsWith("file:///android_asset/article/")) {
            this.closePage();
            this.backButtonClicked = false;
            return;
        }

        // The view holds at most one step of history here. If that step is an about:blank page at
        // index 0, going back would only show a blank page, so the activity closes instead.
        // Otherwise the article is bound again rather than calling goBack.
        if (blankPageCheckEnabled && !viewHolder.webView.canGoBackOrForward(-2)) {
            WebBackForwardList l = null;
            // copyBackForwardList is guarded, and any exception leaves the list null, which skips
            // the blank-page close and falls through to rebinding.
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

            // A null article rebinds with group id 0.
            bindArticle(viewHolder, article, article != null ? article.mGroupId : 0, groupId, true);

        } else {
            viewHolder.webView.goBack();
            // After stepping back, the transform tag on the web view is cleared, so state for the
            // previous page does not carry over.
            viewHolder.webView.setTag(ResourceUtils.getInstance().getResId("id", "webview_transform_key"), null);
            this.showCloseButton();
        }
        // The scroll view is released on both the rebind and the goBack paths, but not when the
        // page closes.
        viewHolder.scrollView.release();
        // The event name depends on backButtonClicked, so it has to be read before the reset on
        // the next line.
        this.logDetailEvent(this.backButtonClicked ? "page_back_button" : "page_back_key");
        this.backButtonClicked = false;
    }


    static void logWebEvent(WebView webView, String tag) {
        com.ss.android.sdk.article.base.util.AppUtil.logBackForwardList(webView, "DetailActivity", tag);
    }


    private void showCloseButton() {
        // The reveal is delayed by 300 ms and is skipped when the button is already visible.
        if (this.closeAllButton != null && this.closeAllButton.getVisibility() != View.VISIBLE) {
            this.closeAllButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DetailActivity.this.closeAllButton.setVisibility(View.VISIBLE);
                }
            }, 300L);
        }
    }

    void closePage() {
        // Closing is ignored entirely while the video controller reports playback. No event is
        // logged and the close button is not shown.
        if (mDetailController != null && mDetailController.isPlaying()) {
            return;
        }
        this.showCloseButton();
        String eventName;
        // When several flags are set, the logged cause follows this order: swipe gesture, then
        // close-all button, then title back button, then anything else (treated as the back key).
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


        if (this.hasAd) {
            Intent intent = null;
            boolean exit = 0 == loadMode;
            // Finishing the root activity of a task would leave no app screen behind. Outside
            // loadMode 0, the app's launch intent is started with quick_launch after finishing.
            if (this.isTaskRoot() && !exit) {
                intent = IntentUtils.getLaunchIntent(this, getPackageName());
            }

            if (intent != null) {
                this.finish();
                intent.putExtra("quick_launch", true);
                this.startActivity(intent);
            } else {
                boolean found = false;
                // Applies only in loadMode 0 with a positive fontSizeIndex and a non-empty
                // articleUrl. getRecentTasks(2, ...) returns this task first, so index 1 is the
                // previous task. If its id equals fontSizeIndex, articleUrl is parsed as an
                // intent: URI and started.
                if (exit && fontSizeIndex > 0 && !StringUtils.isEmpty(this.articleUrl)) {
                    // 上一个最近任务的 id 与记录的 id 相同时，重新打开记录的 intent
                    try {
                        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RecentTaskInfo> list = activityManager.getRecentTasks(2, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                        ActivityManager.RecentTaskInfo info = null;
                        if (list != null && list.size() > 1) {
                            info = list.get(1);
                        }
                        if (info != null && info.id == fontSizeIndex) {
                            finish();
                            startActivity(Intent.parseUri(articleUrl, Intent.URI_INTENT_SCHEME));
                            found = true;
                        }
                    } catch (Exception e) {

                    }
                }

                if (!found) {
                    // exitMode 0 finishes immediately. Any other value slides the root view out
                    // first.
                    if (this.exitMode == 0) {
                        this.finish();
                    } else {
                        exitWithAnimation();
                    }
                }
            }
        } else {
            // The non-ad path always returns RESULT_OK with an empty intent before finishing, so a
            // caller waiting for a result receives one.
            setResult(RESULT_OK, new Intent());
            if (this.exitMode == 0) {
                this.finish();
                // With exitMode 0 the slide_in_left / slide_out_right pair replaces the default
                // window transition.
                overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_left"), ResourceUtils.getInstance().getResId("anim", "slide_out_right"));
            } else {
                exitWithAnimation();
            }
        }
    }

    private void exitWithAnimation() {
        // mHasCommentLoaded is the guard that stops a second exit animation while one is running.
        // It is cleared only in onAnimationEnd, and it is never cleared if loading the animation
        // throws, since the activity finishes directly then.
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
                        // The activity may already be finishing by another path during the
                        // animation. finish() is then skipped.
                        if (isFinishing())
                            return;
                        try {
                            mHasCommentLoaded = false;
                            finish();
                            // The root view has already slid off screen, so the default window
                            // transition is suppressed.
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
        // Account dialog results are consumed first and are not passed to super.
        // accountResultReceived stays true only until the next onResume clears it, because Android
        // delivers onActivityResult before onResume.
        if (AccountDialogHelper.handleActivityResult(requestCode, resultCode, data)) {
            this.accountResultReceived = true;
            return;
        }
        // Request code 1003 only refreshes the action controller. All other codes go to the chrome
        // client first and then to super.
        if (requestCode == 1003) {
            articleController.refresh();
            return;
        }
        if (webChromeClient != null) {
            webChromeClient.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        if (this.asyncTask != null) {
            this.asyncTask.refresh();
        }
        ArticleViewHolder holder = this.viewHolder;
        if (holder != null) {
            // Message 10011 is cancelled before network loads are unblocked on the web view, so a
            // queued message no longer acts after the activity is visible again.
            this.mUiHandler.removeMessages(10011);
            holder.webView.getSettings().setBlockNetworkLoads(false);
            // The article view is resumed only on later resumes, not on the first one.
            if (!isFirstLoad && holder.articleView != null)
                holder.articleView.resume();
        }
        super.onResume();
        this.userAgentKey = this.appSettings.getUserAgent();
        // This block runs only on the first resume. It logs "enter", logs the apn notice event
        // when isApn is set, binds the web view state and logs the detail visit.
        if (this.isFirstLoad) {
            this.isFirstLoad = false;
            logDetailEvent("enter");
            if (this.isApn) {
                JSONObject json = new JSONObject();
                // A JSON failure is ignored, and the apn event is still sent with whatever fields
                // were put.
                try {
                    json.put("item_id", itemId);
                    json.put("aggr_type", aggrType);
                } catch (Exception e) {
                }
                AppLogManager.onEvent(this, "apn", "notice", null, this.groupId2, 0L, json);
            }
            bindWebViewState();
            logGoDetail(new ArticleItem(groupId2, itemId, aggrType), groupId);
        }

        tryRefreshTheme();

        this.fontSizeLevel = this.appSettings.getFontSize();

        if (articleTask != null) {
            articleTask.refresh();
        }

        if (articleLoader != null) {
            articleLoader.refresh();
        }

        if (contentLoader != null) {
            contentLoader.refresh();
        }

        if (commentLoader != null) {
            commentLoader.refresh();
        }

        if (embedInfoLoader != null) {
            embedInfoLoader.refresh();
        }

        if (actionTask != null) {
            actionTask.resume();
        }
        if (this.secondCallback != null) {
            secondCallback.resume();
        }
        if (this.firstCallback != null) {
            firstCallback.resume();
        }

        if (holder != null) {
            holder.adapter.resume();
            com.ss.android.common.util.WebViewUtils.resumeWebView(holder.webView);
        }
        if (this.itemCallback != null) {
            this.itemCallback.resume();
        }
        Article article = this.article;
        long adId = this.groupId;
        // lastActiveTime, readRecord and adId are set only when an article exists and the holder
        // reports loaded. Otherwise all three are reset to zero or null, so a stale record from an
        // earlier resume never survives. adId takes the value of groupId here.
        if (article != null && holder != null && holder.loaded) {
            this.lastActiveTime = System.currentTimeMillis();
            this.readRecord = new ArticleItem(article.mGroupId, article.mItemId, article.mAggrType);
            this.adId = adId;
        } else {
            this.lastActiveTime = 0;
            this.readRecord = null;
            this.adId = 0;
        }
        if (article != null) {
            this.refreshArticle(article);
        }
        // Any account result has already been seen by this point in the lifecycle, so the flag is
        // reset on every resume.
        this.accountResultReceived = false;
        if (this.adapterCallback != null) {
            this.adapterCallback.resume();
        }
        if (this.detailHelper != null) {
            this.detailHelper.onResume();
        }
    }

}

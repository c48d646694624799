package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.ui.view.SwipeOverlayFrameLayout;
import com.ss.android.common.util.BrightnessUtils;
import com.ss.android.common.util.ClipboardHelper;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ScreenUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.WebViewUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.FavoriteShareHelper;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.WapStatHelper;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.article.base.app.impression.ImpressionListener;
import com.ss.android.sdk.article.base.app.impression.ImpressionManager;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.ShareHelper;
import com.ss.android.sdk.minusscreen.control.action.ArticleController;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class DetailActivity extends SSActivity implements ActiveStateHolder, WeakHandler.HandlerCallback,
        CommentAdapter.SectionMoreListener,
        CommentDialog.CommentSuccessListener,
        ImageListListener, SwipeController, CommentEventListener,
        ImageProvider.ImageLoadListener,
        ArticleController.ActionListener,
        CommentListAdapter.CommentActionListener {

    public ShareHelper articleTracker;

    /**
     * 10 * 60 * 1000 ms = 600000 ms, that is ten minutes.
     */
    final long timeoutMillis = 10 * 60 * 1000;
    long lastActiveTime = 0;
    boolean stateFlag;
    long groupId;
    int currentPosition;

    Article article;

    int clickCount = 0;
    int screenHeight;

    String categoryName;

    SwipeOverlayFrameLayout swipeLayout;

    AppData appSettings;

    Resources res;

    DbHelper feedLoader;

    View topBar;
    View bottomBar;
    TextView titleText;
    TextView moreButton;
    View customTopBar;
    TextView infoText;
    TextView extraText;
    ProgressBar htmlProgressBar;
    View commentBar;
    View favorIcon;
    View writeCommentLayout;
    View commentBar2;
    View bottomBar2;
    View actionShare;
    TextView actionCommentCount;
    PopupMenu popupMenu;
    RelativeTimeFormatter menuHelper;
    ArticleDiggBuryHelper favorHelper;
    FavoriteShareHelper favorStats;

    private ArticleViewHolder viewHolder;

    protected String articleUrl = null;

    protected SpipeData account;

    protected int fontSizeIndex = -1;
    protected String extraParam = null;

    ArticleController articleController;

    private int mScreenHeight = 0;

    private static class PageScrollInfo {
        public String url;
        public int screenCount;
        public int maxScrollHeight;
        public float percentage;
        public int lastScrollY = 0;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("url = ").append(url).append(", ");
            sb.append("screencount = ").append(screenCount).append(", ");
            sb.append("precentage = ").append(percentage).append(", ");
            sb.append("maxscrollheight = ").append(maxScrollHeight);
            return sb.toString();
        }
    }

    /**
     * Keyed by the normalized URL, so font and token variants of a page share one entry.
     */
    private final Map<String, PageScrollInfo> pageInfos = new HashMap<String, PageScrollInfo>();

    protected Context appContext;

    private CommentItem mCachedItem = null;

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
        // Types other than 0 and 1 have no hint string, so no dialog is shown.
        if (baseId == 0) {
            return;
        }
        AlertDialog.Builder themedAlert = appSettings.createAlertDialogBuilder(this);
        themedAlert.setTitle(ResourceUtils.getInstance().getId("string", "tip"));
        themedAlert.setMessage(baseId);
        themedAlert.setNegativeButton(ResourceUtils.getInstance().getId("string", "disable"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can outlive the views. A click after that does nothing, not
                        // even a dismiss.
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

                        // The setting is saved before comments are reloaded so the reload sees it.
                        // The list then jumps to row 1.
                        appSettings.setInteractiveCommentEnabled(appContext, Boolean.TRUE);
                        reloadComments(false);
                        scrollToCommentPosition(true, 4, false);
                    }
                });
        themedAlert.setCancelable(true);
        themedAlert.show();
    }

    private int commentCount;

    private void scrollToCommentPosition(boolean smooth, int what, boolean checkNatant) {
        if (isDestroyed2()) {
            return;
        }
        ArticleViewHolder viewHolder = this.viewHolder;
        if (viewHolder == null) {
            return;
        }

        int headerCount = viewHolder.listView.getHeaderViewsCount();
        int pos = 0;
        Article article = getArticle();
        // A natant article overrides the requested target with the natant position, but only when
        // checkNatant is set.
        if (article != null && article.isNatant() && checkNatant) {
            what = 2;
        }
        switch (what) {
        case 1:
            pos = viewHolder.adapter.getCommentPosition();
            break;
        case 2:
            pos = viewHolder.adapter.getNatantPosition();
            break;
        case 4:
            // Target 4 ignores the real header count and leaves pos at 0, so the list lands on row
            // 1.
            headerCount = 1;
            break;
        default:
            break;
        }
        // Any exception from the adapter refresh or the selection is swallowed, and the scroll
        // handling below still runs.
        try {
            viewHolder.adapter.notifyDataSetChanged();
            viewHolder.listView.setSelection(headerCount + pos);
        } catch (Exception e) {
        }
        if (viewHolder.adapter.selectable2) {
            viewHolder.adapter.selectable2 = false;
        }

        // A smooth request animates to the comments. Otherwise the scroll state is brought up to
        // date straight away.
        if (smooth) {
            viewHolder.scrollView.scrollToComments();
        } else {
            updateScrollState();
        }
    }

    void updateScrollState() {
        if (isDestroyed2()) {
            return;
        }
        ArticleViewHolder viewHolder = this.viewHolder;
        if (viewHolder == null) {
            return;
        }

        if (viewHolder.adapter.selectable2) {
            viewHolder.adapter.selectable2 = false;
        }

        // Comments are bound only once per holder: the first time the scroll view is visible with
        // its comment part on screen.
        if (viewHolder.scrollView.getVisibility() == View.VISIBLE &&
                viewHolder.scrollView.isCommentsVisible() &&
                !viewHolder.hasBoundComments) {
            viewHolder.hasBoundComments = true;

            if (viewHolder.adapter.isLoaded() && viewHolder.commentData != null) {
                updateScrollOverState(viewHolder, viewHolder.commentData);
            }
        }
    }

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
        // Only the ad's top edge is tested. It must not be above the screen top and must not lie
        // below the scroll view's bottom.
        if (top < 0 || top > viewBottom) {
            return;
        }

        // 在有效范围内，尝试显示广告
        showAd(viewHolder.articleView.detailInfo.imageTextItem);
        showAd(viewHolder.articleView.detailInfo.textItem);
        showAd(viewHolder.articleView.detailInfo.imageGroupItem);
        showAd(viewHolder.articleView.detailInfo.adItem);
        showAd(viewHolder.articleView.detailInfo.channel);

        // The flag is set after all five slots have been passed on, so ads are logged once per
        // holder. Null or invalid slots are skipped inside showAd.
        viewHolder.hasShownAd = true;
    }

    private void trackCommentEntryVisible(ArticleViewHolder viewHolder) {
        if (viewHolder == null) {
            return;
        }
        if (viewHolder.hasShownFooter) {
            return;
        }
        if (viewHolder.articleView == null || viewHolder.articleView.detailInfo == null || !viewHolder.articleView.detailInfo.isSelectedAll || viewHolder.articleView.commentEntry == null) {
            return;
        }

        // 判断评论入口是否在可视范围
        int[] position = new int[2];
        viewHolder.scrollView.getLocationOnScreen(position);
        final int top = position[1];
        final int viewBottom = top + viewHolder.scrollView.getHeight();
        viewHolder.articleView.commentEntry.getLocationOnScreen(position);
        int entryTop = position[1];
        // The comment entry's top must fall within the scroll view's vertical span for the footer
        // to count as seen.
        if (entryTop < top || entryTop > viewBottom) {
            return;
        }

        bindItemDetail(viewHolder.articleView.detailInfo);
        viewHolder.hasShownFooter = true;
    }

    private void updateScrollOverState(ArticleViewHolder viewHolder, Article article) {
        if (this.viewHolder == null) return;
        // Scroll-over is disabled for natant articles and enabled otherwise, including when the
        // article is null.
        this.viewHolder.scrollView.setDisableScrollOver(article != null && article.isNatant());
    }

    private void recordPageInfo(String urlParam) {
        String url = normalizeUrl(urlParam);
        if (url == null) {
            return;
        }

        // ensureMonitorKey runs first and points currentMonitor at this URL's tracker. That same
        // tracker is then paused and resumed. If the URL yields no key, pauseMonitor does nothing
        // and currentMonitor keeps its previous tracker.
        pauseMonitor(ensureMonitorKey(url));

        if (currentMonitor != null) {
            currentMonitor.onResume();
        }

        PageScrollInfo info = pageInfos.get(url);
        if (info != null) {
            // A page seen again keeps its entry, but its maximum scroll height starts over from 0.
            info.maxScrollHeight = 0;
            return;
        }
        info = new PageScrollInfo();
        info.url = url;
        // lastScrollY is set to the number of pages already recorded, so the first page gets 0,
        // the next 1, and so on.
        info.lastScrollY = pageInfos.size();
        pageInfos.put(url, info);
    }

    public String normalizeUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // A fragment that starts with tt_font= is dropped whole ("a#tt_font=m" becomes "a"). If
        // tt_font= sits later in the fragment, only the "&tt_font=..." tail is cut
        // ("a#x=1&tt_font=m" becomes "a#x=1"). A '#' at index 0 is left alone.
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
        // Local asset article URLs lose everything from "&token=" on, so the same article maps to
        // one key whatever its token.
        if (url.startsWith("file:///android_asset/article/")) {
            int tokenPos = url.indexOf("&token=");
            if (tokenPos > 0) {
                url = url.substring(0, tokenPos);
            }
        }

        return url;

    }

    /**
     * This creates an entry on first use. It returns null only when the WebView has no usable URL.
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

    public long getGroupId() {
        return groupId;
    }

    public void updateTitleBar() {
        Article a = getArticle();
        if (a == null) {
            return;
        }
        boolean nightMode = appSettings.isNightMode();

        moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, NightModeManager.resolveColorId(getTitleIconRes(), nightMode), 0);
        moreButton.setVisibility(View.VISIBLE);

        // Types 0 and 1 open preferences from the more button and differ only in the share action.
        // Types 2 and 3 turn it into a report button and hide only commentBar, so the other bars
        // keep whatever visibility they had.
        switch (getArticleDisplayType()) {
        case 0:
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreferences();
                }
            });

            commentBar.setVisibility(View.VISIBLE);
            favorIcon.setVisibility(View.GONE);
            writeCommentLayout.setVisibility(View.GONE);
            actionShare.setVisibility(View.VISIBLE);
            bottomBar2.setVisibility(View.VISIBLE);
            commentBar2.setVisibility(View.VISIBLE);
            break;
        case 1:
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreferences();
                }
            });
            commentBar.setVisibility(View.VISIBLE);
            favorIcon.setVisibility(View.GONE);
            writeCommentLayout.setVisibility(View.GONE);
            actionShare.setVisibility(View.GONE);
            bottomBar2.setVisibility(View.VISIBLE);
            commentBar2.setVisibility(View.VISIBLE);
            break;
        case 2:
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportArticle();
                }
            });
            commentBar.setVisibility(View.GONE);
            break;
        case 3:
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportArticle();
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
     * This must stay in step with the cases in updateTitleBar. Unknown types get resource id 0.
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
        // A count of 0 or less hides the number but keeps its space, because it is INVISIBLE
        // rather than GONE.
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
            intent.setAction("android.intent.action.VIEW");
            // A missing browser or a malformed URL is caught here and only printed.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void copyLink(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        ClipboardHelper.copyText(this, "", url);
        showToast(ResourceUtils.getInstance().getId("string", "toast_copylink_success"));
    }

    public void hideCommentBar() {
        if (articleController != null) {
            articleController.hideCommentDialog();
        }
        commentBar.setVisibility(View.GONE);
    }

    public int getBottomBarHeight() {
        // The bottom bar counts only while it is visible. A gone or invisible bar adds 0.
        return commentBar != null && commentBar.getVisibility() == View.VISIBLE ? commentBar.getHeight() : 0;
    }

    public int getTitleBarHeight() {
        int height = 0;
        // A visible custom top bar wins over the regular one. A hidden regular bar counts as 0.
        if (customTopBar != null && customTopBar.getVisibility() == View.VISIBLE) {
            height = customTopBar.getHeight();
        } else if (topBar != null) {
            height = topBar.getVisibility() == View.VISIBLE ? topBar.getHeight() : 0;
        }
        return height;
    }

    public int getStatusBarHeight() {
        return ScreenUtils.getStatusBarHeight(appContext);
    }

    // Height left for the content between the status bar, the title bar and the bottom bar.
    public int getContentHeight() {
        // For example, 1920 - 60 status - 144 title - 120 bottom = 1596. The result is negative
        // when mScreenHeight is still 0.
        return mScreenHeight - getStatusBarHeight() - getTitleBarHeight() - getBottomBarHeight();
    }

    public int getWebContentHeight() {
        if (viewHolder != null && viewHolder.webView != null) {
            // The content height is multiplied by the WebView scale to give pixels: a scale of 2.0
            // and a content height of 3000 gives 6000.
            return (int) (WebViewUtils.getScale(viewHolder.webView) * viewHolder.webView.getContentHeight());
        }
        return 0;
    }

    /**
     * Two events are logged, then reporting goes through the share flow.
     */
    public void reportArticle() {

        if (getArticle() == null) {
            return;
        }

        logDetailEvent("report_button");
        logDetailEvent("report");
        onActionShare();
    }

    public void updateDisplayMode() {
        Article article = this.getArticle();
        // The display-mode event is logged at most once per activity. The flag is set before the
        // empty-tag check, so types without a tag also use up that one chance.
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
        logArticleEvent(adTag, article);
    }

    private boolean footerShown = false;

    public void handleFavorClick(View v) {
        Article a = this.article;
        if (a == null) {
            return;
        }
        long articleGroupId = groupId;
        // The flag is flipped before logging so the event name matches the new state.
        a.mUserRepin = !a.mUserRepin;
        logArticleEvent(a.mUserRepin ? "favorite_button" : "unfavorite_button", a);
        this.bindArticle(a);

        boolean nightMode = appSettings.isNightMode();
        int action;
        if (a.mUserRepin) {
            showCommentPopup(NightModeManager.resolveColorId(ResourceUtils.getInstance().getId("drawable", "doneicon_popup_textpage"), nightMode),
                    ResourceUtils.getInstance().getId("string", "toast_favor"));
            a.mRepinCount++;
            // Action code 4 is sent for favoriting and 5 for unfavoriting.
            action = 4;
        } else {
            showCommentPopup(0, ResourceUtils.getInstance().getId("string", "toast_unfavor"));
            a.mRepinCount--;
            // The count is clamped so that repeated unfavoriting never goes below zero.
            if (a.mRepinCount < 0) {
                a.mRepinCount = 0;
            }
            action = 5;
        }
        appSettings.setLastFavorTime(System.currentTimeMillis());

        List targetAccountsList = this.account.getTargetAccounts();
        if (a.mUserRepin) {
            // A favorite goes to the target accounts only when sync is on and the list is
            // non-empty. Otherwise it is sent plainly and also recorded in favorStats.
            // Unfavoriting always takes the plain send.
            if (appSettings.isFavorSyncEnabled() && !targetAccountsList.isEmpty()) favorHelper.sendAction(action, a, articleGroupId, targetAccountsList);
            else {
                favorHelper.sendAction(action, a, articleGroupId);
                favorStats.favorItem(a, articleGroupId);
            }
        } else {
            favorHelper.sendAction(action, a, articleGroupId);
        }
    }

    void writeComment() {
        logDetailEvent("write_button");
        SpipeItem item = getArticle();
        if (item == null) {
            return;
        }

        // When comments are banned, the entry is disabled and no dialog opens.
        if (item.mBanComment) {
            writeCommentLayout.setEnabled(false);

            return;
        }

        if (articleController != null) {
            articleController.showCommentDialog("", 0L, true);
            // The count is reset only when a dialog was actually requested.
            commentCount = 0;
        }

    }

    private class ActionHolder extends com.ss.android.sdk.article.base.app.StateView {

        public ActionHolder(View root) {
            super(root);
        }

        @Override
        protected void onRetry() {
            setDisplayMode(2);
        }
    }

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

        public boolean isWebTypeArticle(Article article) {
            // The tags are compared by identity, so they must be set to Boolean.TRUE itself for
            // these checks to match. A web-type article counts as web only when not transformed.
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

    public void setFontSize(int size) {
        // 1, 2 and 3 map to s, l and xl. Every other size, including 0, maps to m.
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

    public String getDisplayUrl(Article a) {
        if (a == null) {
            return "";
        }
        String url = "";

        // Fallback order is the display URL, then the source URL, then the article URL, which may
        // itself be null.
        if (!TextUtils.isEmpty(a.mDisplayUrl)) {
            url = a.mDisplayUrl;
        } else if (!TextUtils.isEmpty(a.mSrcUrl)) {
            url = a.mSrcUrl;
        } else {
            url = a.mArticleUrl;
        }
        return url;
    }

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
                        // Multiplying by 1/255 maps the 0..255 slider onto 0..1 so it can be
                        // compared with the current brightness: 255 gives about 1.0, 128 about
                        // 0.502.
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

        // -2 is WRAP_CONTENT in both dimensions.
        dialog.getWindow().setLayout(-2, -2);
        dialog.show();
    }

    public void onCommentItemLoaded(CommentItem item) {
        if (!isViewValid() || item == null) {
            return;
        }
        mCachedItem = item;
        refreshContent();
    }

    public void validateCommentItem(CommentItem item) {
        if (item == null) {
            return;
        }
    }

    /**
     * 获取normalized url
     */
    private String getWebViewUrl() {
        if (viewHolder == null || viewHolder.webView == null) {
            return null;
        }

        String url = viewHolder.webView.getOriginalUrl();
        // A blank page counts as having no URL, so it never gets page or monitor entries.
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
        // Trackers are keyed per article and page. Group 42 with URL u gives key "42_u". With no
        // article the group is 0.
        String monitorKey = String.valueOf(groupId) + '_' + key;
        Holder holder = monitors.get(monitorKey);
        if (holder == null) {
            holder = new Holder();
            // The index is the map size before insertion, so it is never negative. Group 42's
            // first page gets the tracker name "42_0_u".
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

        // This runs on every call, for new and existing trackers alike.
        controller.ensureItems(getImpressionListType(), 31);

        currentMonitor = controller;
        return monitorKey;
    }

    void pauseMonitor(String key) {
        if (StringUtils.isEmpty(key) || monitors.isEmpty()) {
            return;
        }

        // Keys are unique, so at most one entry matches and at most one tracker is paused.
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

    void releaseMonitors() {
        for (Map.Entry<String, Holder> entry : monitors.entrySet()) {
            Holder holder = entry.getValue();
            if (holder == null || holder.index < 0) continue;
            ImpressionTracker controller = holder.controller;
            if (controller == null) continue;

            ImpressionListener listener = controller.impressionHelper;
            if (listener == null) continue;

            // Each tracker's impressions are reported under its own name. Entries stay in the map
            // afterwards.
            ImpressionManager.getInstance().reportImpression(listener, controller.name);
        }
    }

    void updateReadProgress(int scrollY) {
        this.ensureMonitorKey("");
        ImpressionTracker controller = this.currentMonitor;
        if (controller == null) return;
        int contentHeight = this.getContentHeight();
        // A zero or negative height can come out of getContentHeight when the bars are taller than
        // mScreenHeight; returning here also keeps the division from failing.
        if (contentHeight <= 0) return;
        // Integer division turns the scroll offset into a whole-screen index: scrollY 2500 with a
        // content height of 1000 gives 2, and anything under 1000 gives 0.
        controller.onPositionChanged(scrollY / contentHeight);
    }

    final void updateArticleTracker() {
        Article article = getArticle();
        if (articleTracker != null && article != null) {
            articleTracker.setCategoryName(categoryName);
            articleTracker.updateArticle(article, groupId, true);
        }
    }

    class Holder {
        int index;
        ImpressionTracker controller;
    }

    /**
     * Keyed by "groupId_url". The values hold the tracker and its order of creation.
     */
    final Map<String, Holder> monitors = new HashMap<>();
    ImpressionTracker currentMonitor;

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
        // Likes bump both counters. Unlikes decrement them and clamp each at zero.
        if (like) {
            itemDetail.selectedIndex++;
            detailArticle.mLikeCount++;
            showCommentPopup(NightModeManager.resolveColorId(ResourceUtils.getInstance().getId("drawable", "doneicon_popup_textpage"), appSettings.isNightMode()),
                    ResourceUtils.getInstance().getId("string", "article_detail_like_toast"));

        } else {
            itemDetail.selectedIndex--;
            detailArticle.mLikeCount--;
            if (itemDetail.selectedIndex < 0) {
                itemDetail.selectedIndex = 0;
            }
            if (detailArticle.mLikeCount < 0) {
                detailArticle.mLikeCount = 0;
            }
        }
        detailArticle.mUserLike = like;
        itemDetail.hasError = like;
        sendLikeAction(detailArticle, groupId, like);
        viewHolder.articleView.refreshLikeState();
        logDetailEvent(like ? "like" : "like_cancle");
    }

    public SpipeItem ensureToastHelper() {
        return getArticle();
    }

}

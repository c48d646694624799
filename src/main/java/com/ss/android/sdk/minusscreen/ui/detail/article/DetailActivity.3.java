package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.WebFontSizeUtils;
import com.ss.android.common.util.WebViewLoadCompat;
import com.ss.android.common.util.WebViewStateUtils;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.comment.CommentSuccessListener;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.ImageListListener;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.LargeImageLoader;
import com.ss.android.sdk.article.base.app.MenuHelper;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.SwipeController;
import com.ss.android.sdk.article.base.app.WebViewLifecycle;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.minusscreen.ui.detail.article.CommentListAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentSection;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ArticleBridge;
import com.ss.android.sdk.minusscreen.app.ImageProvider;
import com.ss.android.sdk.minusscreen.control.ImpressionTracker;
import com.ss.android.sdk.minusscreen.control.action.ArticleActionController;
import com.ss.android.sdk.minusscreen.control.video.VideoActions;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.detail.ArticleDetail;
import com.ss.android.sdk.minusscreen.model.detail.ArticleInfo;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.stats.event.EventLogger;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯详情页.
 */

public class DetailActivity extends SSActivity implements ActiveStateHolder, WeakHandler.HandlerCallback,
        CommentListAdapter.CommentActionListener, CommentSection.SectionMoreListener, CommentSuccessListener,
        ImageListListener, SwipeController, ImageProvider.ImageLoadListener, ArticleActionController.Callback,
        DetailPageController.Callback {

    private static final String TAG = "DetailActivity";
    public static final String URL_SOURCE_TYPE_ARTICLE = "file:///android_asset/article/";

    // handler messages

    private static final int WHAT_RELEASE_MONITORS = 10011;

    class Holder {
        int index;
        ImpressionTracker controller;
    }

    private static class PageScrollInfo {
        public String url;
        public int screenCount;
        public int maxScrollHeight;
        public float percentage;
        public int lastScrollY = 0;

        @Override
        public String toString() {
            return "url = " + url + ", screencount = " + screenCount
                    + ", precentage = " + percentage + ", maxscrollheight = " + maxScrollHeight;
        }
    }

    long lastActiveTime = 0L;
    ArticleItem readRecord;
    long adId = 0L;
    boolean hasAd;
    long groupId;
    String logPb;
    long endTime;
    Article article;
    int clickCount = 0;
    int currentPosition;
    String categoryName;
    boolean nightMode = false;
    AppData appSettings;
    Resources resources;
    View rootView;
    View titleBar;
    View bottomBar;
    TextView backButton;
    TextView moreButton;
    View infoTitleBar;
    TextView favorButton;
    TextView infoTitle;
    View toolbar;
    ImageView actionFavor;
    TextView actionWriteComment;
    View actionRepostLayout;
    ImageView actionRepost;
    View actionReportLayout;
    ImageView actionReport;
    ImageView commentIcon;
    TextView actionCommentCount;
    View detailDivider;
    View toolbarSeparator;
    PopupMenu popupMenu;
    MenuHelper menuHelper;
    FeedSettings commentPopup;
    EditText titleEdit;
    ImageView mRefreshAltIcon;
    private ArticleViewHolder viewHolder;
    protected String currentUrl = null;
    protected String extraJson = null;
    protected String articleUrl = null;
    protected WeakReference<Dialog> shareDialogRef = null;
    private final WeakHandler mUiHandler = new WeakHandler(this);
    ArticleActionController articleController;
    private AvatarLoader adapterCallback;
    private ImageLoader itemCallback;
    protected CancelSignal imageLoader;
    private ItemBinder asyncTask;
    private VideoActions mDetailController;
    private final Map<String, PageScrollInfo> pageInfos = new HashMap<>();
    protected Context appContext;
    LargeImageLoader actionTask;
    ImageLoader firstCallback;
    ImageLoader secondCallback;
    int backgroundColor;
    ArticleBridge detailHelper;
    AsyncLoader<String, Article, SpipeItem, Void, ArticleDetail> articleLoader;
    AsyncLoader<String, Article, SpipeItem, Void, ArticleDetail> articleTask;
    AsyncLoader<String, Article, String, Void, ArticleDetail> contentLoader;
    AsyncLoader<Long, CommentItem, Void, Void, Boolean> commentLoader;
    AsyncLoader<String, Article, String, Void, ArticleInfo> embedInfoLoader;
    ImpressionTracker currentMonitor;

    void bindArticle(Article item) {
        // A null article leaves the views unchanged.
        if (item == null) {
            return;
        }
        updateCommentState();
        // The tag is set only when an action controller exists.
        if (articleController != null) {
            titleEdit.setTag(getArticleTag(item));
        }
        String title = "";
        if (!TextUtils.isEmpty(item.mDisplayTitle)) {
            // An empty display title clears the edit field instead of keeping the previous
            // article's text.
            title = item.mDisplayTitle;
        }
        titleEdit.setText(title);
        infoTitle.setText(item.mTitle);
    }

    public void onActionLike() {
        // When interaction is disabled a hint is shown instead, and no like action is sent.
        if (!appSettings.isInteractiveEnabled()) {
            showCommentHint(1);
        } else {
            performAction(false, 4, false);
        }
    }

    public void onActionShare() {
        Article item = getArticle();
        if (articleController != null) {
            articleController.showShare(item, null);
        }
    }

    void shareArticle(long article_id, String content) {
        // The share is dropped if the views are gone or the article has since changed, matching on
        // group id.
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

            EventLogger.logEvent(this, "xiangping", "system_share_content");
            String separator = "-----------------------------";
            // Turns the article HTML into a plain mail body
            try {
                // Removes the image toggle block so it does not show in the mail body.
                content = content.replaceFirst(
                        "\\s*<div\\s+id=\"toggle_img\"\\s*>\\s*<a(\\s+[a-zA-Z_]+=\"[^\"]*\")*\\s*>[^<>]*</a>\\s*</div>\\s*",
                        "");
                // Appends a dashed separator after the time span. "$0" keeps the matched span
                // itself.
                content = content
                        .replaceFirst(
                                "<span\\s+class=\"time\"\\s*>[^<>]+</span>",
                                "$0 <br/>" + separator + "<br/>");
                // Turns the title div into bold text followed by a line break.
                content = content.replaceFirst(
                        "<div\\s+class=\"title\"\\s*>([^<>]+)</div>",
                        "<b>$1</b><br/>");
                // Replaces every image link with an img tag on its origin_src, followed by that
                // URL as text.
                content = content
                        .replaceAll(
                                "<a\\s+class=\"image\"\\s+href=\"ttiaound://large_image[^\"]+\"\\s+origin_src=\"([^\"]+)\"\\s+thumb_src=\"[^\"]+\"(\\s+[a-zA-Z_]+=\"[^\"]*\")*\\s*>\\s*<span\\s+class=\"i-holder\"></span>\\s*<span\\s+class=\"t-holder\"\\s*>[^<>]*</span>",
                                "<img src=\"$1\" /> $1 ");
                // Drops the source link block.
                content = content
                        .replaceFirst(
                                "<div\\s*id=\"src\">\\s*<a\\s*href=\"([^\"]+)\"\\s*>([^<>]+)</a>\\s*</div>",
                                " ");
                // Strips inline style blocks, which Html.fromHtml would otherwise render as text.
                content = content.replaceAll("<style>[^<>]+</style>", " ");
            } catch (Exception e) {
                Logger.w(TAG, "convert content exception: " + e);
            }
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
            // The source link and comment-count link are added only when the article has a share
            // URL.
            if (!StringUtils.isEmpty(item.mShareUrl)) {
                sb.append("<br/><a href=\"").append(item.mShareUrl).append("\">")
                        .append(getString(ResourceUtils.getInstance().getResId("string", "html_share_view_src"))).append("</a> ").append(item.mShareUrl);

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
            // The body is built as HTML and then converted to styled text for EXTRA_TEXT.
            CharSequence original = Html.fromHtml(sb.toString());
            intent.putExtra(Intent.EXTRA_TEXT, original);
            intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    String.format(getString(ResourceUtils.getInstance().getResId("string", "share_subject_fmt")),
                            item.mTitle));
            // The rfc822 type asks the chooser for mail-capable apps.
            intent.setType("message/rfc822");
            Intent chooserIntent = Intent.createChooser(intent,
                    getResources().getString(ResourceUtils.getInstance().getResId("string", "action_html_share")));
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any failure to start the chooser is ignored, so the share just does nothing.
            try {
                startActivity(chooserIntent);
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

    String getEnterFrom() {
        // A non-empty currentUrl always takes precedence over the list-position labels.
        String enterFrom = currentUrl;
        if (!StringUtils.isEmpty(enterFrom)) {
            return enterFrom;
        }
        // Positions map to labels: 1 is a category list, 2 favorites, 3 search, 4 a PGC list. Any
        // other position, or position 1 with an empty category, returns currentUrl unchanged, so
        // null or empty.
        if (currentPosition == 1) {
            // The "__all__" category is reported as click_headline rather than click___all__.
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

    protected void logStay(String tag, ArticleItem item, long duration) {
        logStay(tag, item, duration, null);
    }

    protected void logStay(String tag, ArticleItem item, long duration, JSONObject v3) {
        String enterFrom = getEnterFrom();
        // Events with an empty tag are never logged.
        if (StringUtils.isEmpty(tag)) {
            return;
        }

        // A null item is logged with ids of 0.
        long itemId = item != null ? item.mItemId : 0l;
        int aggrType = item != null ? item.mAggrType : 0;

        // A caller-supplied v3 is modified in place. Keys it already has for item_id and aggr_type
        // are kept, not overwritten.
        try {
            if (v3 == null) {
                v3 = new JSONObject();
            }
            if (!v3.has("item_id")) {
                v3.put("item_id", itemId);
            }
            if (!v3.has("aggr_type")) {
                v3.put("aggr_type", aggrType);
            }
        } catch (Exception e) {
        }

        EventLogger.logEvent(
                this, tag, enterFrom,
                item != null ? item.mGroupId : 0l,
                duration,
                v3);
    }

    protected void logGoDetail(ArticleItem item, long duration) {
        logStay("go_detail", item, duration, buildExtraJson());
    }

    /**
     * Returns null when extraJson is empty or unparsable and endTime is not positive. For example,
     * extraJson "{}" with endTime 0 gives an empty object, not null.
     */
    private JSONObject buildExtraJson() {
        JSONObject obj = null;
        try {
            if (!StringUtils.isEmpty(extraJson)) {
                // Malformed extraJson is silently dropped, and from_gid can still be added.
                try {
                    obj = new JSONObject(extraJson);
                } catch (Exception e) {
                }
            }
            if (endTime > 0) {
                if (obj == null) {
                    obj = new JSONObject();
                }
                obj.put("from_gid", endTime);
            }
        } catch (JSONException e) {
        }
        return obj;
    }

    private void recordReadProgress() {

        // The bridge URL is cleared before the progress snapshot is taken.
        handleBridgeUrl("");
        if (currentMonitor != null) {
            currentMonitor.onPause();
        }
        final int contentHeight = getContentHeight();
        final int webContentHeight = getWebContentHeight();
        PageScrollInfo pageInfo = getCurrentPageInfo();

        if (pageInfo == null) {
            return;
        }

        // This is the fraction of the page seen at the deepest scroll. For example,
        // maxScrollHeight 1500, viewport 1000 and page 2500 give 1.0.
        float percentage = (float) (pageInfo.maxScrollHeight + contentHeight)
                / (float) webContentHeight;
        // Kept as a maximum so scrolling back up never lowers the recorded progress.
        pageInfo.percentage = Math.max(pageInfo.percentage, percentage);
        // This is the ceiling of page height over viewport height. For example, 2500 / 1000 gives
        // 3 screens, and 2000 / 1000 gives 2.
        pageInfo.screenCount = webContentHeight / contentHeight +
                ((webContentHeight % contentHeight) == 0 ? 0 : 1);
    }

    private int getPageCount() {
        final int contentHeight = getContentHeight();
        final int webContentHeight = getWebContentHeight();
        // Same ceiling as in recordReadProgress, e.g. 2500 / 1000 gives 3.
        return webContentHeight / contentHeight +
                ((webContentHeight % contentHeight) == 0 ? 0 : 1);
    }


    void startStayTimer(ArticleViewHolder holder) {
        if (holder == null) {
            return;
        }
        final Article item = this.article;
        if (!isActive() || item == null) {
            return;
        }
        // Switching to another group first flushes the previous group's stay, then starts a fresh
        // record.
        if (readRecord == null || readRecord.mGroupId != item.mGroupId) {
            reportStayDuration();
            lastActiveTime = 0;
            readRecord = new ArticleItem(item.mGroupId, item.mItemId, item.mAggrType);
        }
        adId = groupId;
        // The start time is set only when no timer is running, so repeated calls keep the original
        // start.
        if (lastActiveTime <= 0) {
            lastActiveTime = System.currentTimeMillis();
        }
    }

    void reportStayDuration() {
        // A stay is reported only for a positive group id with a running timer.
        if (readRecord != null && readRecord.mGroupId > 0 && lastActiveTime > 0) {
            long stay = System.currentTimeMillis() - lastActiveTime;
            // Stays of 3000 ms or less are discarded.
            if (stay > 3000) {
                JSONObject v3 = null;
                // The ad_id payload is attached only for a positive adId. Otherwise v3 stays null,
                // and logStay builds its own object.
                if (adId > 0) {
                    try {
                        String json = "{\"ad_id\":" + adId + "}";
                        v3 = new JSONObject(json);
                    } catch (Exception e) {
                        v3 = null;
                    }
                }
                logStay("stay_page", readRecord, stay, v3);
                if (viewHolder != null && groupId > 0) {
                    viewHolder.statsHelper.reportStay(this, stay, groupId);
                }
                if (adId > 0) {
                    logStay("stay_page2", readRecord, adId);
                }
            }
        }
    }

    @Override
    protected void onPause() {

        // Video is released only while it is playing. A paused player is kept for when the page
        // resumes.
        if (mDetailController != null) {
            if (mDetailController.isPlaying()) {
                mDetailController.release();
                mDetailController = null;

                closeVideoNotice();
            }
        }

        // The progress snapshot is taken before the stay timer fields below are cleared.
        recordReadProgress();

        final ArticleViewHolder holder = viewHolder;
        final Article item = article;
        if (holder != null && item != null && holder.webActive) {
            // Stay time is reported only if the timer still belongs to the article on screen.
            if (readRecord != null && item.mGroupId == readRecord.mGroupId) {
                reportStayDuration();
            }
        }
        // These fields are cleared after reporting, so the next startStayTimer begins a new stay
        // period.
        lastActiveTime = 0;
        readRecord = null;
        adId = 0;
        // Read percentage is reported once, when the activity is finishing.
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
            // Only pages from the bundled article assets, or the article's own URL, count toward
            // read_pct.
            if (pageInfo != null && pageInfo.url != null
                    && (pageInfo.url.startsWith(URL_SOURCE_TYPE_ARTICLE) || pageInfo.url
                    .equals(article.mArticleUrl))) {
                try {
                    JSONObject object = new JSONObject();
                    // The percentage is sent as a truncated integer, e.g. 0.873 becomes 87.
                    object.put("pct", (int) (pageInfo.percentage * 100f));
                    object.put("page_count", pageInfo.screenCount);
                    object.put("item_id", article.mItemId);
                    object.put("aggr_type", article.mAggrType);
                    AppLogManager.onEvent(this, "article", "read_pct",
                            getEnterFrom(), article.mGroupId, groupId, object);
                } catch (JSONException e) {
                    // ignore
                }
            }
            if (holder != null && article.isWebType()) {
                holder.statsHelper.reportRead(holder.webView, article, groupId);
            }
        }
        if (holder != null) {
            holder.adapter.pause();
            WebViewStateUtils.pause(holder.webView);
            WebViewLifecycle.attach(appContext, holder.webView);
            // Monitors are released after 120000 ms (two minutes) in the background. When
            // finishing this is skipped, because onDestroy calls releaseMonitors directly.
            if (!isFinishing()) {
                mUiHandler.sendEmptyMessageDelayed(WHAT_RELEASE_MONITORS, 120000L);
            }
        }
        super.onPause();
        // The helper is paused after super.onPause.
        if (detailHelper != null) {
            detailHelper.onPause();
        }
        if (commentPopup != null) {
            commentPopup.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // Loaders are stopped and image loaders paused here. onDestroy releases them for good.
        super.onStop();
        if (adapterCallback != null) {
            adapterCallback.pause();
        }
        if (viewHolder != null && viewHolder.adapter != null) {
            viewHolder.adapter.stop();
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
        if (actionTask != null) {
            actionTask.pause();
        }
        if (itemCallback != null) {
            itemCallback.pause();
        }
        if (secondCallback != null) {
            secondCallback.pause();
        }
        if (firstCallback != null) {
            firstCallback.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Monitors are released first, before the holder and loaders they may use are torn down.
        releaseMonitors();
        if (commentPopup != null) {
            commentPopup.dismiss();
        }
        if (asyncTask != null) {
            asyncTask.release();
        }
        if (adapterCallback != null) {
            adapterCallback.stop();
        }
        if (imageLoader != null) {
            imageLoader.cancel();
        }
        ArticleViewHolder holder = viewHolder;
        if (holder != null) {
            holder.adapter.release();
            // Group stats are reported only if an article was bound, and before the WebView is
            // detached.
            if (article != null) {
                holder.statsHelper.reportGroup(this, groupId);
                holder.statsHelper.reportGroupKey(this, groupId, logPb);
            }
            WebViewLifecycle.detach(holder.webView);
        }
        if (articleTask != null) {
            articleTask.release();
        }
        if (articleLoader != null) {
            articleLoader.release();
        }
        if (contentLoader != null) {
            contentLoader.release();
        }
        if (commentLoader != null) {
            commentLoader.release();
        }
        if (embedInfoLoader != null) {
            embedInfoLoader.release();
        }
        if (secondCallback != null) {
            secondCallback.release();
        }
        if (firstCallback != null) {
            firstCallback.release();
        }
        if (actionTask != null) {
            actionTask.stop();
        }
        if (itemCallback != null) {
            itemCallback.release();
        }
        ImageProvider.removeListener(this);
        if (detailHelper != null) {
            detailHelper.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void tryRefreshTheme() {
        // Returns early when inactive or when the mode is unchanged, so repeated calls restyle
        // nothing.
        if (!isActive()) {
            return;
        }
        final boolean nightMode = appSettings.isNightMode();
        if (nightMode == this.nightMode) {
            return;
        }
        // The new mode is stored before restyling, so a second call during the refresh returns
        // early.
        this.nightMode = nightMode;

        articleController.refresh();
        final Resources resources = getResources();
        rootView.setBackgroundResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("color", "activity_bg_color"), nightMode));

        toolbar.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(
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

    void setDayMode(boolean nightMode) {
        // The page script takes 0 for night and 1 for day.
        String script = nightMode ? "javascript: TouTiao.setDayMode(0)"
                : "javascript: TouTiao.setDayMode(1)";
        final ArticleViewHolder holder = viewHolder;
        if (holder == null) {
            return;
        }
        final Article item = this.article;
        // This reads as "not a web article, or a web article that supports JS". Only those pages
        // get the background and script; others are restyled only natively.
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

    void updateFooterVisibility() {
        ArticleViewHolder holder = viewHolder;
        // With no holder or footer there is nothing to show or hide.
        if (holder == null || holder.footerView == null) {
            return;
        }
        // holder.transformed holds the mode last applied by applyDayNightTheme. While it is false
        // the footer stays hidden.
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
            // Non-web articles never show this footer.
            visible = false;
        }
        holder.footerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void applyDayNightTheme(ArticleViewHolder holder, boolean nightMode) {
        // holder.transformed records the mode already applied. An unchanged mode skips restyling.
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

        // The view is refreshed before its night flag is updated.
        holder.articleView.refresh();
        holder.articleView.nightHelper.nightMode = nightMode;

        holder.footerText.setTextColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color",
                "list_footer_text"), nightMode)));
        holder.footerText.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color",
                "ss_comment_triple_section_bg"), nightMode));

        int sectionLineColor = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color",
                "comment_line"), nightMode);
        // Either divider may be absent from the header layout.
        if (holder.commentHeader.topDivider != null) {
            holder.commentHeader.topDivider.setBackgroundResource(sectionLineColor);
        }
        if (holder.commentHeader.bottomDivider != null) {
            holder.commentHeader.bottomDivider.setBackgroundResource(sectionLineColor);
        }
    }

    void applyFontSize(String scope, int value) {
        String script = "javascript: TouTiao.setFontSize('" + scope + "')";
        final ArticleViewHolder holder = viewHolder;
        if (holder == null) {
            return;
        }
        // The text size is reset to level 2 first, so a leftover scale does not stack with the JS
        // font size.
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
            // JS-capable pages get the scope string instead of a WebView scale.
            WebViewLoadCompat.loadUrl(holder.webView, script);
        }
        holder.adapter.notifyDataSetChanged();
        // The native article view always receives the raw value, whichever path the WebView took.
        holder.articleView.setFontSize(value);
    }

    protected void logDetailEvent(String category) {
        EventLogger.logEvent(DetailActivity.this, "detail", category);
    }

    protected void logItemEvent(String category, ArticleItem item) {
        // Items without a positive group id are not logged.
        if (item == null || item.mGroupId <= 0) {
            return;
        }
        JSONObject v3 = new JSONObject();
        try {
            v3.put("item_id", item.mItemId);
            v3.put("aggr_type", item.mAggrType);
        } catch (JSONException e) {
        }
        EventLogger.logEvent(DetailActivity.this, "detail", category, item.mGroupId, 0L, v3);
    }

}

/*
 * Drives a pull-to-refresh feed list of CellRef entries and is meant to be subclassed, with the
 * subclass supplying the layout, tip display, detail opening, load-more and post-refresh hooks.
 * onCreateView builds the list with an animated notify bar as header and a load-more footer, and
 * onActivityCreated wires the helpers and registers this object as a data, panel and night-mode
 * listener. Every change to the shared items list goes through refreshFeed, which drops deleted,
 * disliked and expired cells and hands the result to the adapter. Popup actions act on
 * selectedItem: handlePopIconClick sets it, toggleFavorite or toggleDislike acts on it, and
 * toggleDislike clears it. Notify-bar taps are routed by the integer tag that showNotify stores on
 * the view.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.ss.android.common.ui.view.SectionListView;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.account.model.ItemAction;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.app.AccountActionHelper;
import com.ss.android.sdk.article.base.app.FavoriteShareHelper;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.article.base.data.AppDownloadDialog;
import com.ss.android.sdk.article.base.SdkAppData.DataListener;
import com.ss.android.sdk.article.base.thread.AdTrackThread;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.lifecycle.base.AppBaseDelegate;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.FeedCache;
import com.ss.android.sdk.minusscreen.app.ImageInfoLoader;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.AnimatorHelpers;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.minusscreen.control.FeedItemActions;
import com.ss.android.sdk.minusscreen.control.LastReadManager;
import com.ss.android.sdk.minusscreen.control.NotifyViewAnimator;
import com.ss.android.sdk.minusscreen.control.api.AdFeedbackThread;
import com.ss.android.sdk.minusscreen.control.feed.SubChannel;
import com.ss.android.sdk.minusscreen.model.AppDownloadCard;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.FeedItemType;
import com.ss.android.sdk.minusscreen.model.PhoneCallCard;
import com.ss.android.sdk.minusscreen.model.comment.FilterWord;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.minusscreen.model.comment.Panel;
import com.ss.android.sdk.minusscreen.model.comment.SourceInfo;
import com.ss.android.sdk.minusscreen.ui.feed.dislike.DislikeDialog;
import com.ss.android.sdk.minusscreen.ui.feed.dislike.DislikeManager;
import com.ss.android.sdk.minusscreen.ui.feed.dislike.DislikePopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFeedListFragment extends AppBaseDelegate implements AbsListView.OnScrollListener,
        WeakHandler.HandlerCallback, com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase.OnViewScrollListener,
        NightModeManager.NightModeListener, DataListener, AppData.PanelListener,
        ArticleListAdapter.ArticleActionListener {
    /**
     * Length in milliseconds of the row-collapse animation that toggleDislike runs on a disliked
     * row that is on screen.
     */
    private static final int animationDuration = 200;

    /**
     * Target of the popup menu and dislike actions. It is set by handlePopIconClick or
     * onPanelDislike, read by toggleFavorite, toggleDislike and reportDislikeToServer, and reset
     * to null at the end of toggleDislike.
     */
    protected CellRef selectedItem = null;

    /** 记住最近一次不喜欢的数据 */
    protected CellRef lastDislikedItem = null;

    /**
     * Position that handlePopIconClick received along with selectedItem.
     */
    protected int selectedPosition = 0;

    /**
     * View the dislike dialog is placed against. dislikeCallback uses it once and then sets it
     * back to null.
     */
    private View anchorView = null;

    /**
     * Wall-clock milliseconds of the last refresh, or 0 after setRefreshTime(false).
     */
    protected long lastRefreshTime = 0;

    /**
     * Feed data in display order. Indexes here are data positions, which differ from ListView
     * positions because of the header. refreshFeed filters this list in place and undoDislike
     * inserts into it.
     */
    protected final List<CellRef> items = new ArrayList<CellRef>();

    /**
     * Its offset is passed as the position to keep in place when group, ad and panel callbacks
     * refresh the feed.
     */
    protected final ListState feedCache = new ListState();

    protected final List<SubChannel> feedList = new ArrayList<SubChannel>();

    protected boolean refreshing = false;

    protected boolean needsRefresh = false;

    protected PullToRefreshListView pullRefreshListView;

    protected ListView listView;

    protected Context hostActivity;

    protected ArticleListAdapter adapter;

    /**
     * Runs on the main looper. It posts the delayed hideNotifyTask, and onDestroy clears it.
     * Messages reach handleMsg, which ignores them here.
     */
    protected WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);

    protected WindowManager windowManager;

    /**
     * Held weakly so the popup can be collected once dismissed. Each listener that dismisses it
     * first checks that it is still alive.
     */
    protected WeakReference<PopupWindow> menuPopupRef;

    /**
     * Set by showDislikePopup so dislikePopupClickListener can hide the popup after confirmation.
     */
    protected WeakReference<DislikePopup> dislikeDialogRef;

    /**
     * Created lazily by scrollListTo and released in onDestroy.
     */
    protected FeedSettings scroller;

    protected AccountActionHelper actionManager;

    protected FavoriteShareHelper resultHandler;

    protected ItemBinder lifecycleHelper;

    protected SpipeData accountManager;

    protected CommentDialog commentManager;

    protected AppData settings;

    protected LoadMoreFooter footer;

    protected View notifyView;

    protected View notifyDivider;

    protected TextView notifyText;

    protected View notifyCancelLayout;

    protected View notifyCancelButton;

    /**
     * Rest message, loaded once from resources by showRestTips and reused afterwards.
     */
    protected String restText;

    /**
     * Animates notifyView in and out and reacts to pull offsets. Its view is also the list's
     * header, so list positions run ahead of data positions by getHeaderViewsCount().
     */
    protected NotifyViewAnimator headerView;

    /**
     * Popup from the latest showRestTips call. handleNotifyClick reads it for tag 1 and then
     * clears it.
     */
    protected AppDownloadDialog pendingTips;

    protected TextView footerText;

    protected TextView footerMore;

    /**
     * Pixel height read in onActivityCreated. scrollToItem uses it as the top offset so a pinned
     * item sits below the section bar.
     */
    protected int sectionHeight = 0;

    /**
     * Theme last applied. tryRefreshTheme reapplies only when settings report a different mode.
     */
    protected boolean nightMode = false;

    /**
     * Non-null only when the host activity implements ImageInfoLoader.
     */
    protected ImageInfoLoader hostCallback;

    protected ArticleDiggBuryHelper feedActionController;

    protected FeedItemActions feedController;

    protected DislikeManager dislikeManager;

    /**
     * Together with settings.hasLastReadRefresh(), this enables last-read tracking in refreshFeed.
     */
    protected boolean useCategory;

    /**
     * Key of a tracked cell. When refreshFeed removes that cell, the key moves to the next cell
     * that survives, or stays null if none follows.
     */
    protected String lastItemKey;

    protected long loadedAt;

    /**
     * Dismisses the menu popup first, then flips the favorite state of selectedItem.
     */
    protected View.OnClickListener favoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PopupWindow popWindow = menuPopupRef != null ? menuPopupRef.get() : null;
            if (popWindow != null) {
                popWindow.dismiss();
            }

            toggleFavorite();
        }
    };

    /**
     * Hides the dislike popup. It toggles the dislike only if a selection still exists when the
     * button is pressed.
     */
    protected View.OnClickListener dislikePopupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DislikePopup dislikePopup = dislikeDialogRef != null ? dislikeDialogRef.get() : null;
            if (dislikePopup != null) {
                dislikePopup.hide();
            }

            if (selectedItem == null) {
                return;
            } else {
                toggleDislike();
            }
        }
    };

    protected View.OnClickListener dismissPopupListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PopupWindow popWindow = menuPopupRef != null ? menuPopupRef.get() : null;
            if (popWindow != null) {
                popWindow.dismiss();
            }
        }
    };

    /**
     * Maps the tapped ListView row to a data position before delegating to handleItemClick.
     */
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Convert the list position to a position in the data set.
            int headerCount = listView.getHeaderViewsCount();
            if (headerCount > 0) {
                position -= headerCount;
            }
            // A tap on the header row itself goes negative and is clamped to the first data item.
            // For example, with one header, row 0 becomes -1 and then 0.
            if (position < 0) {
                position = 0;
            }
            handleItemClick(position, view);
        }
    };

    /**
     * showTipMessage ignores the flag, so both paths end in showTip.
     */
    protected void showTipDefault(String message) {
        showTipMessage(message, true);
    }

    /**
     * Show tip for user actions.
     * 
     * @param message
     *            the message to show
     **/
    protected void showTipMessage(String message, boolean clickMeaningfulAction) {
        showTip(message);
    }

    /**
     * Receives short strings such as "favorite_menu" or "dislike_menu" from the action handlers.
     * How they appear to the user is decided by the subclass.
     */
    protected abstract void showTip(String message);

    /**
     * The inflated layout must contain views named notify_view (with its text, divider and cancel
     * children) and listview (a PullToRefreshListView). onCreateView dereferences them without
     * null checks.
     */
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(getLayoutId(), container, false);

        // Ids are resolved by name at runtime through ResourceUtils instead of compiled R
        // constants. The same pattern is used for every resource in this class.
        notifyView = view.findViewById(ResourceUtils.getInstance().getResId("id", "notify_view"));
        notifyText = (TextView) notifyView.findViewById(ResourceUtils.getInstance().getResId("id", "notify_view_text"));
        notifyCancelLayout = notifyView.findViewById(ResourceUtils.getInstance().getResId("id", "notify_view_cancel_layout"));
        notifyDivider = notifyView.findViewById(ResourceUtils.getInstance().getResId("id", "notify_view_divider"));
        notifyCancelButton = notifyView.findViewById(ResourceUtils.getInstance().getResId("id", "notify_view_cancel"));

        // The cancel area reads the notify tag before hiding the bar and then runs the dismiss
        // action for that tag. For tag 2 this undoes the last dislike.
        notifyCancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null == notifyView) {
                    return;
                }
                int notifyType = getNotifyTag();
                hideNotifyView(notifyType);
                handleNotifyDismiss(notifyType);
            }
        });

        // Tapping the message hides the bar and runs the click action for its tag. For tag 1 this
        // logs a tips click.
        notifyText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null == notifyView) {
                    return;
                }
                int notifyType = getNotifyTag();
                hideNotifyView(notifyType);
                handleNotifyClick(notifyType);
            }
        });

        pullRefreshListView = (PullToRefreshListView) view.findViewById(ResourceUtils.getInstance().getResId("id", "listview"));
        // Lets the user keep scrolling the list while a pull refresh is in progress.
        pullRefreshListView.setScrollingWhileRefreshingEnabled(true);

        listView = pullRefreshListView.getRefreshableView();

        headerView = new NotifyViewAnimator(view.getContext());

        // Adding this header shifts every ListView position by the header count.
        // itemClickListener, toggleDislike and scrollToItem correct for that shift.
        listView.addHeaderView(headerView.getView());

        // Scroll-state changes hide the notify bar. View-scroll deltas drive the header animation.
        pullRefreshListView.setOnScrollListener(this);
        pullRefreshListView.setOnViewScrollListener(this);

        View footerView = inflater.inflate(ResourceUtils.getInstance().getResId("layout", "list_footer"), listView, false);

        footerText = (TextView) footerView.findViewById(ResourceUtils.getInstance().getResId("id", "ss_text"));
        footerMore = (TextView) footerView.findViewById(ResourceUtils.getInstance().getResId("id", "ss_more"));

        View footerContent = footerView.findViewById(ResourceUtils.getInstance().getResId("id", "ss_footer_content"));
        footer = new LoadMoreFooter(footerContent);

        // The footer is added as non-selectable so taps on it do not reach itemClickListener. It
        // stays hidden until load-more needs it.
        listView.addFooterView(footerView, null, false);
        footer.hide();

        // Pinned section headers are turned off when the list supports them.
        if (listView instanceof SectionListView) {
            SectionListView pinnedListView = (SectionListView) listView;
            pinnedListView.setDrawPinnedHeader(false);
        }

        return view;
    }

    public void addListHeader() {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // State is reset here because the fragment can be re-created on an existing instance.
        refreshing = false;
        needsRefresh = false;
        nightMode = false;

        hostActivity = getActivity();
        // resources is read from the host activity, so this must run after getActivity() returns
        // non-null.
        final Resources resources = hostActivity.getResources();
        sectionHeight = resources.getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "section_height"));

        settings = AppData.getInstance();
        // Old data is cleared before the listeners are registered, so callbacks operate on an
        // empty list until it is filled again.
        items.clear();
        feedCache.clear();

        windowManager = (WindowManager) hostActivity.getSystemService(Context.WINDOW_SERVICE);

        feedActionController = new ArticleDiggBuryHelper(hostActivity, settings, null, null);
        actionManager = new AccountActionHelper(hostActivity, settings);
        resultHandler = new FavoriteShareHelper(hostActivity, this, settings, false);
        lifecycleHelper = new ItemBinder(getActivity());
        accountManager = SpipeData.getInstance();
        settings.addDataListener(this);
        settings.addPanelListener(this);
        // Init common logic for feed list item.
        feedController = new FeedItemActions(getActivity(), this, this,
                0, true, false);
        feedController.setListType(1);

        // Optional host callback. It stays null when the activity does not implement the
        // interface.
        if (hostActivity instanceof ImageInfoLoader) {
            hostCallback = (ImageInfoLoader) hostActivity;
        }
        dislikeManager = DislikeManager.getInstance();

        NightModeManager.addListener(this);
    }

    @Override
    public void onResume() {
        // The binder is resumed before super.onResume().
        if (lifecycleHelper != null) {
            lifecycleHelper.onResume();
        }
        super.onResume();

        // Night mode may have changed while the fragment was paused, so the theme is checked again
        // on each resume.
        tryRefreshTheme();
        if (dislikeManager != null) {
            dislikeManager.release();
        }
    }

    /**
     * Compares the cached mode with settings and calls applyTheme only on a change. nightMode
     * starts as false in onActivityCreated, so the first resume in day mode applies nothing and
     * the layout defaults remain, while the first resume in night mode applies the night theme.
     */
    public void tryRefreshTheme() {
        if (!isViewValid()) {
            return;
        }
        FragmentActivity act = getActivity();
        if (act != null) {
            boolean oldMode = nightMode;
            nightMode = settings.isNightMode();
            if (oldMode != nightMode) {
                applyTheme(act.getResources(), nightMode);
            }
        }
    }

    /**
     * Releases helpers, drops every pending handler message so hideNotifyTask cannot run after the
     * view is gone, stops header animations and unregisters from night-mode events before
     * super.onDestroy().
     */
    @Override
    public void onDestroy() {
        if (scroller != null) {
            scroller.release();
        }

        if (lifecycleHelper != null) {
            lifecycleHelper.onDestroy();
        }
        commentManager = null;
        resultHandler = null;

        if (settings != null) {
            settings.removeDataListener(this);
        }

        if (dislikeManager != null) {
            dislikeManager.destroy();
        }

        handler.removeCallbacksAndMessages(null);

        if (headerView != null) {
            headerView.cancelAnimations();
        }
        NightModeManager.removeListener(this);
        super.onDestroy();
    }

    /**
     * Results arriving after the view is gone are dropped. Request codes that the favorite/share
     * helper claims stop here, and everything else goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isViewValid()) {
            return;
        }
        if (resultHandler.handleActionCode(requestCode)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each resource id is passed with the mode through NightModeManager.resolveColorId, and the
     * returned id is what gets applied. Only notifyDivider is null-checked; the other views must
     * exist.
     */
    protected void applyTheme(Resources res, boolean nightMode) {
        if (notifyDivider != null) {
            ToastUtils.setBackgroundColor(
                    notifyDivider,
                    res,
                    NightModeManager.resolveColorId(
                            ResourceUtils.getInstance().getResId("color", "notify_view_divider"),
                            nightMode));
        }

        ToastUtils.setBackgroundColor(
                notifyView,
                res,
                NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getResId("color", "notify_view_bg"),
                        nightMode));

        notifyText.setTextColor(res
                .getColor(NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getResId("color", "notify_text_color"),
                        nightMode)));

        notifyCancelButton.setBackgroundResource(NightModeManager
                .resolveColorId(ResourceUtils.getInstance().getResId("drawable",
                        "refresh_close"), nightMode));

        footerText.setTextColor(res
                .getColor(NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getResId("color", "list_foot_loading"),
                        nightMode)));

        pullRefreshListView
                .getLoadingLayoutProxy()
                .setTextColor(
                        res.getColor(NightModeManager.resolveColorId(
                                ResourceUtils.getInstance().getResId("color", "ssxinzi3"),
                                nightMode)));

        pullRefreshListView
                .getLoadingLayoutProxy()
                .setLoadingDrawable(
                        res.getDrawable(NightModeManager.resolveColorId(
                                ResourceUtils.getInstance().getResId("drawable", "default_ptr_flip"), nightMode)));
        pullRefreshListView
                .getLoadingLayoutProxy()
                .setProgressDrawable(
                        res.getDrawable(NightModeManager.resolveColorId(
                                ResourceUtils.getInstance().getResId("drawable", "ptr_progress"), nightMode)));
        // Finally the pull-to-refresh loading layout is switched to the mode.
        pullRefreshListView.getLoadingLayoutProxy().setTheme(nightMode);
    }

    /**
     * Shows the app download dialog using the item's download and open URLs, app name, package and
     * log extra. A null item does nothing.
     */
    protected void openArticle(Context context, FeedItemType dynamicItem) {
        if (dynamicItem == null) {
            return;
        }
        AppDownloadDialog.show(context, dynamicItem.downloadUrl, dynamicItem.appName,
                dynamicItem.packageName, dynamicItem.openUrl, true,
                true, null,
                null, dynamicItem.logExtra);
    }

    /**
     * Label for the go_detail event. The default is null.
     */
    protected String getDetailLabel() {
        return null;
    }

    /**
     * A row tap opens the item without jumping to comments. handleCommentClick is the variant that
     * passes true.
     */
    public void handleItemClick(int position, View viewFrom) {
        onItemClicked(position, viewFrom, false);
    }

    /**
     * Logs the embedded-ad click first, then routes by cell type. Type 1 sends click trackers and
     * shows the download dialog. Type 16 logs and opens the phone-call card page. Type 0 with
     * adMode 3 only logs and then continues. Remaining article cells try, in order, the in-app
     * browser, the open_url, and finally the subclass openItem.
     */
    protected void onItemClicked(int position, View viewFrom, boolean scrollToComment) {
        reportEmbeddedAdClick(position, scrollToComment);
        Object tag = adapter.getDataItem(position);
        if (!(tag instanceof CellRef)) {
            return;
        }
        final CellRef cell = ((CellRef) tag);
        // Expiry is cleared before opening, so the tapped cell is not dropped as expired on the
        // next refreshFeed.
        cell.clearExpiry();
        if (cell.cellType == 1) {
            FeedItemType item = cell.feedItem;
            if (item != null) {
                AppUtil.sendTrackUrls(item.clickTrackUrls, hostActivity, true);
            }
            openArticle(hostActivity, item);
            return;
        }

        if (cell.cellType == 16) {
            PhoneCallCard ad = cell.actionAd;
            if (ad != null) {
                if (ad.actionType == 1) {
                    EventLogger.onEvent(hostActivity, "feed_call", "detail_show", ad.adId,
                            ad.actionType);
                }
                EventLogger.onEvent(hostActivity, "embeded_ad", "click", ad.adId, 1L);
                openDetailPage(hostActivity, ad);
            }
            return;
        }

        // No return here, so these cells fall through to the article handling below.
        if (cell.cellType == 0 && cell.adMode == 3) {
            PhoneCallCard ad = cell.actionAd;
            if (ad != null && ad.isValid()) {
                EventLogger.onEvent(hostActivity, "embeded_ad", "click", ad.adId, 1L);
                if (cell.actionAd.actionType == 1) {
                    EventLogger.onEvent(hostActivity, "feed_call", "detail_show", ad.adId,
                            ad.actionType);
                }
            }
        }

        if (!cell.isArticle()) {
            return;
        }

        Article article = cell.article;
        if (article == null) {
            return;
        }

        // Ad click trackers are sent only for cells with a positive itemId.
        if (cell.itemId > 0) {
            AppUtil.sendTrackUrls(cell.adClickTrackUrls, hostActivity, true);
        }

        // Browser path: logs go_detail with item id and aggregation type, then opens the article
        // URL in BrowserActivity with swipe, animation, toolbar, ad id and optional source title.
        // Any exception is logged, and control falls through to the open_url and openItem paths.
        if (article.shouldOpenWithWebView()) {
            try {
                JSONObject json = new JSONObject();
                // A JSON failure leaves json partly filled, and the event is still sent.
                try {
                    json.put("item_id", article.mItemId);
                    json.put("aggr_type", article.mAggrType);
                } catch (JSONException e) {
                    // ignore
                }
                String label = getDetailLabel();
                EventLogger.onEvent(getActivity(), "go_detail", label, article.mGroupId, cell.itemId, json);
                Intent intent = new Intent(hostActivity, BrowserActivity.class);
                intent.putExtra("use_swipe", true);
                intent.putExtra("use_anim", true);
                intent.putExtra("show_toolbar", true);
                intent.putExtra("ad_id", cell.itemId);
                intent.setData(Uri.parse(article.mArticleUrl));
                if (!StringUtils.isEmpty(article.mSource)) {
                    intent.putExtra("title", article.mSource);
                }
                startActivity(intent);
                // The slide transition is applied only when the context is an Activity.
                if (hostActivity instanceof Activity) {
                    ((Activity) hostActivity).overridePendingTransition(
                            ResourceUtils.getInstance().getResId("anim", "slide_in_right"),
                            ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
                }
                return;
            } catch (Exception e) {
                Logger.w("ArticleListFragment", "open article for natant_level=4 exception: " + e);
            }
        }

        // Once the open_url attempt is made the method returns. Only an exception lets it continue
        // to openItem.
        if (!StringUtils.isEmpty(article.mOpenUrl)) {
            String openUrl = AdsAppBaseActivity.normalizeScheme(article.mOpenUrl);
            try {
                getSuffixLabel();
                AppUtil.canStartActivity(getActivity(), openUrl);
                return;
            } catch (Exception e) {
                Logger.w("ArticleListFragment", "open article with open_url " + article.mOpenUrl + " " + e);
            }
        }
        // Items with a non-zero display type never open at the comment section.
        if (article.getDisplayType() != 0) {
            scrollToComment = false;
        }
        openItem(position, cell, viewFrom, scrollToComment);
    }

    public String getSuffixLabel() {
        return null;
    }

    /**
     * Opens the detail view for the cell at the given data position. viewFrom is the tapped row.
     */
    protected abstract void openItem(int position, CellRef cell, View viewFrom, boolean scrollToComment);

    /**
     * Opens the card's phoneNumber field in BrowserActivity only when it is an http URL, with
     * alertText2 as the title when present. The final transition call casts context to Activity,
     * so callers must pass an Activity.
     */
    public void openDetailPage(Context context, PhoneCallCard phoneCallAd) {
        if (context == null || phoneCallAd == null
                || !AppUtil.isHttpUrl(phoneCallAd.phoneNumber)) {
            return;
        }
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(Uri.parse(phoneCallAd.phoneNumber));
        if (!StringUtils.isEmpty(phoneCallAd.alertText2)) {
            intent.putExtra("title", phoneCallAd.alertText2);
        }
        intent.putExtra("use_swipe", true);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_right"),
                ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
    }

    /**
     * Uses the same data position as onItemClicked. Only article cells with a positive group id
     * and a positive itemId are reported: an embeded_ad click event with optional log_extra, plus
     * an AdTrackThread "click" request.
     */
    private void reportEmbeddedAdClick(int position, boolean fromComment) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Object tag = adapter.getDataItem(position);
        if (tag instanceof CellRef) {
            CellRef cell = (CellRef) tag;
            Article article = cell.article;
            if (article == null) {
                return;
            }

            if (!cell.isArticle() || article.mGroupId <= 0) {
                return;
            }
            if (cell.itemId > 0) {
                JSONObject extra = null;
                try {
                    // extra stays null when there is no log extra or building the JSON fails.
                    if (!StringUtils.isEmpty(cell.logExtra)) {
                        extra = new JSONObject();
                        extra.put("log_extra", cell.logExtra);
                    }
                } catch (Exception e) {
                    extra = null;
                }
                EventLogger.onEvent(hostActivity, "embeded_ad", "click", cell.itemId,
                        0L, extra);
                new AdTrackThread(hostActivity, cell.itemId, article, null, "click").execute();
            }
        }
    }

    /**
     * Looks up the cell at position through the adapter. selectedItem and selectedPosition are
     * recorded before the type checks, so they keep their values even when a check below returns.
     */
    public void handlePopIconClick(int position, View anchorView, int type) {
        if (adapter == null || dislikeManager == null) {
            return;
        }
        Object tag = adapter.getSectionIndex(position);
        CellRef cell = null;
        if (tag instanceof CellRef) {
            cell = (CellRef) tag;
        }
        if (cell == null) {
            return;
        }
        selectedItem = cell;
        selectedPosition = position;
        // Each type needs a positive id on its own payload: the article group for 0, the thread
        // group for 3, the cell itemId for ad-like types, and the UGC item id for 11. Types not
        // listed pass without a check.
        switch (type) {
            case 0:
                if (cell.article == null || cell.article.mGroupId <= 0) {
                    return;
                }
                break;
            case 3:
                if (cell.threadItem == null || cell.threadItem.mGroupId <= 0) {
                    return;
                }
                break;
            case 1:
            case 9:
            case 10:
            case 16:
            case 30:
                if (cell == null || cell.itemId <= 0) {
                    return;
                }
                break;
            case 11:
                if (cell.ugcItem == null || cell.ugcItem.itemId <= 0) {
                    return;
                }
                break;
        }
        this.anchorView = anchorView;
        // Cells that carry filter words get the DislikeManager dialog with reasons. Cells whose
        // filterWords is null or empty get the plain popup.
        boolean show = cell.filterWords == null || cell.filterWords.size() == 0 ? true : false;
        if (!show && dislikeManager != null) {
            dislikeManager.showDislike(getActivity(), anchorView, cell, nightMode, dislikeCallback,
                    dislikePopupClickListenerAdapter);
        } else {
            showDislikePopup(anchorView);
        }
    }

    /**
     * Positions the dialog beside anchorView when it gains focus, then clears anchorView, so later
     * focus changes pass null.
     */
    DislikeDialog.OnFocusListener dislikeCallback = new DislikeDialog.OnFocusListener() {
        @Override
        public void onFocusChanged(DislikeDialog param) {
            if (dislikeManager != null) {
                dislikeManager.positionDialog(getActivity(), param, anchorView);
                anchorView = null;
            }
        }
    };
    /**
     * Confirming in the reason dialog runs the same toggleDislike as the plain popup.
     */
    protected DislikeDialog.OnConfirmListener dislikePopupClickListenerAdapter = new DislikeDialog.OnConfirmListener() {
        @Override
        public void onConfirm() {
            toggleDislike();
        }
    };

    /**
     * Places the popup to the left of the anchor and centers it vertically on the anchor's
     * content. For example, anchor at (600, 400) with 10 px padding on every side and height 60,
     * popup 300×100, and distance 20: xoff = 600-300+10-20 = 290, yoff = 400-50+10+(60-20)/2 =
     * 380. Negative offsets are clamped to 0.
     */
    private void showDislikePopup(View anchorView) {
        Activity activity = getActivity();
        if (activity == null || anchorView == null) {
            return;
        }
        DislikePopup dialog = new DislikePopup(activity);
        dialog.setConfirmClickListener(dislikePopupClickListener);
        // Kept weakly so the confirm listener can hide this popup.
        dislikeDialogRef = new WeakReference<DislikePopup>(dialog);

        int[] xy = new int[2];
        anchorView.getLocationOnScreen(xy);
        int distance = activity.getResources().getDimensionPixelSize(
                ResourceUtils.getInstance().getResId("dimen", "dislike_dialog_horizontal_distance_to_anchor"));
        int xoff = xy[0] - dialog.getContentWidth() + anchorView.getPaddingLeft() - distance;
        int yoff = xy[1] - dialog.getContentHeight() / 2 + anchorView.getPaddingTop()
                + (anchorView.getHeight() - anchorView.getPaddingTop() - anchorView.getPaddingBottom()) / 2;
        if (xoff < 0) {
            xoff = 0;
        }
        if (yoff < 0) {
            yoff = 0;
        }

        // Gravity 0 means the offsets are used as given.
        dialog.showAt(anchorView, 0, xoff, yoff);
    }

    public void handleCommentClick(int position, View viewFrom) {
        onItemClicked(position, viewFrom, true);
    }

    /**
     * The default treats this list as the primary page.
     */
    public boolean isPrimaryPage() {
        return true;
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips the favorite flag on the selected article, or on the thread item when cellType is 3,
     * and assumes that item is non-null. The repin count is adjusted and clamped at 0. Action 4 is
     * sent for favoring and 5 for unfavoring, and the adapter is redrawn.
     */
    protected void toggleFavorite() {
        if (selectedItem == null) {
            return;
        }
        SpipeItem article = selectedItem.article;
        if (selectedItem != null && selectedItem.cellType == 3) {
            article = selectedItem.threadItem;
        }
        // The cell's itemId, not the article's group id, is sent as the group id.
        long groupId = selectedItem.itemId;

        article.mUserRepin = !article.mUserRepin;
        if (article.mUserRepin) {
            showTipMessage("favorite_menu", false);
        } else {
            showTipMessage("unfavorite_menu", false);
        }

        // Read fresh from settings and shadows the field.
        boolean nightMode = settings.isNightMode();
        int action = 0;
        if (article.mUserRepin) {
            article.mRepinCount++;
            action = 4;
            // The icon and the message string ids are forwarded through scrollListTo to
            // FeedSettings.scrollTo.
            scrollListTo(NightModeManager.resolveColorId(
                    ResourceUtils.getInstance().getResId("drawable", "doneicon_popup_textpage"), nightMode),
                    ResourceUtils.getInstance().getResId("string", "toast_favor"));
        } else {
            article.mRepinCount--;
            if (article.mRepinCount < 0) {
                article.mRepinCount = 0;
            }
            action = 5;
            scrollListTo(0, ResourceUtils.getInstance().getResId("string", "toast_unfavor"));
        }

        // The current time is stored through setLastAdId whenever the favorite state changes.
        settings.setLastAdId(System.currentTimeMillis());
        List platforms = accountManager.getLoggedInPlatforms();
        if (article.mUserRepin) {
            // When favoriting with share-on-favor enabled and at least one logged-in platform, the
            // action goes out with the platforms. Otherwise it is sent plainly and favorItem is
            // also called. Unfavoring only sends the action.
            if (settings.isShareWhenFavor() && !platforms.isEmpty()) {
                feedActionController.sendAction(action, article, groupId, platforms);
            } else {
                feedActionController.sendAction(action, article, groupId);
                resultHandler.favorItem(article, groupId);
            }
        } else {
            feedActionController.sendAction(action, article, groupId);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips the dislike state according to cell type, reports it, and when the result is a
     * dislike, shows the undo notice and removes the row: animated if it is on screen, immediately
     * otherwise. The last steps queue the database removal and clear selectedItem.
     */
    protected void toggleDislike() {
        if (selectedItem == null) {
            return;
        }
        boolean dislike = false;
        SpipeItem article = null;
        switch (selectedItem.cellType) {
            // No break: type 0 falls into the type-3 block, which flips mUserDislike on the
            // article picked here.
            case 0: {
                article = selectedItem.article;
            }
            case 3: {
                if (selectedItem.cellType == 3) {
                    article = selectedItem.threadItem;
                }
                if (article == null) {
                    return;
                }
                article.mUserDislike = !article.mUserDislike;
                dislike = article.mUserDislike;
                break;
            }
            case 1:
            case 9:
            case 10:
            case 16:
            case 30: {
                // Ad-like cells toggle their own deleted flag and send ad feedback. Download ads
                // (10) and phone-call cards (16) also log a type-specific event.
                dislike = selectedItem.deleted = !selectedItem.deleted;
                long groupId = selectedItem.itemId;
                showTipMessage("dislike_menu", false);
                new AdFeedbackThread(hostActivity, groupId, "dislike").execute();
                if (selectedItem.cellType == 10) {
                    EventLogger.onEvent(hostActivity, "feed_download_ad", "dislike", groupId, 0L);
                } else if (selectedItem.cellType == 16
                        && selectedItem.actionAd != null) {
                    EventLogger.onEvent(hostActivity, "feed_call", "dislike", groupId,
                            selectedItem.actionAd.actionType);
                }
                break;
            }
            case 11: {
                SourceInfo ugc = selectedItem.ugcItem;
                if (ugc == null) {
                    return;
                }
                String label = "feed_login_dislike";
                if (accountManager != null && accountManager.isLogin()) {
                    // The label gets "_1" when the user is logged in.
                    label += "_1";
                }
                EventLogger.onEvent(hostActivity, "login_register", label, ugc.itemId, 0L);
                showTipMessage("dislike_menu", false);
                dislike = selectedItem.deleted = !selectedItem.deleted;
                break;
            }
            // Type 17 is always marked deleted and its entry is removed from FeedCache.
            case 17:
                dislike = selectedItem.deleted = true;
                FeedCache.getInstance().removeEntry(selectedItem.itemKey, selectedItem.cellKey);
                break;
            // Panel-style cells are always marked deleted. onPanelDislike has already flagged the
            // panel itself.
            case 25:
            case 27:
                dislike = true;
                selectedItem.deleted = true;
                break;
        }
        // The server report is sent whichever way the flag was toggled.
        reportDislikeToServer();
        boolean refresh = false;
        // article is non-null only for types 0 and 3, so the reason event is logged only for those
        // types.
        if (dislike) {
            reportDislikeConfirm(selectedItem, article);
            showDislikeToast(selectedItem);
            // Converts the data index to an adapter list position and then to a child index: list
            // position 5, first visible 3 and one header give child 5-3+1 = 3. Anything off screen
            // skips the animation.
            final int position = adapter.indexOf(selectedItem);
            int listPos = position;
            if (listPos >= 0) {
                listPos = adapter.getListPosition(listPos);
            }
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            if (listPos >= 0 && listPos >= first && listPos <= last) {
                listPos = listPos - first + listView.getHeaderViewsCount();
                if (listPos >= 0 && listPos < listView.getChildCount()) {
                    refresh = true;
                    final View target = listView.getChildAt(listPos);
                    // Shrinks the row from its height to 1 px over 200 ms. The reset listener then
                    // calls dislikeAnimationListener, which refreshes the list. Until then the
                    // cell stays in items, and refreshFeed drops it afterwards because of its
                    // flag.
                    ValueAnimator animator = ValueAnimator.ofInt(target.getHeight(), 1)
                            .setDuration(animationDuration);
                    animator.addListener(new AnimatorHelpers.HeightResetListener(
                            target, dislikeAnimationListener));
                    animator.addUpdateListener(new AnimatorHelpers.HeightUpdateListener(target));
                    animator.start();
                    adapter.addAnimator(target, animator);
                }
            }

            // Off-screen rows are removed directly and the list is refreshed at once.
            if (!refresh) {
                refresh = true;
                items.remove(selectedItem);
                refreshList();
            }
        }
        // Undislikes and other non-animated cases only need a redraw.
        if (!refresh && adapter != null) {
            adapter.notifyDataSetChanged();
        }
        DbHelper dbManager = DbHelper.getInstance(hostActivity);
        // Stored rows are queued for removal only for cell types that CellRef recognises.
        if (dbManager != null && CellRef.isKnownCellType(selectedItem.cellType)) {
            dbManager.queueCellRemoval(selectedItem.cellType, selectedItem.cellKey,
                    selectedItem.itemKey);
        }
        // Clears the selection so a later click without a new selection returns early.
        selectedItem = null;
    }

    /**
     * Logs the dislike with the ids of the selected filter words. For words with ids 7 and 9 where
     * only 9 is selected, filter_words becomes [9].
     */
    private void reportDislikeConfirm(CellRef selectedItem, ArticleItem article) {
        if (selectedItem == null || selectedItem.filterWords == null || article == null) {
            return;
        }
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", article.mItemId);
            extra.put("aggrType", article.mAggrType);
            JSONArray arrays = new JSONArray();
            for (FilterWord word : selectedItem.filterWords) {
                if (word.isSelected) {
                    arrays.put(word.id);
                }
            }
            extra.put("filter_words", arrays);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventLogger.onEvent(hostActivity, "dislike", "confirm_with_reason", article.mGroupId,
                0L, extra);
    }

    /**
     * Remembers the cell for undoDislike and shows a notify bar tagged 2, which
     * handleNotifyDismiss maps to undo. The bar hides after 5000 ms, and its text depends on
     * whether the user is logged in.
     */
    protected void showDislikeToast(CellRef cell) {
        if (!isViewValid()) {
            return;
        }
        if (cell == null) {
            return;
        }
        lastDislikedItem = cell;

        int message = ResourceUtils.getInstance().getResId("string", "toast_dislike_success_anonymous");
        if (accountManager != null && accountManager.isLogin()) {
            message = ResourceUtils.getInstance().getResId("string", "toast_dislike_success");
        }

        showNotify(2, null, message, true, 5000L, false,
                ResourceUtils.getInstance().getResId("string", "label_cancel_dislike"));
    }

    /**
     * Returns 0 when there is no notify view or its tag is not an Integer.
     */
    protected int getNotifyTag() {
        int notifyType = 0;
        if (null != notifyView) {
            Object tag = notifyView.getTag();
            if (tag instanceof Integer) {
                notifyType = (Integer) tag;
            }
        }
        return notifyType;
    }

    /**
     * Only tag 1, the rest tips, has a click action. pendingTips is cleared for that tag even when
     * the activity is gone.
     */
    protected void handleNotifyClick(int tag) {
        if (!isViewValid()) {
            return;
        }
        final FragmentActivity activity = getActivity();
        switch (tag) {
            case 1:
                if (activity != null && pendingTips != null) {
                    if (AppUtil.canStartActivity(activity, pendingTips.packageName,
                            pendingTips.className) || !pendingTips.shouldPromptInstall(activity)) {
                    }
                    EventLogger.onEvent(activity, "notify", "tips_click", pendingTips.adId, 0L);
                }
                pendingTips = null;
                break;
        }
    }

    /**
     * Only tag 2, the dislike notice, has a dismiss action: it restores the item.
     */
    protected void handleNotifyDismiss(int tag) {
        if (!isViewValid()) {
            return;
        }
        switch (tag) {
            case 2:
                undoDislike();
                break;
        }
    }

    /**
     * Brings the last disliked item back to the list.
     */
    private void undoDislike() {
        final CellRef cell = lastDislikedItem;
        int position = 0;

        // The field is cleared before any check, so each dislike can be undone at most once.
        lastDislikedItem = null;
        if (cell == null || items == null || adapter == null) {
            return;
        }
        if (cell.cellType == 0) {
            Article article = cell.article;
            if (article == null || !article.mUserDislike) {
                return;
            }
            // The scan treats items as ordered newest first by behotTime and counts the cells not
            // older than the restored one. For times 50, 40, 30 and a cell at 35, position becomes
            // 2, so it goes back in before 30. The scan stops without restoring if the same cell
            // or the same group is already listed.
            for (CellRef feedItem : items) {
                if (feedItem.behotTime < cell.behotTime) {
                    break;
                }
                if (feedItem == cell || feedItem.article != null && article != null
                        && feedItem.article.mGroupId == cell.article.mGroupId) {
                    return;
                }
                ++position;
            }
            if (position > items.size()) {
                return;
            }
            // The dislike flag is cleared before reinsertion so refreshFeed keeps the cell, and
            // action 10 reports the undo.
            article.mUserDislike = false;
            feedActionController.sendAction(10, article, cell.itemId);
        } else if (cell.cellType == 3) {
            ArticleCard thread = cell.threadItem;
            if (thread == null || !thread.mUserDislike) {
                return;
            }
            for (CellRef feedItem : items) {
                if (feedItem.behotTime < cell.behotTime) {
                    break;
                }
                if (feedItem == cell || feedItem.threadItem != null && thread != null
                        && feedItem.threadItem.mGroupId == cell.threadItem.mGroupId) {
                    return;
                }
                ++position;
            }
            if (position > items.size()) {
                return;
            }
            thread.mUserDislike = false;
            feedActionController.sendAction(10, thread, cell.itemId);
        } else {
            // Other cell types are matched by identity only, and their deleted flag is cleared.
            for (CellRef feedItem : items) {
                if (feedItem.behotTime < cell.behotTime) {
                    break;
                }
                if (feedItem == cell) {
                    return;
                }
                ++position;
            }
            if (position > items.size()) {
                return;
            }
            cell.deleted = false;
        }

        // Undo events are logged only for download ads (10) and phone-call cards (16).
        if (cell.cellType == 10) {
            EventLogger.onEvent(hostActivity, "feed_download_ad", "undislike",
                    cell.appAd.adId, 0L);
        } else if (cell.cellType == 16 && cell.actionAd != null) {
            EventLogger.onEvent(hostActivity, "feed_call", "undislike", cell.actionAd.adId,
                    cell.actionAd.actionType);
        }

        // Inserts at the computed position and refreshes the adapter.
        items.add(position, cell);
        refreshList();
    }

    /**
     * Subclasses that return false keep disliked article and thread cells in the list.
     */
    protected boolean shouldFilterDisliked() {
        return true;
    }

    public void handleMsg(Message msg) {
    }

    /**
     * Update without scroll.
     */
    protected final int refreshList() {
        // Position -1 tracks no item, and refillData true always resets the adapter's items.
        return refreshFeed(-1, true);
    }

    /**
     * Update list but keep {@code position} being shown at the same position as
     * before the call to this method returns.
     */
    protected final int refreshListAt(int position) {
        return refreshFeed(position, true);
    }

    /**
     * Marks every visible row with a reuse tag. refreshFeed does this only when it will not refill
     * the data.
     */
    public void setItemViewReuseTag() {
        if (listView == null) {
            return;
        }
        int count = listView.getChildCount();
        for (int i = 0; i < count; ++i) {
            listView.getChildAt(i).setTag(ResourceUtils.getInstance().getResId("id", "item_reuse_tag"), Boolean.TRUE);
        }
    }

    /**
     * Refresh list view data, dropping deleted, disliked and expired cells.
     * 
     * @param position
     *            Position relative to the whole data set that we want to keep
     *            as it is before the call to this method returns.
     * 
     * @param refillData
     *            Prepare data again.
     * 
     * @return The new position of the item that was at {@code position}, or
     *         simply equals to the given {@code position}.
     */
    protected final int refreshFeed(int position, boolean refillData) {
        if (items == null) {
            return position;
        }
        if (!refillData) {
            setItemViewReuseTag();
        }
        // Remembers the cell at position so its new index can be returned after removals. For
        // position 4 with two earlier cells removed, the result is 2.
        CellRef selectedItem = null;
        if (position >= 0 && position < items.size()) {
            selectedItem = items.get(position);
        }

        boolean deleteDisliked = shouldFilterDisliked();
        boolean needUpdate = false;
        // Maintain last read element in the list.
        Iterator<CellRef> iterator = items.iterator();
        // Last-read tracking runs only when category filtering is enabled. Otherwise lastRead
        // stays null and the marker logic below does nothing.
        LastReadManager.ReadRecord lastRead = isCategoryFilterEnabled() ? settings.getFeedController()
                .getLastRead(getCategoryName()) : null;
        boolean handleLastRead = false;
        boolean handleRemovedLast = false;
        while (iterator.hasNext()) {
            CellRef cell = iterator.next();
            if (cell == null) {
                continue;
            }
            boolean removed = false;
            if (cell.cellType == 0) {
                // Article cells are removed when deleted, or when disliked while
                // shouldFilterDisliked() is true.
                if (cell.isArticle()
                        && cell.article != null
                        && (cell.article.mDeleted || deleteDisliked
                                && cell.article.mUserDislike)) {
                    iterator.remove();
                    removed = true;
                }
            } else if (cell.cellType == 3) {
                if (cell.threadItem != null && deleteDisliked && cell.threadItem.mUserDislike) {
                    iterator.remove();
                    removed = true;
                }
            } else if (cell.cellType == 10) {
                if (cell.deleted) {
                    iterator.remove();
                    removed = true;
                } else {
                    AppDownloadCard adItem = cell.appAd;
                    // Download-ad cells are also removed when shouldPromptInstall reports true for
                    // the host.
                    if (adItem != null && adItem.shouldPromptInstall(hostActivity)) {
                        iterator.remove();
                        removed = true;
                    }
                }
            } else if (cell.cellType == 1
                    || cell.cellType == 9
                    || cell.cellType == 11
                    || cell.cellType == 16
                    || cell.cellType == 27
                    || cell.cellType == 30
                    || cell.cellType == 17) {
                if (cell.deleted) {
                    iterator.remove();
                    removed = true;
                }
            } else if (cell.cellType == 25) {
                if (cell.deleted
                        || (cell.isTemplateCell() && cell.templateItem.isDeleted)) {
                    iterator.remove();
                    removed = true;
                }
            }
            // Expiry is updated on every cell. A cell kept so far but expired is removed and
            // passed to settings.cacheItem.
            cell.updateExpired();
            if (!removed && cell.adHasExpire) {
                iterator.remove();
                removed = true;
                settings.cacheItem(cell);
            }
            if (!needUpdate) {
                needUpdate = removed;
            }
            // If the last-read cell was removed, the marker is cleared and moved to the next
            // surviving cell with the old time. For A, B (last read), C with B removed, C becomes
            // last read. This check runs before the removal check so the marker never lands on the
            // removed cell.
            if (!removed && handleLastRead) {
                settings.getFeedController().setLastReadCell(getCategoryName(), lastRead.time,
                        cell.cellKey);
                handleLastRead = false;
            }
            if (removed && lastRead != null && lastRead.cellKey.equals(cell.cellKey)) {
                settings.getFeedController().clearLastReadCell(getCategoryName());
                handleLastRead = true;
            }
            // lastItemKey moves forward the same way.
            if (!removed && handleRemovedLast) {
                lastItemKey = cell.cellKey;
                handleRemovedLast = false;
            }
            if (removed && !StringUtils.isEmpty(cell.cellKey)
                    && cell.cellKey.equals(lastItemKey)) {
                lastItemKey = null;
                handleRemovedLast = true;
            }
        }
        // Any removal forces a refill and moves position to the tracked cell's new index. If that
        // cell was itself removed, the given position is kept.
        if (needUpdate) {
            refillData = true;
            if (selectedItem != null) {
                int index = items.indexOf(selectedItem);
                if (index >= 0) {
                    position = index;
                }
            }
        }
        if (adapter != null) {
            // onItemsChanged sees the filtered list before the adapter gets it.
            if (refillData) {
                onItemsChanged(items);
                adapter.setItems(items);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        // The hook runs even when there is no adapter yet.
        onListRefreshed();
        return position;
    }

    protected abstract void onListRefreshed();

    /**
     * Process the changes of list.
     * 
     * @param items
     *            The data set to be processed.
     */
    protected void onItemsChanged(List<CellRef> items) {
    }

    /**
     * The FeedSettings instance is created on first use. The call does nothing until both an
     * activity and the list exist.
     */
    protected void scrollListTo(int position, int y) {
        if (this.scroller == null) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            this.scroller = new FeedSettings(activity);
        }

        if (this.listView != null) {
            scroller.scrollTo(listView, position, y);
        }
    }

    /**
     * hideNotifyView does not use the type, so 0 is enough.
     */
    protected void dismissNotify() {
        hideNotifyView(0);
    }

    /**
     * Posted by showNotify for auto-hide. It is removed whenever a new notice is shown or the bar
     * is hidden.
     */
    protected Runnable hideNotifyTask = new Runnable() {
        @Override
        public void run() {
            int notifyType = getNotifyTag();
            hideNotifyView(notifyType);
        }
    };

    /**
     * Cancels any pending auto-hide and lets the header animator hide the bar.
     */
    protected void hideNotifyView(int notifyType) {
        if (isViewValid() && notifyView != null) {
            handler.removeCallbacks(hideNotifyTask);
            headerView.dismissView(notifyView);
        }
    }

    /**
     * These wrappers show untagged (0) notices that hide after 2000 ms when the default delay is
     * requested.
     */
    protected void showNotifyIdle(int textResId) {
        showNotifyTextRes(textResId, true);
    }

    protected void showNotifyTextRes(int textResId, boolean useDefaultDelay) {
        showNotify(0, null, textResId, useDefaultDelay, 2000L, false, 0);
    }

    protected void showNotifyString(String notifyString) {
        showNotifyText(notifyString, true);
    }

    protected void showNotifyText(String text, boolean useDefaultDelay) {
        showNotify(0, text, 0, useDefaultDelay, 2000L, false, 0);
    }

    /**
     * Does nothing without a view or without text. A non-null text wins over the resource id. Any
     * earlier auto-hide is cancelled, so a second notice shown 1500 ms after the first still stays
     * for its full delay. The action area is shown only when hasActionText is true.
     */
    protected void showNotify(int notifyType, String text, int textResId, boolean useDefaultDelay,
            long delay, boolean hasActionText, int actionTextResId) {
        if (!isViewValid() || notifyView == null) {
            return;
        }
        if (text == null && textResId <= 0) {
            return;
        }
        notifyView.setTag(notifyType);

        handler.removeCallbacks(hideNotifyTask);
        if (text != null) {
            notifyText.setText(text);
        } else {
            notifyText.setText(textResId);
        }
        ToastUtils.setViewVisibility(notifyCancelLayout, hasActionText ? View.VISIBLE : View.GONE);
        ToastUtils.setViewVisibility(notifyView, View.VISIBLE);
        headerView.show(notifyText);

        if (useDefaultDelay) {
            handler.postDelayed(hideNotifyTask, delay);
        }
    }

    /**
     * Stores popup as pendingTips and hides the current notice at once. The generic rest text
     * shows for 4000 ms when suppressTips is set or result is 0 or less. Otherwise the popup
     * message is used, with every "%s" replaced by result (e.g. "%s new" with 12 gives "12 new"),
     * shown as tag 1 for durationSeconds seconds, with its tracking URLs sent. An empty message
     * shows nothing.
     */
    protected void showRestTips(AppDownloadDialog popup, boolean suppressTips, int result) {
        if (!isViewValid()) {
            return;
        }
        pendingTips = popup;
        if (notifyView != null) {
            notifyView.setVisibility(View.GONE);
            handler.removeCallbacks(hideNotifyTask);
        }
        if (StringUtils.isEmpty(restText)) {
            restText = getString(ResourceUtils.getInstance().getResId("string", "ss_have_a_rest"));
        }
        if (suppressTips || result <= 0) {
            showNotify(0, restText, 0, true, 4000L, false, 0);
        } else {
            FragmentActivity activity = getActivity();
            if (activity == null || popup == null) {
                return;
            }
            String message = "";
            if (!StringUtils.isEmpty(popup.messageFormat)) {
                message = popup.messageFormat.replace("%s", String.valueOf(result));
            } else if (!StringUtils.isEmpty(popup.message)) {
                message = popup.message;
            }
            if (!StringUtils.isEmpty(message)) {
                showNotify(1, message, 0, true,
                        popup.durationSeconds * 1000L, false, 0);
                EventLogger.onEvent(activity, "notify", "tips_show", popup.adId, 0L);
                AppUtil.sendTrackUrls(popup.trackUrls, getActivity());
            }
        }
    }

    /**
     * Result -1 always selects the generic rest text.
     */
    protected void showRestTipsDefault(AppDownloadDialog pendingTips, boolean success) {
        showRestTips(pendingTips, success, -1);
    }

    /**
     * Any non-idle scroll hides a visible notice, unless its action area is showing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE || notifyView == null
                || notifyCancelLayout == null) {
            return;
        }
        if (notifyView.getVisibility() == View.VISIBLE
                && notifyCancelLayout.getVisibility() != View.VISIBLE) {
            hideNotifyTask.run();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    /**
     * Passes pull offsets to the header animator, which is null before onCreateView.
     */
    public void onViewScrollChanged(int deltaX, int deltaY, int scrollX, int scrollY) {
        if (headerView == null) {
            return;
        }
        headerView.onPullRefreshScrolled(pullRefreshListView, deltaX, deltaY, scrollX, scrollY);
    }

    /**
     * Called to fetch the next page, including when the footer's retry is pressed.
     */
    protected abstract void onLoadMore();

    /**
     * Footer state view whose retry requests the next page.
     */
    public class LoadMoreFooter extends StateView {
        public LoadMoreFooter(View v) {
            super(v);
        }

        @Override
        protected void onRetry() {
            onLoadMore();
        }
    }

    /**
     * The animation can finish after the view is destroyed, so view validity is checked before
     * refreshing.
     */
    void refreshAfterAnimation() {
        if (!isViewValid()) {
            return;
        }

        refreshList();
    }

    /**
     * Only a completed collapse removes the row. A cancelled one leaves the item and its animator
     * registration in place.
     */
    private AnimatorHelpers.AnimationCallback dislikeAnimationListener = new AnimatorHelpers.AnimationCallback() {
        @Override
        public void onAnimationDone(View view, Animator animation, boolean canceled) {
            if (canceled) {
                return;
            }
            if (adapter != null) {
                adapter.removeAnimator(view);
            }
            refreshAfterAnimation();
        }
    };

    /**
     * Copies fields from the updated article into the first cell with the same group id and stops
     * there. Deleted articles seen before that match force a full refill. Otherwise an active list
     * is only redrawn.
     */
    public void onGroupUpdate(SpipeItem updatedArticle) {
        if (updatedArticle == null) {
            return;
        }
        if (!(updatedArticle instanceof Article)) {
            return;
        }
        Article article = (Article) updatedArticle;
        long updatedArticleId = article.mGroupId;
        if (updatedArticleId <= 0) {
            return;
        }
        if (items == null || items.isEmpty()) {
            return;
        }

        boolean updated = false;
        boolean refresh = false;
        for (int i = 0; i < items.size(); ++i) {
            CellRef cell = items.get(i);

            if (cell == null || cell.cellType != 0) {
                continue;
            }
            Article cellArticle = cell.article;
            if (cellArticle == null) {
                continue;
            }

            if (cellArticle.mGroupId == updatedArticleId) {
                refresh = true;
                if (cellArticle != article) {
                    cellArticle.updateItemFields(article);
                }
                break;
            } else if (cellArticle.mDeleted) {
                updated = true;
            }
        }

        if ((refresh || updated) && isActive()) {
            refreshFeed(feedCache.offset, updated);
        }
    }

    /**
     * Marks every article cell in the group as deleted. When any changed and the list is active,
     * refreshFeed with refill removes them.
     */
    public void onGroupDeleted(SpipeItem deletedItem) {
        if (deletedItem == null || deletedItem.mGroupId <= 0) {
            return;
        }
        if (items == null || items.isEmpty()) {
            return;
        }
        boolean refresh = false;
        for (CellRef cell : items) {
            if (cell == null || cell.cellType != 0) {
                continue;
            }
            Article article = cell.article;
            if (article == null) {
                continue;
            }
            if (!article.mDeleted && article.mGroupId == deletedItem.mGroupId) {
                refresh = true;
                article.mDeleted = true;
            }
        }

        if (adapter == null || !refresh) {
            return;
        }
        if (isActive()) {
            refreshFeed(feedCache.offset, true);
        }
    }

    /**
     * Removes every cell whose content id matches at once and passes each to settings.cacheItem,
     * then refills the adapter if active.
     */
    public void onAdDeleted(long adId) {
        if (adId <= 0) {
            return;
        }
        if (items == null || items.isEmpty()) {
            return;
        }
        boolean refresh = false;
        Iterator<CellRef> iterator = items.iterator();
        while (iterator.hasNext()) {
            CellRef cell = iterator.next();
            if (cell == null || cell.getContentId() <= 0) {
                continue;
            }
            if (cell.getContentId() == adId) {
                iterator.remove();
                refresh = true;
                settings.cacheItem(cell);
            }
        }
        if (adapter == null || !refresh) {
            return;
        }
        if (isActive()) {
            refreshFeed(feedCache.offset, true);
        }
    }

    protected void setRefreshTime(boolean refreshTime) {
        lastRefreshTime = refreshTime ? System.currentTimeMillis() : 0;
    }

    public String getCategoryName() {
        return null;
    }

    /**
     * Requires both the per-list flag and the global last-read setting.
     */
    protected boolean isCategoryFilterEnabled() {
        return useCategory && settings.hasLastReadRefresh();
    }

    /**
     * Converts a data position to a ListView row and scrolls only when that row is off screen.
     */
    protected void scrollToItem(int position) {
        if (adapter == null || position < 0 || position >= items.size()) {
            return;
        }
        int targetPos = adapter.getListPosition(position);
        if (targetPos < 0) {
            return;
        }
        targetPos += listView.getHeaderViewsCount();
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // && binds tighter than ||, so rows above the screen always scroll, while rows below must
        // also be inside the list's count.
        if (targetPos < first || targetPos > last && targetPos < listView.getCount()) {
            // Pin the new item to the top just below the section view.
            listView.setSelectionFromTop(targetPos, sectionHeight);
        }
    }

    /**
     * Sends a "dislike" ItemAction for known cell types. Item id and aggregation type are sent
     * only for articles. The extra JSON holds actionExtra and the selected filter-word ids, plus
     * ad_id with clicked=false for list type 3.
     */
    private void reportDislikeToServer() {
        if (selectedItem == null) {
            return;
        }
        if (!CellRef.isKnownCellType(selectedItem.cellType)) {
            return;
        }
        String action = "dislike";
        long groupId = selectedItem.getGroupId();
        long itemId = 0;
        int aggrType = 0;
        if (selectedItem.isArticle()) {
            itemId = selectedItem.article.mItemId;
            aggrType = selectedItem.article.mAggrType;
        }
        int listType = selectedItem.getListType();
        long timeStamp = System.currentTimeMillis();
        JSONObject obj = new JSONObject();
        try {
            obj.put("extra", selectedItem.actionExtra);
            JSONArray jsonArray = new JSONArray();
            for (FilterWord word : selectedItem.filterWords) {
                if (word.isSelected) {
                    jsonArray.put(word.id);
                }
            }
            obj.put("filter_words", jsonArray);
            if (listType == 3) {
                obj.put("ad_id", selectedItem.getContentId());
                obj.put("clicked", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e("ArticleListFragment", "exception in sendDislikeAction : " + e.toString());
        }
        String extraJson = obj.toString();
        ItemAction itemAction = new ItemAction(action,
                new ArticleItem(groupId, itemId, aggrType), listType, timeStamp, extraJson);
        actionManager.sendItem(itemAction, selectedItem.getItem());
    }

    /**
     * Marks the first live template cell with this panel id and its panel as deleted, then reuses
     * toggleDislike on it. selectedItem is cleared first so a failed search leaves no stale
     * target.
     */
    public void onPanelDislike(long panelId) {
        if (!isViewValid()) {
            return;
        }
        if (panelId <= 0) {
            return;
        }
        if (items == null || items.isEmpty()) {
            return;
        }
        selectedItem = null;
        boolean mCallbackCalled = false;
        for (CellRef cellRef : items) {
            if (cellRef != null && cellRef.isTemplateCell() && !cellRef.deleted) {
                Panel panel = cellRef.templateItem;
                if (panel != null && !panel.isDeleted && panel.panelId == panelId) {
                    mCallbackCalled = true;
                    panel.isDeleted = true;
                    cellRef.deleted = true;
                    selectedItem = cellRef;
                    break;
                }
            }
        }
        if (adapter != null && mCallbackCalled) {
            toggleDislike();
        }
    }

    /**
     * Resets lastTimestamp on every live panel with this id, then refills the list when it is
     * active.
     */
    public void onPanelRefresh(long panelId) {
        if (!isViewValid()) {
            return;
        }
        if (panelId <= 0) {
            return;
        }
        if (items == null || items.isEmpty()) {
            return;
        }
        boolean mCallbackCalled = false;
        for (CellRef cellRef : items) {
            if (cellRef != null && cellRef.isTemplateCell() && !cellRef.deleted) {
                Panel panel = cellRef.templateItem;
                if (panel != null && !panel.isDeleted && panel.panelId == panelId) {
                    mCallbackCalled = true;
                    panel.lastTimestamp = 0;
                }
            }
        }
        if (adapter != null && mCallbackCalled) {
            if (isActive()) {
                refreshFeed(feedCache.offset, true);
            }
        }
    }

    /**
     * Night-mode broadcasts go through the same comparison as onResume, so an unchanged mode
     * applies nothing.
     */
    @Override
    public void notifyNightChange(boolean nightModeOn) {
        tryRefreshTheme();
    }
}

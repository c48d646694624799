/*
 * Backs a feed ListView of CellRef entries: setItems fills the list, getItemView routes each cell
 * by its cellType to a bind method, and that method reuses or rebuilds the row's tagged holder and
 * then sends show events, ad track URLs and impression identities. The adapter owns the image
 * loaders, a content preload queue and one scrolling flag, and it hands all of them to every
 * holder it builds. Host lifecycle calls drive it: onResume resumes loaders, impressions and
 * panels; onPause pauses impressions and panels; onStop pauses image loaders; onDestroy cancels
 * and drops them. Background results come back through a WeakHandler into handleMsg.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.app.LifecycleMonitor;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.loader.LoadTask;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.common.activity.BaseActivity;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.thread.AdTrackThread;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.FavoriteShareHelper;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.FileCacheManager;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.LoadImagePolicy;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.app.impression.Impression;
import com.ss.android.sdk.article.base.app.impression.ImpressionListAdapter;
import com.ss.android.sdk.article.base.app.impression.ImpressionListener;
import com.ss.android.sdk.article.base.app.impression.ImpressionManager;
import com.ss.android.sdk.article.base.data.InviteInfo;
import com.ss.android.sdk.article.base.data.UserInfo;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.FeedHost;
import com.ss.android.sdk.minusscreen.app.ImageInfoLoader;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.FeedItemActions;
import com.ss.android.sdk.minusscreen.control.ShareHelper;
import com.ss.android.sdk.minusscreen.control.WebArticlePreloadHelper;
import com.ss.android.sdk.minusscreen.control.action.DetailActionHelper;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.control.api.PanelDataThread;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.FeedItemType;
import com.ss.android.sdk.minusscreen.model.comment.Panel;
import com.ss.android.sdk.minusscreen.model.comment.SourceInfo;
import com.ss.android.sdk.minusscreen.model.detail.ArticleItem;
import com.ss.android.sdk.minusscreen.ui.feed.card.AdViewHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card.BaseItemViewHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card.EssayImageHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card.EssayItemView;
import com.ss.android.sdk.minusscreen.ui.feed.card.EssayItemViewHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card.EmbeddedAdView;
import com.ss.android.sdk.minusscreen.ui.feed.card.AppointmentAdView;
import com.ss.android.sdk.minusscreen.ui.feed.card.FeedImageCard;
import com.ss.android.sdk.minusscreen.ui.feed.card.FeedItemViewHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card.FeedItemViewHolder2;
import com.ss.android.sdk.minusscreen.ui.feed.card.LastReadView;
import com.ss.android.sdk.minusscreen.ui.feed.card.PanelViewHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card.SocialLoginView;
import com.ss.android.sdk.minusscreen.ui.feed.card2.ArticleCardCell;
import com.ss.android.sdk.minusscreen.ui.feed.card2.CardViewHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card2.CardViewPool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list adapter for article entry list.
 */
public class ArticleListAdapter extends ImpressionListAdapter<Long> implements
        AbsListView.RecyclerListener, LifecycleMonitor, WeakHandler.HandlerCallback {
    /**
     * Width of the ad pager: screen width less the pager's left and right margins, e.g. 1080 - 30
     * - 30 = 1020. It is passed to the ad holders.
     */
    final int pagerWidth;
    /**
     * Height cap for a single large image. The constructor sets it to twice the screen height
     * (categoryId is still null there), and setCategory narrows it to contentWidth for "__all__".
     * Holders copy the value when they are created, so a later change reaches only holders built
     * afterwards.
     */
    int maxHeight;
    protected final Resources resources;
    /**
     * Backing list that every position lookup reads. setItems replaces its contents, so the list
     * object itself never changes.
     */
    private final List<CellRef> items;
    /**
     * A single flag object shared with every holder built here. setScrolling flips it, so all
     * holders read the same scroll state without being rebound.
     */
    AtomicBoolean scrolling;

    /**
     * Reused by bindHeaderView, which moves its time several times per call; onPrepareSections
     * uses its own local Calendar instead.
     */
    private final Calendar calendar = Calendar.getInstance();
    final ArticleActionListener actionListener;
    private LayoutInflater inflater;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) reads entry 0.
     */
    private String[] weekdayNames;
    final ItemBinder networkStatus;
    /**
     * Row animators keyed by row view. onMovedToScrapHeap cancels the animator of a view that
     * leaves the screen.
     */
    private Map<View, Animator> animators;
    public String categoryId;

    /**
     * Action name for panel show events, built by setCategory, e.g. "show_headline" for "__all__"
     * or "show_" plus the category id.
     */
    private String eventPrefix;

    /**
     * Shared by all image and avatar loaders; onDestroy cancels it before releasing them.
     */
    final CancelSignal cancelSignal;

    /**
     * Background image loader for article small image thumb
     */
    ImageLoader thumbLoader;

    /**
     * Avatar loader with the list-page placeholder drawable, handed to the ad holders and paused,
     * resumed and stopped with the lifecycle calls.
     */
    AvatarLoader placeholderLoader;

    /**
     * Background image loader for article image
     */
    ImageLoader largeImageLoader;

    /**
     * A single disk cache shared by all loaders created in the constructor.
     */
    FileCacheManager fileCache;
    RelativeTimeFormatter timeFormatter;
    /**
     * Set through setEssayType; together with displayMode it picks which essay layout
     * bindEssayItem inflates.
     */
    private int essayType;

    private ArticleDiggBuryHelper diggBuryHelper;
    FavoriteShareHelper helper;
    ShareHelper shareHelper;
    DetailActionHelper reporter;

    private boolean showTags = false;

    /**
     * Checked in handleMsg, which drops every message once the host's view is no longer valid.
     */
    private ActiveStateHolder host;

    /**
     * Off by default; onPrepareSections builds date sections only after setSectionsEnabled(true).
     */
    private boolean sectionsEnabled = false;

    private FeedItemActions actionHandler;

    private ImageInfoLoader cellHandler;

    int thumbWidth;
    int thumbHeight;
    final int contentWidth;
    int bottomPadding;
    boolean dirty2 = false;

    /**
     * Articles queued per preloadArticles call: on Wi-Fi, on other networks with load policy 0,
     * and on other networks with policy 2. loadPrefetchSettings reloads them from AppData in the
     * constructor and in onResume.
     */
    int wifiPrefetchCount = 0;
    int mobilePrefetchCount = 0;
    int slowPrefetchCount = 0;
    /**
     * Last image load policy read from AppData; refreshed in the constructor and on every
     * notifyDataSetChanged.
     */
    int textMode = 0;

    AppData config;
    SpipeData account;
    private int displayMode;

    /**
     * Created on the first card row, then shared by every CardViewHolder.
     */
    private CardViewPool viewPool;

    /**
     * The first cell of type -1 found by setItems, and the cell just before it, whose pendingFlag
     * the last-read click clears.
     */
    private CellRef lastReadItem;
    private CellRef lastReadPrevious;
    /**
     * Internal handler set on each newly inflated last-read row. It logs events and then calls
     * externalClickListener, which setLastReadClickListener supplies.
     */
    private View.OnClickListener lastReadClickListener;
    private View.OnClickListener externalClickListener;
    int sourceIconWidth;

    /**
     * Set by onDestroy; after that preloadArticles returns false at once.
     */
    private boolean destroyed = false;

    /**
     * The index of line which have been clicked.
     */
    int selectedIndex = -1;

    /**
     * Background queue that checks, per article key, whether an article's content is already
     * cached. onDestroy stops it and sets it to null, so each user checks for null.
     */
    AsyncLoader<String, Article, Void, Void, Boolean> preloadQueue;
    /**
     * Callback for preloadQueue. doInBackground reports whether the article has cached content,
     * and onLoaded marks the article loaded. The flag is only ever set here, never cleared.
     */
    AsyncLoader.Callback<String, Article, Void, Void, Boolean> onImageLoadListener =
            new AsyncLoader.Callback<String, Article, Void, Void, Boolean>() {
                public Boolean doInBackground(String key, Article article, Void param) {
                    return hasCachedContent(article);
                }

                public void onLoaded(String key, Article article, Void param, Void extra, Boolean loaded) {
                    markContentLoaded(article, loaded.booleanValue());
                }
            };
    ImageLoader adProgressLoader;

    ColorFilter nightFilter;
    ColorFilter dayFilter;
    /**
     * Set only when the context is a FeedHost. bindArticleItem then asks it to preload non-ad
     * articles.
     */
    WebArticlePreloadHelper preloadHelper;
    protected AvatarLoader avatarLoader;
    AvatarLoader sourceIconLoader;

    /**
     * Shows failure toasts in handleMsg, is handed to feed and card holders, and is released in
     * onDestroy.
     */
    protected FeedSettings toaster;
    /**
     * WeakHandler that calls back into handleMsg. It is also given to the report helper, the card
     * holders and the panel data threads.
     */
    protected WeakHandler handler;

    /**
     * Anchor view for toasts; handleMsg skips the toast when it is null.
     */
    protected View rootView;

    /**
     * A UserInfo or InviteInfo message whose what differs from 1005 shows a failure toast, and for
     * UserInfo an arg1 of 105 also logs the account out; both refresh the list either way. A
     * CellRef message with what 10 that holds a template cell rebinds the visible row showing that
     * panel.
     */
    public void handleMsg(Message msg) {
        // Once the host view is gone, results are dropped before any toast or list refresh.
        if (host == null || !host.isViewValid()) {
            return;
        }
        int what = msg.what;
        if (msg.obj instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) msg.obj;
            if (what != 1005) {
                if (msg.arg1 == 105) {
                    SpipeData.getInstance().logout();
                }
                if (rootView != null) {
                    toaster.showToast(rootView,
                            0,
                            context.getString(
                            ResourceUtils.getInstance().getId("string",
                            "social_toast_fail_action")));
                }
            }
            notifyDataSetChanged();
        } else if (msg.obj instanceof InviteInfo) {
            if (what != 1005) {
                if (rootView != null) {
                    toaster.showToast(rootView, 0,
                            context.getString(
                            ResourceUtils.getInstance().getId("string",
                            "social_toast_fail_invite")));
                }
            }
            notifyDataSetChanged();
        } else if (msg.obj instanceof CellRef) {
            CellRef cellRef = (CellRef) msg.obj;
            if (cellRef.isTemplateCell() && what == 10) {
                refreshPanel(cellRef.templateItem);
            }
        }
    }

    /**
     * Builds everything the bind methods need, in this order: shared state and the last-read click
     * handler, then helpers, then pixel sizes from dimension resources, then the loaders that take
     * those sizes. Resources must be read before the sizes, and the sizes before the loaders. No
     * category is known yet; setCategory supplies it afterwards for event names, card holders and
     * the impression recorder.
     */
    public ArticleListAdapter(Context context, ArticleActionListener actionListener, ItemBinder networkStatus,
            View rootView, ActiveStateHolder activeHolder, FeedItemActions actionHandler,
            ImageInfoLoader cellHandler, int displayMode) {
        super(context);
        animators = new ConcurrentHashMap<View, Animator>();
        scrolling = new AtomicBoolean(false);
        config = AppData.getInstance();
        account = SpipeData.getInstance();
        lastReadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event tag is "new_tab" for the "__all__" category and "category" for any
                // other.
                String eventTag = null;
                if ("__all__".equals(categoryId)) {
                    eventTag = "new_tab";
                } else {
                    eventTag = "category";
                }
                EventLogger.onEvent(context, eventTag, "last_read_click");
                // Clears the stored last-read marker for this category, and then the pending flag
                // on the cell above the marker, before the host listener runs.
                config.getFeedController().clearLastReadCell(categoryId);
                if (lastReadPrevious != null) {
                    lastReadPrevious.pendingFlag = false;
                }
                if (externalClickListener != null) {
                    externalClickListener.onClick(v);
                }
                // Each click logs two refresh events: one for the current category ("new_tab" for
                // "__all__", otherwise "refresh_last_read_" plus the id) and one
                // "refresh_last_read_all" under "category".
                if ("__all__".equals(categoryId)) {
                    EventLogger.onEvent(context, "new_tab", "refresh_last_read");
                } else {
                    EventLogger.onEvent(context, "category", "refresh_last_read" + "_" + categoryId);
                }
                EventLogger.onEvent(context, "category", "refresh_last_read" + "_" + "all");
            }
        };
        this.displayMode = displayMode;
        this.rootView = rootView;
        this.host = activeHolder;
        this.helper = new FavoriteShareHelper(context, host, config, false);
        this.actionHandler = actionHandler;
        this.cellHandler = cellHandler;
        this.handler = new WeakHandler(this);
        this.actionListener = actionListener;
        this.networkStatus = networkStatus;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<CellRef>();
        this.cancelSignal = new CancelSignal();
        this.resources = context.getResources();
        // Field initializers run before the constructor body, so onImageLoadListener is already
        // set when the queue is built here.
        this.preloadQueue = new AsyncLoader<>(32, 1, this.onImageLoadListener);
        this.diggBuryHelper = new ArticleDiggBuryHelper(context, config, null,
                null);

        // Reference thumb size from resources. The scaled thumb below keeps only its aspect ratio,
        // e.g. a width of 150 and height of 100 with thumbWidth 340 give 340 * 100 / 150 = 226
        // after integer division. The placeholder loader also uses this width.
        int thumbInitHeight = resources
                .getDimensionPixelSize(ResourceUtils.getInstance().getId("dimen",
                "item_image_height"));
        int thumbInitWidth = resources
                .getDimensionPixelSize(ResourceUtils.getInstance().getId("dimen",
                "item_image_width"));
        // Screen size from the display metrics. The height feeds only the maxHeight fallback; a
        // height of 0 falls back to the width.
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int screenHeight = resources.getDisplayMetrics().heightPixels;
        int padding = resources
                .getDimensionPixelOffset(ResourceUtils.getInstance().getId("dimen",
                "item_image_total_padding"));
        int adPadding = resources
                .getDimensionPixelOffset(ResourceUtils.getInstance().getId("dimen",
                "item_ad_total_padding"));
        bottomPadding = resources
                .getDimensionPixelOffset(ResourceUtils.getInstance().getId("dimen",
                "article_list_item_bottom_padding"));
        sourceIconWidth = resources
                .getDimensionPixelOffset(ResourceUtils.getInstance().getId("dimen",
                "source_icon_max_width"));

        // thumb width: 1/3 of the padded screen width
        thumbWidth = (screenWidth - padding) / 3;
        // thumb height keeps the original thumb aspect ratio
        thumbHeight = thumbWidth * thumbInitHeight / thumbInitWidth;

        // content width: screen width minus item padding
        contentWidth = screenWidth - adPadding;
        final int resPagerPaddingLeft = resources
                .getDimensionPixelOffset(ResourceUtils.getInstance().getId("dimen", "feed_appad_pager_margin_left"));
        final int resPagercardPaddingRight = resources
                .getDimensionPixelOffset(ResourceUtils.getInstance().getId("dimen", "feed_appad_pager_margin_right"));
        // pagerWidth is final and is set only here.
        pagerWidth = screenWidth - resPagerPaddingLeft - resPagercardPaddingRight;
        // Max display height of single image.
        if ("__all__".equals(categoryId))
            maxHeight = contentWidth;
        else
            maxHeight = (screenHeight > 0 ? screenHeight : screenWidth) * 2;

        // The thumb loader gets thumbWidth by thumbHeight, and the large image loader gets
        // contentWidth with maxHeight as the cap. The ad loader gets contentWidth with a fixed cap
        // of 3000. Each loader shares the cancel signal and the file cache.
        fileCache = new FileCacheManager(context);
        thumbLoader = new ImageLoader(context, cancelSignal, 16, 20,
                2, fileCache, thumbWidth,
                thumbHeight);
        placeholderLoader = new AvatarLoader(
                ResourceUtils.getInstance().getId("drawable", "simple_image_holder_listpage"),
                cancelSignal, fileCache, thumbInitWidth, false, 0, false);
        largeImageLoader = new ImageLoader(context, cancelSignal, 4, 8,
                2, fileCache, contentWidth,
                maxHeight, ResourceUtils.getInstance().getId("drawable", "clip_progress_listpage"));

        adProgressLoader = new ImageLoader(context, cancelSignal,
                4, 4, 2, fileCache,
                contentWidth, 3000, ResourceUtils.getInstance().getId("drawable", "clip_progress_listpage"));

        // source icon image loader.
        sourceIconLoader = new AvatarLoader(ResourceUtils.getInstance().getId("drawable", "source_icon_default"),
                cancelSignal, fileCache, sourceIconWidth, false, 0, false);

        // Loaded once; bindHeaderView checks the index range before reading it.
        weekdayNames = context.getResources().getStringArray(ResourceUtils.getInstance().getId("array",
                "weekday_names"));
        timeFormatter = new RelativeTimeFormatter(context);
        // Reads the load policy here; notifyDataSetChanged reads it again each time the list
        // changes.
        textMode = config.getLoadImagePolicy();
        nightFilter = AppData.getNightColorFilter();
        dayFilter = AppData.getPorterDuffFilter();
        loadPrefetchSettings();

        // Without a FeedHost context preloadHelper stays null, and bindArticleItem skips web
        // preloading.
        if (context instanceof FeedHost)
            preloadHelper = ((FeedHost) context).getPreloadHelper();

        toaster = new FeedSettings(context);

        // Avatar size for user rows, passed to the avatar loader built just below.
        int feed_user_avatar_size = resources
                .getDimensionPixelSize(ResourceUtils.getInstance().getId("dimen", "feed_user_avatar_size"));
        avatarLoader = new AvatarLoader(
                ResourceUtils.getInstance().getId("drawable", "feed_user"), cancelSignal, fileCache,
                feed_user_avatar_size, false, feed_user_avatar_size, true);
        resources.getDimensionPixelSize(ResourceUtils.getInstance().getId("dimen", "feed_appad_avatar_size"));
        BaseActivity appBase = null;
        if (context instanceof BaseActivity) {
            appBase = (BaseActivity) context;
        }
        // Without a BaseActivity context, reporter and shareHelper stay null. setCategory
        // checks shareHelper, and holders get a null repost listener.
        if (appBase != null) {
            reporter = new DetailActionHelper(appBase,
                    ItemType.ARTICLE, handler, diggBuryHelper, "xiangping");
            shareHelper = new ShareHelper(appBase, 201);
        }

    }

    /**
     * Refreshes the loader image policy before each row, so a network change takes effect on the
     * next bind. It then routes by cellType: 0, 1, 10, 11, 16 and 30 go to bindItemByType, 25 to
     * panels, 3 to essays, 17 to cards and -1 to the last-read row. Any other type returns
     * convertView unchanged.
     */
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent,
                            boolean showTop, boolean showBottom) {
        updateImagePolicy();
        View v = convertView;
        CellRef cellRef = items.get(position);
        switch (cellRef.cellType) {
            case 0:
            case 1:
            case 10:
            case 11:
            case 16:
            case 30:
                v = bindItemByType(position, cellRef, convertView, parent);
                break;
            case 25:
                v = bindPanelItem(position, cellRef, convertView, parent);
                break;
            case 3:
                v = bindEssayItem(position, cellRef, convertView, parent);
                break;
            case 17:
                // A card row is told whether the following cell is also a card, or whether it is
                // the last row; showTop and showBottom pass through unchanged.
                final boolean nextIsCard = isNextItemCard(position);
                v = bindCardItem(position, cellRef, convertView, parent, nextIsCard, showTop, showBottom);
                break;
            case -1:
                v = bindLastReadItem(position, convertView, parent);
                break;
            default:
                break;
        }
        // The reuse tag is set to FALSE after every bind. The next bind of this view therefore
        // reads it as not reused unless something sets it to TRUE in between.
        if (v != null && isEventEnabled()) {
            v.setTag(ResourceUtils.getInstance().getId("id", "item_reuse_tag"), Boolean.FALSE);
        }
        return v;
    }

    /**
     * Returns false for a position outside the list and true for the last position; otherwise it
     * reports whether the following cell is a card (type 17). E.g. with 5 items, position 4 gives
     * true, and position 2 gives true only when items[3] is a card.
     */
    private boolean isNextItemCard(int position){
        if (position < 0 || items == null || items.size() == 0 || position >= items.size()){
            return false;
        }
        if (position == items.size() -1) {
            return true;
        }
        CellRef nextItem = items.get(position + 1);
        if (nextItem != null) {
            return nextItem.cellType == 17;
        } else {
            return false;
        }
    }

    /**
     * Second dispatch on the cell's type. A type 0 cell with a positive itemId and a non-zero
     * adMode is an ad: only adMode 3 is bound, as an embedded ad view, and other modes return
     * convertView as given. Type 0 cells with no item id or with adMode 0 bind as articles.
     */
    private View bindItemByType(int position, CellRef cellRef,
                                View convertView, ViewGroup parent) {
        View v = convertView;
        final CellRef currentItem = items.get(position);
        switch (currentItem.cellType) {
            case 0:
                if (cellRef.itemId > 0 && cellRef.adMode != 0) {
                    if (cellRef.adMode == 3) {
                        v = bindAdItemView(position, cellRef, convertView, parent);
                    }
                } else {
                    v = bindArticleItem(position, cellRef, convertView, parent);
                }
                break;
            case 10:
                v = bindAdItem(position, currentItem, convertView, parent);
                break;
            case 11:
                v = bindLoginItem(position, currentItem, convertView, parent);
                break;
            case 16:
                v = bindAdItemView(position, currentItem, convertView, parent);
                break;
            case 1:
                v = bindEmbeddedAdItem(position, currentItem, convertView,
                        parent);
                break;
            case 30:
                v = bindLbsAdItem(position, currentItem, convertView, parent);
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Returns a row whose tag is a FeedItemViewHolder2. With no view it inflates feed_item and
     * builds a holder. A recycled view whose holder is another BaseItemViewHolder subtype gets a
     * new holder that copies the old one's view references through copyFrom, without inflating
     * again. A recycled FeedItemViewHolder2 is returned with its listeners already set.
     */
    private View getFeedHolder(int position, CellRef cellRef,
                               View convertView, ViewGroup parent) {
        BaseItemViewHolder holder = null;
        View inflatedView = null;
        if (convertView == null) {
            inflatedView = inflater.inflate(
                    ResourceUtils.getInstance().getId("layout", "feed_item"), parent, false);
            holder = new FeedItemViewHolder2(context, networkStatus,
                    actionListener, diggBuryHelper, helper, thumbLoader,
                    largeImageLoader, adProgressLoader, sourceIconLoader, displayMode,
                    timeFormatter, thumbWidth, thumbHeight, contentWidth,
                    maxHeight, scrolling, toaster);
            ((FeedItemViewHolder2) holder).setRepostListener(shareHelper);
            holder.bindViews(inflatedView);
            ((FeedItemViewHolder2) holder).setFeedCallback(this);
            convertView = inflatedView;
            convertView.setTag(holder);
        } else {
            holder = (BaseItemViewHolder) convertView.getTag();
            if (!(holder instanceof FeedItemViewHolder2)) {
                FeedItemViewHolder2 feedHolder
                        = new FeedItemViewHolder2(context, networkStatus,
                        actionListener, diggBuryHelper,
                        helper, thumbLoader,
                        largeImageLoader, adProgressLoader,
                        sourceIconLoader, displayMode,
                        timeFormatter, thumbWidth, thumbHeight,
                        contentWidth, maxHeight, scrolling, toaster);
                feedHolder.copyFrom(holder);
                feedHolder.setFeedCallback(this);
                holder = feedHolder;
                convertView.setTag(holder);
                ((FeedItemViewHolder2) holder).setRepostListener(shareHelper);
            }
        }
        return convertView;
    }

    /**
     * Binds an article row, then sends its show events, sets impression fields, stamps the first
     * impression time and queues content preloading. A view whose tag is not a BaseItemViewHolder
     * is dropped, so getFeedHolder inflates a fresh one.
     */
    private View bindArticleItem(int position, CellRef cellRef,
                                 View convertView, ViewGroup parent) {
        if (convertView != null
                && !(convertView.getTag() instanceof BaseItemViewHolder)) {
            convertView = null;
        }
        View itemView = getFeedHolder(position, cellRef, convertView, parent);
        FeedItemViewHolder2 holder = (FeedItemViewHolder2) itemView.getTag();
        // The row counts as reused only when the holder already shows this same cell and the reuse
        // tag is TRUE. Show events are skipped for reused rows unless AppData asks for an event on
        // every show.
        final boolean viewReused = holder.item == cellRef
                && hasReuseTag(itemView);
        holder.bindItem(cellRef, position);
        holder.rootGroup.setSelected(position == selectedIndex);
        ToastUtils.setViewVisibility(holder.tagsView, showTags ? View.VISIBLE : View.GONE);
        Article article = cellRef.article;
        final boolean forceUpdate = config.isSendEveryItemShowEnabled();
        if (viewReused && !forceUpdate && Logger.debug()) {
            Logger.d("ArticleListAdapter", "skip show event for item view: " + position);
        }
        if (!isEventEnabled()) {
            return itemView;
        }
        // Cells with a positive itemId are ads. They log the embedded ad show with any log_extra,
        // start an ad track thread and fire the cell's track URLs.
        if (cellRef.itemId > 0 && (!viewReused || forceUpdate)) {
            JSONObject extras = new JSONObject();
            try {
                if (!StringUtils.isEmpty(cellRef.logExtra)) {
                    extras.put("log_extra", cellRef.logExtra);
                }
            } catch (Exception e) {
                extras = null;
            }
            EventLogger.onEvent(context, "embeded_ad", "show", cellRef.itemId, 0, extras);
            new AdTrackThread(context, cellRef.itemId, cellRef.article, null, "show").execute();
            AppUtil.sendTrackUrls(cellRef.adTrackUrls, context);
        }
        // Rows that show a comment log a comment show: "headline_comment_show" for "__all__", the
        // category id plus "_comment_show" for other categories, and nothing for "__favor__",
        // "__pgc__" and "__search__".
        if (article.mComment != null && (!viewReused || forceUpdate)) {
            long commentId = article.mComment != null ? article.mComment.id : 0;
            if (categoryId.equals("__all__")) {
                EventLogger.onEvent(context, "click_list_comment", "headline_comment_show",
                        cellRef.itemId, commentId);
            } else if (!categoryId.equals("__favor__") && !categoryId.equals("__pgc__")
                    && !categoryId.equals("__search__")) {
                EventLogger.onEvent(context, "click_list_comment", categoryId + "_comment_show",
                        cellRef.itemId, commentId);
            }
        }
        String logExtra = "";
        if (cellRef.itemId > 0) {
            // ad id
            logExtra = String.valueOf(cellRef.itemId);
        }
        // Impression identity: type 1, the article's item key, its group id as a string and, for
        // ads, the ad id as log extra, followed by the item_id and aggr_type values.
        holder.setFields(1, article.getItemKey(), String.valueOf(article.mGroupId), logExtra,
                "item_id", article.mItemId, "aggr_type", article.mAggrType);
        if (isImpressionEnabled()) {
            resumeImpression(holder);
        }
        // The first bind of an article sets its impression time and writes it to the database.
        // Later binds keep that time and only log it in debug builds.
        if (article.mImpressionTimestamp <= 0) {
            article.setImpressionTimestamp(System.currentTimeMillis());
            DbHelper dbHelper = DbHelper.getInstance(context);
            if (dbHelper != null) {
                dbHelper.recordImpression(article);
            }
        } else if (Logger.debug()) {
            Logger.v("ArticleListAdapter", "has impression : gid = " + article.mGroupId
                    + ", title = " + article.mTitle + ", ts = " + article.mImpressionTimestamp);
        }
        // Content preload is queued only when the article still needs it and the network is up;
        // preloadQueue is null after onDestroy.
        if (article.needPreloadContent() && networkStatus.isNetworkAvailable() && preloadQueue != null) {
            preloadQueue.loadData(article.getItemKey(), article, null, null);
        }
        // Only non-ad articles (itemId 0 or less) go to the web preload helper.
        if (preloadHelper != null && cellRef.itemId <= 0) {
            preloadHelper.preload(article);
        }
        return itemView;
    }


    /**
     * True only when the item_reuse_tag is Boolean.TRUE itself; a null view or an absent tag gives
     * false.
     */
    private static boolean hasReuseTag(View convertView) {
        return convertView != null && convertView.getTag(ResourceUtils.getInstance().getId("id",
                "item_reuse_tag")) == Boolean.TRUE;
    }

    /**
     * Re-reads the image load policy before the base adapter refreshes its rows.
     */
    @Override
    public void notifyDataSetChanged() {
        textMode = config.getLoadImagePolicy();
        super.notifyDataSetChanged();
    }

    @Override
    protected int getDataCount() {
        return items.size();
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    @Override
    public Object getDataItem(int position) {
        if (position >= 0 && position < items.size())
            return items.get(position);
        return null;
    }

    /**
     * Same lookup as getDataItem: the cell at a valid position, otherwise null.
     */
    public Object getSectionIndex(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    Article articleRef = null;

    /**
     * Does nothing when the flag already has this value, and starting a scroll only sets the
     * shared flag. Stopping a scroll walks the visible rows; for each PlayableHolder that reports
     * an image loaded, it reloads the image and clears that state. The list comes from the base
     * adapter's weak listView reference, and the walk is skipped once that reference is gone.
     */
    public void setScrolling(boolean s) {
        if (scrolling.get() == s) {
            return;
        }

        scrolling.set(s);

        if (s) {
            return;
        }

        ListView listView = this.listView != null ? this.listView.get() : null;
        if (listView == null) {
            return;
        }

        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = listView.getChildAt(i);
            Object tag = childView.getTag();
            if (tag instanceof PlayableHolder) {
                PlayableHolder holder = (PlayableHolder) tag;
                if (holder.isImageLoaded()) {
                    holder.reloadImage();
                    holder.setImageLoaded(false);
                }
            }
        }
    }

    @Override
    protected int getItemViewTypeCount() {
        return 9;
    }

    /**
     * Maps cell types to recycled view types: 1 for article and ad rows that share the feed_item
     * layout, 2 for essays, 3 for cards, 4 for panels, 5 for the last-read row, and 0 for anything
     * else, including type 0 ads whose adMode is not 3. Rows of one view type swap convertViews,
     * which is why the feed_item binders accept any BaseItemViewHolder tag and convert it.
     */
    @Override
    protected int getItemType(int position) {
        int type = 0;
        CellRef cellRef = items.get(position);
        switch (cellRef.cellType) {
            case 0:
                if (cellRef.itemId > 0 && cellRef.adMode != 0) {
                    if (cellRef.adMode == 3) {
                        type = 1;
                    }
                } else {
                    type = 1;
                }
                break;
            case 25:
                type = 4;
                break;
            case 1:
            case 10:
            case 11:
            case 16:
            case 30:
                type = 1;
                break;
            case 3:
                type = 2;
                break;
            case 17:
                type = 3;
                break;
            case -1:
                type = 5;
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    protected boolean isItemEnabled(int position) {
        return true;
    }

    /**
     * Matches by CellRef.equals and returns -1 when the cell is absent.
     */
    public int indexOf(CellRef cellRef) {
        return items.indexOf(cellRef);
    }

    /**
     * Sets the category that event names, essay and card holders, the share helper and the
     * impression recorder read.
     */
    public void setCategory(String category) {
        this.categoryId = category;
        // The category comes after the constructor, so the headline cap on a single image is set here.
        if ("__all__".equals(category)) {
            maxHeight = contentWidth;
        }
        // E.g. "__all__" gives "show_headline", "tech" gives "show_tech", and an empty category
        // gives plain "show".
        eventPrefix = appendCategorySuffix("show");
        if (shareHelper != null) {
            shareHelper.setCategory(this.categoryId);
        }
    }

    public void setEssayType(int essayType) {
        this.essayType = essayType;
    }

    /**
     * Copies itemsIn into the list and looks for the first last-read cell (type -1). When that
     * cell sits at index 2 or later, the cell just before it becomes lastReadPrevious; e.g. a
     * marker at index 5 makes items[4] the previous cell, while a marker at index 1 leaves
     * lastReadPrevious as it was.
     */
    public void setItems(List<CellRef> itemsIn) {
        items.clear();
        items.addAll(itemsIn);
        int index = 0;
        for (; index < items.size(); index++) {
            final CellRef cellRef = items.get(index);
            if (cellRef.cellType == -1) {
                lastReadItem = cellRef;
                break;
            }
        }
        if (lastReadItem != null && index > 1) {
            lastReadPrevious = items.get(index - 1);
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the three preload counts from AppData.
     */
    private void loadPrefetchSettings() {
        wifiPrefetchCount = config.getPreloadCountMax();
        mobilePrefetchCount = config.getPreloadCountNormal();
        slowPrefetchCount = config.getPreloadCountMin();
    }

    /**
     * Queues content preloading for the articles following the given position;
     * the count depends on the network type and the image load preference.
     */
    public boolean preloadArticles(int start) {
        // Returns true only when at least one article was queued. It returns false after
        // onDestroy, without a queue or network, for an out-of-range start, or when the chosen
        // count is 0 or less.
        if (destroyed) {
            return false;
        }
        if (preloadQueue == null) {
            return false;
        }

        // Converts the list position through the base adapter's getDataPosition, then rejects
        // positions outside the items.
        start = getDataPosition(start);

        if (start < 0 || start >= items.size()) {
            return false;
        }

        if (networkStatus == null) {
            return false;
        }

        NetworkUtils.NetworkType networkType = networkStatus.getNetworkType();
        if (networkType == null || networkType == NetworkUtils.NetworkType.NONE) {
            return false;
        }

        // Wi-Fi uses the max count. On other networks policy 0 uses the normal count, policy 2 the
        // min count, and any other policy keeps the max count.
        int prefetchCount = wifiPrefetchCount;
        if (networkType != NetworkUtils.NetworkType.WIFI) {
            int loadPolicy = config.getLoadImagePolicy();
            if (loadPolicy == 0) {
                prefetchCount = mobilePrefetchCount;
            } else if (loadPolicy == 2) {
                prefetchCount = slowPrefetchCount;
            }
        }

        if (prefetchCount <= 0) {
            return false;
        }

        // Scans only the window from start to start + count, clipped to the list. Only article
        // cells (type 0) whose article still needs content are queued; e.g. 20 items, start 17 and
        // count 5 scan indexes 17 to 19.
        int end = Math.min(items.size(), start + prefetchCount);
        List<LoadTask> urls = new ArrayList<LoadTask>();
        for (int i = start; i < end; i++) {
            CellRef cellRef = items.get(i);
            if (cellRef == null) {
                continue;
            }
            int type = cellRef.cellType;
            if (type == 0 && cellRef.article != null) {
                Article article = cellRef.article;
                if (article.needPreloadContent()) {
                    urls.add(new LoadTask(
                            article.getItemKey(), article, null, null));
                }
            }
        }
        if (!urls.isEmpty()) {
            preloadQueue.loadDataList(urls);
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareSections() {
        // Date sections are built only when enabled and the list has items.
        if (!sectionsEnabled) {
            return;
        }
        if (items == null || items.size() == 0) {
            return;
        }

        long startTime = System.currentTimeMillis();
        int yearRef = 0;
        int dayRef = 0;
        int year;
        int day;
        long dataTime = -1;
        long t;
        int sectionPos = -1;
        int dataPos = 0;

        Calendar calendar = Calendar.getInstance();
        // behotTime is in seconds. yearRef starts at 0, so the first item always opens a section.
        // Each change of year or day closes the previous section with its item count and first
        // time, e.g. days D, D, E give sections (2, t0) and (1, t2).
        for (CellRef item : items) {
            t = item.behotTime;
            calendar.setTimeInMillis(t * 1000L);
            year = calendar.get(Calendar.YEAR);
            day = calendar.get(Calendar.DAY_OF_YEAR);

            if (yearRef != year || dayRef != day) {
                if (sectionPos >= 0) {
                    addSection(dataPos - sectionPos, Long.valueOf(dataTime));
                }

                dataTime = t;
                sectionPos = dataPos;
                yearRef = year;
                dayRef = day;
            }
            dataPos++;
        }
        // Closes the last open section, which the loop never closes.
        if (sectionPos >= 0) {
            addSection(dataPos - sectionPos, Long.valueOf(dataTime));
        }

        long endTime = System.currentTimeMillis();
        Logger.v("ArticleListAdapter", "gen section " + items.size()
                + " in " + (endTime - startTime) + " ms");
    }

    /**
     * Holders register a running animator for their row so that recycling can cancel it;
     * removeAnimator drops the entry.
     */
    public void addAnimator(View item, Animator animator) {
        animators.put(item, animator);
    }

    public void removeAnimator(View item) {
        animators.remove(item);
    }

    /**
     * When a row leaves the screen, its animator is cancelled, a panel holder is paused and a
     * RecyclableHolder releases its resources. The animator stays in the map until removeAnimator
     * is called.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        super.onMovedToScrapHeap(view);
        Animator animator = animators.get(view);
        if (animator != null) {
            animator.cancel();
        }
        Object tag = view.getTag();
        if (tag instanceof PanelViewHolder) {
            PanelViewHolder holder = (PanelViewHolder) tag;
            if (holder != null) {
                holder.onPause();
            }
        } else if (tag instanceof RecyclableHolder) {
            RecyclableHolder holder = (RecyclableHolder) tag;
            holder.release();
        }
    }

    /**
     * Views of a date section header. nightMode records the theme last applied, so bindHeaderView
     * restyles only when the theme changes.
     */
    static class SectionHolder {
        public View background;
        public TextView dateText;
        public TextView dayText;
        public View divider;
        public boolean nightMode = false;
    }

    /**
     * Resolves the background, divider and text colours for the given theme and applies them to
     * the header views.
     */
    private void applySectionTheme(boolean nightMode, SectionHolder holder) {
        Resources res = context.getResources();
        ToastUtils.setViewBackground(holder.background,
                NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getId("drawable", "bg_date"), nightMode));
        holder.divider.setBackgroundColor(res.getColor(NightModeManager
                .resolveColorId(ResourceUtils.getInstance().getId("color", "divider"), nightMode)));
        holder.dayText
                .setTextColor(res.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance()
                .getId("color", "list_section_text_color"), nightMode)));
        holder.dateText
                .setTextColor(res.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance()
                .getId("color", "list_section_text_color"), nightMode)));
    }

    /**
     * Re-reads prefetch counts, re-enables impressions, resumes the preload queue and image
     * loaders, and re-applies the image policy for the current network. It resumes impressions
     * when the list has items and resumes visible panels. Each loader check allows for the nulls
     * left by onDestroy.
     */
    public void onResume() {
        loadPrefetchSettings();
        this.impressionEnabled = true;
        if (preloadQueue != null) {
            preloadQueue.resume();
        }
        if (thumbLoader != null) {
            thumbLoader.resume();
        }
        if (largeImageLoader != null) {
            largeImageLoader.resume();
        }
        if (adProgressLoader != null) {
            adProgressLoader.resume();
        }
        if (avatarLoader != null) {
            avatarLoader.resume();
        }
        if (placeholderLoader != null) {
            placeholderLoader.resume();
        }
        updateImagePolicy();
        if (!items.isEmpty()) {
            resumeAllImpressions();
        }
        dispatchPanelState(0);
    }

    /**
     * Pauses impressions before disabling them, then pauses visible panels.
     */
    public void onPause() {
        pauseAllImpressions();
        this.impressionEnabled = false;
        dispatchPanelState(1);
    }

    /**
     * Callbacks for user actions on list items.
     */
    public interface ArticleActionListener {
        /**
         * Click listener for item view.
         *
         * @param position The clicked item position.
         * @param view     The item view which has been clicked.
         */
        void handleItemClick(final int position, final View view);

        /**
         * Called when the comment button of a list item has been clicked.
         *
         * @param position      The index of item which reported the event.
         * @param commentButton The reported comment button view.
         */
        void handleCommentClick(final int position, final View commentButton);

        void handlePopIconClick(final int position, final View view, final int style);

        void onDeleteFavorClick(final CellRef cellRef);

        /**
         * Returns whether the page showing this adapter is the primary one.
         *
         * @return true if it's primary; false else.
         */
        boolean isPrimaryPage();

        void notifyDataSetChanged();
    }

    /**
     * Pauses only the image and avatar loaders; the preload queue and impressions keep their
     * state.
     */
    public void onStop() {
        if (thumbLoader != null) {
            thumbLoader.pause();
        }
        if (largeImageLoader != null) {
            largeImageLoader.pause();
        }
        if (adProgressLoader != null) {
            adProgressLoader.pause();
        }
        if (placeholderLoader != null) {
            placeholderLoader.pause();
        }
        if (avatarLoader != null) {
            avatarLoader.pause();
        }
    }

    /**
     * Marks the adapter destroyed and cancels the shared signal, then stops or releases each
     * loader and drops its reference. It also releases the toaster and destroys visible panels.
     * Later calls to onResume or updateImagePolicy find null loaders and skip them.
     */
    public void onDestroy() {
        destroyed = true;
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        if (preloadQueue != null) {
            preloadQueue.stop();
        }
        if (thumbLoader != null) {
            thumbLoader.release();
        }
        if (largeImageLoader != null) {
            largeImageLoader.release();
        }
        if (adProgressLoader != null) {
            adProgressLoader.release();
        }
        if (placeholderLoader != null) {
            placeholderLoader.stop();
        }
        if (avatarLoader != null) {
            avatarLoader.stop();
        }
        preloadQueue = null;
        thumbLoader = null;
        largeImageLoader = null;
        adProgressLoader = null;
        placeholderLoader = null;
        avatarLoader = null;
        if (toaster != null) {
            toaster.release();
        }
        dispatchPanelState(2);
    }

    /**
     * Inflates a section header and caches its views in a SectionHolder tag for bindHeaderView.
     */
    @Override
    protected View createHeaderView(Context context, ViewGroup parent) {
        View view = inflater.inflate(
                ResourceUtils.getInstance().getId("layout", "list_item_section"), parent, false);
        SectionHolder holder = new SectionHolder();
        holder.background = view.findViewById(ResourceUtils.getInstance().getId("id", "section_bg"));
        holder.dateText = (TextView) view.findViewById(ResourceUtils.getInstance().getId("id", "section_text"));
        holder.dayText = (TextView) view.findViewById(ResourceUtils.getInstance().getId("id", "section_day"));
        holder.divider = view.findViewById(ResourceUtils.getInstance().getId("id", "section_divider"));
        view.setTag(holder);
        return view;
    }

    /**
     * Builds a label of year, zero-padded month and day joined by dots, then an ideographic space
     * and the weekday name when the index is in range; e.g. a month of 3 and a day of 7 give
     * ".03.07". The text is set only when it differs from the current one.
     */
    @Override
    protected void bindHeaderView(boolean sameSection, int position, View view, Long article) {
        SectionHolder holder = (SectionHolder) view.getTag();
        final long behotTime = article;
        final long tMillis = behotTime * 1000L;
        calendar.setTimeInMillis(tMillis);

        StringBuilder data = new StringBuilder();
        int year = calendar.get(Calendar.YEAR);
        data.append(year).append(".");
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month < 10)
            data.append("0");
        data.append(month).append(".");
        int date = calendar.get(Calendar.DATE);
        if (date < 10)
            data.append("0");
        data.append(date);
        int dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekdayNames != null && dayIndex >= 0 && dayIndex < weekdayNames.length) {
            data.append("\u3000");
            data.append(weekdayNames[dayIndex]);
        }
        final CharSequence label = holder.dateText.getText();
        if (!data.toString().equals(label)) {
            holder.dateText.setText(data.toString());
        }

        // The section's year and day are saved here, because the checks below move the shared
        // calendar to other times.
        final int yearRef = calendar.get(Calendar.YEAR);
        final int dayRef = calendar.get(Calendar.DAY_OF_YEAR);

        int dayLabelId = 0;
        long reftime = System.currentTimeMillis();
        long diff = reftime - tMillis;
        // A day label is tried only for dates less than three days old and less than a day ahead.
        // A date more than two days back can only match "day_before", compared against now minus
        // 48 hours. Otherwise it is compared with today, then with now minus 24 hours for
        // "day_yesterday". E.g. a date 30 hours old that falls on the previous calendar day gets
        // "day_yesterday"; with no match the label is empty.
        if (diff < 3 * 24 * 3600 * 1000 && diff > -24 * 3600 * 1000) {
            if (diff > 24 * 2 * 3600 * 1000) {
                calendar.setTimeInMillis(reftime - 24 * 2 * 3600 * 1000);
                int year1 = calendar.get(Calendar.YEAR);
                int day1 = calendar.get(Calendar.DAY_OF_YEAR);
                if (yearRef == year1 && dayRef == day1) {
                    dayLabelId = ResourceUtils.getInstance().getId("string", "day_before");
                }
            } else {
                calendar.setTimeInMillis(reftime);
                int year1 = calendar.get(Calendar.YEAR);
                int day1 = calendar.get(Calendar.DAY_OF_YEAR);
                if (yearRef == year1 && dayRef == day1) {
                    dayLabelId = ResourceUtils.getInstance().getId("string", "day_today");
                } else {
                    calendar.setTimeInMillis(reftime - 24 * 3600 * 1000);
                    year1 = calendar.get(Calendar.YEAR);
                    day1 = calendar.get(Calendar.DAY_OF_YEAR);
                    if (yearRef == year1 && dayRef == day1) {
                        dayLabelId = ResourceUtils.getInstance().getId("string", "day_yesterday");
                    }
                }
            }
        }
        if (dayLabelId > 0) {
            holder.dayText.setText(dayLabelId);
        } else {
            holder.dayText.setText("");
        }
        // Restyles the header only when its stored theme differs from the current night mode.
        if (holder.nightMode != config.isNightMode()) {
            holder.nightMode = config.isNightMode();
            applySectionTheme(config.isNightMode(), holder);
        }
    }

    /**
     * Picks a single policy for all image loaders: NEVER only when connected by something other
     * than Wi-Fi with a user policy of 2, and ALWAYS in every other case, including no network.
     * The avatar loader may download unless the policy is NEVER. Returns without changes when
     * networkStatus is null.
     */
    private void updateImagePolicy() {
        if (networkStatus == null) {
            return;
        }

        NetworkUtils.NetworkType networkType = networkStatus.getNetworkType();
        int policy = config.getLoadImagePolicy();

        LoadImagePolicy imgPolicy = LoadImagePolicy.ALWAYS;
        if (networkType == NetworkUtils.NetworkType.NONE) {
            imgPolicy = LoadImagePolicy.ALWAYS;
        } else if (networkType == NetworkUtils.NetworkType.WIFI) {
            imgPolicy = LoadImagePolicy.ALWAYS;
        } else {
            if (policy == 0) {
                imgPolicy = LoadImagePolicy.ALWAYS;
            } else if (policy == 1) {
                imgPolicy = LoadImagePolicy.ALWAYS;
            } else if (policy == 2) {
                imgPolicy = LoadImagePolicy.NEVER;
            }
        }

        if (thumbLoader != null) {
            thumbLoader.setLoadPolicy(imgPolicy);
        }
        if (largeImageLoader != null) {
            largeImageLoader.setLoadPolicy(imgPolicy);
        }
        if (adProgressLoader != null)
            adProgressLoader.setLoadPolicy(imgPolicy);
        if (avatarLoader != null) {
            avatarLoader.setAllowDownload(imgPolicy != LoadImagePolicy.NEVER);
        }
    }

    /**
     * Called from the preload callback's doInBackground. It checks the local database for the
     * article's full content first, then asks ArticleQueryThread.fetchArticleDetail. Any throwable
     * is logged and treated as not found. Returns true only when one of the two yields non-empty
     * content.
     */
    boolean hasCachedContent(Article article) {
        if (article == null) {
            return false;
        }
        ArticleItem full = null;
        try {
            DbHelper dbHelper = DbHelper.getInstance(context);
            if (dbHelper != null) {
                full = dbHelper.buildArticleItem(article, false);
            }
            if (full != null && !StringUtils.isEmpty(full.content)) {
                return true;
            }

            full = ArticleQueryThread.fetchArticleDetail(dbHelper, article.mGroupId,
                    article.mItemId, article.mAggrType, false, null);
        } catch (Throwable e) {
            Logger.w("ArticleListAdapter", "get article detail exception: " + e);
        }
        if (full != null && !StringUtils.isEmpty(full.content)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the loaded flag only on success; a failed check leaves the flag as it was.
     */
    void markContentLoaded(Article article, boolean loaded) {
        if (loaded && article != null) {
            article.mContentLoaded = true;
        }
    }

    /**
     * Writes the window location of the first visible action icon among the
     * item views of the given group into {@code location}.
     */
    public boolean findActionIconLocation(ViewGroup parent, int[] location) {
        // Needs a non-null group and an array of at least two ints. It skips rows whose delete
        // view is visible, then takes the left pop icon when the info layout is visible, otherwise
        // the right pop icon when the right info layout is visible. Returns false when no child
        // qualifies.
        if (parent != null && location != null && location.length >= 2) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                Object tag = parent.getChildAt(i).getTag();
                if (tag instanceof BaseItemViewHolder) {
                    BaseItemViewHolder holder = (BaseItemViewHolder) tag;
                    if (holder.deleteView == null || holder.deleteView.getVisibility() != View.VISIBLE) {
                        if (holder.infoLayout != null
                                && holder.infoLayout.getVisibility() == View.VISIBLE) {
                            holder.popIconView.getLocationInWindow(location);
                            return true;
                        }
                        if (holder.rightInfoLayout != null
                                && holder.rightInfoLayout.getVisibility() == View.VISIBLE) {
                            holder.rightPopIconView.getLocationInWindow(location);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Holders implementing this free their resources in onMovedToScrapHeap.
     */
    public static interface RecyclableHolder {
        void release();
    }

    /**
     * Rows whose image can be deferred while scrolling. setScrolling(false) calls reloadImage on
     * each one whose isImageLoaded is true, then clears that state.
     */
    public static interface PlayableHolder {
        void reloadImage();

        boolean isImageLoaded();

        void setImageLoaded(boolean play);
    }

    /**
     * Binds a social login row on the shared feed_item layout. A recycled row with another holder
     * type gets a SocialLoginView that copies its views. The login show event is logged for a new
     * or changed cell, or on every bind when AppData asks for it.
     */
    private View bindLoginItem(int position, CellRef cellRef,
                               View convertView, ViewGroup parent) {
        if (convertView != null
                && !(convertView.getTag() instanceof BaseItemViewHolder)) {
            convertView = null;
        }
        SocialLoginView holder;
        View inflatedView;
        if (convertView == null) {
            inflatedView = inflater.inflate(
                    ResourceUtils.getInstance().getId("layout", "feed_item"), parent, false);
            holder = new SocialLoginView(context,
                    networkStatus, actionListener, diggBuryHelper, largeImageLoader, displayMode,
                    timeFormatter, thumbWidth, thumbHeight,
                    contentWidth, maxHeight, scrolling);
            holder.bindViews(inflatedView);
            convertView = inflatedView;
            convertView.setTag(holder);
        } else {
            BaseItemViewHolder oldHolder = (BaseItemViewHolder) convertView.getTag();
            if (!(oldHolder instanceof SocialLoginView)) {
                holder = new SocialLoginView(context,
                        networkStatus, actionListener, diggBuryHelper, largeImageLoader,
                        displayMode, timeFormatter, thumbWidth,
                        thumbHeight, contentWidth, maxHeight, scrolling);
                holder.copyFrom(oldHolder);
                convertView.setTag(holder);
            } else {
                holder = (SocialLoginView) oldHolder;
            }
        }
        final boolean viewReused = holder.item == cellRef
                && hasReuseTag(convertView);
        holder.bindItem(cellRef, position);
        if (!isEventEnabled()) {
            return convertView;
        }
        SourceInfo sourceInfo = cellRef.ugcItem;
        boolean forceUpdate = config.isSendEveryItemShowEnabled();
        if (!viewReused || forceUpdate) {
            logLoginEvent(sourceInfo, "feed_login_show");
        }
        return convertView;
    }

    /**
     * Binds the last-read marker row. Only a newly inflated view gets the click handler, and a
     * recycled view keeps the handler it was given then. The show event follows the same reuse
     * rule as the other rows, tagged "new_tab" for "__all__" and "category" otherwise.
     */
    private View bindLastReadItem(int position, View convertView, ViewGroup parent) {
        LastReadView holder = null;
        if (convertView != null && convertView.getTag() instanceof LastReadView) {
            holder = (LastReadView) convertView.getTag();
            // A recycled marker row is set back to WRAP_CONTENT height, undoing any height set on
            // it earlier.
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
            lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
            convertView.setLayoutParams(lp);
        } else {
            convertView = LayoutInflater.from(context)
                    .inflate(ResourceUtils.getInstance().getId("layout", "last_read_notify_layout"), parent, false);
            holder = new LastReadView();
            holder.bind(context, convertView);
            convertView.setTag(holder);

            convertView.setOnClickListener(lastReadClickListener);
        }

        CellRef cellRef = items.get(position);
        final boolean viewReused = holder.model == cellRef && hasReuseTag(convertView);
        holder.render(cellRef);

        if (!isEventEnabled()) {
            return convertView;
        }
        final boolean forceUpdate = config.isSendEveryItemShowEnabled();
        if ((!viewReused) || forceUpdate) {
            String eventTag = null;
            if ("__all__".equals(categoryId)) {
                eventTag = "new_tab";
            } else {
                eventTag = "category";
            }
            EventLogger.onEvent(context, eventTag, "last_read_show");
        }
        return convertView;
    }

    /**
     * Binds a template panel row. A view whose tag is not a PanelViewHolder is dropped and a new
     * panel row is inflated.
     */
    private View bindPanelItem(int position, CellRef cellRef,
                               View convertView, ViewGroup parent) {
        if (convertView != null
                && !(convertView.getTag() instanceof PanelViewHolder)) {
            convertView = null;
        }
        PanelViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceUtils.getInstance().getId("layout", "list_panel_item"), parent, false);
            holder = new PanelViewHolder(
                    context);
            holder.initView(convertView);
            convertView.setTag(holder);
            // A new holder loads the panel content at once; a recycled holder is only rebound
            // below.
            holder.refreshPanel(cellRef);
        } else {
            holder = (PanelViewHolder) convertView.getTag();
        }
        holder.bindItem(cellRef, position);
        if (!isEventEnabled()) {
            return convertView;
        }

        Panel panel = cellRef.templateItem;
        // Starts a PanelDataThread when the panel has no HTML or is due for refresh. The flag
        // passed tells the thread whether the HTML is missing, and the handler passed is the one
        // whose handleMsg rebinds the panel row.
        if (StringUtils.isEmpty(panel.templateHtml) || panel.isRefreshDue()) {
            PanelDataThread thread = new PanelDataThread(context,
                    cellRef, handler, StringUtils.isEmpty(panel.templateHtml));
            thread.execute();
        }

        final boolean forceUpdate = config.isSendEveryItemShowEnabled();
        // The widget show event needs a templateItem plus a new cell or the every-show setting,
        // and uses eventPrefix from setCategory.
        final boolean viewReused = holder.feedItem == cellRef && hasReuseTag(convertView);
        if ((forceUpdate || !viewReused) && cellRef.templateItem != null) {
            EventLogger.onEvent(context, "widget", eventPrefix, cellRef.templateItem.panelId, 0);
        } else {
            if (Logger.debug()) {
                Logger.d("ArticleListAdapter",
                        "skip show event for panel view: " + position);
            }
        }
        return convertView;
    }

    /**
     * Binds an essay row. The layout and holder class depend on displayMode and essayType, and a
     * recycled view with the other holder class is dropped.
     */
    private View bindEssayItem(int position, CellRef cellRef,
                               View convertView, ViewGroup parent) {
        EssayImageHolder holder;
        // Display mode 2 or a list essay type uses list_essay_item with EssayItemViewHolder, which
        // also toggles the tags view; any other combination uses feed_essay_item with
        // EssayItemView.
        if (displayMode != 2
                && !EssayImageHolder.isListEssayType(essayType)) {
            if (convertView != null && !(convertView.getTag() instanceof EssayItemView)) {
                convertView = null;
            }
            EssayItemView localLoader;
            if (convertView == null) {
                convertView = inflater.inflate(ResourceUtils.getInstance().getId("layout", "feed_essay_item"),
                        parent, false);
                localLoader = new EssayItemView(context,
                        networkStatus, actionListener, cellHandler, actionHandler, largeImageLoader, thumbLoader,
                        displayMode, categoryId, essayType, maxHeight);
                localLoader.bindViews(convertView);
                convertView.setTag(localLoader);
            } else {
                localLoader = (EssayItemView) convertView.getTag();
            }
            localLoader.bindModel(cellRef, position);
            holder = localLoader;
        } else {
            if (convertView != null && !(convertView.getTag() instanceof EssayItemViewHolder)) {
                convertView = null;
            }
            EssayItemViewHolder localLoader;
            if (convertView == null) {
                convertView = inflater.inflate(ResourceUtils.getInstance().getId("layout", "list_essay_item"),
                        parent, false);
                localLoader = new EssayItemViewHolder(context,
                        networkStatus, actionListener, cellHandler, actionHandler, largeImageLoader, thumbLoader,
                        displayMode, categoryId, essayType, maxHeight);
                localLoader.bindViews(convertView);
                convertView.setTag(localLoader);
            } else {
                localLoader = (EssayItemViewHolder) convertView.getTag();
            }
            localLoader.bindModel(cellRef, position);
            ToastUtils
                    .setViewVisibility(localLoader.tagsView, showTags ? View.VISIBLE : View.GONE);
            holder = localLoader;
        }

        holder.rootView.setSelected(position == selectedIndex);
        // Impression fields are set only when the cell carries a thread item; they use type 1, the
        // card's group id and, for ads, the ad id.
        ArticleCard card = cellRef.threadItem;
        if (card != null) {
            String logExtra = ""; // for ad
            if (cellRef.itemId > 0) {
                // ad id
                logExtra = String.valueOf(cellRef.itemId);
            }

            holder.setIdentityWithValue(1,
                    String.valueOf(card.mGroupId), logExtra);

            if (isImpressionEnabled()) {
                resumeImpression(holder);
            }
        }

        return convertView;
    }

    /**
     * Appends "_1" when the account is logged in, e.g. "feed_login_show" becomes
     * "feed_login_show_1"; an empty event type logs nothing.
     */
    private void logLoginEvent(SourceInfo info, String eventType) {
        if (StringUtils.isEmpty(eventType)) return;
        if (account != null && account.isLogin()) {
            eventType = eventType + "_" + 1;
        }
        EventLogger.onEvent(context,
                "login_register", eventType, info.itemId, 0);
    }

    /**
     * Binds a download ad row on the feed_item layout with an AdViewHolder, converting a recycled
     * holder of another type through copyFrom.
     */
    private View bindAdItem(int position, CellRef cellRef,
                            View convertView, ViewGroup parent) {
        if (convertView != null
                && !(convertView.getTag() instanceof BaseItemViewHolder)) {
            convertView = null;
        }
        AdViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceUtils.getInstance().getId("layout", "feed_item"), parent, false);
            holder = new AdViewHolder(context,
                    networkStatus, actionListener, diggBuryHelper, adProgressLoader,
                    placeholderLoader, sourceIconLoader, displayMode,
                    timeFormatter, thumbWidth, thumbHeight,
                    contentWidth, maxHeight, pagerWidth, scrolling);
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            BaseItemViewHolder oldHolder = (BaseItemViewHolder) convertView.getTag();
            if (!(oldHolder instanceof AdViewHolder)) {
                holder = new AdViewHolder(context, networkStatus,
                        actionListener, diggBuryHelper, adProgressLoader,
                        placeholderLoader, sourceIconLoader, displayMode,
                        timeFormatter, thumbWidth, thumbHeight,
                        contentWidth, maxHeight,
                        pagerWidth, scrolling);
                holder.copyFrom(oldHolder);
                convertView.setTag(holder);
            } else {
                holder = (AdViewHolder) oldHolder;
            }
        }
        final boolean viewReused = holder.item == cellRef
                && hasReuseTag(convertView);
        holder.bindItem(cellRef, position);
        if (!isEventEnabled()) {
            return convertView;
        }
        final boolean forceUpdate = config.isSendEveryItemShowEnabled();
        // Skips show events for a reused row unless forced, and for cells without appAd. Otherwise
        // it logs a download ad show, fires the app ad's track URLs, and logs an embedded ad show
        // carrying log_extra when the ad has one.
        if ((!forceUpdate && viewReused)
                || cellRef.appAd == null) {
            if (Logger.debug()) {
                Logger.d("ArticleListAdapter",
                        "skip show event for ad view: " + position);
            }
        } else {
            JSONObject extras = null;
            try {
                if (!StringUtils.isEmpty(cellRef.appAd.logExtra)) {
                    extras = new JSONObject();
                    extras.put("log_extra", cellRef.appAd.logExtra);
                }
            } catch (Exception e) {
                extras = null;
            }
            EventLogger.onEvent(context,
                    "feed_download_ad", "show", cellRef.appAd.adId, 0);
            if (cellRef != null && cellRef.appAd != null) {
                AppUtil.sendTrackUrls(cellRef.appAd.trackUrls, context);
            }
            EventLogger.onEvent(context, "embeded_ad",
                    "show", cellRef.appAd.adId, 0, extras);
        }

        // The impression log extra prefers the ad's logExtra string, then a positive adId, else it
        // stays empty. The identity uses type 2 and the cell's itemId.
        String logExtra = "";
        if (cellRef.appAd != null) {
            if (!StringUtils.isEmpty(cellRef.appAd.logExtra)) {
                logExtra = cellRef.appAd.logExtra;
            } else if (cellRef.appAd.adId > 0) {
                // ad id
                logExtra = String.valueOf(cellRef.appAd.adId);
            }
        }
        holder.setIdentityWithValue(2,
                String.valueOf(cellRef.itemId), logExtra);

        if (isImpressionEnabled()) {
            resumeImpression(holder);
        }
        return convertView;
    }

    /**
     * Binds a location ad row with an AppointmentAdView on the feed_item layout. Show events need
     * a non-null lbsAd and a new cell or the every-show setting, and the impression log extra is
     * the ad id.
     */
    private View bindLbsAdItem(int position, CellRef cellRef, View convertView, ViewGroup parent) {
        if (convertView != null
                && !(convertView.getTag() instanceof BaseItemViewHolder)) {
            convertView = null;
        }
        FeedImageCard holder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceUtils.getInstance().getId("layout", "feed_item"), parent, false);
            holder = new AppointmentAdView(context, networkStatus,
                    actionListener, diggBuryHelper, adProgressLoader, placeholderLoader, sourceIconLoader,
                    displayMode, timeFormatter, thumbWidth, thumbHeight,
                    contentWidth, maxHeight, pagerWidth, scrolling);
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            BaseItemViewHolder oldHolder = (BaseItemViewHolder) convertView.getTag();
            if (!(oldHolder instanceof AppointmentAdView)) {
                holder = new AppointmentAdView(context, networkStatus,
                        actionListener, diggBuryHelper, adProgressLoader, placeholderLoader, sourceIconLoader,
                        displayMode, timeFormatter, thumbWidth, thumbHeight,
                        contentWidth, maxHeight, pagerWidth, scrolling);
                holder.copyFrom(oldHolder);
                convertView.setTag(holder);
            } else {
                holder = (FeedImageCard) oldHolder;
            }
        }

        final boolean viewReused = holder.item == cellRef && hasReuseTag(convertView);
        holder.bindItem(cellRef, position);
        if (!isEventEnabled()) {
            return convertView;
        }
        final boolean forceUpdate = config.isSendEveryItemShowEnabled();
        if ((!forceUpdate && viewReused) || cellRef.lbsAd == null) {
            if (Logger.debug()) {
                Logger.d("ArticleListAdapter", "skip show event for lbsAd view: " + position);
            }
        } else {
            EventLogger.onEvent(context, "embeded_ad", "show", cellRef.lbsAd.adId, 0, null);
            AppUtil.sendTrackUrls(cellRef.lbsAd.trackUrls, context);

        }
        String logExtra = "";
        if (cellRef.lbsAd != null) {
            logExtra = String.valueOf(cellRef.lbsAd.adId);
        }
        holder.setIdentityWithValue(2,
                String.valueOf(cellRef.itemId), logExtra);

        if (isImpressionEnabled()) {
            resumeImpression(holder);
        }
        return convertView;
    }

    /**
     * Binds an embedded ad row with a FeedItemViewHolder, reading the ad fields from
     * cellRef.feedItem.
     */
    private View bindEmbeddedAdItem(int position, CellRef cellRef,
                                    View convertView, ViewGroup parent) {
        if (convertView != null
                && !(convertView.getTag() instanceof BaseItemViewHolder)) {
            convertView = null;
        }
        FeedItemViewHolder holder;
        FeedItemType feedItem = null;
        feedItem = cellRef.feedItem;

        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceUtils.getInstance().getId("layout", "feed_item"), parent, false);
            holder = new FeedItemViewHolder(context,
                    networkStatus, actionListener, diggBuryHelper, thumbLoader,
                    adProgressLoader, sourceIconLoader, displayMode,
                    timeFormatter, thumbWidth, thumbHeight, contentWidth,
                    maxHeight, scrolling);

            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            BaseItemViewHolder oldHolder = (BaseItemViewHolder) convertView.getTag();
            if (!(oldHolder instanceof FeedItemViewHolder)) {
                holder = new FeedItemViewHolder(context,
                        networkStatus, actionListener, diggBuryHelper, thumbLoader,
                        adProgressLoader, sourceIconLoader, displayMode,
                        timeFormatter, thumbWidth, thumbHeight, contentWidth,
                        maxHeight,  scrolling);

                holder.copyFrom(oldHolder);
                convertView.setTag(holder);
            } else {
                holder = (FeedItemViewHolder) oldHolder;
            }
        }

        final boolean viewReused = holder.item == cellRef
                && hasReuseTag(convertView); // UI reuse or changed
        holder.bindItem(cellRef, position);

        holder.rootGroup.setSelected(position == selectedIndex);

        if (!isEventEnabled()) {
            return convertView;
        }

        final boolean forceUpdate = config.isSendEveryItemShowEnabled();
        // Show events need feedItem plus a new cell or the every-show setting. Track URLs fire
        // before the embedded ad show event.
        if ((forceUpdate || !viewReused) && (feedItem != null)) {
            JSONObject extras = null;
            try {
                if (!StringUtils.isEmpty(feedItem.logExtra)) {
                    extras = new JSONObject();
                    extras.put("log_extra", feedItem.logExtra);
                }
            } catch (Exception e) {
            }
            AppUtil.sendTrackUrls(feedItem.trackUrls, context);
            EventLogger.onEvent(context, "embeded_ad", "show", feedItem.adId, 0,
                    extras);
        } else {
            if (Logger.debug()) {
                Logger.d("ArticleListAdapter",
                        "skip show event for ad view: " + position);
            }
        }

        // The log extra prefers impressionExtra, then a positive adId.
        String logExtra = "";
        if (feedItem != null) {
            if (!StringUtils.isEmpty(feedItem.impressionExtra)) {
                logExtra = feedItem.impressionExtra;
            } else if (feedItem.adId > 0) {
                logExtra = String.valueOf(feedItem.adId);
            }
        }
        holder.setIdentityWithValue(2,
                String.valueOf(cellRef.itemId), logExtra);

        if (isImpressionEnabled()) {
            resumeImpression(holder);
        }
        return convertView;
    }


    /**
     * Binds an EmbeddedAdView for action ads, meaning type 16 and type 0 ads with adMode 3.
     */
    private View bindAdItemView(int position, CellRef cellRef, View convertView, ViewGroup parent) {
        if (convertView != null
                && !(convertView.getTag() instanceof BaseItemViewHolder)) {
            convertView = null;
        }
        EmbeddedAdView holder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceUtils.getInstance().getId("layout", "feed_item"), parent, false);
            holder = new EmbeddedAdView(context, networkStatus,
                    actionListener, diggBuryHelper, adProgressLoader, placeholderLoader, sourceIconLoader,
                    displayMode, timeFormatter, thumbWidth, thumbHeight,
                    contentWidth, maxHeight, pagerWidth, scrolling);
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            final BaseItemViewHolder tempView = (BaseItemViewHolder) convertView.getTag();
            if (!(tempView instanceof EmbeddedAdView)) {
                holder = new EmbeddedAdView(context, networkStatus,
                        actionListener, diggBuryHelper, adProgressLoader, placeholderLoader, sourceIconLoader,
                        displayMode, timeFormatter, thumbWidth, thumbHeight,
                        contentWidth, maxHeight, pagerWidth, scrolling);
                holder.copyFrom(tempView);
                convertView.setTag(holder);
            } else {
                holder = (EmbeddedAdView) convertView.getTag();
            }
        }

        final boolean viewReused = holder.item == cellRef && hasReuseTag(convertView);
        holder.bindItem(cellRef, position);
        if (!isEventEnabled()) {
            return convertView;
        }
        final boolean forceUpdate = config.isSendEveryItemShowEnabled();
        // With an actionAd and a new cell or the every-show setting, this logs the show, lets the
        // ad report its own show event and fires its track URLs.
        if ((!forceUpdate && viewReused) || cellRef.actionAd == null) {
            if (Logger.debug()) {
                Logger.d("ArticleListAdapter", "skip show event for ad view: " + position);
            }
        } else {
            EventLogger.onEvent(context, "embeded_ad", "show", cellRef.actionAd.adId, 0);
            cellRef.actionAd.reportEvent(context, "show");
            AppUtil.sendTrackUrls(cellRef.actionAd.trackUrls, context);
        }
        String logExtra = "";
        if (cellRef.actionAd != null) {
            logExtra = String.valueOf(cellRef.actionAd.adId);
        }
        holder.setIdentityWithValue(2,
                String.valueOf(cellRef.itemId), logExtra);

        if (isImpressionEnabled()) {
            resumeImpression(holder);
        }
        return convertView;
    }

    /**
     * Binds a card row. lastCardStatus comes from isNextItemCard, and needMargin and modPosition
     * are getItemView's showTop and showBottom. A new CardViewHolder gets the shared view pool,
     * the handler, the scrolling flag and all loaders.
     */
    private View bindCardItem(int position, CellRef cellRef, View convertView, ViewGroup parent, boolean lastCardStatus, boolean needMargin, boolean modPosition) {
        boolean nightMode = config.isNightMode();
        if (convertView != null
                && !(convertView.getTag() instanceof CardViewHolder)) {
            convertView = null;
        }
        CardViewHolder cardViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceUtils.getInstance().getId("layout", "feed_card_layout"), parent, false);
            // The pool is built lazily with a size of 6 and shared by all card holders from then
            // on.
            if (viewPool == null) {
                viewPool = new CardViewPool(6);
            }

            cardViewHolder = new CardViewHolder(context,
                    parent, categoryId, viewPool, handler, scrolling);
            cardViewHolder.setCallbacks(avatarLoader, toaster);
            cardViewHolder.setConfig(networkStatus, actionListener, diggBuryHelper, thumbLoader,
                    largeImageLoader, adProgressLoader, sourceIconLoader,
                    displayMode, timeFormatter, thumbWidth, thumbHeight, contentWidth, maxHeight);
            cardViewHolder.bindViews(convertView);
            convertView.setTag(cardViewHolder);
        } else {
            cardViewHolder = (CardViewHolder) convertView.getTag();
        }
        // Night mode and category are set on every bind, because a recycled holder may have been
        // built under other values.
        cardViewHolder.setNightMode(nightMode);

        final boolean viewReused = cardViewHolder.card == cellRef
                && hasReuseTag(convertView); // UI reuse or changed
        cardViewHolder.category = categoryId;
        cardViewHolder.bind(cellRef, position, lastCardStatus, needMargin, modPosition);

        if (!isEventEnabled()) {
            return convertView;
        }

        // On a new cell or when forced, logs card_show with card_id and category_id unless
        // ArticleCardCell.sDebug is set. A JSON failure is printed and the event is still sent.
        if ((config.isSendEveryItemShowEnabled() || !viewReused)) {
            if (!ArticleCardCell.sDebug) {
                JSONObject extras = new JSONObject();
                try {
                    if (cellRef != null) {
                        extras.put("card_id", cellRef.cardId);
                    }
                    extras.put("category_id", categoryId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventLogger.onEvent(context, "card", "card_show", 0, 0, extras);
            }
            // Cells that carry games log an embedded ad show for the first game, whose id is
            // parsed as a long. A parse failure is printed and no event is sent.
            boolean isEmbedAd = (cellRef.games != null && cellRef.games.size() > 0);
            if (isEmbedAd) {
                try {
                    long id = Long.valueOf(cellRef.games.get(0).id);
                    EventLogger.onEvent(context, "embeded_ad", "show", id, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (Logger.debug()) {
                Logger.d("ArticleListAdapter", "skip show event for card view: " + position);
            }
        }
        // sDebug is cleared after every card bind, so each setting of it suppresses at most one
        // card_show event.
        ArticleCardCell.sDebug = false;
        cardViewHolder.setIdentityWithValue(17,
                String.valueOf(cellRef.cardId), "");
        if (isImpressionEnabled()) {
            resumeImpression(cardViewHolder);
        }
        return convertView;

    }


    /**
     * Records only while impressions are enabled and, through isImpressionEnabled, while the page
     * is primary.
     */
    @Override
    public boolean shouldRecord(int position, Impression impression) {
        if (!this.impressionEnabled) {
            return false;
        }
        return isImpressionEnabled();
    }

    /**
     * Impressions count only while enabled and on the primary page. Without actionListener the page
     * counts as primary.
     */
    @Override
    public boolean isImpressionEnabled() {
        if (!this.impressionEnabled) {
            return false;
        }
        return actionListener != null ? actionListener.isPrimaryPage() : true;
    }

    /**
     * Fetches the recorder for this category once and caches it. The category in effect at the
     * first call keys the recorder, so a later setCategory does not switch recorders.
     */
    @Override
    public ImpressionListener getListener() {
        if (listener == null) {
            listener = ImpressionManager.getInstance().getOrCreateRecorder(1, categoryId);
        }
        return listener;
    }

    public void setSectionsEnabled(boolean sectionsEnabled) {
        this.sectionsEnabled = sectionsEnabled;
    }

    /**
     * Gate checked by every bind method before sending show events; it returns true.
     */
    private boolean isEventEnabled() {
        return true;
    }

    /**
     * Called from handleMsg for a template cell message. It scans the visible rows for a panel
     * holder whose template cell has a valid panel with the same panelId, and rebinds only the
     * first match at its stored position. Invalid panels and a missing list view are ignored.
     */
    private void refreshPanel(Panel panel) {
        if (panel == null || !panel.isValid()) {
            return;
        }
        final ListView listView = getListView();
        if (listView == null) {
            return;
        }
        View child = null;
        for (int i = 0; i < listView.getChildCount(); i++) {
            child = listView.getChildAt(i);
            if (child == null) {
                continue;
            }
            final Object tag = child.getTag();
            if (tag instanceof PanelViewHolder) {
                PanelViewHolder holder = (PanelViewHolder) tag;
                CellRef cell = holder.feedItem;
                if (cell != null && cell.isTemplateCell()) {
                    Panel localPanel = cell.templateItem;
                    if (localPanel == null
                            || !localPanel.isValid()
                            || localPanel.panelId != panel.panelId) {
                        continue;
                    }
                    holder.bindItem(cell, holder.position);
                    return;
                }
            }
        }
    }

    /**
     * E.g. "show" becomes "show_headline" for "__all__", "show_tech" for "tech", and stays "show"
     * for a null or empty category.
     */
    private String appendCategorySuffix(String prefix) {
        if ("__all__".equals(categoryId)) {
            return prefix + "_" + "headline";
        } else if (!StringUtils.isEmpty(categoryId)) {
            return prefix + "_" + categoryId;
        } else {
            return prefix;
        }
    }

    /**
     * State 0 resumes, 1 pauses and 2 destroys each panel holder among the list's children;
     * onResume, onPause and onDestroy send these states. Positions without a child view are
     * skipped.
     */
    private void dispatchPanelState(int state) {
        ListView listView = getListView();
        if (listView == null) {
            return;
        }
        for (int i = 0; i < listView.getCount(); i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            final Object tag = view.getTag();
            if (tag instanceof PanelViewHolder) {
                PanelViewHolder holder = (PanelViewHolder) tag;
                switch (state) {
                    case 1:
                        holder.onPause();
                        break;
                    case 0:
                        holder.onResume();
                        break;
                    case 2:
                        holder.onDestroy();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void setLastReadClickListener(View.OnClickListener listener) {
        externalClickListener = listener;
    }

    /**
     * Pauses all impressions; onResume resumes them when the list has items.
     */
    public void onAttach() {
        pauseAllImpressions();
    }

    public void onRelease() {

    }

}

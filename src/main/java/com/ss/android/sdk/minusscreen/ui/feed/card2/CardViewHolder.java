/*
 * Renders one feed card as a header (label and title), a vertical container of child views, and an
 * optional "show more" footer. bind() takes a CellRef and, for each sub-cell and each card model,
 * reuses a view from the shared CardViewPool by type (1 for article items, 0 for card cells) or
 * inflates a new one. It then binds each child and sets the header, footer, bottom padding and
 * click listeners; release() unbinds the children and returns them to the pool. Header and footer
 * clicks open the card's URL with tracking parameters added. Article clicks open a browser, an
 * open URL or the detail screen, and mark the item read in the card's stored JSON. A listener
 * registered with ForumItemManager copies refreshed forum counts into the bound card.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.LabelHelper;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.ForumItemManager;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.comment.CardModel;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.minusscreen.model.forum.Forum;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter;
import com.ss.android.sdk.minusscreen.ui.feed.card.BaseItemViewHolder;
import com.ss.android.sdk.article.base.app.impression.Impression;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bind passes the loaders, binder, listener and sizes stored by setCallbacks and setConfig into
 * every LargeCardCell and ImageCardCell it creates, so those setters run before bind. bindViews
 * must run first too, because bind and setNightMode dereference the view fields it fills.
 */
public class CardViewHolder
    extends Impression
    implements ArticleListAdapter.PlayableHolder, ArticleListAdapter.RecyclableHolder
{
    public LinearLayout container;
    public TextView footer;
    public LinearLayout footerLayout;
    public TextView header;
    public TextView subTitle;
    public RelativeLayout headerLayout;
    public ImageView popIcon;
    public ImageView footerArrow;
    public View divider;

    /**
     * Shared by every holder: it holds the position of the card whose header or footer click last
     * got through to navigation, and stays -1 until then.
     */
    public static int lastPosition = -1;
    private Context context;
    private LayoutInflater inflater;
    private Resources resources;
    public View topPadding;
    private int position;
    private FeedSettings feedSettings;
    /**
     * Shared with the child cells; reloadImage does nothing while this flag is true.
     */
    private AtomicBoolean visibleFlag;
    public View rootView;
    public View bottomPadding;
    public CellRef card;
    private AvatarLoader cardAvatarLoader;
    private ImageLoader bigImageLoader;
    private ArticleListAdapter.ArticleActionListener actionListener;
    private RelativeTimeFormatter timeFormatter;
    private ViewGroup parentGroup;
    private ImageLoader mediumImageLoader;
    private ImageLoader smallImageLoader;
    private int imageWidth;
    private int listType;
    private boolean nightMode = false;
    private ArticleDiggBuryHelper diggBuryHelper;
    private int imageHeightMap;
    private int smallImageSize;
    private int avatarSize;
    public String category;
    private AvatarLoader itemAvatarLoader;
    private CardViewPool<ViewGroup> viewPool;
    /**
     * Set true at the end of bind and false by release and reloadImage; isImageLoaded reports it.
     */
    private boolean bound;
    private WeakHandler readTracker;
    /**
     * Rebuilt by bind with card_id, card_position -1 and possibly category_id, and replaced again
     * on each header or footer click; null when building it in bind threw.
     */
    private JSONObject extraJson;
    private ItemBinder itemBinder;
    private AppData settings;
    private ForumItemManager dataManager;
    /**
     * Registered in the constructor. For an updated forum id, it finds the forum with the same id
     * in the bound card's list and copies participantCount and talkCount, stopping at the first
     * match.
     */
    private final ForumItemManager.ForumListener dataListener = new ForumItemManager.ForumListener() {
        public void onForumUpdated(long forumId) {
            List forums = CardViewHolder.this.card.forums;
            Forum updated = CardViewHolder.this.dataManager.getForum(forumId);
            // Nothing changes when the card has no forum list or the manager returns no forum for
            // the id.
            if ((forums != null) && (updated != null)) {
                Iterator iterator = forums.iterator();
                while (iterator.hasNext()) {
                    Forum forum = (Forum) iterator.next();
                    if (forum.forumId == updated.forumId) {
                        forum.participantCount = updated.participantCount;
                        forum.talkCount = updated.talkCount;
                        return;
                    }
                }
            }
        }
    };

    /**
     * Serves both the header and the footer. A header click uses card.url with event_type 4 and
     * card_position 0. Any other view (the footer) uses showMoreUrl with event_type 5 and
     * card_position -1.
     */
    private final View.OnClickListener cardClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (card == null) {
                return;
            }
            try {
                int cardPosition = 0;
                int eventType = 4;
                String url = null;
                String host = null;
                boolean hasGames = (card.games != null) && (card.games.size() > 0);
                if (view.getId() == ResourceUtils.getInstance().getIdentifier("id", "header_layout")) {
                    if (!StringUtils.isEmpty(card.url)) {
                        url = card.url;
                        host = extractHost(url);
                        reportCardEvent("click_top_" + host);
                    }
                } else {
                    eventType = 5;
                    if (!StringUtils.isEmpty(card.showMoreUrl)) {
                        url = card.showMoreUrl;
                        host = extractHost(url);
                        reportCardEvent("click_bottom_" + host);
                    }
                    cardPosition = -1;
                }
                // With games present, an embedded-ad click is logged using the first game's id
                // parsed as a long. A non-numeric id throws inside the inner try, so only the ad
                // event is skipped and navigation goes on.
                if (hasGames) {
                    JSONObject adExtra = new JSONObject();
                    try {
                        long adId = Long.valueOf(card.games.get(0).id);
                        adExtra.put("event_type", eventType);
                        adExtra.put("card_position", cardPosition);
                        adExtra.put("card_id", card.cardId);
                        EventLogger.onEvent(context, "embeded_ad", "click", adId, 0L, adExtra);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Navigation needs a context, a URL and a host. A click on a side whose URL is
                // empty, or whose URL has no host, stops here after any events were sent.
                if (context == null) {
                    return;
                }
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                if (StringUtils.isEmpty(host)) {
                    return;
                }
                // This replaces the JSON built in bind, so a category_id put there is not carried
                // into the click parameters.
                try {
                    extraJson = new JSONObject();
                    extraJson.put("card_position", cardPosition);
                    extraJson.put("card_id", card.cardId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The my_forums and all_category hosts get an extra event named after the list
                // label; with an empty label neither is sent.
                String label = LabelHelper.categoryNameOf(CardViewHolder.this.listType, CardViewHolder.this.category);
                if (!StringUtils.isEmpty(label)) {
                    if ("forum".equals(host)) {
                    }
                    if ("my_forums".equals(host)) {
                        EventLogger.onEvent(context, "my_forums", "click_" + label, 0L, 0L, extraJson);
                    } else if ("all_category".equals(host)) {
                        EventLogger.onEvent(context, "all_category", "click_" + label, 0L, 0L, extraJson);
                    }
                }
                // Parameters added for the target: list_type, from_category and, when the JSON was
                // built, gd_ext_json with card_position and card_id.
                UrlBuilder builder = new UrlBuilder(url);
                builder.addParam("list_type", listType);
                builder.addParam("from_category", category);
                if (extraJson != null) {
                    builder.addParam("gd_ext_json", extraJson.toString());
                }
                String target = builder.build();

                // The built URL is handed to AppUtil.canStartActivity; the slide transition is
                // applied only when the context is an Activity.
                AppUtil.canStartActivity(context, target);
                if ((context instanceof Activity)) {
                    Activity activity = (Activity) context;
                    activity.overridePendingTransition(
                            ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"),
                            ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));
                }
                lastPosition = position;
            } catch (Throwable throwable) {
                Logger.e("CardViewHolder", "error occurs in CardViewHodler, " + throwable.toString());
            }
        }
    };
    /**
     * Forwards the card position, the clicked view and a fixed 17 to the action listener; without
     * a listener the click does nothing.
     */
    private final View.OnClickListener popIconListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (actionListener != null) {
                actionListener.handlePopIconClick(position, view, 17);
            }
        }
    };
    /**
     * Installed on each LargeCardCell that bind creates; a reused cell keeps the listener it
     * already has.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onArticleItemClick(view);
        }
    };

    /**
     * The ForumItemManager singleton gets dataListener right away, so forum updates reach this
     * holder from construction on, even before anything is bound.
     */
    public CardViewHolder(Context context, ViewGroup parent, String category, CardViewPool<ViewGroup> cardViewPool, WeakHandler weakHandler, AtomicBoolean visibleFlag) {
        this.context = context;
        this.visibleFlag = visibleFlag;
        this.parentGroup = parent;
        this.category = category;
        this.settings = AppData.getInstance();
        this.inflater = LayoutInflater.from(this.context);
        this.resources = this.context.getResources();
        this.dataManager = ForumItemManager.getInstance(context);
        this.dataManager.addListener(this.dataListener);
        this.viewPool = cardViewPool;
        this.readTracker = weakHandler;
    }

    public void setCallbacks(AvatarLoader avatarLoader, FeedSettings feedSettings) {
        this.cardAvatarLoader = avatarLoader;
        this.feedSettings = feedSettings;
    }

    /**
     * Stores the shared binders, loaders, list type, formatter and pixel sizes that every new
     * LargeCardCell receives in its constructor.
     */
    public void setConfig(ItemBinder itemBinder, ArticleListAdapter.ArticleActionListener actionListener,
                          ArticleDiggBuryHelper diggBuryHelper,
                          ImageLoader bigImageLoader,
                          ImageLoader mediumImageLoader,
                          ImageLoader smallImageLoader,
                          AvatarLoader avatarLoader, int listType, RelativeTimeFormatter timeFormatter, int imageWidth, int imageHeightMap, int smallImageSize, int avatarSize) {
        this.itemBinder = itemBinder;
        this.actionListener = actionListener;
        this.diggBuryHelper = diggBuryHelper;
        this.bigImageLoader = bigImageLoader;
        this.mediumImageLoader = mediumImageLoader;
        this.smallImageLoader = smallImageLoader;
        this.itemAvatarLoader = avatarLoader;
        this.listType = listType;
        this.timeFormatter = timeFormatter;
        this.imageWidth = imageWidth;
        this.imageHeightMap = imageHeightMap;
        this.smallImageSize = smallImageSize;
        this.avatarSize = avatarSize;
    }

    /**
     * View ids are resolved by name through ResourceUtils; each field is null when the inflated
     * layout lacks that id.
     */
    public void bindViews(View view) {
        this.rootView = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "root"));
        this.topPadding = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "top_padding"));
        this.header = ((TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "header")));
        this.subTitle = ((TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "sub_title")));
        this.headerLayout = ((RelativeLayout) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "header_layout")));
        this.container = ((LinearLayout) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "container")));
        this.footer = ((TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "footer")));
        this.footerLayout = ((LinearLayout) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "footer_layout")));
        this.bottomPadding = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "bottom_padding"));
        this.popIcon = ((ImageView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "feed_card_pop_icon")));
        this.footerArrow = ((ImageView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "footer_arrow")));
        this.divider = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "divider"));
    }

    /**
     * The header is clickable only when the card has a URL. The footer always gets the listener,
     * and updateFooter decides whether the footer is shown.
     */
    private void setClickListeners() {
        if (!StringUtils.isEmpty(this.card.url)) {
            this.headerLayout.setOnClickListener(this.cardClickListener);
        } else {
            this.headerLayout.setClickable(false);
        }
        this.footerLayout.setOnClickListener(this.cardClickListener);
        this.popIcon.setOnClickListener(this.popIconListener);
    }

    /**
     * Returns at once for a null cell or a negative position, leaving the previous content in
     * place. Bottom padding is hidden only when hideBottomPadding is true and both
     * keepBottomPadding and cellRef.showBottomPadding are false.
     */
    public void bind(CellRef cellRef, int position, boolean hideBottomPadding,
                     boolean extraFlag,
                     boolean keepBottomPadding) {
        if ((cellRef == null) || (position < 0)) {
            return;
        }
        // Night mode is read once from AppData and applied to every image card cell built below.
        boolean night = this.settings.isNightMode();
        this.card = cellRef;
        this.position = position;
        try {
            this.extraJson = new JSONObject();
            this.extraJson.put("card_id", this.card.cardId);
            this.extraJson.put("card_position", -1);
            String str = null;
            if ((this.card != null)
                && (!StringUtils.isEmpty(this.card.showMoreUrl))) {
                str = this.card.showMoreUrl;
            }
            if ((this.context != null)
                && (!StringUtils.isEmpty(str)) &&
                (!StringUtils.isEmpty(extractHost(str))) ) {
                Uri uri = Uri.parse(str);
                if (uri != null) {
                    str = uri.getQueryParameter("category");
                    if (!StringUtils.isEmpty(str)) {
                        this.extraJson.put("category_id", str);
                    }
                }
            }
        } catch (Exception e) {
            this.extraJson = null;
            Logger.e("CardViewHolder", "exception in bindCellRef : " + e.toString());
        }
        // Children still in the container are only detached here and are not returned to the pool;
        // release() is what hands them back.
        this.container.removeAllViewsInLayout();
        int subCellCount = 0;
        if (cellRef.subCells != null) {
            subCellCount = cellRef.subCells.size();
        }
        for (int j = 0; j < subCellCount; j++) {
            CellRef subCell = cellRef.subCells.get(j);
            View itemView = acquireCellView(1);
            BaseItemViewHolder itemHolder = null;
            // A pooled view is reused when its tag is null or a BaseItemViewHolder. Otherwise,
            // including when the pool is empty or missing, a fresh feed_item view is inflated.
            if ((itemView != null) && ((itemView.getTag() == null) ||
                    (itemView.getTag() instanceof BaseItemViewHolder))) {
                itemHolder = (BaseItemViewHolder) itemView.getTag();
            } else {
                itemView = this.inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "feed_item"), this.parentGroup, false);
            }
            LargeCardCell cell;
            // An existing LargeCardCell is reused as is. Otherwise a new cell is built that either
            // binds the raw view or copies references from the old holder, then becomes the view's
            // tag.
            if ((itemHolder != null) &&
                    ((itemHolder instanceof LargeCardCell))) {
                cell = (LargeCardCell) itemHolder;
            } else {
                cell = new LargeCardCell(this.context, this.itemBinder, this.actionListener,
                        this.diggBuryHelper, this.bigImageLoader, this.mediumImageLoader, this.smallImageLoader, this.itemAvatarLoader,
                        this.listType, this.timeFormatter, this.imageWidth, this.imageHeightMap, this.smallImageSize, this.avatarSize,
                        this.visibleFlag, this.feedSettings, 1);

                if (itemHolder == null) {
                    cell.bindViews(itemView);
                } else {
                    cell.copyFrom(itemHolder);
                }
                cell.setItemClickListener(this.itemClickListener);
                itemView.setTag(cell);
            }
            // Each sub-cell is bound with the card's list position, not with its index j inside
            // the card.
            cell.bindItem(subCell, position);
            // Per-item dividers are hidden inside a card.
            ToastUtils.setViewVisibility(cell.dividerView, View.GONE);
            // onArticleItemClick reads these keyed tags back to find the clicked index and its
            // CellRef.
            itemView.setTag(ResourceUtils.getInstance().getIdentifier("id", "card_article_position"),
                    Integer.valueOf(j));
            itemView.setTag(ResourceUtils.getInstance().getIdentifier("id", "card_article_view_holder_data"),
                    subCell);
            this.container.addView(itemView);
        }
        int cardCount = 0;
        if (cellRef.cardCommons != null) {
            cardCount = cellRef.cardCommons.size();
        }
        for (int k = 0; k < cardCount; k++) {
            CardModel model = cellRef.cardCommons.get(k);
            // A pooled view's tag is cast to BaseCardCell; a freshly inflated view has no cell
            // yet.
            ViewGroup cellView = acquireCellView(0);
            BaseCardCell baseCell = null;
            if (cellView == null) {
                cellView = (ViewGroup) this.inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "feed_card_cell_layout"), this.parentGroup, false);
            } else {
                baseCell = (BaseCardCell) cellView.getTag();
            }
            ImageCardCell cardCell;
            // A reused ImageCardCell only gets the new card id and index. Otherwise a new cell
            // takes over the view, passing the previous cell (or null) to bindHolder, and becomes
            // its tag.
            if (baseCell instanceof ImageCardCell) {
                cardCell = (ImageCardCell) baseCell;
                cardCell.setCardInfo(cellRef.cardId, k);
            } else {
                cardCell = new ImageCardCell(this.context, this.category, this.listType,
                        this.bigImageLoader, this.cardAvatarLoader, cellRef.cardId, k, this.visibleFlag);
                cardCell.bindHolder(cellView, baseCell);
                cellView.setTag(cardCell);
            }
            cardCell.bindCard(k, model);
            cardCell.applyNightMode(night);
            this.container.addView(cellView);
        }
        int showPadding = 1;

        if ((hideBottomPadding) && (!keepBottomPadding) && (!cellRef.showBottomPadding)) {
            showPadding = 0;
        }
        ToastUtils.setViewVisibility(this.bottomPadding, showPadding != 0 ? View.VISIBLE : View.GONE);

        // The card's forums get their counts from the server; dataListener copies them in.
        for (Forum forum : cellRef.forums) {
            // Each bind requests every forum again; results arrive through dataListener.
            this.dataManager.loadForumAsync(forum.forumId);
        }
        // Header and footer are updated after the children are added, because updateFooter may
        // hide the divider of the last child.
        updateHeader(this.card);
        updateFooter(this.card);

        setClickListeners();

        this.bound = true;
    }

    // pool type 1 holds article item views, type 0 holds card cell views
    private ViewGroup acquireCellView(int type) {
        // With no pool this returns null, so bind inflates every child view.
        if (this.viewPool == null) {
            return null;
        }
        return this.viewPool.acquire(type);
    }

    /**
     * Returns the divider of a child: holder.divider for a card cell, dividerView for an article
     * item, and null for a null view or any other tag.
     */
    private View getCellContentView(View cellView) {
        if (cellView == null) {
            return null;
        }
        Object tag = cellView.getTag();
        View view = null;
        if ((tag instanceof BaseCardCell)) {
            view = ((BaseCardCell) tag).holder.divider;
        } else if ((tag instanceof BaseItemViewHolder)) {
            view = ((BaseItemViewHolder) tag).dividerView;
        }
        return view;
    }

    /**
     * Skips the update when the mode is unchanged; since nightMode starts false, a first call with
     * false does nothing.
     */
    public void setNightMode(boolean night) {
        if (this.nightMode == night) {
            return;
        }
        this.nightMode = night;
        Resources res = this.context.getResources();
        ToastUtils.setViewBackground(this.headerLayout, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("drawable", "newsbg_listpage"), night));
        ToastUtils.setViewBackground(this.footerLayout, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("drawable", "newsbg_listpage"), night));
        this.footer.setTextColor(res.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("color", "ssxinzi1"), night)));
        this.popIcon.setImageResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("drawable", "popicon_listpage"), night));
        ToastUtils.setViewBackground(this.topPadding, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("color", "ssxinmian2"), night));
        ToastUtils.setViewBackground(this.bottomPadding, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("color", "ssxinmian2"), night));
        ToastUtils.setViewBackground(this.divider, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("color", "divider"), night));
        this.footerArrow.setImageResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("drawable", "arrow_theme_textpage"), night));
        this.header.setTextColor(res.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("color", "ssxinzi7"), night)));

        // cardStyle 1 selects feed_card_title_bg and ssxinzi1, and any other style selects
        // red_theme_textpage and ssxinzi3, matching the choices in updateHeader.
        int cardStyleOne;
        if ((this.card != null)
                && (this.card.cardStyle == 1)) {
            cardStyleOne = 1;
        } else {
            cardStyleOne = 0;
        }

        ToastUtils.setViewBackground(this.header, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("drawable", cardStyleOne != 0 ? "feed_card_title_bg" : "red_theme_textpage"),
                night));
        this.subTitle.setTextColor(res.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("color", cardStyleOne != 0 ? "ssxinzi1" : "ssxinzi3"), night)));
    }

    /**
     * The footer shows only when hasShowMore is set and both showMoreTitle and showMoreUrl are
     * non-empty.
     */
    private void updateFooter(CellRef cellRef) {
        if (cellRef == null) {
            return;
        }
        if ((cellRef.hasShowMore)
                && (!StringUtils.isEmpty(cellRef.showMoreTitle)) &&
                (!StringUtils.isEmpty(cellRef.showMoreUrl))) {
            this.footer.setText(cellRef.showMoreTitle);

            ToastUtils.setViewVisibility(this.footerLayout, View.VISIBLE);
        } else {
            // Without a footer, the last child's divider is hidden. With an empty container
            // getChildAt(-1) returns null, so getCellContentView also yields null.
            ToastUtils.setViewVisibility(this.footerLayout, View.GONE);
            if (this.container != null) {
                View lastChild = this.container.getChildAt(this.container.getChildCount() - 1);
                ToastUtils.setViewVisibility(getCellContentView(lastChild), View.GONE);
            }
        }
    }

    /**
     * Style 1 shows the divider and uses 15sp subtitle text with 8dp top and bottom padding. Other
     * styles use 12sp text and zero vertical padding. The header is gone only when both title and
     * label are empty.
     */
    private void updateHeader(CellRef cellRef) {
        if (cellRef == null) {
            return;
        }
        ToastUtils.setText(this.header, cellRef.cardLabel);
        this.subTitle.setText(cellRef.cardTitle);

        boolean cardStyleOne = cellRef.cardStyle == 1;

        ToastUtils.setViewVisibility(this.divider, (cardStyleOne) ? View.VISIBLE : View.GONE);

        this.subTitle.setTextColor(this.resources.getColor(
                NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getIdentifier("color", cardStyleOne ? "ssxinzi1" : "ssxinzi3"),
                        this.nightMode)));
        this.subTitle.setTextSize(cardStyleOne ? 15.0F : 12.0F);
        int verticalPadding = cardStyleOne ? (int) ToastUtils.dip2Px(this.context, 8.0F) : 0;
        this.headerLayout.setPadding(this.headerLayout.getPaddingLeft(), verticalPadding,
                this.headerLayout.getPaddingRight(), verticalPadding);
        ToastUtils.setViewBackground(this.header, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getIdentifier("drawable", cardStyleOne ? "feed_card_title_bg" : "red_theme_textpage"),
                this.nightMode));

        int headerEmpty = (StringUtils.isEmpty(cellRef.cardTitle)) &&
                (StringUtils.isEmpty(cellRef.cardLabel)) ? 1 : 0;
        ToastUtils.setViewVisibility(this.headerLayout, headerEmpty != 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Tries three ways to open the article in order: a browser when shouldOpenWithWebView is true,
     * then the open URL, then DetailActivity. Each returns after its launch; an exception in
     * either of the first two falls through to the next.
     */
    private void onArticleItemClick(View view) {
        if ((view == null) || (this.context == null)) {
            return;
        }
        Object tag = view.getTag(ResourceUtils.getInstance().getIdentifier("id",
                "card_article_view_holder_data"));
        if ((tag == null) || (!(tag instanceof CellRef))) {
            return;
        }
        // Defaults to 0 if the position tag is missing. Events use index + 1, so the first item
        // reports click_article_1.
        int index = 0;
        try {
            index = ((Integer) view.getTag(ResourceUtils.getInstance().getIdentifier("id",
                    "card_article_position"))).intValue();
        } catch (Exception e) {
            Logger.e("CardViewHolder", "exception in handleArticleItemClick : " +
                    e.toString());
        }

        CellRef cellRef = (CellRef) tag;
        // Only sub-cells of cellType 0 are handled; other clicks are ignored.
        if (cellRef.cellType != 0) {
            return;
        }
        boolean viewComments = false;

        Article article = cellRef.article;
        if (article == null) {
            return;
        }
        // The event name is computed before the category defaults below. "__all__" gives
        // "click_headline", "news" gives "click_news", and an empty category gives "", even though
        // the intent later carries "__all__".
        String eventName = buildEventName(this.category);

        JSONObject extra;
        try {
            extra = new JSONObject();
            extra.put("card_id", this.card.cardId);
            extra.put("card_position", index + 1);
        } catch (Exception e) {
            extra = null;
        }

        // Ad click tracking URLs are sent only when the sub-cell has a positive item id.
        if (cellRef.itemId > 0L) {
            AppUtil.sendTrackUrls(cellRef.adClickTrackUrls, this.context, true);
        }
        // This changes the holder's category for later clicks and binds, not just for this click.
        if (StringUtils.isEmpty(this.category)) {
            this.category = "__all__";
        }
        if (article.shouldOpenWithWebView()) {
            try {
                Intent browserIntent = new Intent(this.context, BrowserActivity.class);
                browserIntent.putExtra("use_swipe", true);
                browserIntent.putExtra("use_anim", true);
                browserIntent.putExtra("show_toolbar", true);
                browserIntent.setData(Uri.parse(article.mArticleUrl));
                if (!StringUtils.isEmpty(article.mSource)) {
                    browserIntent.putExtra("title", article.mSource);
                }
                this.context.startActivity(browserIntent);
                if ((this.context instanceof Activity)) {
                    Activity activity = (Activity) this.context;
                    activity.overridePendingTransition(
                            ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"),
                            ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));
                }
                reportCardEvent("click_article_" + (index + 1));
                if (extra == null) {
                    extra = new JSONObject();
                }
                try {
                    extra.put("item_id", article.mItemId);
                    extra.put("aggr_type", article.mAggrType);
                } catch (JSONException e) {
                    // the detail event is still sent without these fields
                }
                // go_detail is reported with the article's group id; extra holds card_id, the
                // 1-based card_position, item_id and aggr_type.
                EventLogger.onEvent(this.context, "go_detail", eventName, article.mGroupId, 0L, extra);

                return;

            } catch (Exception e) {
                Logger.w("ArticleListFragment", "open article for natant_level=4 exception: " + e);
            }

        }

        if (!StringUtils.isEmpty(article.mOpenUrl)) {
            // The open URL is normalized by AdsAppBaseActivity.normalizeScheme before it is handed
            // to AppUtil.canStartActivity.
            String openUrl = AdsAppBaseActivity.normalizeScheme(article.mOpenUrl);
            try {
                reportCardEvent("click_article_" + (index + 1));
                AppUtil.canStartActivity(this.context, openUrl);
                return;
            } catch (Exception e) {
                Logger.w("ArticleListFragment", "open article with open_url " +
                        article.mOpenUrl + " " + e);
            }
        }

        if (article.getDisplayType() != 0) {
            viewComments = false;
        }
        Intent intent = new Intent(this.context, DetailActivity.class);
        // The clicked offset and the card's full sub-cell list are cached in AppData under list
        // type 1 and the category before DetailActivity starts.
        ListState listState = new ListState();
        listState.offset = (Integer) view.getTag(
                ResourceUtils.getInstance().getIdentifier("id", "card_article_position"));
        listState.panels = this.card.subCells;
        this.settings.putCardCache(listState, 1, this.category);
        intent.putExtra("list_type", 1);
        intent.putExtra("category", this.category);
        intent.putExtra("view_comments", viewComments);
        intent.putExtra("is_jump_comment", viewComments);
        if (extra != null) {
            intent.putExtra("gd_ext_json", extra.toString());
        }
        this.context.startActivity(intent);
        if ((this.context instanceof Activity)) {
            Activity activity = (Activity) this.context;
            activity.overridePendingTransition(
                    ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"),
                    ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));
        }
        // Only this detail-screen path marks the article as read.
        markArticleRead(this.context, this.card, index);
        reportCardEvent("click_article_" + (index + 1));
    }

    /**
     * Returns null for an empty URL; otherwise the host of the parsed URL, which is itself null
     * when the URL has none.
     */
    private String extractHost(String url) {
        if (!StringUtils.isEmpty(url)) {
            return Uri.parse(url).getHost();
        }
        return null;
    }

    protected void reportCardEvent(String label) {
        EventLogger.onEvent(this.context, "card", label);
    }

    /**
     * Maps "__all__" to "click_headline" and any other non-empty category to "click_" plus the
     * category; empty input gives "".
     */
    protected String buildEventName(String category) {
        if (StringUtils.isEmpty(category)) {
            return "";
        }
        String eventName = "";
        if ("__all__".equals(category)) {
            eventName = "click_headline";
        } else if (!StringUtils.isEmpty(category)) {
            eventName = "click_" + category;
        }
        return eventName;
    }

    /**
     * Needs sub-cells, non-empty extraData and an index within range, and returns early for an
     * already read sub-cell. It sets the in-memory timestamp first, writes read_time_stamp into
     * entry index of the "data" array, stores the JSON back and queues the cell update. When
     * group_id is positive it also saves a read Article. Any exception is printed, and a sub-cell
     * whose timestamp was already set stays marked read.
     */
    public static void markArticleRead(Context context, CellRef card, int index) {
        if ((context == null) || (card == null)
                || (!card.hasSubCells()) || (StringUtils.isEmpty(card.extraData)) ||
                (index < 0) || (index >= card.subCells.size())) {
            return;
        }
        DbHelper dbHelper = DbHelper.getInstance(context);
        if (dbHelper == null) {
            return;
        }
        try {
            CellRef subCell = card.subCells.get(index);
            if (subCell.readTimestamp > 0L) {
                return;
            }
            subCell.readTimestamp = System.currentTimeMillis();
            JSONObject cellJson = new JSONObject(card.extraData);
            JSONArray dataArray = cellJson.optJSONArray("data");
            JSONObject itemJson = dataArray.optJSONObject(index);
            itemJson.put("read_time_stamp", System.currentTimeMillis());
            dataArray.put(index, itemJson);
            cellJson.put("data", dataArray);

            card.extraData = cellJson.toString();
            dbHelper.queueCellUpdate(card);
            long groupId = itemJson.optLong("group_id");
            long itemId = itemJson.optLong("item_id");
            int aggrType = itemJson.optInt("aggr_type");
            if (groupId <= 0L) {
                return;
            }
            Article article = new Article(groupId, itemId, aggrType);
            article.extractFields(itemJson);
            article.mReadTimestamp = System.currentTimeMillis();
            dbHelper.queueArticleSave(article);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Walks the children from last to first and restores the last child's divider, which
     * updateFooter may have hidden. Only ViewGroup children tagged with a CardContract are unbound
     * and pooled under their own view type; the rest are simply removed with the others.
     */
    public void release() {
        if (this.viewPool == null) {
            return;
        }
        if (this.container == null) {
            return;
        }
        final int childCount = this.container.getChildCount();
        if (childCount == 0) {
            return;
        }
        int i = childCount - 1;
        while (i >= 0) {
            View child = this.container.getChildAt(i);
            if (i == childCount - 1) {
                ToastUtils.setViewVisibility(getCellContentView(child), View.VISIBLE);
            }
            Object tag = child.getTag();
            if (((child instanceof ViewGroup)) && ((tag instanceof CardContract))) {
                CardContract contract = (CardContract) tag;
                int viewType = contract.getViewType();
                contract.unbind();
                this.viewPool.release(viewType, (ViewGroup) child);
            }

            i--;
        }
        this.container.removeAllViewsInLayout();
        this.bound = false;
    }


    /**
     * Reports the bound flag, which bind sets and release clears.
     */
    public boolean isImageLoaded() {
        return this.bound;
    }

    public void setImageLoaded(boolean bound) {
        this.bound = bound;
    }

    /**
     * Acts only when bound and visibleFlag is false. It clears the bound flag, then asks each
     * child whose tag is a PlayableHolder to reload its image.
     */
    public void reloadImage() {
        if ((!this.bound) || (this.visibleFlag.get())) {
            return;
        }
        this.bound = false;
        if (this.container == null) {
            return;
        }
        int childCount = this.container.getChildCount();
        if (childCount == 0) {
            return;
        }
        for (int k = 0; k < childCount; k++) {
            View child = this.container.getChildAt(k);
            Object tag = child.getTag();
            if ((tag instanceof ArticleListAdapter.PlayableHolder)) {
                ((ArticleListAdapter.PlayableHolder) tag).reloadImage();
            }
        }
    }

}

/*
 * Shows one category's article feed in a pull-to-refresh list and decides when to restore, refresh
 * or page that feed. onActivityCreated reads the fragment arguments, builds the adapter and wires
 * the pull callbacks. onResume, onSetAsPrimaryPage and the refresh triggers (pull, tab or button
 * click, tip click, last-read click) set refreshReason and needsRefresh, then funnel into
 * onLoadMore. onLoadMore builds a FeedArticle query tagged with requestSeq and the time bounds
 * kept in feedCache, and runs it on an ArticleQueryThread. onArticleListReceived takes the
 * finished FeedArticle, drops it if requestSeq has moved on, merges its cells into items, updates
 * the feedCache bounds and paging flags, and may chain another refresh. The state shared across
 * these methods is items, feedCache, refreshing, needsRefresh and refreshReason; notify tag 100
 * carries the category tip and handler message 101 schedules the dislike tip.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.data.AppDownloadDialog;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.app.FeedCache;
import com.ss.android.sdk.minusscreen.app.FeedHost;
import com.ss.android.sdk.minusscreen.app.LabelHelper;
import com.ss.android.sdk.minusscreen.app.PageActions;
import com.ss.android.sdk.minusscreen.control.FeedMerger;
import com.ss.android.sdk.minusscreen.control.LastReadManager;
import com.ss.android.sdk.minusscreen.control.feed.ArticleListHandler;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.control.feed.FeedArticle;
import com.ss.android.sdk.minusscreen.control.feed.FeedListView;
import com.ss.android.sdk.minusscreen.control.feed.SubChannel;
import com.ss.android.sdk.minusscreen.model.AppDownloadCard;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.feed.dislike.DislikeDialog;
import com.ss.android.sdk.minusscreen.ui.search.SearchActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleRecentFragment extends BaseFeedListFragment implements PageActions, FeedListView,
        AppData.CategoryTipListener {
    /**
     * Taken from the "category" argument and defaulted to "__all__" when empty; used as the key
     * for the card cache, the last-read record and the sub-channel preference.
     */
    protected String category;
    /**
     * Passed to the adapter as its essay type; nothing else in this class reads it.
     */
    protected int categoryType;
    /**
     * Key for the per-category tip and freshness data in settings. It equals category, except that
     * the "news_local" category can become category + "_" + city once a city is known.
     */
    protected String categoryCity;
    /**
     * City name last applied to the local category; refreshLocalCityIfChanged compares it with the
     * current location name and sends it with every query.
     */
    protected String localCity;
    protected String categoryExtra;
    /**
     * Incremented in onActivityCreated, onLoadMore and refreshLocalCityIfChanged, so any response
     * still in flight from before the bump is ignored.
     */
    protected int requestSeq = 0;
    /**
     * Set when the detail screen returns RESULT_OK; the next onResume then tries to restore the
     * list from the card cache, and onResume always clears it again.
     */
    protected boolean reloadOnResume = false;
    /**
     * When true at onResume, the local city name is reread and refreshLocalCityIfChanged runs;
     * onResume clears it on every pass.
     */
    protected boolean cityChangedOnResume = false;
    protected ImageView emptyView;
    protected View cityTipLayout;
    protected TextView cityTipText;
    protected TextView cityTipArrow;
    /**
     * Sub-channel rows filled by buildSubChannelHeader; applyTheme walks them to recolor the rows,
     * their parents and the channel text.
     */
    protected List<LinearLayout> extraLayouts = new ArrayList<LinearLayout>();
    /**
     * Values of refreshReason. onLoadMore maps AUTO, NOTIFY_TIP and LAST_READ to the refresh types
     * "auto", "tip" and "last_read" sent with the query, while NONE and CLICK send no type.
     */
    private static final int REFRESH_REASON_NONE = 0;
    private static final int REFRESH_REASON_CLICK = 1;
    private static final int REFRESH_REASON_AUTO = 2;
    private static final int REFRESH_REASON_NOTIFY_TIP = 3;
    private static final int REFRESH_REASON_LAST_READ = 4;
    /**
     * Position of the "more" entry in feedList found by findMoreChannelIndex; -1 until a match is
     * found.
     */
    private int moreChannelIndex = -1;
    protected View headerDivider;
    CategoryManager locationHelper;
    /**
     * Passed to every ArticleQueryThread this fragment starts.
     */
    protected final ArticleListHandler feedLoadListener = new ArticleListHandler(this);
    /**
     * Weak reference to the newest query task, so a later load or onDestroy can cancel it without
     * the fragment keeping the task alive.
     */
    private WeakReference<ArticleQueryThread> feedTaskRef = null;
    /**
     * Lets the first onResume after creation skip the stale-data auto-refresh and only report the
     * loading status to the host.
     */
    private boolean firstResume = true;
    /**
     * Set in onActivityCreated when settings ask for the dislike dialog; afterwards every
     * successful load with a non-empty list posts message 101.
     */
    private boolean dislikeTipPending = false;
    /**
     * Set by the UI action that starts a refresh and read once by onLoadMore, which resets it to
     * NONE before doing anything else.
     */
    private int refreshReason;
    /**
     * Holds the account user id seen at the last check, or -1 after a logout was seen; undoDislike
     * compares the current account against it.
     */
    private long lastLocationTime = -1;
    private View rootView;
    private boolean localFailedReported = false; // report local failed only when it becomes the first tab
    /** Use Info structure for the category list **/
    private boolean useInfoStructure = false;
    /** first time of pull refresh **/
    private boolean firstPullDone = false;
    /** search is enabled for article list in all tab **/
    private boolean searchEnabled = true;

    /**
     * Only applied inside onActivityCreated, so it must be set before that runs to have any
     * effect.
     */
    private PullToRefreshBase.OnPullEventListener<ListView> pullEventListener;

    public void setPullEventListener(PullToRefreshBase.OnPullEventListener<ListView> listener) {
        pullEventListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutId; the empty-state image is looked up
        // in that view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        emptyView = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getResId("id", "empty_view"));
        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getInstance().getResId("layout", "article_list");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class call comes first because the fields used below (settings, listView,
        // pullRefreshListView, notifyView and others) are used right after it.
        super.onActivityCreated(savedInstanceState);
        // Registers for category tips; handleCategoryTip filters them by categoryCity.
        settings.categoryTipListeners.add(this);

        if (settings.shouldShowDislikeReadingDialog()) {
            dislikeTipPending = true;
        }
        // Invalidates any response tagged with an older sequence number.
        requestSeq++;

        // Takes the user id as the baseline, so undoDislike reports only login changes that happen
        // after this point.
        lastLocationTime = accountManager.getUserId();

        firstResume = true;
        refreshReason = REFRESH_REASON_NONE;
        localFailedReported = false;

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof FeedHost) {
            ((FeedHost) activity).addIRecentFragment(this);
        }

        useCategory = true;
        Bundle arg = getArguments();
        if (arg != null) {
            category = arg.getString("category");
            categoryType = arg.getInt("categorytype");
            useInfoStructure = arg.getBoolean("use_info_structure");
            searchEnabled = arg.getBoolean("search_enable");
            categoryExtra = arg.getString("category_extra");
        }
        if (StringUtils.isEmpty(category)) {
            category = "__all__";
        }

        if (feedController != null) {
            feedController.setCategory(category);
        }

        //** adjust margins for category without padding of imageview **/
        if ("video".equals(category)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) notifyView.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
        }

        categoryCity = category;

        //** for city category **/
        locationHelper = CategoryManager.getInstance(activity);

        // The final argument 1 matches getFeedType and the list type 1 used for the card cache and
        // the detail intent.
        adapter = new ArticleListAdapter(activity, this, lifecycleHelper, rootView, this, feedController, hostCallback, 1);
        adapter.setSectionsEnabled(false);
        adapter.setCategory(category);
        adapter.setEssayType(categoryType);

        adapter.setLastReadClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The last-read click refreshes the adapter rows, then sets LAST_READ after
                // refreshFeed so the reason survives into onLoadMore, jumps to the top and starts
                // the pull refresh, which reaches onPullRefresh.
                refreshFeed(-1, true);
                refreshReason = REFRESH_REASON_LAST_READ;
                listView.setSelection(0);
                pullRefreshListView.setRefreshing();
            }
        });

        // The adapter is registered for lifecycle callbacks and given the list before headers and
        // sub-channels are added and before it is attached to the list.
        registerLifeCycleMonitor(adapter);
        adapter.setListView(listView);
        addListHeader();
        initSubChannels();

        listView.setAdapter(adapter);
        listView.setRecyclerListener(adapter);

        pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                onPullRefresh();//refresh on pull
                //** last read for category **/
                if (!StringUtils.isEmpty(lastItemKey) && isCategoryFilterEnabled()) {
                    // Saves the current last-read marker before the new data arrives.
                    // onArticleListReceived may then replace lastItemKey with the new first cell.
                    settings.getFeedController().setLastReadCell(
                            category, loadedAt, lastItemKey);
                }

                // The first pull only records that it happened; later pulls on "__all__" also call
                // onContextAttached with the host activity.
                if (!firstPullDone) {
                    firstPullDone = true;
                    return;
                }
                if ("__all__".equals(category)) {
                    onContextAttached(hostActivity);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        if (pullEventListener != null) {
            // Applied only when a listener was set before this method ran.
            pullRefreshListView.setOnPullEventListener(pullEventListener);
        }

        // Footer and pull-header labels come from string resources resolved at run time.
        footerMore.setText(ResourceUtils.getInstance().getResId("string", "label_load_more_article"));
        pullRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(getString(ResourceUtils.getInstance().getResId("string", "loading_article_label")));
        pullRefreshListView.getLoadingLayoutProxy().setPullLabel(getString(ResourceUtils.getInstance().getResId("string", "label_pull_to_refresh_pull")));
        pullRefreshListView.getLoadingLayoutProxy().setReleaseLabel(getString(ResourceUtils.getInstance().getResId("string", "label_pull_to_refresh_release")));
    }

    private void onContextAttached(Context context) {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // A header restored in the refreshing state is completed so it is not left spinning with
        // no load behind it.
        super.onViewStateRestored(savedInstanceState);
        if (pullRefreshListView.isRefreshing()) {
            pullRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending dislike-tip message so it cannot fire while the fragment is paused.
        handler.removeMessages(101);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Persists the last-read marker through the feed controller and clears the local copy, so
        // onResume reloads it from LastReadManager.
        if (isCategoryFilterEnabled() && !StringUtils.isEmpty(lastItemKey)) {
            settings.getFeedController().setLastReadCell(
                    category, loadedAt, lastItemKey);
            lastItemKey = null;
            loadedAt = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In a host's own activity nothing else starts the log session that impressions are stored under.
        AppLogManager.onActivityResume(getActivity());

        // Restores the last-read marker from the controller only when none is held in memory.
        if (StringUtils.isEmpty(lastItemKey) && isCategoryFilterEnabled()) {
            LastReadManager.ReadRecord record = settings.getFeedController().getLastRead(category);
            if (record != null) {
                lastItemKey = record.cellKey;
                loadedAt = record.time;
            }
        }

        // Clears any pending dislike tip; a later successful load will post it again.
        handler.removeMessages(101);
        boolean needRefresh = true;
        // The first resume never auto-refreshes; it only tells the host the loading status.
        if (firstResume) {
            needRefresh = false;
            firstResume = false;
            reportDislikeToServer();
        }
        int newRefreshIndex = -1;
        boolean refreshDataReady = false;
        // A cache restore is tried only after the detail screen returned RESULT_OK and no load is
        // running.
        boolean forceToRefresh = reloadOnResume && !refreshing;

        // Rereads the city name; for "news_local" categoryCity becomes "news_local_" followed by
        // that name.
        if (cityChangedOnResume) {
            String city = locationHelper.getLocalCategoryName();
            if (!StringUtils.isEmpty(city)) {
                localCity = city;
                if ("news_local".equals(category)) {
                    categoryCity = category + "_" + localCity;
                }
            }
            setCityTipVisible(isLocalCityCategory());
        }

        if (forceToRefresh) {
            needRefresh = false;
            // Reads the list state that openItem or saveList stored under list type 1 for this
            // category. It is used only when it holds at least as many cells as items, and the
            // list is replaced only when it holds strictly more and needsLoad agrees. For example,
            // with 20 items shown and 25 cached cells, items becomes the 25 cached cells and the
            // list scrolls to the cached offset. The cache entry is cleared afterwards in every
            // case.
            ListState listState = settings.getCardCache(1, category);
            if (listState != null && listState.panels != null
                    && listState.panels.size() >= items.size()) {
                boolean refresh = listState.panels.size() > items.size()
                        && listState.needsLoad(listState.panels, accountManager);
                newRefreshIndex = listState.offset;
                if (refresh) {
                    feedCache.copyFrom(listState);
                    items.clear();
                    items.addAll(listState.panels);

                    if (this.adapter != null) {
                        newRefreshIndex = refreshListAt(newRefreshIndex);
                        refreshDataReady = true;
                    }
                    cityChangedOnResume = false;
                }
            }
            settings.putCardCache(null, 1, category);
        }

        // An empty, idle list on the primary page loads at once, unless the local category has no
        // usable city, in which case only the city tip arrow is shown.
        if (items != null && items.isEmpty() && !refreshing && !cityChangedOnResume) {
            needRefresh = false;
            if (isPrimaryPage()) {
                boolean isLocalCategory = isLocalCityCategory();
                setCityTipVisible(isLocalCategory);
                if (!isLocalCategory) {
                    onLoadMore();
                }
            }
        } else if (cityChangedOnResume) {
            // A city change suppresses the stale refresh and hands over to
            // refreshLocalCityIfChanged, which reloads on its own when the city really changed.
            needRefresh = false;
            newRefreshIndex = -1;
            refreshDataReady = true;
            refreshLocalCityIfChanged();
        }
        cityChangedOnResume = false;

        if (isPrimaryPage()) {
            // After a login change the list is wiped and reloaded from scratch; feedCache.state is
            // 0 when logged in and 1 when not, the same mapping used in onSetAsPrimaryPage and
            // onPullRefresh.
            if (undoDislike() && !refreshing && !items.isEmpty() && lifecycleHelper.isNetworkAvailable()) {
                needRefresh = false;
                newRefreshIndex = -1;

                items.clear();
                feedCache.clear();
                refreshList();
                refreshDataReady = true;

                if (accountManager.isLogin()) {
                    feedCache.state = 0;
                } else {
                    feedCache.state = 1;
                }

                boolean isLocalCategory = isLocalCityCategory();
                setCityTipVisible(isLocalCategory);
                if (!isLocalCategory) {
                    onLoadMore();
                }
            }
        } else {
            // Pages that are not primary never auto-refresh here.
            needRefresh = false;
        }

        reloadOnResume = false;

        //** refresh list or load more if needed
        if (!refreshDataReady) {
            // refreshFeed runs only when none of the branches above has already redrawn the list;
            // its return value replaces the scroll target.
            newRefreshIndex = refreshFeed(newRefreshIndex, false);
        }
        scrollToItem(newRefreshIndex);
        // The stale-data auto-refresh requires an idle, non-empty list, a FeedHost activity, a
        // network and settings reporting categoryCity as not fresh; it runs as a refresh with
        // reason AUTO.
        if (!refreshing && needRefresh && items != null && !items.isEmpty()
                && getActivity() instanceof FeedHost && lifecycleHelper.isNetworkAvailable()
                && !settings.isItemFresh(categoryCity)) {
            refreshReason = REFRESH_REASON_AUTO;
            needsRefresh = true;
            onLoadMore();
        }

        if (!refreshing && items != null && !items.isEmpty() && isPrimaryPage()) {
            // After a resume that did not start a load, the category tip is rechecked with recache
            // set.
            requestCategoryTip();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapter and cancelling the query task stops a late response from reaching
        // this fragment's list.
        adapter = null;
        cancelFeedTask();
    }

    private void cancelFeedTask() {
        // The task is held weakly, so it may already be gone; the reference is cleared either way.
        ArticleQueryThread task = feedTaskRef != null ? feedTaskRef.get() : null;
        if (task != null) {
            task.cancel();
        }
        feedTaskRef = null;
    }

    /**
     * Returns true only when the "news_local" city name differs from localCity and the list was
     * reset; onSetAsPrimaryPage returns early on true. For example, with localCity "A" and a
     * current name "B", items and feedCache are cleared, categoryCity becomes "news_local_B",
     * requestSeq is bumped so a response still in flight is dropped, and a fresh load starts if
     * this is the primary page and the network is up.
     */
    private boolean refreshLocalCityIfChanged() {
        if (isDestroyed()) {
            return false;
        }
        if (!"news_local".equals(category)) {
            return false;
        }
        String city = locationHelper.getLocalCategoryName();
        if (StringUtils.equal(localCity, city)) {
            return false;
        }

        items.clear();
        feedCache.clear();
        refreshList();

        // isLocalCategory is computed here, before localCity is replaced below, so it tests the
        // previous name.
        boolean isLocalCategory = isLocalCityCategory();
        setCityTipVisible(isLocalCategory);

        localCity = city;
        if (isLocalCategory) {
            localCity = "";
        }
        categoryCity = category + "_" + localCity;

        if (!isLocalCategory) {
            // Bumping the sequence and ending the refresh state lets onLoadMore start immediately
            // instead of being blocked by refreshing.
            requestSeq++;
            refreshing = false;
            pullRefreshListView.onRefreshComplete();
            needsRefresh = false;

            if (isPrimaryPage() && lifecycleHelper.isNetworkAvailable()) {
                onLoadMore();
            }
        }

        return true;
    }

    private void setCityTipVisible(boolean visible) {
        // The arrow view is optional; nothing happens when it is absent.
        if (cityTipArrow == null) {
            return;
        }

        if (visible) {
            cityTipArrow.setVisibility(View.VISIBLE);
        } else {
            cityTipArrow.setVisibility(View.GONE);
        }
    }

    private boolean isLocalCityCategory() {
        // True only for "news_local" when localCity is empty or equal to the fixed placeholder
        // name in the check below, and the location helper reports hasLocalName; callers then show
        // the no-city toast or tip instead of loading.
        if (!"news_local".equals(category)) {
            return false;
        }
        if ((StringUtils.isEmpty(localCity) || "本地".equals(localCity))
                && locationHelper != null && locationHelper.hasLocalName()) {
            return true;
        }
        return false;
    }

    /**
     * Detects a change of login identity and records it, so only the first caller after a change
     * sees true. For example, stored id 42 and current id 57 stores 57 and returns true; a logout
     * with 42 stored stores -1 and returns true; logged out with -1 stored returns false.
     */
    boolean undoDislike() {
        //login status may be changed, reload feeds
        if (accountManager.isLogin()) {
            if (lastLocationTime != accountManager.getUserId()) {
                lastLocationTime = accountManager.getUserId();
                return true;
            }
        } else {
            if (lastLocationTime > 0) {
                //logout
                lastLocationTime = -1;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPrimaryPage() {
        // Outside a FeedHost activity the fragment always treats itself as the primary page.
        FragmentActivity activity = getActivity();
        if (activity instanceof FeedHost) {
            return ((FeedHost) activity).isPrimaryPage(this);
        }
        return true;
    }

    public void checkDayNightTheme() {
        if (!isViewValid()) {
            return;
        }
        tryRefreshTheme();
        if (adapter != null) {

            // Reuse tags are reset before notifyDataSetChanged so rows are rebuilt with the new
            // theme.
            setItemViewReuseTag();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void applyTheme(Resources res, boolean isNightMode) {
        super.applyTheme(res, isNightMode);
        // Each resource is resolved through NightModeManager.resolveColorId with isNightMode to
        // get the day or night variant.
        emptyView.setImageResource(NightModeManager.
                resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_loading"), isNightMode));

        // City tip views are recolored only when both the layout and the text view exist.
        if (cityTipLayout != null && cityTipText != null) {
            cityTipText.setTextColor(res.getColor(NightModeManager.
                    resolveColorId(ResourceUtils.getInstance().getResId("color", "list_city_category_tip_text"), isNightMode)));

            cityTipText.setCompoundDrawablesWithIntrinsicBounds(0, 0, NightModeManager.
                    resolveColorId(ResourceUtils.getInstance().getResId("drawable", "ic_city_native"), isNightMode), 0);
            headerDivider.setBackgroundColor(res.getColor(NightModeManager.
                    resolveColorId(ResourceUtils.getInstance().getResId("color", "divider"), isNightMode)));

            cityTipArrow.setCompoundDrawablesWithIntrinsicBounds(0, NightModeManager.
                    resolveColorId(ResourceUtils.getInstance().getResId("drawable", "arrow_channel"), isNightMode), 0, 0);
            cityTipArrow.setTextColor(res.getColor(NightModeManager.
                    resolveColorId(ResourceUtils.getInstance().getResId("color", "list_city_category_hint_text"), isNightMode)));

        }
        // Recolors each sub-channel row, its parent, any ImageView children of that parent and
        // each channel TextView.
        if (extraLayouts != null && extraLayouts.size() > 0) {
            for (int i = 0; i < extraLayouts.size(); i++) {
                LinearLayout layout = extraLayouts.get(i);
                if (layout != null) {
                    layout.setBackgroundColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "activity_bg_color"), isNightMode)));
                    LinearLayout parentLayout = (LinearLayout) layout.getParent();
                    if (parentLayout != null) {
                        parentLayout.setBackgroundColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "activity_bg_color"), isNightMode)));
                        for (int count = 0; count < parentLayout.getChildCount(); count++) {
                            View childView = parentLayout.getChildAt(count);
                            if (childView instanceof ImageView) {
                                ((ImageView) childView).setBackgroundColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "ssxinxian1"), isNightMode)));
                            }
                        }
                    }
                    int subChannelCount = layout.getChildCount();
                    for (int index = 0; index < subChannelCount; index++) {
                        View view = layout.getChildAt(index);
                        if (view instanceof TextView) {
                            ((TextView) view).setTextColor(getResources().getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "btn_common_text"), nightMode)));
                            ((TextView) view).setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "bg_subchannel_text"), isNightMode));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onListRefreshed() {
        // The empty image shows only while items is empty.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

        for (int i = 0; i < items.size(); i++) {
            // Sets pendingFlag on the cell just before each type-17 cell, unless that cell is also
            // type 17 or a -1 marker cell from onItemsChanged. For example, cell types [0, 0, 17]
            // flag the cell at index 1.
            if (items.get(i).cellType == 17 && i > 0) {
                CellRef item = items.get(i - 1);
                if (item.cellType != 17 && item.cellType != -1) {
                    item.pendingFlag = true;
                }
            }
        }
    }

    /**
     * Stores the current list and the first visible data position in the card cache so onResume
     * can restore it.
     */
    public void saveList() {
        if (!isViewValid()) {
            return;
        }

        // feedCache.panels shares the items list, not a copy.
        feedCache.panels = items;

        // An empty list is never written to the card cache.
        if (items.isEmpty()) {
            return;
        }

        // Converts the first visible row to an adapter position by removing header rows, then to a
        // data index. When that row has no data position, the next row and then the previous row
        // are tried. For example, first visible 3 with 1 header gives 2, then 3, then 1.
        int position = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        int offset = adapter.getDataPosition(position);
        if (offset < 0) {
            offset = adapter.getDataPosition(position + 1);
        }
        if (offset < 0) {
            offset = adapter.getDataPosition(position - 1);
        }

        feedCache.offset = offset;

        settings.putCardCache(feedCache, 1, category);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // article detail activity
            case 110:
                // Request code 110 is the one openItem uses for DetailActivity; only RESULT_OK
                // marks the list for a cache reload on resume.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                if (settings == null) {
                    return;
                }

                reloadOnResume = true;
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public boolean isLoading() {
        return refreshing;
    }

    void reportDislikeToServer() {
        // Tells the FeedHost that the loading status may have changed; it is called wherever
        // refreshing flips.
        FragmentActivity activity = getActivity();
        if (activity instanceof FeedHost) {
            ((FeedHost) activity).onLoadingStatusChanged(this);
        }
    }

    public void handleRefreshClick(boolean fromTab) {
        if (!isViewValid()) {
            return;
        }

        // Clicks are ignored while a load runs or while the local category has no usable city,
        // which shows a toast instead.
        if (refreshing) {
            return;
        }

        if (isLocalCityCategory()) {
            showToast(ResourceUtils.getInstance().getResId("string", "city_category_list_notify_no_city"));
            return;
        }

        // The event label depends on the source: "refresh_click" for a tab tap, "refresh_button"
        // otherwise.
        if (fromTab) {
            showTipDefault("refresh_click");
            EventLogger.onEvent(getActivity(), "category", "refresh_click_category_name_all");
        } else {
            showTipDefault("refresh_button");
            EventLogger.onEvent(getActivity(), "category", "refresh_button_all");
        }

        // Setting CLICK before setRefreshing keeps onPullRefresh from also logging a pull event,
        // since it logs only when the reason is NONE; CLICK itself sends no refresh type.
        refreshReason = REFRESH_REASON_CLICK;
        pullRefreshListView.setRefreshing();
    }

    public void onSetAsPrimaryPage() {
        if (!isViewValid()) {
            Logger.v("ArticleRecentFragment", "onSetAsPrimaryPage !viewValid " + categoryCity);
            return;
        }
        Logger.v("ArticleRecentFragment", "onSetAsPrimaryPage " + categoryCity + " " + refreshing);
        // Evaluated before the refreshing check, so a login change is recorded even when this call
        // returns early.
        boolean undoDislikeResut = undoDislike();
        if (refreshing) {
            // While a load runs, only the cached tip is shown, without recaching.
            showCategoryTip(false);
            return;
        }

        // report local failed only when it becomes the first tab
        if (!localFailedReported && isLocalCityCategory()) {
            localFailedReported = true;
            showTipMessage("local_news_failed", false);
        }

        if ("news_local".equals(category)) {
            // A city change is handled entirely by refreshLocalCityIfChanged, including starting
            // the reload.
            if (refreshLocalCityIfChanged()) {
                return;
            }
        }

        boolean requestTip = true;

        // A login change with a non-empty list wipes and reloads; the tip is then shown from cache
        // instead of being requested.
        if (undoDislikeResut && !items.isEmpty() && lifecycleHelper.isNetworkAvailable()) {

            items.clear();
            feedCache.clear();
            refreshList();

            if (accountManager.isLogin()) {
                feedCache.state = 0;
            } else {
                feedCache.state = 1;
            }

            onLoadMore();
            requestTip = false;
        } else {
            boolean autoRefresh = false;
            // An empty list always refreshes. A non-empty list auto-refreshes with reason AUTO
            // whenever category is non-empty and the network is up.
            if (items.isEmpty()) {
                autoRefresh = true;
            } else if (!StringUtils.isEmpty(category)) {
                autoRefresh = true;
                if (autoRefresh && lifecycleHelper.isNetworkAvailable()) {
                    refreshReason = REFRESH_REASON_AUTO;
                } else {
                    autoRefresh = false;
                }
            }
            if (autoRefresh) {
                requestTip = false;
                // Starts the refresh through the pull-to-refresh view and suppresses the tip
                // request below.
                pullRefreshListView.setRefreshing(false);
            }
        }

        if (requestTip) {
            requestCategoryTip();
        } else {
            showCategoryTip(false);
        }

        if (adapter != null) {
            // Resumes the adapter once the page becomes primary; onUnsetAsPrimaryPage calls the
            // adapter's onAttach instead.
            adapter.onResume();
        }
    }

    public void onUnsetAsPrimaryPage() {
        if (adapter != null) {
            adapter.onAttach();
        }
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryCity() {
        return categoryCity;
    }

    public void handleCategoryTip(String category, String tip) {
        // A tip is acted on only for this categoryCity, on the primary page, and not during a
        // refresh; for "news_local" the category must carry the city suffix to match.
        if (!isViewValid()) {
            return;
        }

        if (StringUtils.isEmpty(category) || StringUtils.isEmpty(tip)) {
            return;
        }
        if (!category.equals(categoryCity)) {
            return;
        }
        if (!isPrimaryPage()) {
            return;
        }
        if (refreshing && needsRefresh) {
            return;
        }
        requestCategoryTip();
    }

    void requestCategoryTip() {
        // Always asks settings to recache the tip text.
        showCategoryTip(true);
    }

    void showCategoryTip(boolean recache) {
        Logger.v("ArticleRecentFragment", "checkCategoryTip " + categoryCity + " " + recache);
        FragmentActivity activity = getActivity();
        FeedHost host = activity instanceof FeedHost ? (FeedHost) activity : null;

        // Tips need a non-empty list and both notify views. The tip is skipped when tag 100 is
        // already showing the same text.
        if (items != null && !items.isEmpty() && notifyView != null && notifyText != null) {
            String tip = settings.getItemCache(categoryCity, recache);
            if (!StringUtils.isEmpty(tip)) {
                int tag = -1;
                Object oTag = notifyView.getTag();
                if (oTag instanceof Integer) {
                    tag = (Integer) oTag;
                }
                if (tag != 100 || !tip.equals(notifyText.getText())) {
                    // The tip marks categoryCity stale until its display ends. For example, a
                    // 5-second duration passes 5000 ms to showNotify and marks the item stale
                    // until now + 5000.
                    long duration = settings.getCategoryTipDurationSeconds() * 1000L;
                    settings.markItemStale(categoryCity, System.currentTimeMillis() + duration);
                    showNotify(100, tip, 0,
                            true, duration, true, 0);
                }
            }
        }

    }

    @Override
    protected void hideNotifyView(int tag) {
        if (tag == 100) {
            // Hiding the category tip early moves its stale mark to the current time.
            settings.markItemStale(categoryCity, System.currentTimeMillis());
        }
        super.hideNotifyView(tag);
    }

    @Override
    protected void handleNotifyClick(int tag) {
        switch (tag) {
            case 100:
                // Tapping the tip starts a refresh tagged NOTIFY_TIP, which onLoadMore sends as
                // refresh type "tip"; it is ignored while a load runs.
                if (isViewValid() && !refreshing) {
                    refreshReason = REFRESH_REASON_NOTIFY_TIP;
                    pullRefreshListView.setRefreshing();
                }
                break;
            default:
                super.handleNotifyClick(tag);
                break;
        }
    }

    @Override
    protected void handleNotifyDismiss(int tag) {
        switch (tag) {
            // do not hide notify view when category tip dismissed
            case 100:
                break;
            default:
                super.handleNotifyDismiss(tag);
                break;
        }
    }

    public void onPullRefresh() {
        // Entered from the pull-to-refresh callback. A pull during a load or on the local category
        // without a city is cancelled, the header is closed and the reason is reset.
        if (refreshing) {
            showToast(ResourceUtils.getInstance().getResId("string", "ss_hint_loading"));
            pullRefreshListView.onRefreshComplete();
            refreshReason = REFRESH_REASON_NONE;
            return;
        }

        if (isLocalCityCategory()) {
            showToast(ResourceUtils.getInstance().getResId("string", "city_category_list_notify_no_city"));
            pullRefreshListView.onRefreshComplete();
            refreshReason = REFRESH_REASON_NONE;
            return;
        }

        // Only a plain user pull reaches here with reason NONE; other triggers have already set a
        // reason and logged their own event.
        if (refreshReason == REFRESH_REASON_NONE) {
            showTipDefault("refresh_pull");
            EventLogger.onEvent(getActivity(), "category", "refresh_pull_all");
        }
        needsRefresh = true;
        setRefreshTime(false);

        // After a login change the old cells are dropped so the refresh below rebuilds the list
        // from scratch.
        if (undoDislike() && !items.isEmpty()) {
            items.clear();
            feedCache.clear();
            refreshList();

            if (accountManager.isLogin()) {
                feedCache.state = 0;
            } else {
                feedCache.state = 1;
            }
        }

        // onLoadMore performs the actual query; needsRefresh makes it a top refresh rather than a
        // page.
        onLoadMore();
    }

    @Override
    protected String getDetailLabel() {
        // "__all__" gives "click_headline", any other non-empty category gives "click_" +
        // category, and an empty one gives null.
        String label = null;
        if ("__all__".equals(category)) {
            label = "click_headline";
        } else if (!StringUtils.isEmpty(category)) {
            label = "click_" + category;
        }

        return label;
    }

    @Override
    public String getSuffixLabel() {
        return LabelHelper.categoryNameOf(getFeedType(), category);
    }

    @Override
    protected void openItem(int position, CellRef cellRef, View view, boolean gotoComment) {
        Activity activity = getActivity();
        if (activity == null || cellRef == null) {
            return;
        }

        // cellRef.article may be null for non-article cells; the comment event needs a positive
        // group id.
        Article article = cellRef.article;

        //** comment stats
        String label = getDetailLabel();

        if (gotoComment && article != null && article.mGroupId > 0) {
            long fetchCmtId = 0;
            if (article.mComment != null) {
                fetchCmtId = article.mComment.id;
            }

            // A failing put is ignored, and the event is still logged with whatever was added.
            JSONObject stayObj = new JSONObject();
            try {
                stayObj.put("item_id", article.mItemId);
                stayObj.put("aggr_type", article.mAggrType);
            } catch (JSONException e) {
            }

            EventLogger.onEvent(getActivity(), "click_list_comment", label, article.mGroupId, fetchCmtId, stayObj);
        }
        //** comment stats end

        showTipDefault("detail_click");
        // The list and the clicked position are stored so onResume can restore them when the
        // detail screen returns RESULT_OK.
        feedCache.offset = position;
        feedCache.panels = items;
        settings.putCardCache(feedCache, 1, category);

        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("list_type", 1);
        intent.putExtra("category", category);
        intent.putExtra("view_comments", gotoComment);
        intent.putExtra("is_jump_comment", gotoComment);

        // Request code 110 routes the result back into onActivityResult.
        startActivityForResult(intent, 110);
        activity.overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_right"), ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
    }

    public List<CellRef> getData() {
        // Returns the live list, not a copy.
        return items;
    }

    /**
     * Called from onScroll near the end of the list. Online it pages only while canLoadMore is
     * set, the fragment is active and more than 1000 ms have passed since lastRefreshTime; offline
     * it pages only while canLoadLocalMore is set. For example, lastRefreshTime 10,000 and now
     * 10,800 skip the page.
     */
    void loadMoreIfNeeded() {
        if (refreshing) {
            return;
        }

        if (items.isEmpty()) {
            return;
        }

        // The footer is hidden before the paging checks, so it stays hidden when no page is
        // loaded.
        footer.hide();
        if (!feedCache.canLoadMore && !feedCache.canLoadLocalMore) {
            return;
        }
        if (lifecycleHelper.isNetworkAvailable()) {
            if (feedCache.canLoadMore) {
                long curTime = System.currentTimeMillis();
                if (isActive() && curTime - lastRefreshTime > 1000) {
                    // refresh action has finished for more than 1 seconds
                    onLoadMore();
                }
            }
        } else {
            if (feedCache.canLoadLocalMore) {
                onLoadMore();
            }
        }
    }

    @Override
    protected void onLoadMore() {
        // The reason applies to this one call only; it is reset first so a later page is not
        // tagged with it.
        int refreshReasonNext = refreshReason;
        refreshReason = REFRESH_REASON_NONE;
        handler.removeMessages(101);

        if (items == null) {
            return;
        }

        if (refreshing) {
            showToast(ResourceUtils.getInstance().getResId("string", "ss_hint_loading"));
            return;
        }

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // An empty list can only be refreshed, never paged.
        if (items.isEmpty()) {
            needsRefresh = true;
        }

        if (!needsRefresh) {
            refreshReason = REFRESH_REASON_NONE;
        }

        boolean networkUnavailable = false;
        // Offline, a refresh goes ahead only when the list is empty and local cache paging is
        // still possible; otherwise it ends with the network-unavailable notice. Offline paging
        // needs canLoadLocalMore.
        if (!lifecycleHelper.isNetworkAvailable()) {
            networkUnavailable = true;
            footer.hide();

            if (needsRefresh) {
                if (!items.isEmpty() ||
                        (items.isEmpty() && !feedCache.canLoadLocalMore)) {
                    needsRefresh = false;
                    pullRefreshListView.onRefreshComplete();
                    showNotifyText(getString(ResourceUtils.getInstance().getResId("string", "network_unavailable")), true);
                    return;
                }
            } else {
                if (!feedCache.canLoadLocalMore) {
                    return;
                }
            }
        } else {
            // Online paging needs canLoadMore; refreshes always proceed.
            if (!needsRefresh && !feedCache.canLoadMore) {
                return;
            }
        }

        if (!needsRefresh) {
            showTipDefault("load_more");
            EventLogger.onEvent(getActivity(), "category", "load_more_all");
        } else if (refreshReasonNext == REFRESH_REASON_AUTO) {
            showTipDefault("refresh_auto");
            EventLogger.onEvent(getActivity(), "category", "refresh_auto_category_name_all");
        } else if (refreshReasonNext == REFRESH_REASON_NOTIFY_TIP) {
            showTipDefault("tip_refresh");
            EventLogger.onEvent(getActivity(), "category", "tip_refresh_all");
        }

        if (needsRefresh) {
            // The header is shown without firing the refresh listener, so onPullRefresh is not
            // entered again; a visible category tip with tag 100 is dismissed.
            if (!pullRefreshListView.isRefreshing()) {
                pullRefreshListView.setRefreshingWithoutListener();
            }

            if (notifyView != null && notifyView.getVisibility() == View.VISIBLE) {
                if (getNotifyTag() == 100) {
                    dismissNotify();
                }
            }
        }

        // refreshing is set before the query starts, so overlapping triggers hit the refreshing
        // guards until onArticleListReceived clears it.
        refreshing = true;
        reportDislikeToServer();
        requestSeq++;

        if (!items.isEmpty() && !needsRefresh) {
            footer.showLoading();
            footerText.setText(ResourceUtils.getInstance().getResId("string", "loading_article_label"));
        } else {
            footer.hide();
        }

        // A refresh sends behotTime, the newer of feedCache.topTime and the first cell's time,
        // unless the list is empty or ignoreTopTime is set, in which case it stays 0. A page sends
        // maxBehotTime, which is bottomTime when that is positive and older than the last cell's
        // time, or when the last cell's time is not positive, and the last cell's time otherwise.
        // For example, topTime 500 and first cell 480 give 500; bottomTime 300 and last cell 320
        // give 300, and bottomTime 0 gives 320.
        long behotTime = 0;
        long maxBehotTime = 0;

        // Each query asks for 20 cells.
        int size = 20;

        if (needsRefresh) {
            if (!items.isEmpty() && !feedCache.ignoreTopTime) {
                long minBehotTime = items.get(0).behotTime;
                if (feedCache.topTime > minBehotTime) {
                    behotTime = feedCache.topTime;
                } else {
                    behotTime = minBehotTime;
                }
                Logger.v("ArticleRecentFragment", "query top: " + feedCache.topTime + " " + minBehotTime);
            }
        } else {
            long maxTime = items.get(items.size() - 1).behotTime;
            if (feedCache.bottomTime > 0 && (feedCache.bottomTime < maxTime || maxTime <= 0)) {
                maxBehotTime = feedCache.bottomTime;
            } else {
                maxBehotTime = maxTime;
            }
            Logger.v("ArticleRecentFragment", "query bottom: " + feedCache.bottomTime + " " + maxTime);
        }

        String refreshType = null;
        switch (refreshReasonNext) {
            case REFRESH_REASON_AUTO:
                refreshType = "auto";
                break;
            case REFRESH_REASON_NOTIFY_TIP:
                refreshType = "tip";
                break;
            case REFRESH_REASON_LAST_READ:
                refreshType = "last_read";
                break;
            case REFRESH_REASON_NONE:
            default:
                break;
        }
        //** load feeds
        boolean firstRefresh = !networkUnavailable && needsRefresh && items.isEmpty();
        if (feedCache != null && feedCache.topTime > 0) {
            firstRefresh = false;
        }
        FeedArticle articleQueryObj = new FeedArticle(requestSeq, category,
                networkUnavailable, behotTime, maxBehotTime, size,
                firstRefresh, false, refreshType, localCity, categoryExtra);
        ArticleQueryThread task = new ArticleQueryThread(activity, feedLoadListener, articleQueryObj);
        // The new task starts first, then cancelFeedTask cancels the task still referenced, which
        // is the previous one, and the reference is moved to the new task.
        task.execute();
        cancelFeedTask();
        feedTaskRef = new WeakReference<ArticleQueryThread>(task);
    }

    public void onArticleListReceived(boolean displayed, FeedArticle feedArticle) {
        // Applies one finished query: it drops stale results, logs the outcome, merges the cells
        // into items, updates the bounds and paging flags in feedCache, then refreshes the list
        // and tips.
        if (!isViewValid()) {
            return;
        }

        // Every load bumps requestSeq and sends it with the query. A response whose requestId no
        // longer matches was overtaken by a newer load or by a city change, and is dropped without
        // touching the list.
        if (feedArticle == null || requestSeq != feedArticle.requestId) {
            return;
        }

        // Captured before needsRefresh is cleared below; the last-read update uses it.
        boolean dataCallActivity = needsRefresh && displayed;

        // refreshing is cleared first on every accepted response, including failures.
        refreshing = false;
        reportDislikeToServer();

        if (needsRefresh && "news_local".equals(category)) {
            // The city tip is hidden when bit 1 of feedFlag is set. This applies only to refreshes
            // of the local category.
            boolean hideTip = (feedArticle.feedFlag & 1) > 0;
            if (cityTipLayout != null) {
                cityTipLayout.setVisibility(hideTip ? View.GONE : View.VISIBLE);
            }
        }

        // A refresh closes the pull header; a page calls setRefreshTime(true) instead.
        footer.hide();
        if (needsRefresh) {
            pullRefreshListView.onRefreshComplete();
        } else {
            setRefreshTime(true);
        }

        // Builds the load_status label from the tab, the load kind and the outcome. For example, a
        // failed "__all__" refresh with code 13 logs "newtab_refresh_connect_timeout", and a
        // successful page elsewhere logs "category_load_more_done".
        String myCategory = "__all__".equals(category) ? "newtab" : "category";
        String type = needsRefresh ? "refresh" : "load_more";
        String result = "unknown_error";
        if (!displayed) {
            // The error toast is skipped only for code 19 while cells are already shown.
            if (feedArticle.errorCode != 19 || items.isEmpty()) {
                int errCodeRes = AppUtil.getErrorStringRes(feedArticle.errorCode);
                showToast(errCodeRes);
            }
            if (needsRefresh) {
                // A failed refresh is cleared, so the next onLoadMore pages unless the list is
                // empty.
                needsRefresh = false;
            }
            switch (feedArticle.errorCode) {
                case 12:
                    result = "no_connection";
                    break;
                case 13:
                    result = "connect_timeout";
                    break;
                case 14:
                    result = "network_timeout";
                    break;
                case 15:
                    result = "network_error";
                    break;
                case 16:
                    result = "server_error";
                    break;
                case 17:
                    result = "api_error";
                    break;
                case 19:
                    result = "service_unavailable";
                    break;
                default:
                    result = "unknown_error";
                    break;
            }
            EventLogger.onEvent(getActivity(), "load_status", myCategory + "_" + type + "_" + result,
                    feedArticle.commentCount, 0L);
        } else {
            EventLogger.onEvent(getActivity(), "load_status", myCategory + "_" + type + "_" + "done");

            // Every successful response is handed to the shared FeedCache before merging.
            FeedCache.getInstance().cacheFeed(feedArticle);

            // A fetch counts as having more when it is offline, or when it is both tryCacheFirst and
            // fromCache. In the second case a further refresh is chained right after this one is
            // applied.
            boolean finishedSticky = feedArticle.tryCacheFirst && feedArticle.fromCache;
            boolean hasMore = feedArticle.offline || finishedSticky;

            boolean isEmpty = items.isEmpty();

            // Prunes feedArticle.cells in place before settings filters them.
            removeRebackDuplicates(feedArticle.cells, feedArticle.adInfo);

            List<CellRef> datalist = settings.filterFeedItems(feedArticle.cells);
            List<CellRef> topItems = new ArrayList<CellRef>();
            boolean isInit = false;
            boolean restTipShown = false;

            // Records the load time for categoryCity; non-cache responses use the local clock. An
            // empty but successful network refresh still records the current time.
            if (!datalist.isEmpty()) {
                long lastUpdate = feedArticle.lastUpdate;
                // When the response is not fromCache, the local clock is stored as the refresh time
                // rather than the server's lastUpdate.
                if (!feedArticle.fromCache) {
                    lastUpdate = System.currentTimeMillis();
                }
                if (lastUpdate > 0) {
                    settings.markItemLoaded(categoryCity, lastUpdate);
                }
            } else if (needsRefresh && !feedArticle.fromCache) {
                settings.markItemLoaded(categoryCity, System.currentTimeMillis());
            }
            boolean loadMoreEnabled = false;
            if (needsRefresh) {
                // isInit later scrolls the list back to the top.
                isInit = true;
                needsRefresh = false;

                int updateCount = 0;
                //** skip reload when the last update is within the refresh interval
                if (isEmpty && !datalist.isEmpty() && feedArticle.lastUpdate > 0) {
                    long curTime = System.currentTimeMillis();
                    long interval = settings.getCategoryRefreshIntervalSeconds();
                    long lastTime = feedArticle.lastUpdate;
                    if (curTime - lastTime < interval * 1000L) {
                        Logger.d("ArticleRecentFragment", "lastTime is " + lastTime
                                + " and interval is " + interval * 1000L);
                        finishedSticky = false;
                    }
                }

                // With cells already shown, the old list is dropped when the response has no
                // minBehotTime or an online response says the server has more. The update count is
                // the number of cells mergeUnique returns minus those with a read timestamp, and
                // never below 0.
                if (!items.isEmpty() && !datalist.isEmpty() &&
                        (feedArticle.minBehotTime <= 0 || (!feedArticle.offline && feedArticle.serverHasMore))) {
                    List<CellRef> allList = FeedMerger.mergeUnique(items, datalist, false);
                    updateCount = allList.size();
                    // read articles do not count as updates
                    Iterator<CellRef> iter = allList.iterator();
                    while (iter.hasNext()) {
                        CellRef item = iter.next();

                        if (item.article != null && item.article.mReadTimestamp > 0) {
                            updateCount--;
                        }
                    }
                    if (updateCount < 0) {
                        updateCount = 0;
                    }
                    items.clear();
                }

                if (items.isEmpty()) {
                    // On an empty list the account state comes from the current login when hasMore
                    // is set, and from the response's loginStatus otherwise; 0 means logged in, 1
                    // not.
                    if (hasMore ? accountManager.isLogin() : feedArticle.loginStatus) {
                        feedCache.state = 0;
                    } else {
                        feedCache.state = 1;
                    }
                } else {

                    // Otherwise the merged list replaces datalist and is counted the same way.
                    List<CellRef> allList = FeedMerger.mergeUnique(items, datalist, false);
                    updateCount = allList.size();
                    // read articles do not count as updates
                    Iterator<CellRef> iter = allList.iterator();
                    while (iter.hasNext()) {
                        CellRef item = iter.next();

                        if (item.article != null && item.article.mReadTimestamp > 0) {
                            updateCount--;
                        }
                    }
                    if (updateCount < 0) {
                        updateCount = 0;
                    }

                    datalist = allList;
                    feedCache.updateState(feedArticle.loginStatus);
                }

                int newDataSize = datalist.size();
                // topTime only ever moves newer.
                if (feedCache.topTime < feedArticle.newestBehotTime) {
                    feedCache.topTime = feedArticle.newestBehotTime;
                }
                // With no new cells the method returns here, before the list, last-read marker,
                // channels, chained refresh or tips are touched.
                if (newDataSize <= 0) {
                    if (isEmpty && feedArticle.oldestBehotTime > 0) {
                        feedCache.bottomTime = feedArticle.oldestBehotTime;
                    }
                    if (feedArticle.offline) {
                        showNotifyTextRes(ResourceUtils.getInstance().getResId("string", "network_unavailable"), true);
                        if (isEmpty) {
                            // An offline empty result on an empty list stops local paging.
                            feedCache.canLoadLocalMore = false;
                        }
                    } else {
                        if (feedArticle.adInfo == null) {
                            showRestTipsDefault((AppDownloadDialog) null, true);
                        } else {
                            showRestTipsDefault(feedArticle.adInfo, false);
                        }
                    }
                    return;
                }

                // A result with ad info shows the rest tip with the cell count, and that
                // suppresses the update-count notice below.
                if (feedArticle.adInfo != null) {
                    restTipShown = true;
                    showRestTips(feedArticle.adInfo, false, newDataSize);
                }
                // New cells go in front of the existing ones; the combined list is appended to the
                // cleared items further down, so the newest cells come first.
                datalist.addAll(items);
                items.clear();

                if (hasMore) {
                    // A cache-first result keeps both paging flags on; ignoreTopTime stays off
                    // only when the list was empty and the response has more.
                    if (isEmpty && feedArticle.hasMore) {
                        feedCache.ignoreTopTime = false;
                    } else {
                        feedCache.ignoreTopTime = true;
                    }
                    feedCache.canLoadLocalMore = true;
                    feedCache.canLoadMore = true;
                } else {
                    // The update count is clamped to the new cell count. For example, 8 new cells
                    // and a count of 12 show the pattern_update notice with 8.
                    if (updateCount < 0 || updateCount > newDataSize) {
                        updateCount = newDataSize;
                    }
                    if (updateCount > 0 && !restTipShown) {
                        showNotifyString(String.format(getString(ResourceUtils.getInstance().getResId("string", "pattern_update")), updateCount));
                    }
                    if (feedArticle.serverHasMore) {
                        feedCache.ignoreTopTime = false;
                        feedCache.canLoadLocalMore = true;
                        feedCache.canLoadMore = true;
                    }
                }

                // After a refresh, bottomTime is set to the response's oldest time when that is
                // positive.
                if (feedArticle.oldestBehotTime > 0) {
                    feedCache.bottomTime = feedArticle.oldestBehotTime;
                }
            } else {
                // load more
                boolean replaceWhenMerge = false;
                // On load-more, offline or fromCache responses let incoming cells replace matching
                // existing ones during the merge.
                if (feedArticle.offline || feedArticle.fromCache) {
                    replaceWhenMerge = true;
                }
                // The merged result becomes datalist and is appended to items below.
                datalist = FeedMerger.mergeUnique(items, datalist, replaceWhenMerge);
                if (feedArticle.offline) {
                    // Offline paging continues while the merge yields any cells.
                    loadMoreEnabled = !datalist.isEmpty();
                    feedCache.canLoadLocalMore = loadMoreEnabled;
                    if (loadMoreEnabled) {
                        feedCache.ignoreTopTime = true;
                    }
                } else {
                    // Online paging follows the server's serverHasMore flag.
                    loadMoreEnabled = feedArticle.serverHasMore;
                    feedCache.canLoadMore = loadMoreEnabled;
                    feedCache.updateState(feedArticle.loginStatus);
                }
                // bottomTime only ever moves older. For example, bottomTime 1000 and oldestBehotTime 900
                // give 900, while an oldestBehotTime of 1100 is ignored.
                if (feedArticle.oldestBehotTime > 0 && feedCache.bottomTime > feedArticle.oldestBehotTime) {
                    feedCache.bottomTime = feedArticle.oldestBehotTime;
                }
                if (feedCache.canLoadLocalMore) {
                    // The footer shows its empty state whenever local paging is still possible.
                    footer.showEmptyState();
                }
            }

            // Applied to the final list, so hidden cells never reach items.
            removeHiddenItems(datalist);

            //** last read
            if (dataCallActivity && isCategoryFilterEnabled() && datalist != null && datalist.size() > 0) {
                // After a displayed refresh, the first cell becomes the new last-read marker,
                // unless it already matches the stored record or the current lastItemKey; loadedAt
                // is set to now.
                String firstItemKey = datalist.get(0).cellKey;
                boolean lastReadEnabled = true;
                if (lastReadEnabled) {
                    LastReadManager.ReadRecord preRecord = settings.getFeedController().getLastRead(category);
                    if (preRecord != null && StringUtils.equal(preRecord.cellKey, firstItemKey)) {
                        lastReadEnabled = false;
                    }
                }
                if (lastReadEnabled && StringUtils.equal(lastItemKey, firstItemKey)) {
                    lastReadEnabled = false;
                }

                if (lastReadEnabled) {
                    lastItemKey = datalist.get(0).cellKey;
                    loadedAt = System.currentTimeMillis();
                }
            }
            //** last read end

            if (!datalist.isEmpty()) {
                // Appends the merged cells to items, which the earlier branches left cleared or
                // unchanged, then redraws the list.
                items.addAll(datalist);

                refreshList();
            } else {
                // setRefreshTime gets loadMoreEnabled, which is false after a refresh.
                setRefreshTime(loadMoreEnabled);
            }

            if (feedArticle.channels != null) {
                // When the response carries channels, they replace feedList and the sub-channel
                // header is rebuilt.
                feedList.clear();
                feedList.addAll(feedArticle.channels);
                buildSubChannelHeader();
            }

            if (isInit) {
                listView.setSelection(0);
            }

            if (finishedSticky && lifecycleHelper.isNetworkAvailable()) {
                // A cache-first result chains a network refresh right away; since refreshing was
                // cleared above, onLoadMore proceeds.
                needsRefresh = true;
                int autoType = 0;
                onLoadMore();
            } else if (!items.isEmpty()) {
                long lastTop = feedCache.topTime;
                // Otherwise the stored topTime becomes the item version for categoryCity, and the
                // tip is requested on the primary page.
                settings.setItemVersion(categoryCity, lastTop);

                if (isPrimaryPage()) {
                    requestCategoryTip();
                }
            }

            if (dislikeTipPending && !items.isEmpty()) {
                // Schedules the dislike tip one second after the list updates; handleMsg routes
                // message 101 to showDislikeTipIfNeeded.
                handler.sendEmptyMessageDelayed(101, 1000);
            }

            if (dislikeManager != null) {
                DislikeDialog dialog = dislikeManager.getDialog();
                // An open dislike dialog is closed because the rows it refers to may have moved.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Reads the sub-channel list stored as a JSON array under category + "sub_channel" in the
     * "app_setting" preferences. Each element is parsed and kept only when isValid; any exception
     * stops parsing and keeps the channels already added.
     */
    private void loadSubChannelsFromPrefs() {
        try {
            String str = null;
            // Synchronizing on a string literal locks the interned string, so the lock is shared
            // with any code that synchronizes on the same literal.
            synchronized ("app_setting") {
                SharedPreferences mPrefs = getActivity().getSharedPreferences("app_setting", Context.MODE_PRIVATE);
                str = mPrefs.getString(category + "sub_channel", null);
            }
            if (StringUtils.isEmpty(str)) {
                return;
            }

            JSONArray arr = new JSONArray(str);
            if (arr == null) {
                return;
            }
            // Existing channels are cleared only once a non-empty array string is present.
            feedList.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                SubChannel mChannel = new SubChannel();
                mChannel.parse(item);
                if (mChannel.isValid()) {
                    feedList.add(mChannel);
                }
            }
        } catch (Exception e) {

        }
    }

    private void removeHiddenItems(List<CellRef> items) {
        // Runs only for a logged-in account, and then removes every cell of type 11; null cells
        // are skipped.
        if (accountManager == null || !accountManager.isLogin()) {
            return;
        }

        Iterator<CellRef> iter = items.iterator();
        while (iter.hasNext()) {
            CellRef item = iter.next();
            if (item == null) {
                continue;
            }
            if (item.cellType == 11) {
                iter.remove();
            }
        }
    }

    /**
     * Prunes incoming cells in place. A type-0 article flagged isReback is removed when settings
     * already holds that article with an impression, and its group id is collected. A type-10 app
     * card is removed unless it is valid and either not installed or not asking to prompt install.
     * When any article was removed, the collected ids are logged and the ad info is marked.
     */
    private void removeRebackDuplicates(List<CellRef> items, AppDownloadDialog adInfo) {
        if (items == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Iterator<CellRef> iterator = items.iterator();
        boolean hasRebackDup = false;
        JSONObject categoryObj = new JSONObject();
        JSONArray gids = new JSONArray();
        while (iterator.hasNext()) {
            CellRef cellRef = iterator.next();
            if (cellRef == null) {
                continue;
            }
            boolean remove = false;
            if (cellRef.cellType == 0) {
                Article art = cellRef.article;
                if (art == null || !art.isReback()) {
                    continue;
                }
                Article art1 = settings.getArticle(art.getItemKey());
                if (art1 != null && art1.hasImpression()) {
                    remove = true;
                    hasRebackDup = true;
                    gids.put(art1.mGroupId);
                }
            } else if (cellRef.cellType == 10) {
                AppDownloadCard appAd = cellRef.appAd;
                remove = true;
                if (appAd != null && appAd.isValid()
                        && (!IntentUtils.isAppInstalled(hostActivity, appAd.packageName)
                        || !appAd.shouldPromptInstall(hostActivity))) {
                    remove = false;
                }
            }

            if (remove) {
                iterator.remove();
            }
        }

        if (hasRebackDup && gids.length() > 0) {
            try {
                categoryObj.put("gids", gids);
            } catch (JSONException e1) {
            }
            EventLogger.onEvent(hostActivity, "recommend_feed", "reback_dup", 0L, 0L, categoryObj);
        }
        if (adInfo != null && hasRebackDup) {
            adInfo.rebackDuplicated = true;
        }
    }

    void showDislikeTipIfNeeded() {
        // The tip needs a valid, resumed, primary page with settings still asking for it; the
        // FeedHost shows it at the action icon's x and y, which the adapter writes into the
        // two-element array.
        if (!isViewValid()) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        if (!settings.shouldShowDislikeReadingDialog()) {
            return;
        }
        if (!isPrimaryPage()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof FeedHost) {
            FeedHost host = (FeedHost) activity;
            int[] result = new int[2];

            if (adapter.findActionIconLocation(listView, result)) {
                host.tryShowItemDislikeTip(result[0], result[1]);
            }
        }
    }

    @Override
    public void handleMsg(Message message) {
        if (!isViewValid()) {
            return;
        }
        // Message 101 is the delayed dislike tip; every other message goes to the base class.
        if (message.what == 101) {
            showDislikeTipIfNeeded();
        } else {
            super.handleMsg(message);
        }
    }

    @Override
    protected void showTipMessage(String tip, boolean showCategory) {
        // "__all__" logs under "new_tab" with the tip unchanged. Other categories log under
        // "category", appending "_" + category when showCategory is set; for example,
        // "refresh_click" in "tech" becomes "refresh_click_tech".
        String mCategory = "new_tab";
        if (!"__all__".equals(category)) {
            mCategory = "category";
            if (showCategory && tip != null && category != null) {
                tip += "_" + category;
            }
        }
        EventLogger.onEvent(getActivity(), mCategory, tip);
    }

    @Override
    protected void showTip(String tip) {
        // Always logs under "new_tab", whatever the category.
        EventLogger.onEvent(getActivity(), "new_tab", tip);
    }

    public void onDeleteFavorClick(CellRef cellRef) {
    }

    public void getCurrentList(int size, List<CellRef> outputs) {
        // Appends the first size cells to outputs, or all of them when size is not positive or the
        // list is shorter; outputs is never cleared. For example, size 5 with 20 items appends 5.
        if (outputs == null || items == null || items.isEmpty()) {
            return;
        }
        if (size > 0 && items.size() > size) {
            outputs.addAll(items.subList(0, size));
        } else {
            outputs.addAll(items);
        }
    }

    protected int getFeedType() {
        // Same feed type 1 as the adapter argument and the card cache list id.
        return 1;
    }

    @Override
    public void addListHeader() {
        // The search bar is added only for the info-structure "__all__" tab with search enabled.
        if (useInfoStructure && "__all__".equals(category)) {
            if (!searchEnabled) {
                return;
            }
            pullRefreshListView.setSearchEnabled(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.onEvent(getActivity(), "search_tab", "enter_list");
                    Intent intent = new Intent(hostActivity, SearchActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_right"), ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
                }
            }, new PullToRefreshBase.OnDayNightThemeChangeListener() {
                @Override
                public void onDayNightThemeChange(View headerView, boolean nightMode) {
                    // Recolors the fake search bar and its hint icon and text whenever the day or
                    // night theme changes.
                    ToastUtils.setViewBackground(headerView,
                            NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "bg_search_bar_fake"), nightMode));
                    TextView searchHint = (TextView) headerView.findViewById(ResourceUtils.getInstance().getResId("id", "search_hint"));
                    searchHint.setCompoundDrawablesWithIntrinsicBounds(
                            NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "searchicon_searchbar"), nightMode),
                            0, 0, 0);
                    searchHint.setTextColor(hostActivity.getResources().getColor(
                            NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "ssxinzi3"), nightMode)));
                }
            });
        }
    }

    /**
     * Matches the trimmed titles, ignoring case, against the sub_channel_more string and stores
     * the first match in moreChannelIndex. It returns false at the first null entry or empty
     * title, even if a later entry would match.
     */
    private boolean findMoreChannelIndex() {
        if (feedList == null || feedList.size() <= 0) {
            return false;
        }

        String moreChannelTitle = getResources().getString(ResourceUtils.getInstance().getResId("string", "sub_channel_more"));

        if (TextUtils.isEmpty(moreChannelTitle)) {
            return false;
        }
        for (int i = 0; i < feedList.size(); i++) {
            SubChannel subChannel = feedList.get(i);
            if (subChannel == null || TextUtils.isEmpty(subChannel.title)) {
                return false;
            }
            if (moreChannelTitle.equalsIgnoreCase(subChannel.title.trim())) {
                moreChannelIndex = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Swaps the "more" entry with the last entry rather than shifting the others. For example, [A,
     * More, B, C] becomes [A, C, B, More].
     */
    private void moveMoreChannelToEnd() {
        if (!findMoreChannelIndex()) {
            return;
        }

        int listSize = feedList.size();

        if (moreChannelIndex < 0 || moreChannelIndex >= listSize - 1) {
            return;
        }
        SubChannel temp = feedList.get(moreChannelIndex);

        feedList.set(moreChannelIndex, feedList.get(listSize - 1));
        feedList.set(listSize - 1, temp);
    }

    private void buildSubChannelHeader() {
        // Runs only for info-structure categories other than "__all__", with channels and pull
        // header layouts present.
        if (!useInfoStructure || "__all__".equals(category)) {
            return;
        }
        if (feedList == null || feedList.size() <= 0) {
            return;
        }
        if (pullRefreshListView == null || pullRefreshListView.getHeaderLayoutList() == null
                || pullRefreshListView.getHeaderLayoutList().size() <= 0) {
            return;
        }

        if (findMoreChannelIndex()) {
            moveMoreChannelToEnd();
        }
        // Fills each header's extra row with one TextView per valid channel until the row runs out
        // of width.
        pullRefreshListView.setExtraEnabled(true);

        for (int i = 0; i < pullRefreshListView.getHeaderLayoutList().size(); i++) {
            if (pullRefreshListView.getHeaderLayoutList().get(i) == null
                    || ((com.ss.android.handmark.pulltorefresh.library.internal.LoadingLayout) pullRefreshListView.getHeaderLayoutList()
                    .get(i)).getExtraLayout() == null) {
                continue;
            }
            LinearLayout mLayout = ((com.ss.android.handmark.pulltorefresh.library.internal.LoadingLayout) pullRefreshListView.getHeaderLayoutList()
                    .get(i)).getExtraLayout();
            if (mLayout == null) {
                continue;
            }
            mLayout.removeAllViews();
            int width = getResources().getDisplayMetrics().widthPixels;
            TextView lastChannel = null;
            mLayout.setBackgroundColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "activity_bg_color"), nightMode)));
            for (int index = 0; index < feedList.size(); index++) {
                SubChannel mChannel = feedList.get(index);
                if (mChannel == null || !mChannel.isValid()) {
                    continue;
                }
                TextView mText = new TextView(getActivity());
                mText.setText(mChannel.title);
                mText.setTextSize(14);
                mText.setTextColor(getResources().getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "btn_common_text"), nightMode)));
                mText.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "bg_subchannel_text"), nightMode));
                mText.setPadding(getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "subchannel_padding_left")),
                        0, getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "subchannel_padding_right")), 0);
                mText.setGravity(Gravity.CENTER);
                int marginId = ResourceUtils.getInstance().getResId("dimen", "subchannel_margin_left");
                if (index == 0) {
                    marginId = ResourceUtils.getInstance().getResId("dimen", "subchannel_first_margin_left");
                }
                // Measuring with 0, which is MeasureSpec.UNSPECIFIED with size 0, yields the
                // natural content width of the row and of each text.
                mLayout.measure(0, 0);
                int current = mLayout.getMeasuredWidth();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "subchannel_height")));
                params.setMargins(getResources().getDimensionPixelOffset(marginId),
                        getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "subchannel_margin_top")),
                        getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "subchannel_margin_left")),
                        getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "subchannel_margin_bottom")));
                mText.setLayoutParams(params);
                mText.measure(0, 0);
                int childwidth = mText.getMeasuredWidth();
                // no more room: show the "more" channel in the last visible slot
                if (childwidth + current > width - getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "subchannel_margin_left"))) {
                    if (findMoreChannelIndex() && lastChannel != null) {
                        // Relies on moveMoreChannelToEnd having put the "more" entry last; the
                        // last text already placed is relabeled with it.
                        SubChannel moreChannel = feedList.get(feedList.size() - 1);
                        lastChannel.setText(moreChannel.title);
                        lastChannel.setTag(moreChannel.channelKey);
                    }

                    break;
                }
                //** set click listener
                lastChannel = mText;
                mText.setTag(mChannel.channelKey);
                // A tap passes the channel key stored in the tag to AppUtil.canStartActivity.
                mText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag() instanceof String) {
                            AppUtil.canStartActivity(getActivity(), (String) view.getTag());
                        }
                    }
                });
                mLayout.addView(mText);
            }
            // The row is recorded so applyTheme can recolor it later.
            extraLayouts.add(mLayout);
        }
    }

    private void initSubChannels() {
        if (!useInfoStructure || "__all__".equals(category)) {
            return;
        }
        // Preferences fill feedList first; onArticleListReceived rebuilds the header when a
        // response carries channels.
        loadSubChannelsFromPrefs();
        buildSubChannelHeader();
    }

    @Override
    protected void onItemsChanged(List<CellRef> items) {
        // Runs only when category filtering is on. Earlier -1 marker cells are removed and every
        // pendingFlag is reset before a new marker is placed.
        if (!isCategoryFilterEnabled() || items == null) {
            return;
        }

        if (items.size() > 0) {
            Iterator<CellRef> iterator = items.iterator();
            while (iterator.hasNext()) {
                CellRef ref = iterator.next();
                ref.pendingFlag = false;
                if (ref.cellType == -1) {
                    iterator.remove();
                }
            }
        }

        LastReadManager.ReadRecord record = settings.getFeedController().getLastRead(category);
        int calendarIndex = -1;
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < items.size(); i++) {
            CellRef ref = items.get(i);
            // behotTime is in seconds, hence the factor of 1000. The first cell older than
            // 86,400,000 ms, one day, stops the scan and gets a dated marker before it, but only
            // at index 5 or later. For example, a first old cell at index 6 inserts the marker at
            // 6 and flags the cell at 5, while one at index 3 inserts nothing.
            if (currentTime - ref.behotTime * 1000L > 86400000L) {
                if (i >= 5) {
                    CellRef calendarRef = new CellRef(-1);
                    calendarRef.behotTime = ref.behotTime;
                    calendarRef.hasFlag = true;
                    calendarRef.interactTime = -1L;
                    items.add(i, calendarRef);
                    calendarIndex = i - 1;
                }
                break;
            }
            // Otherwise the stored last-read cell gets a marker, again only at index 5 or later,
            // carrying the record time and hasFlag false.
            if (record != null && !StringUtils.isEmpty(record.cellKey) && record.cellKey.equals(ref.cellKey)
                    && i >= 5) {
                CellRef calendarRef = new CellRef(-1);
                calendarRef.behotTime = ref.behotTime;
                calendarRef.hasFlag = false;
                calendarRef.interactTime = record.time;
                items.add(i, calendarRef);
                calendarIndex = i - 1;
                break;
            }
        }
        if (calendarIndex >= 0) {
            // The cell just before the inserted marker gets pendingFlag.
            items.get(calendarIndex).pendingFlag = true;
        }

    }

    @Override
    public String getCategoryName() {
        return category;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        if (adapter != null) {
            // The adapter is told it is scrolling only during a fling.
            adapter.setScrolling(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        }
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (listView == null || adapter == null) {
                return;
            }
            if (!isViewValid()) {
                return;
            }
            // At idle, with a network, the adapter preloads from the last visible data row; an
            // event is logged when it reports a preload, and exceptions are ignored.
            try {
                if (lifecycleHelper.isNetworkAvailable()
                        && adapter.preloadArticles(
                        listView.getLastVisiblePosition() - listView.getHeaderViewsCount())) {
                    showTipDefault("pre_load_more");
                    EventLogger.onEvent(getActivity(), "category", "pre_load_more_all");
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Paging is checked once the list end is within five rows. For example, 30 total rows,
        // first visible 20 and 6 visible give 30 ≤ 31, so loadMoreIfNeeded runs.
        if (totalItemCount > 1 && totalItemCount <= firstVisibleItem + visibleItemCount + 5) {
            loadMoreIfNeeded();
        }
        if (adapter != null) {
            adapter.onRelease();
        }
    }

    @Override
    public void onViewScrollChanged(int l, int t, int old_l, int old_t) {
        super.onViewScrollChanged(l, t, old_l, old_t);
        if (adapter != null) {
            // Any view scroll, like a list scroll, calls onRelease on the adapter.
            adapter.onRelease();
        }
    }

    public ListView getListView() {
        return listView;
    }

    public PullToRefreshListView getPullToRefreshListView() {
        return pullRefreshListView;
    }
}

/*
 * Runs a keyword search either as a web page in an embedded browser fragment or as a native list
 * of article cells fetched in pages of 20 by a background query thread. The mode comes from
 * useWebSearch; hotword taps, restored keywords and submitted keywords all end in hideDropDown
 * (web) or onLoadMore (native). The shared requestId counter is bumped whenever a request starts
 * or is abandoned, and onArticleListReceived drops any result whose id no longer matches.
 * feedCache keeps the paging cursor, and openItem stores it with the items in the card cache under
 * list type 3 so onResume can reload the list after the detail screen returns.
 */
package com.ss.android.sdk.minusscreen.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.ui.view.WrapLineFlowLayout;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ss.android.sdk.article.base.app.BrowserFragment;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.location.LocationHelper;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.FeedMerger;
import com.ss.android.sdk.minusscreen.control.feed.ArticleListHandler;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.control.feed.FeedArticle;
import com.ss.android.sdk.minusscreen.control.feed.FeedListView;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.minusscreen.ui.browser.VideoBrowserFragment;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchFragment extends BaseSearchFragment implements FeedListView,
        HotwordManager.HotwordListener {

    /**
     * Incremented on every new native request and whenever an in-flight one is abandoned. Example:
     * a search sent with id 3, then a different keyword submitted while loading, gives 4 and then
     * 5 in onLoadMore, so the late reply for 3 is ignored.
     */
    private int requestId = 0;
    /**
     * Set only by onActivityResult after the detail screen returns RESULT_OK; onResume reads it
     * once and clears it.
     */
    private boolean reloadOnResume = false;
    /**
     * Receives query results from ArticleQueryThread and hands them back to this fragment.
     */
    private final ArticleListHandler feedCallback = new ArticleListHandler(this);
    /**
     * Pool of hotword TextViews taken out of hotwordLayout, so onHotwordsChanged can reuse them
     * instead of inflating new ones.
     */
    private LinkedList<TextView> recycledHotwordViews = new LinkedList<TextView>();
    private LayoutInflater inflater;
    private View rootView;
    private View loadingView;
    private ImageView loadingIcon;
    private WrapLineFlowLayout hotwordLayout;
    private View emptyView;
    private ImageView noResultImage;
    private TextView noResultFirstText;
    private TextView noResultSecondText;
    private FrameLayout searchWebContainer;
    private BrowserFragment searchWebFragment;

    private TextView searchTipText;
    private TextView searchTipArticle;
    private TextView searchTipChannel;
    private TextView searchTipPgc;
    private TextView searchTipVideo;
    private ImageView searchTipDivider;
    private View searchTipLayout;

    /**
     * Reassigned in onActivityCreated from the search wap mode; true sends searches to the web
     * fragment, false to the native list.
     */
    private boolean useWebSearch = true;
    /**
     * Set by openItem and reset when a fresh result page arrives; reportNoClick reads it.
     */
    private boolean hasClickedResult = false;

    private HotwordManager historyManager = null;

    /**
     * Attached only when a hotword view is first inflated, so recycled views keep it.
     */
    private View.OnClickListener hotwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showDislikePopup(v);

        }
    };

    /**
     * Resolves every child view by name through ResourceUtils. It must run before
     * onActivityCreated, which uses these fields directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        rootView = view;
        loadingView = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "loading_view"));
        loadingIcon = (ImageView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "loading_icon"));
        hotwordLayout = (WrapLineFlowLayout) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "hotword_layout"));
        emptyView = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "empty_view"));
        noResultImage = (ImageView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "no_result_image"));
        noResultFirstText = (TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "no_result_first_text"));
        noResultSecondText = (TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "no_result_second_text"));
        searchWebContainer = (FrameLayout) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "searchWebView"));
        searchTipLayout = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "search_tip_layout"));
        searchTipText = (TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "search_tip_text"));
        searchTipArticle = (TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "search_tip_article"));
        searchTipChannel = (TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "search_tip_channel"));
        searchTipPgc = (TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "search_tip_pgc"));
        searchTipVideo = (TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "search_tip_video"));
        searchTipDivider = (ImageView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "search_tip_divider"));
        return view;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getInstance().getIdentifier("layout", "search_fragment");
    }

    /**
     * Resets search state, builds the hotwords and list adapter, then restores any saved keyword.
     * Bumping requestId makes any reply from before the reset stale. updateSearchButton shows the
     * hotwords when the input is empty, and restoreKeyword may hide them again and start a search
     * straight away.
     */
    @SuppressWarnings({"unchecked", "null"})
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = this.getActivity();

        useWebSearch = AppData.getInstance().getSearchWapMode() != 0;
        items.clear();
        needsRefresh = false;
        requestId++;

        historyManager = HotwordManager.getInstance(activity);
        historyManager.addListener(this);

        inflater = LayoutInflater.from(activity);
        // The hotwords are built now but kept invisible; updateSearchButton below decides whether
        // they show.
        onHotwordsChanged();
        hotwordLayout.setVisibility(View.INVISIBLE);

        // The 3 is the same list type used for the card cache in openItem and onResume and for the
        // DetailActivity extra.
        adapter = new ArticleListAdapter(hostActivity, this,
                lifecycleHelper, rootView, this, feedController, hostCallback, 3);
        adapter.setCategory("__search__");
        registerLifeCycleMonitor(adapter);
        adapter.setListView(listView);
        listView.setAdapter(adapter);
        listView.setRecyclerListener(adapter);
        // Pull-to-refresh is disabled, so a new result page comes only from a new keyword.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        updateSearchButton();

        restoreKeyword();
        // Posted so it runs after the view is laid out, and skipped when a keyword is already set.
        // With history, the current text is assigned again and the cursor is put back, so
        // text-change handling runs again without moving the caret. Without history, the tip
        // layout is shown.
        searchInput.post(new Runnable() {

            @Override
            public void run() {

                if (!StringUtils.isEmpty(currentKeyword) || !StringUtils.isEmpty(keyword)) {
                    return;
                }
                boolean hasHistory = !isHistoryEmpty();
                if (null != searchInput && hasHistory) {
                    String input = searchInput.getText().toString();
                    int cursorPos = searchInput.getSelectionStart();
                    searchInput.setText(input);
                    searchInput.setSelection(cursorPos);
                } else if (null != searchInput && !hasHistory) {
                    searchTipLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns 0, which isHistoryEmpty passes as the first argument to getSearchWords.
     */
    @Override
    protected int reportDislikeToServer(){
        return 0;
    }

    /**
     * Asks DbHelper for search words with limit argument 5. A null list, an empty list or any
     * exception all count as no history.
     */
    private boolean isHistoryEmpty() {
        boolean empty = true;
        try {
            List<String> history = DbHelper.getInstance(getActivity()).getSearchWords(reportDislikeToServer(), 5);
            empty = (null == history || history.isEmpty()) ? true : false;
        } catch (Exception e) {
            empty = true;
        }
        return empty;
    }


    /**
     * Acts only when the base class restored a non-empty keyword. It hides the hotwords and tip,
     * then runs the web or native search and saves the keyword to history.
     */
    @Override
    protected void restoreKeyword() {
        super.restoreKeyword();
        if (!StringUtils.isEmpty(keyword)) {

            hotwordLayout.setVisibility(View.INVISIBLE);
            searchTipLayout.setVisibility(View.INVISIBLE);
            if (useWebSearch) {
                hideDropDown();
            } else {
                items.clear();
                refreshList();
                // needsRefresh makes onLoadMore start at offset 0 and replace the list, not append
                // to it.
                needsRefresh = true;
                onLoadMore();
            }
            saveSearchHistory(keyword);
        }
    }

    /**
     * Restores the list after returning from the detail screen. The cached state is used only if
     * it holds at least as many panels as items. Example: with 20 items and 40 cached panels that
     * need loading, items become the 40 panels and the list refreshes at the cached offset. With
     * exactly 20 panels, only the offset is taken and refreshFeed runs. Without cached state the
     * offset stays -1.
     */
    @Override
    public void onResume() {
        super.onResume();

        int offset = -1;
        boolean refresh = false;

        if (reloadOnResume && !items.isEmpty() && !refreshing) {
            ListState state = settings.getCardCache(3, null);
            if (state != null && state.panels != null &&
                    state.panels.size() >= items.size()) {
                offset = state.offset;
                if (state.panels.size() > items.size() &&
                        state.needsLoad(state.panels, accountManager)) {
                    feedCache.copyFrom(state);
                    items.clear();
                    items.addAll(state.panels);
                    if (adapter != null) {
                        offset = refreshListAt(offset);
                        refresh = true;
                    }
                }
            }
        }

        // Cleared before any refresh, so a later resume that did not come from the detail screen
        // does not reload from the cache.
        reloadOnResume = false;

        if (!refresh) {
            offset = refreshFeed(offset, false);
        }

        scrollToItem(offset);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    public void onDeleteFavorClick(CellRef cellRef) {

    }

    /**
     * An empty input returns the screen to the hotword state. A running native request is
     * abandoned by bumping requestId, so its reply is dropped. Web mode hides the web container,
     * and native mode clears a non-empty list. A non-empty input only shows the cancel button.
     */
    @Override
    protected void updateSearchButton() {
        super.updateSearchButton();
        if (StringUtils.isEmpty(searchInput.getText().toString())) {
            currentKeyword = "";
            hotwordLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (refreshing) {
                requestId++;
                setLoading(false);
            }

            if (items.isEmpty() || useWebSearch) {
                if(useWebSearch){
                    searchWebContainer.setVisibility(View.GONE);
                }
            } else {
                items.clear();
                refreshList();
            }

            loadingView.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a search for the hotword stored in the tapped view's HotwordTag. It does nothing for
     * a null anchor, a missing or foreign tag, an empty word, or while a request is loading. The
     * list is cleared and needsRefresh set before the text changes, so the native search that
     * follows starts a new page from offset 0.
     */
    protected void showDislikePopup(View anchor) {

        if (null == anchor) {
            return;
        }
        Object tag = anchor.getTag();
        if (tag == null){
            return;
        }

        String word = null;
        if (tag instanceof HotwordTag){
            word = ((HotwordTag) tag).keyword;
        }

        if (StringUtils.isEmpty(word)) {
            return;
        }

        if (refreshing) {
            return;
        }

        // 热词点击
        keyword = null;
        from = null;
        // Tags the request source, which onLoadMore passes to FeedArticle and undoDislike puts
        // into the web URL.
        from = "hotword";
        showTip("hot_keyword_search");

        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        currentKeyword = word;
        saveSearchHistory(currentKeyword);
        hotwordLayout.setVisibility(View.INVISIBLE);

        items.clear();
        refreshList();
        needsRefresh = true;
        searchInput.setText(word);
        // word is non-empty here, so the cursor always lands at the end of the text.
        int textSize = word == null ? 0 : word.length();
        searchInput.setSelection(textSize);
        if (useWebSearch) {
            hideDropDown();
        } else {
            onLoadMore();
        }
    }


    /**
     * Builds the web search URL by filling ApiUrls.searchWapKeyword with from and the UTF-8
     * encoded currentKeyword, then appending common params, group fields, fixed flags, location
     * and day mode. It returns null when no keyword is set or encoding fails; hideDropDown passes
     * that null on to the web fragment.
     */
    @Override
    protected String undoDislike() {
        if (StringUtils.isEmpty(currentKeyword)) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder(String.format(ApiUrls.searchWapKeyword,
                    from, URLEncoder.encode(currentKeyword, "UTF-8")));
            NetworkUtils.appendCommonParams(sb);
            // The group id, item id and aggregation type are sent together, and only when groupId
            // is positive.
            if (groupId > 0) {
                sb.append("&gid=").append(groupId);
                sb.append("&item_id=").append(itemId);
                sb.append("&aggr_type=").append(aggrType);
            }

            sb.append("&search_sug=1");
            sb.append("&forum=1");

            // The formatted strings only decide whether location is added; the raw doubles are
            // what gets appended. Example: latitude 39.9042 formats to "39.90420", passes the
            // check, and is appended as 39.9042.
            Address address = LocationHelper.getInstance(getActivity()).getAddress();
            if (address != null && address.hasLatitude() && address.hasLongitude()) {
                String latitude = formatCoordinate(address.getLatitude());
                String longitude = formatCoordinate(address.getLongitude());
                if (!StringUtils.isEmpty(latitude) && !StringUtils.isEmpty(longitude)) {
                    sb.append("&latitude=").append(address.getLatitude());
                    sb.append("&longitude=").append(address.getLongitude());
                }
            }
            // If the URL already has a '#' past the first character, day mode is added to that
            // fragment with '&'; otherwise a new fragment starts with '#'. The value is '1' in day
            // mode and '0' in night mode.
            sb.append(sb.indexOf("#") > 0 ? "&" : "#").append("tt_daymode=").append(AppData.getInstance().isNightMode() ? '0' : '1');
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats to five decimal places with the default locale, e.g. 116.4074 becomes "116.40740".
     * It returns null if formatting throws.
     */
    public String formatCoordinate(double coord) {
        try {
            return String.format("%.5f", coord);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Called by hideDropDown, only the first time the web search needs a fragment.
     */
    @Override
    protected BrowserFragment createWebFragment() {
        return new VideoBrowserFragment();
    }

    /**
     * Rebuilds hotwordLayout from the manager's list, reusing old hotword views. Each existing
     * hotword view goes into the pool and all children are removed. Each keyword then takes a view
     * from the end of the pool, or inflates one with the click listener and a new tag. Pooled
     * views left over stay in the pool. A null list counts as empty, which leaves the layout
     * empty. It is skipped if the view is gone or the manager is not set.
     */
    @Override
    public void onHotwordsChanged() {
        if (!isViewValid() || historyManager == null) {
            return;
        }
        List<String> hotwords = historyManager.getHotwords();
        if (hotwords == null) {
            hotwords = new ArrayList<String>();
        }

        int count = hotwordLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = hotwordLayout.getChildAt(i);
            if (child instanceof TextView && child.getTag() instanceof HotwordTag) {
                recycledHotwordViews.add((TextView) child);
            }
        }
        hotwordLayout.removeAllViews();
        // Night mode is read once and passed to bindHotwordView for every view.
        boolean nightMode = settings.isNightMode();
        TextView textView;
        HotwordTag hotwordTag;
        for (String keyword : hotwords) {
            hotwordTag = null;
            if (recycledHotwordViews.size() > 0) {
                textView = recycledHotwordViews.removeLast();
                hotwordTag = (HotwordTag) textView.getTag();
            } else {
                textView = (TextView) inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "hotword_item"), hotwordLayout, false);
                textView.setOnClickListener(hotwordClickListener);
                hotwordTag = new HotwordTag();
                textView.setTag(hotwordTag);
            }
            hotwordTag.keyword = keyword;

            textView.setText(keyword);

            bindHotwordView(hotwordTag, textView, nightMode);
            hotwordLayout.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Re-resolves the loading icon, hotword views, tip items and no-result views for day or night.
     * The web page is told through a JavaScript call using the same convention as tt_daymode: '1'
     * for day, '0' for night.
     */
    @Override
    protected void applyTheme(Resources resources, boolean nightMode) {
        super.applyTheme(resources, nightMode);

        loadingIcon.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "detail_loading"), nightMode));

        int count = hotwordLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = hotwordLayout.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof HotwordTag) {
                bindHotwordView((HotwordTag) tag, (TextView) child, nightMode);
            }
        }

        searchTipText.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "search_tip_text"), nightMode)));
        searchTipDivider.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "search_tip_divider"), nightMode)));
        searchTipArticle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "essay_discover"), nightMode));
        searchTipChannel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "channel_discover"), nightMode));
        searchTipPgc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "pgc_discover"), nightMode));
        searchTipVideo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "video_discover"), nightMode));
        searchTipArticle.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "search_tip_text"), nightMode)));
        searchTipChannel.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "search_tip_text"), nightMode)));
        searchTipPgc.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "search_tip_text"), nightMode)));
        searchTipVideo.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "search_tip_text"), nightMode)));

        noResultImage.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "ic_no_result"), nightMode));
        noResultFirstText.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "no_result_text"), nightMode)));
        noResultSecondText.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "no_result_text"), nightMode)));
        if (useWebSearch && searchWebFragment != null) {
            String js = "javascript:TouTiao.setDayMode(" + (nightMode ? '0' : '1') + ")";
            searchWebFragment.loadUrl(js);
        }


    }

    /**
     * checked records the mode last applied to the view, so it is restyled only when the mode
     * differs. A new tag starts false, so in day mode a freshly inflated view keeps the style from
     * its layout.
     */
    private void bindHotwordView(HotwordTag hotwordTag, TextView textView, boolean nightMode) {
        if (hotwordTag.checked != nightMode) {
            hotwordTag.checked = nightMode;
            ToastUtils.setViewBackground(textView, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "hot_word_item"), nightMode));
            textView.setTextColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "hotword_text"), nightMode)));
        }
    }

    /**
     * Cleared history brings back the tip layout, as an empty history does below.
     */
    @Override
    protected void onHistoryCleared() {
        searchTipLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHistoryEmpty() {
        searchTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * With no results, the footer has nothing to load and is hidden.
     */
    @Override
    protected void onListRefreshed() {
        if (items.isEmpty()) {
            footer.hide();
        }
    }

    /**
     * Starts a search for the given keyword, or for the trimmed input text when none is given; an
     * empty result stops. Repeating the keyword while loading shows a hint. A different keyword
     * abandons the running request via setLoading(false) and requestId++. Since the list is then
     * empty, onLoadMore treats the search as a refresh from offset 0.
     */
    @Override
    protected void submitKeyword(String keyword, boolean fromSuggestion) {
        super.submitKeyword(keyword, fromSuggestion);

        searchTipLayout.setVisibility(View.GONE);

        String query = keyword;
        if (StringUtils.isEmpty(query)) {
            query = searchInput.getText().toString().trim();
        }

        if (query.length() <= 0) {
            return;
        }

        if (refreshing) {
            if (query.equals(currentKeyword)) {
                showNotifyIdle(ResourceUtils.getInstance().getIdentifier("string", "ss_hint_loading"));
                return;
            }
            setLoading(false);
            requestId++;
        }

        if (!items.isEmpty()) {
            items.clear();
            refreshList();
        }
        currentKeyword = query;
        if (useWebSearch) {
            hideDropDown();
        } else {
            onLoadMore();
        }
    }

    /**
     * Resets the source tag to "search_tab", so the next typed search is not reported as a hotword
     * or restored keyword.
     */
    @Override
    protected void clearInput() {
        super.clearInput();
        keyword = null;
        from = "search_tab";
    }

    /**
     * Request code 110 matches the one openItem uses for DetailActivity. The list is marked for
     * reload only if the result is OK, settings exist, nothing is loading and the list has items.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 110) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (settings == null) {
                return;
            }

            if (refreshing || items == null || items.isEmpty()) {
                return;
            }
            reloadOnResume = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * hasClickedResult is set before the null checks, so even a tap that opens nothing counts as a
     * click. The event name holds the list size and position, e.g. 20 items at position 3 gives
     * "click_20_3", while the tip uses "click_3". The cache entry saved under type 3 is what
     * onResume reads back.
     */
    @Override
    protected void openItem(int position, CellRef cellRef, View anchor, boolean fromComment) {
        hasClickedResult = true;
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        if (null == cellRef) {
            return;
        }
        Article article = cellRef.article;
        String from = "click_" + position;
        showTip(from);

        int size = items.size();
        if (null != article) {
            from = "click_" + "" + size + "_" + position;
            reportEventWithExtra(from, article, currentKeyword);
        }
        feedCache.offset = position;
        // panels now refers to the same items list object, not a snapshot of it.
        feedCache.panels = items;
        settings.putCardCache(feedCache, 3, null);
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("list_type", 3);
        intent.putExtra("keyword", currentKeyword);
        intent.putExtra("view_comments", fromComment);
        startActivityForResult(intent, 110);
        activity.overridePendingTransition(ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"),
                ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));

    }

    /**
     * Called from onScroll near the end of the list. The footer is hidden first. Wifi loads the
     * next page automatically; other connections only show the footer's empty state, leaving the
     * load to the user.
     */
    void checkLoadMore() {
        if (refreshing) {
            return;
        }
        footer.hide();
        if (!feedCache.canLoadMore) {
            return;
        }
        if (lifecycleHelper.isWifi()) {
            onLoadMore();
        } else if (lifecycleHelper.isNetworkAvailable() && feedCache.canLoadMore) {
            footer.showEmptyState();
        }
    }

    /**
     * Sends one native search request for currentKeyword. An empty list forces needsRefresh, so
     * the request starts at offset 0; otherwise it continues from feedCache.lastCursor. With no
     * network it shows a message and leaves needsRefresh as it was, so the next try is still a
     * refresh. Paging stops once canLoadMore is false.
     */
    @Override
    protected void onLoadMore() {
        if (items == null) {
            return;
        }
        if (StringUtils.isEmpty(currentKeyword)) {
            if (pullRefreshListView.isRefreshing()) {
                pullRefreshListView.onRefreshComplete();
            }
            return;
        }
        if (refreshing) {
            showNotifyIdle(ResourceUtils.getInstance().getIdentifier("string", "ss_hint_loading"));
            return;
        }
        hotwordLayout.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.GONE);
        beforeSearch();
        if (items.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (items.isEmpty()) {
            needsRefresh = true;
        }
        if (!lifecycleHelper.isNetworkAvailable()) {
            footer.hide();
            if (needsRefresh) {
                pullRefreshListView.onRefreshComplete();
            }
            showNotifyText(getString(ResourceUtils.getInstance().getIdentifier("string", "network_unavailable")), true);
            return;
        }
        if (!needsRefresh && !feedCache.canLoadMore) {
            return;
        }
        if (!needsRefresh) {
            showTip("load_more");
        }
        // Loading is marked and the id bumped before the thread starts, so the reply can be
        // matched and a second call is refused as refreshing.
        setLoading(true);
        requestId++;
        if (!items.isEmpty() && !needsRefresh) {
            footer.showLoading();
        }
        // A refresh, which is always the case when the list is empty, starts at offset 0. Paging
        // continues from feedCache.lastCursor, 20 items per request.
        int offset = 0;
        if (!needsRefresh) {
            offset = (int) feedCache.lastCursor;
        }
        FragmentActivity activity = getActivity();
        FeedArticle query = new FeedArticle(requestId, currentKeyword, offset, 20, from);
        new ArticleQueryThread(activity, feedCallback, query).start();
    }

    /**
     * Handles the reply posted through feedCallback. A failure shows the error text and ends any
     * refresh, but leaves the list untouched. A refresh replaces the list and scrolls to the top;
     * a page load merges new cells onto the list.
     */
    public void onArticleListReceived(boolean success, FeedArticle query) {
        if (!isViewValid()) {
            return;
        }
        // ignore results of outdated requests
        if (query == null || requestId != query.requestId) {
            return;
        }
        setLoading(false);
        footer.hide();
        loadingView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.GONE);
        if (!success) {
            showNotifyIdle(AppUtil.getErrorStringRes(query.errorCode));
            if (needsRefresh) {
                needsRefresh = false;
                pullRefreshListView.onRefreshComplete();
            }
            return;
        }
        List<CellRef> cellRefs = query.cells;
        new ArrayList<CellRef>();
        boolean scrollToTop = false;
        List<CellRef> newItems;
        // For a new result page, the message is chosen in order: specialResult text, then the
        // no-result state, then the total count when it is positive. The cursor is set to
        // fetchedCount, or reset to 0 with paging off when nothing came back.
        if (needsRefresh) {
            hasClickedResult = false;
            scrollToTop = true;
            needsRefresh = false;
            pullRefreshListView.onRefreshComplete();
            items.clear();
            newItems = cellRefs;
            if (query.specialResult != null) {
                showNotifyText(query.specialResult, false);
            } else if (newItems.isEmpty()) {
                showNotifyIdle(ResourceUtils.getInstance().getIdentifier("string", "search_no_result"));
                // items was cleared just above, so this branch always runs here.
                if (items.isEmpty()) {
                    if (!StringUtils.isEmpty(currentKeyword)) {
                        reportEvent("no_result", currentKeyword);
                    }
                    showTip("nofind");
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else if (query.totalCount > 0) {
                showNotifyString(String.format(getString(ResourceUtils.getInstance().getIdentifier("string", "search_count_fmt")), query.totalCount));
            }
            feedCache.canLoadMore = query.hasMore;
            feedCache.size = query.totalCount;
            if (newItems.isEmpty()) {
                feedCache.canLoadMore = false;
                feedCache.lastCursor = 0;
                feedCache.size = 0;
            } else {
                feedCache.lastCursor = query.fetchedCount;
            }
        } else {
            // Example: lastCursor 20 and fetchedCount 20 give 40, so the next onLoadMore asks for
            // offset 40. The cursor advances even when the merge yields nothing, though paging is
            // then turned off.
            newItems = FeedMerger.merge(items, cellRefs);
            feedCache.canLoadMore = query.hasMore;
            feedCache.size = query.totalCount;
            if (newItems.isEmpty()) {
                feedCache.canLoadMore = false;
                feedCache.size = 0;
            }
            feedCache.lastCursor += query.fetchedCount;
        }
        // The footer's empty state shows only when another page can be fetched.
        if (feedCache.canLoadMore) {
            footer.showEmptyState();
        }
        if (!newItems.isEmpty()) {
            items.addAll(newItems);
        }
        refreshList();
        if (scrollToTop) {
            listView.setSelection(0);
        }
    }

    /**
     * Reports when results were shown but none was opened; the event name includes the count, e.g.
     * "no_click_15".
     */
    void reportNoClick() {
        if (!items.isEmpty() && !hasClickedResult) {
            showTip("no_click");
            reportEvent("no_click" + "_" + items.size(), currentKeyword);
        }
    }

    /**
     * keyword is what a tap searches for; checked is the night-mode value last applied by
     * bindHotwordView.
     */
    static class HotwordTag {
        public String keyword;
        public boolean checked = false;
    }

    /**
     * 搜索web网页,隐藏所有本地的缓存控件和缓存空间
     */
    @Override
    protected void hideDropDown() {
        // Native widgets are hidden whether or not the container exists. The URL is rebuilt on
        // every call, and may be null with no keyword. The web fragment is created and committed
        // only once, allowing state loss, and each later call reloads the same fragment.
        super.hideDropDown();
        hotwordLayout.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.GONE);
        if (searchWebContainer == null) {
            return;
        }

        searchWebContainer.setVisibility(View.VISIBLE);

        String untoEncodedUrl = undoDislike();
        if (searchWebFragment == null) {
            searchWebFragment = createWebFragment();
            Bundle arguments = new Bundle();
            arguments.putString("bundle_url", untoEncodedUrl);
            searchWebFragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .replace(ResourceUtils.getInstance().getIdentifier("id", "searchWebView"), searchWebFragment, "search_webview")
                    .commitAllowingStateLoss();

        }
        searchWebFragment.loadUrl(untoEncodedUrl, true);
    }

    /**
     * Always hides the keyboard. It returns true only in web mode when the web fragment could go
     * back a page.
     */
    public boolean consumeBackPress() {

        if (null != searchInput && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }

        return useWebSearch && searchWebFragment != null && searchWebFragment.goBack();
    }

    /**
     * Checks for more results when the last visible row is within two of the end. Example: 20
     * total, first visible 15, 3 visible gives 18 + 2 = 20, so it checks; lists of one row or less
     * never trigger it.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (totalItemCount > 1 && totalItemCount <= firstVisibleItem + visibleItemCount + 2
                && !items.isEmpty()) {
            checkLoadMore();
        }
    }

}

/*
 * Hosts a horizontally paged feed with one page per channel, driven by the channel list from
 * CategoryManager. CategoryManager callbacks rebuild the shared categories list, which the pager
 * adapter and tab strip then redraw. If the activity is not active, the rebuild and the tab badge
 * refresh are deferred through flags that onResume consumes. Page switches from tab taps, swipes
 * or a pending category set switchSource, and reportPageEnter reads it to pick the analytics
 * label. A WeakHandler message auto-dismisses the dislike tip dialog. Intent extras select the
 * starting page in onCreate and again after each onNewIntent.
 */
package com.ss.android.sdk.minusscreen.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.MinusScreenCore;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.app.FeedHost;
import com.ss.android.sdk.minusscreen.app.PageActions;
import com.ss.android.sdk.minusscreen.control.WebArticlePreloadHelper;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.ui.category.CategoryExpandFragment;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleRecentFragment;
import com.ss.android.sdk.minusscreen.ui.feed.dislike.DislikeTipDialog;
import com.ss.android.sdk.minusscreen.ui.main.category.CategoryPagerAdapter;
import com.ss.android.sdk.minusscreen.ui.main.category.ScrollDebounceListener;
import com.ss.android.sdk.minusscreen.ui.search.HotwordManager;
import com.ss.android.sdk.minusscreen.ui.view.CategoryTabStrip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FeedActivity extends SSActivity implements WeakHandler.HandlerCallback, CategoryManager.CategoryListener, FeedHost {

    /**
     * Delay in milliseconds before MSG_DISMISS_TOAST closes the dislike tip dialog shown by
     * tryShowItemDislikeTip.
     */
    private static final int TIP_TOAST_EXPIRE = 8000;
    /**
     * The same list instance is given to CategoryPagerAdapter, so updateCategories edits it in
     * place with clear/addAll instead of replacing it; the adapter then sees the change after
     * notifyDataSetChanged.
     */
    private final List<ChannelItem> categories = new ArrayList<>();
    /**
     * Messages posted here come back to handleMsg through the HandlerCallback interface this
     * activity implements.
     */
    private final Handler handler = new WeakHandler(this);
    protected ViewPager viewPager;
    protected ImageView expandButton, newCategoryTip;
    protected View categoryLayout, rootView;
    protected CategoryTabStrip categoryTabStrip;
    private AppData appSettings;
    private CategoryPagerAdapter pagerAdapter;
    private CategoryManager categoryManager;

    /**
     * Set when the channel list changes while the activity is not active; onResume then runs
     * updateCategories.
     */
    private boolean categoryDirty = false;
    private boolean firstResume = true;
    private CategoryExpandFragment categoryDialog;
    /**
     * How the next page change was triggered, read and then reset to 1 by reportPageEnter: 2 for a
     * tab tap, 3 for a switch from pendingCategory, 1 otherwise, and 0 when the reported position
     * is out of range.
     */
    private int switchSource = 1;
    /**
     * Channel to jump to on the next updateCategories, set through setSwitchCategory and cleared
     * once used.
     */
    private ChannelItem pendingCategory;

    private boolean windowFocused = false;

    private boolean nightMode = false;

    /**
     * Held weakly so this field alone does not keep a dismissed dialog alive; ensureToastHelper
     * reads it to close the dialog.
     */
    private WeakReference<Dialog> dislikeDialogRef;

    /**
     * Pages registered through addIRecentFragment; checkDayNightMode walks them to push theme
     * changes.
     */
    private ListenerList<PageActions> fragments = new ListenerList<>();
    private ItemBinder refreshHelper;
    private WebArticlePreloadHelper preloadHelper;
    /**
     * Set when a badge change arrives while inactive, so that onResume refreshes all tabs once.
     */
    private boolean badgeRefreshPending = false;

    /**
     * Intent whose "open_category_name" extra is applied in onResume and then cleared; set by
     * onCreate and by onNewIntent.
     */
    private Intent pendingIntent = null;

    @Override
    protected void onNewIntent(Intent intent) {
        if(intent == null)
            return;
        // The page is not switched here; onResume handles it, so a new intent only takes effect
        // after the activity resumes.
        this.pendingIntent = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayout());

        appSettings = AppData.getInstance();
        nightMode = appSettings.isNightMode();
        categoryManager = CategoryManager.getInstance(this);
        refreshHelper = new ItemBinder(this);
        preloadHelper = new WebArticlePreloadHelper(this, refreshHelper);

        // All views are looked up under the subclass-supplied main layout, which also becomes
        // rootView for theme background changes.
        View view = findViewById(getMainLayoutId());
        rootView = view;
        viewPager = (ViewPager)view.findViewById(getViewPagerId());

        // The adapter reports the primary page position, and reportPageEnter logs the entry using
        // the current switchSource.
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(),
                categories, viewPager,
                new CategoryPagerAdapter.PrimaryPageListener() {

                    @Override
                    public void onPrimaryPositionChanged(int item) {
                        reportPageEnter(item);
                    }
                });

        viewPager.setAdapter(pagerAdapter);

        // Without the feed enabled, categoryTabStrip, expandButton and newCategoryTip stay null,
        // which is why later code checks categoryTabStrip before touching the strip views.
        if (MinusScreenCore.feedEnabled) {
            categoryLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "category_layout"));
            categoryTabStrip = (CategoryTabStrip)view.findViewById(ResourceUtils.getInstance().getResId("id", "category_strip"));
            expandButton = (ImageView)view.findViewById(ResourceUtils.getInstance().getResId("id", "icon_category"));
            newCategoryTip = (ImageView)view.findViewById(ResourceUtils.getInstance().getResId("id", "new_category_tip"));

            ToastUtils.setViewBackground(categoryLayout, ResourceUtils.getInstance().getResId("drawable", "bg_category_bar"));

            categoryLayout.getLayoutParams().height =
                    getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "top_category_height"));
            categoryTabStrip.setStyle(CategoryTabStrip.Style.Light);
            expandButton.setImageResource(ResourceUtils.getInstance().getResId("drawable", "ic_category_expand"));
            expandButton.setBackgroundResource(ResourceUtils.getInstance().getResId("drawable", "shadow_addolder_titlebar"));
            newCategoryTip.setImageResource(NightModeManager.resolveColorId(
                    ResourceUtils.getInstance().getResId("drawable", "ic_new_category_tip"), nightMode));

            expandButton.setOnClickListener(onExpandClickListener);

            categoryTabStrip.setOnTabClickListener(new CategoryTabStrip.OnTabClickListener() {

                @Override
                public void onTabSelected(int position) {
                    // Set before setCurrentItem so that the page-enter report triggered by the
                    // switch logs it as a click.
                    switchSource = 2;
                    try {
                        viewPager.setCurrentItem(position, false);
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onTabReselected(int position) {
                    // Tapping the already selected tab asks the primary page to refresh, flagged
                    // as user-initiated.
                    refreshCurrentPage(true);
                }
            });
            categoryTabStrip.setViewPager(viewPager);
            categoryTabStrip.setOnPageChangeListener(new ScrollDebounceListener() {
                @Override
                public void onPageSelected(int position) {
                    FeedActivity.this.onPageChanged(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            });
        } else {
            categoryLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "category_layout"));
            if (categoryLayout != null) {
                categoryLayout.setVisibility(View.GONE);
            }
        }

        // Registered before searching categories for the intent's channel, and notifyListRefreshed
        // runs right after so listeners receive the current list.
        categoryManager.registerListener(this);
        categoryManager.notifyListRefreshed();

        // Start page comes from the "category" extra; an unknown name or a channel not in the list
        // gives index -1, which is clamped to 0, and page 0 needs no setCurrentItem call.
        int pos = 0;

        Intent intent = getIntent();
        if (intent != null) {
            pendingIntent = intent;

            String category = intent.getStringExtra("category");

            ChannelItem cate = categoryManager.getCategory(category);

            if (cate != null)
                pos = categories.indexOf(cate);

            if (pos < 0)
                pos = 0;
        }

        if (pos > 0)
            viewPager.setCurrentItem(pos);

        // Registers this activity as the app host through AppData.
        appSettings.setHost(this);
    }

    protected abstract int getLayout();
    protected abstract int getMainLayoutId();
    protected abstract int getViewPagerId();

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (refreshHelper != null)
            refreshHelper.onDestroy();

        // Drops a pending auto-dismiss so handleMsg does not run for this activity after
        // destruction.
        handler.removeMessages(MSG_DISMISS_TOAST);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies a channel-list change that arrived while the activity was not active.
        if (categoryDirty) {
            updateCategories();
        }
        refreshHelper.onResume();
        updateBadge();
        // firstResume is still true on the first resume here; it is cleared further down.
        categoryManager.refresh(firstResume);
        HotwordManager.getInstance(this).refreshIfNeeded();
        if (badgeRefreshPending) {
            if (categoryTabStrip != null) {
                categoryTabStrip.refreshAllTabs();
            }
            badgeRefreshPending = false;
        }

        // night mode
        boolean nightMode = appSettings.isNightMode();
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            tryRefreshTheme();
        }

        if (firstResume) {
            firstResume = false;
        }

        // Handled after updateCategories above, so the lookup runs against the current channel
        // list.
        if (pendingIntent != null) {
            openCategoryFromIntent(pendingIntent);
            pendingIntent = null;
        }

        // After 3000 ms, if still active, the display limit becomes the last fully visible tab
        // index minus one; for example, a last fully visible tab at index 6 gives a limit of 5.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActive() && categoryTabStrip != null) {
                    categoryManager.setDisplayLimit(categoryTabStrip.getLastFullVisibleChildPosition() - 1);
                }
            }
        }, 3000);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (categoryTabStrip != null) {
            // Same display-limit update as the delayed task in onResume, done on leaving the
            // screen.
            categoryManager.setDisplayLimit(categoryTabStrip.getLastFullVisibleChildPosition() - 1);
        }
    }

    private View.OnClickListener onExpandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A dialog already added to the fragment manager means the panel is open, so a
            // repeated tap does nothing.
            if (categoryDialog != null && categoryDialog.isAdded()) {
                return;
            }
            try {
                categoryDialog = CategoryExpandFragment.newInstance();
                categoryDialog.show(getSupportFragmentManager(), "category_expand");
                // Runs the show transaction now, so isAdded is already true if the button is
                // tapped again before the next frame.
                getSupportFragmentManager().executePendingTransactions();
                if (categoryTabStrip != null) {
                    newCategoryTip.setVisibility(View.INVISIBLE);
                }
                logEvent("channel_manage", "open");
            } catch (Throwable e) {
                Logger.e("FeedActivity", "exception in mExpandCategory.onclick : " + e.toString());
            }
        }
    };

    void logEvent(String tag, String label) {
        EventLogger.onEvent(this, tag, label);
    }

    /**
     * Delegates to whatever page the adapter currently reports as primary; nothing happens if
     * there is no adapter or no primary page.
     */
    private void refreshCurrentPage(boolean byUser) {
        PageActions page =null;
        if (pagerAdapter != null)
            page =pagerAdapter.getPrimaryPage();

        if(page != null)
            page.handleRefreshClick(byUser);
    }

    /**
     * Called from the tab strip on page selection; it only redraws that tab, and out-of-range or
     * null entries are ignored.
     */
    public void onPageChanged(int position) {
        if (position < 0 || position >= categories.size()) {
            return;
        }

        ChannelItem cateogry = categories.get(position);
        if(cateogry == null) {
            return;
        }

        if (categoryTabStrip != null) {
            categoryTabStrip.refreshTabAt(position);
        }
    }

    /**
     * Picks the event key from the channel: "new_tab" for "__all__", "subscription", or "category"
     * with the channel name appended to the label.
     */
    private void reportPageEnter(int position) {

        if(position < 0 || position >= categories.size()) {
            // Out-of-range positions log nothing, and switchSource becomes 0 instead of the usual
            // 1.
            switchSource = 0;
            return;
        }

        ChannelItem category = categories.get(position);
        String key = null;
        String label = null;

        // For "__all__" and ordinary channels, source 3 logs nothing; only "subscription" has a
        // label for it ("enter_panel").
        if (category.category.equals("__all__")) {
            key = "new_tab";
            if (switchSource == 2)
                logEvent(key, "enter_click");
            else if (switchSource != 3)
                logEvent(key, "enter_flip");
        } else if (category.category.equals("subscription")) {
            key = "subscription";
            if (switchSource == 2)
                label = "enter_click";
            else if (switchSource == 3)
                label = "enter_panel";
            else
                label = "enter_flip";
            logEvent(key, label);
        } else {
            key = "category";
            if (switchSource == 2)
                logEvent(key, "enter_click_" + category.category);
            else if (switchSource != 3)
                logEvent(key, "enter_flip_" + category.category);
        }

        // Reset so a later swipe, which sets no source, is logged as a flip.
        switchSource = 1;

    }

    @Override
    public void onCategoryBadgeChanged() {
        if(!isViewValid()) {
            return;
        }

        // Tabs are redrawn only while active; otherwise onResume does it through
        // badgeRefreshPending. The expand-button badge is updated in both cases.
        if (isActive()) {
            if (categoryTabStrip != null) {
                categoryTabStrip.refreshAllTabs();
            }
            badgeRefreshPending = false;
        } else {
            badgeRefreshPending = true;
        }

        updateBadge();
    }

    private void updateBadge() {
        boolean badge = false;

        // The badge shows when any channel in the three CategoryManager key sets is reported as
        // not visible by isVisible.
        if (hasUnreadCategory(categoryManager.tipNewCategories.keySet()) ||
                        hasUnreadCategory(categoryManager.subscribedCategories.keySet()) ||
                        hasUnreadCategory(categoryManager.subNewCategories.keySet()))
            badge = true;

        if (categoryTabStrip != null) {
            ToastUtils.setViewVisibility(newCategoryTip, badge ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns true on the first channel name that isVisible rejects; a null or empty collection
     * gives false.
     */
    private boolean hasUnreadCategory(Collection<String> categories) {
        if (categories == null || categories.isEmpty()) {
            return false;
        }

        for (String category : categories) {
            if (!categoryManager.isVisible(category)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCategoryListRefreshed() {
        if(!isViewValid()){
            return;
        }

        // Same defer-while-inactive pattern as the badge: rebuild now, or mark dirty for onResume.
        if (isActive()) {
            updateCategories();
        } else {
            categoryDirty = true;
        }

        updateBadge();
    }

    public void onCategorySubscribed(ChannelItem category) {

    }

    /**
     * Rebuilds categories from the manager's selected channels, puts "__all__" in front if
     * missing, redraws the tabs and pages, then either jumps to pendingCategory or re-activates
     * the current page.
     */
    private void updateCategories() {

        if(!isViewValid() || categoryManager == null) {
            return;
        }

        List<ChannelItem> newCategories = new ArrayList<>();
        newCategories.addAll(categoryManager.selectedCategories.values());

        // nextCategory is read from the old list and currentCategory from the new one at the same
        // pager index. If they match, the list shifted so the current slot now holds what used to
        // be next; for example, removing the channel at index 2 moves old index 3 into slot 2.
        int nextIndex = viewPager.getCurrentItem() + 1;
        ChannelItem nextCategory = null;
        if (nextIndex >= 0 && nextIndex < categories.size()) {
            nextCategory = categories.get(nextIndex);
        }

        int currentIndex = viewPager.getCurrentItem();
        ChannelItem currentCategory = null;
        if (currentIndex >= 0 && currentIndex < newCategories.size()) {
            currentCategory = newCategories.get(currentIndex);
        }

        categories.clear();
        categories.addAll(newCategories);

        // Inserting at 0 shifts every other channel one place right, which is only done when the
        // selected set lacks "__all__" and the manager has an allCategory.
        boolean hasAll = false;
        for (ChannelItem category : categories) {
            if ("__all__".equals(category.category)) {
                hasAll = true;
                break;
            }
        }
        if (!hasAll && categoryManager.allCategory != null) {
            categories.add(0, categoryManager.allCategory);
        }

        if (categoryTabStrip != null) {
            categoryTabStrip.populateTabs();
        }
        // Tabs are repopulated before the adapter is notified; both read the categories list
        // already rebuilt above.
        pagerAdapter.notifyDataSetChanged();

        categoryDirty = false;

        // A pending switch is done with source 3, so reportPageEnter treats it as a panel switch.
        if (pendingCategory != null) {
            switchCategory(pendingCategory, 3);
            pendingCategory = null;
        } else if (nextCategory != null && currentCategory != null &&
                StringUtils.equal(nextCategory.category, currentCategory.category) &&
                isActive()) {
            // The pager position may not change when the shift happens, so the page in that slot
            // is told it is now primary.
            Fragment fragment = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
            if (fragment instanceof PageActions)
                ((PageActions) fragment).onSetAsPrimaryPage();
        }
    }

    @Override
    protected void tryRefreshTheme() {
        // The background color is resolved from AppData directly, while the other views use the
        // cached nightMode field; callers update that field before calling here.
        super.tryRefreshTheme();
        // Set the activity background
        rootView.setBackgroundColor(
                getResources().getColor(NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getResId("color", "activity_bg_color"), AppData.getInstance().isNightMode()))
        );
        // Guarded by feedEnabled because the strip and button views are only looked up in that
        // branch of onCreate.
        if (MinusScreenCore.feedEnabled) {
            categoryTabStrip.setNightMode(nightMode);
            ToastUtils.setViewBackground(categoryLayout,
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "bg_category_bar"), nightMode));
            // expand button
            expandButton.setImageResource(
                    NightModeManager.resolveColorId(
                            ResourceUtils.getInstance().getResId("drawable", "ic_category_expand"), nightMode)
            );
            expandButton.setBackgroundResource(NightModeManager.resolveColorId(
                    ResourceUtils.getInstance().getResId("drawable", "shadow_addolder_titlebar"), nightMode));

            newCategoryTip.setImageResource(NightModeManager.resolveColorId(
                    ResourceUtils.getInstance().getResId("drawable", "ic_new_category_tip"), nightMode));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Stored so tryShowItemDislikeTip can skip showing a dialog when the window has no focus.
        windowFocused = hasFocus;
    }

    public void switchCategory(ChannelItem category) {
        switchCategory(category, 1);
    }

    /**
     * The source is stored even when the call returns early, so it stays set until the next
     * reportPageEnter.
     */
    public void switchCategory(ChannelItem category, int switchSource) {
        this.switchSource = switchSource;

        if (pagerAdapter == null) {
            return;
        }

        int index = categories.indexOf(category);
        if (index < 0)
            return;

        // Selecting the current page again would fire no page change, so it returns early.
        if (index == viewPager.getCurrentItem())
            return;

        viewPager.setCurrentItem(index, false);
    }

    @Override
    public String getCategory() {
        // Falls back to "__all__" when the pager position is out of range or the channel has an
        // empty name.
        String category = "__all__";
        int position = viewPager.getCurrentItem();
        if (position >= 0 && position < categories.size()) {
            ChannelItem cateogry = categories.get(position);
            if (cateogry != null && !TextUtils.isEmpty(cateogry.category)) {
                category = cateogry.category;
            }
        }
        return category;
    }

    public void tryShowItemDislikeTip(int x, int y) {
        // No tip is shown unless the window currently has focus.
        if (!windowFocused) {
            return;
        }


        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // Converts y from screen coordinates to the visible frame by removing its top offset; for
        // example, y = 400 with r.top = 72 gives 328.
        y -= r.top;

        int titleBarHeight = getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResId("dimen", "title_bar_height"));

        // Keeps the tip from being placed above the title bar: a y below title_bar_height is
        // raised to it.
        if (y < titleBarHeight) {
            y = titleBarHeight;
        }

        // The "shown" flag is stored before the dialog is created and shown.
        appSettings.setHasShownDislikeReadingDialog(true);

        Dialog dialog = null;

        dialog = new DislikeTipDialog(this, x, y);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Closing the dialog by hand removes the pending auto-dismiss message.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                handler.removeMessages(MSG_DISMISS_TOAST);
            }
        });
        // Stored before show() so ensureToastHelper can find the dialog once the timer fires.
        dislikeDialogRef = new WeakReference<>(dialog);
        dialog.show();

        // Schedules the auto-dismiss TIP_TOAST_EXPIRE ms later.
        handler.sendEmptyMessageDelayed(MSG_DISMISS_TOAST, TIP_TOAST_EXPIRE);
    }

    /**
     * Fills list only when the primary page is an ArticleRecentFragment; otherwise list is left
     * untouched.
     */
    public void getCurrentList(int offset, List<CellRef> list) {
        PageActions page = null;
        if (pagerAdapter != null) {
            page = pagerAdapter.getPrimaryPage();
        }

        if (page == null)
            return;

        if (page instanceof ArticleRecentFragment) {
            ((ArticleRecentFragment) page).getCurrentList(offset, list);
        }
    }

    /**
     * Does nothing unless the activity is active and not destroyed. The theme is re-applied only
     * on a mode change, but every registered page is still asked to check its own theme.
     */
    public void checkDayNightMode() {
        if (!isActive() || isDestroyedCompat()) {
            return;
        }

        boolean nightMode = appSettings.isNightMode();

        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            tryRefreshTheme();
        }
        for (PageActions fragment : fragments) {
            if (fragment != null) {
                fragment.checkDayNightTheme();
            }
        }
    }

    public void onLoadingStatusChanged(PageActions fragment) {

    }

    /**
     * A page is primary only when an adapter exists and reports it as the current page.
     */
    @Override
    public boolean isPrimaryPage(PageActions fragment) {
        return pagerAdapter != null &&
                pagerAdapter.isCurrentPage(fragment);
    }

    /**
     * recent fragment 要在这里注册
     */
    public void addIRecentFragment(PageActions fragment) {
        if(fragment == null) {
            return;
        }
        fragments.add(fragment);
    }

    public WebArticlePreloadHelper getPreloadHelper() {
        return preloadHelper;
    }

    /**
     * Only records the target; the switch happens at the next updateCategories.
     */
    public void setSwitchCategory(ChannelItem cagetory) {
        this.pendingCategory = cagetory;
    }

    // ################### Handler 相关函数 ###################
    private static final int MSG_DISMISS_TOAST = 11;
    /**
     * Handled in handleMsg by asking the current page, if it is an ArticleRecentFragment, to
     * pull-refresh.
     */
    private static final int MSG_PULL_REFRESH = 12;
    @Override
    public void handleMsg(Message msg) {
        // Messages arriving after the views are gone are dropped.
        if (!isViewValid())
            return;

        switch (msg.what) {
            case MSG_DISMISS_TOAST:
                ensureToastHelper();
                break;
            case MSG_PULL_REFRESH:
                int current = viewPager.getCurrentItem();
                Fragment fragment = pagerAdapter.getFragmentAt(current);

                if(fragment instanceof ArticleRecentFragment)
                    ((ArticleRecentFragment) fragment).onPullRefresh();
                break;
        }
    }

    /**
     * Closes the dislike tip dialog if it is still reachable and showing, after removing any
     * queued dismiss message so it cannot fire twice.
     */
    void ensureToastHelper() {
        if (!isViewValid())
            return;

        handler.removeMessages(MSG_DISMISS_TOAST);

        Dialog dialog = null;
        if (dislikeDialogRef != null)
            dialog = dislikeDialogRef.get();

        // Exceptions from dismiss are swallowed, so a failed dismiss leaves no error behind.
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
        }

    }

    private void openCategoryFromIntent(Intent intentFrom) {
        String name = intentFrom.getStringExtra("open_category_name");
        if (StringUtils.isEmpty(name)) {
            return;
        }
        CategoryManager categoryManager = CategoryManager.getInstance(this);
        ChannelItem target = categoryManager.getCategory(name);

        // A name unknown to the manager or missing from the list gives index -1, and the current
        // page is left as it is.
        int i = categories.indexOf(target);
        if (i >=0) {
            viewPager.setCurrentItem(i, false);
        }
    }
}

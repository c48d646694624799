/*
 * Shows the comment list for one item, loads it in pages, and lets the user write comments, digg
 * or bury them, and repost them. initViews resolves the item from the intent or SpipeData, seeds
 * commentData from the cache in appConfig, and points section at one of its CommentState lists
 * according to commentMode. Each load is a CommentsThread that posts a CommentParams back through
 * handler; handleMsg passes it to onLoadResult, which merges it into commentData and updates the
 * adapter and footer. Page counters (commentPageNo, topPageNo, bottomPage) are bumped per request,
 * and results whose counter no longer matches are dropped. On back, commentData is handed to
 * appConfig before finishing.
 */
package com.ss.android.sdk.article.base.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.popup.ActionItem;
import com.ss.android.common.popup.ActionMenu;
import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.NightModeDetector;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.AccountDialogHelper;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentData;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.article.base.app.comment.CommentMode;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.app.comment.CommentState;
import com.ss.android.sdk.article.base.app.comment.CommentsThread;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.event.EventLogger;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives its own callbacks: adapter popup and section-more events, comment-dialog success,
 * night-mode changes and handler messages.
 */
public class CommentActivity extends TitleBarActivity implements NightModeDetector.Listener, WeakHandler.HandlerCallback,
        CommentAdapter.PopupClickListener, CommentAdapter.SectionMoreListener,
        CommentDialog.CommentSuccessListener, CommentEventListener {

    /**
     * Every menu, click and back event goes through getEventTag(), so a subclass that overrides
     * the tag redirects all of them at once.
     */
    protected void sendEvent(String label) {
        EventLogger.onEvent(this, getEventTag(), label);
    }

    protected String getEventTag() {
        return "comment";
    }

    /**
     * Filled from the cache, item.mBanComment or a load result. After the cache copy in initViews
     * it is only ever set to true. It disables the write button and hides the repost action.
     */
    protected boolean commentBanned = false;
    private boolean showMoreHint = true;
    /**
     * Consumed by the first onResume, so the hint-dialog check runs at most once per activity
     * instance.
     */
    protected boolean showHintPending = true;
    protected boolean isFake = false;
    protected SpipeData accountManager;
    protected SpipeItem item;
    protected CommentData commentData = new CommentData(0);
    // section的含义取决于 commentMode
    protected CommentState section = new CommentState();
    protected ListView listView;
    private boolean resultReceived = false;
    protected CommentAdapter adapter;
    // 评论模式参数
    protected CommentMode commentMode = CommentMode.TRIPLE_SECTION;
    /**
     * True only in NORMAL mode. It makes section the hot list and makes loadMore request type 1.
     */
    protected boolean normalMode;
    /**
     * Blocks re-entry into loadMore. It is cleared when a matching non-side result reaches
     * onLoadResult, or by onCommentSuccess in normal mode.
     */
    protected boolean loadingMore;
    protected CommentFooterHolder footerHolder;
    protected TextView moreText;
    /**
     * Checked by the scroll listener before any automatic load. initViews sets it to true.
     */
    protected boolean canLoadMore;
    protected TextView writeButton;
    protected ProgressBar progressBar;
    protected CommentFactory commentFactory = null;
    protected int selectedIndex = -1;
    /**
     * Set by onCommentItemClick. It is cleared once digg, bury, repost or write uses it.
     * onActivityResult reuses it as the reply target after login.
     */
    protected CommentItem selectedComment = null;
    protected CommentDialog commentPresenter;
    /**
     * True once all three sections hold data, either from the cache or from a type -2 load. It
     * gates onLoadMore and makes loadMore ask for type 2 instead of -2.
     */
    protected boolean hasCachedComments = false;
    protected ActionItem diggAction;
    protected ActionItem buryAction;
    protected ActionItem repostAction;
    protected ActionMenu.ActionListener menuListener;
    protected View emptyView;
    protected View sofaView;
    protected boolean useSwipe = false;
    protected boolean useAnim = false;
    /**
     * Separate page counters for the friend (top) and hot (bottom) side loads in triple mode.
     * onLoadResult drops any side result whose type field differs from the current counter.
     */
    protected int topPageNo = 0;
    protected int bottomPage = 0;
    protected boolean pendingReload = false;
    protected NightModeDetector lifecycleHelper;

    /**
     * Lets the host supply the dialog, the adapter and the footer-text styling. initViews calls
     * bindActivity before createPresenter. A null presenter falls back to CommentDialog, but the
     * returned adapter is used as is.
     */
    public static interface CommentFactory {
        public CommentDialog createPresenter(Activity ac);

        public CommentAdapter createCommentAdapter(Context context, CommentMode mode,
                CommentAdapter.PopupClickListener listener);

        public void updateMoreText(boolean nightMode, TextView view);

        public void bindActivity(Activity ac);
    }

    @Override
    public void onPopupClick(CommentItem item, View v, int which) {
    }

    @Override
    protected int getLayoutResId() {
        return ResourceUtils.getInstance().getIdentifier("layout", "ss_comment_activity");
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return useSwipe;
    }

    /**
     * Hook called from initViews after the footer view is added to the list, so overrides can
     * reach footer views.
     */
    public void initFooter() {
    }

    /**
     * May return null. initViews then builds a default CommentDialog and CommentAdapter.
     */
    protected CommentFactory createFactory() {
        return appConfig.getActivityPopup(this);
    }

    @Override
    protected void initViews() {
        // Avatar loading stays on when there is no intent or the extra is absent.
        boolean networkImage = true;
        // extract message data
        Intent intent = getIntent();
        if (intent != null) {
            // is show list image (network image)
            networkImage = intent.getBooleanExtra("allow_network_image", true);
            useSwipe = intent.getBooleanExtra("use_swipe", false);
            useAnim = intent.getBooleanExtra("use_anim", false);
        }

        // The intent extras are read before super.initViews(), so useSwipe already holds the
        // intent value if the base class asks isSwipeBackEnabled during setup.
        super.initViews();

        commentFactory = createFactory();

        accountManager = SpipeData.getInstance();
        item = accountManager.getCurrentItem();

        // A group id of -1 means the intent names no item. Only a positive id can replace the
        // current item.
        long groupId = -1;
        long itemId = 0;
        int aggrType = 0;
        ItemType type;
        type = ItemType.ARTICLE;
        if (intent != null) {
            isFake = false;
            groupId = intent.getLongExtra("intent_fake_groupid", -1);
            itemId = intent.getLongExtra("intent_fake_item_id", 0);
            aggrType = intent.getIntExtra("intent_fake_aggr_type", 0);
            // When the extra is absent, 4 is passed to ItemType.fromValue. The result is checked
            // for null before it is used to build an item.
            type = ItemType.fromValue(intent.getIntExtra("intent_fake_itemtype", 4));
            extJson = intent.getStringExtra("gd_ext_json");
            if (intent.getBooleanExtra("use_dual_mode", false)) {
                commentMode = CommentMode.DUAL_SECTION;
            }
        }
        // Builds a new item only when the intent names a different group or type than the current
        // one. Example: current item group 100 as ARTICLE, intent group 200: appConfig builds a
        // new item. Intent group 100 with the same type: the current item is kept.
        if (groupId > 0 && (item == null || item.mGroupId != groupId || item.mItemType != type)) {
            if (type != null) {
                item = appConfig.getSpipeItemByType(new ArticleItem(groupId, itemId, aggrType), type);
            }
        }
        // Nothing can be shown or loaded without an item, so the activity closes before any views
        // are wired.
        if (item == null) {
            finish();
            return;
        }

        // A malformed ext JSON leaves extObj null, and both enter events are then logged without
        // extras.
        JSONObject extObj = null;
        if (!StringUtils.isEmpty(extJson)) {
            try {
                extObj = new JSONObject(extJson);
            } catch (Exception e) {
            }
        }
        EventLogger.onEvent(this, "enter_comment", null, item.mGroupId, 0, extObj);
        EventLogger.onEvent(this, getEventTag(), "enter", 0, 0, extObj);

        // Started in onResume and stopped in onPause.
        lifecycleHelper = new NightModeDetector(this, this);

        showHintPending = true;

        normalMode = false;
        if (commentMode == CommentMode.NORMAL) {
            normalMode = true;
        }
        loadingMore = false;
        canLoadMore = true;

        if (commentFactory != null) {
            commentFactory.bindActivity(this);
            commentPresenter = commentFactory.createPresenter(this);
        }

        // Covers both a null factory and a factory that returned no presenter.
        if (commentPresenter == null) {
            commentPresenter = new CommentDialog(this);
        }

        commentPresenter.setSuccessListener(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The progress indicator is the title bar's rightProgress from the base class.
        progressBar = rightProgress;
        writeButton = (TextView)findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_write_comment"));
        writeButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               onWriteCommentClick();
                                           }
                                       }
        );
        // setSofaClickListener ignores a null view, so this has no effect unless sofaView is set
        // by this point.
        setSofaClickListener(sofaView);

        // The ids 1, 2 and 3 given here are the action values that menuListener dispatches on.
        diggAction = new ActionItem(1,
                getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_digg")), null);
        buryAction = new ActionItem(2,
                getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_bury")), null);
        repostAction = new ActionItem(3,
                getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_repost")), null);
        // Shared by every ActionMenu built in onCommentItemClick. Each action works on
        // selectedComment, not on the menu index.
        menuListener = new ActionMenu.ActionListener() {
            @Override
            public void onActionClick(ActionMenu menu, int index,
                          int action) {
                if (action == 1) {
                    onDiggOrBury(true);
                } else if (action == 2) {
                    onDiggOrBury(false);
                } else if (action == 3) {
                    onRepost();
                }
            }
        };

        // Forced on after the intent was read, so isSwipeBackEnabled returns true from here on,
        // and onBackPressed plays the slide animation whenever the activity is not the task root.
        useSwipe = true;

        // commentData is rebuilt for this group. mergeSection clears each target before copying,
        // so only the cached sections end up in it.
        commentData = new CommentData(item.mGroupId);
        hasCachedComments = false;
        CommentData cachedData = appConfig.getCommentFor(item);
        if (cachedData != null) {
            if (Logger.debug()) {
                Logger.d("CommentActivity", "get cached comments: " + item.mGroupId);
            }
            commentBanned = cachedData.banComment;
            hasCachedComments = true;
            // Copied from the cache. If it is still negative afterwards, the item's own comment
            // count is used below.
            commentData.totalCount = cachedData.totalCount;
            mergeSection(commentData.friendSection, cachedData.friendSection);
            mergeSection(commentData.hotSection, cachedData.hotSection);
            mergeSection(commentData.recentSection, cachedData.recentSection);
        }
        if (item.mBanComment) {
            commentBanned = true;
        }

        if (commentData.totalCount < 0) {
            commentData.totalCount = item.mCommentCount;
        }

        // 准备section数据.
        section = normalMode ? commentData.hotSection : commentData.recentSection;

        // 设置adapter.
        if (commentFactory != null) {
            adapter = commentFactory.createCommentAdapter(this, commentMode, this);
        } else {
            adapter = new CommentAdapter(this, null, commentMode);
        }

        // The adapter reports section "more" taps back to onLoadMore.
        adapter.setSectionMoreListener(this);
        adapter.setSpipeItem(item);

        // 添加listview.footer
        listView = (ListView)findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_list"));
        // Inflated against the list for layout params but not attached, because addFooterView
        // attaches it.
        View footerView = inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "ss_new_comment_footer"),
                listView, false);
        View reauthPanel = footerView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_footer_content"));
        footerHolder = new CommentFooterHolder(reauthPanel);

        moreText = (TextView)footerView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_more"));

        // Added with null data and as not selectable, so tapping the footer does not reach
        // onItemClick.
        listView.addFooterView(footerView, null, false);

        initFooter();

        // 给Adapter数据
        adapter.setRecentComments(section.articles);
        // In NORMAL mode the only list given to the adapter is section, which is the hot list. The
        // other modes also pass the hot list, and triple mode the friend list as well.
        if (commentMode != CommentMode.NORMAL) {
            adapter.setHotComments(commentData.hotSection.articles);
        }
        if (commentMode == CommentMode.TRIPLE_SECTION) {
            adapter.setFriendComments(commentData.friendSection.articles);
        }
        // Pushes each side's hasMore and loading flags to the adapter with no error code.
        updateFooterCounts(0, 0);
        if (commentData.totalCount > 0) {
            adapter.setTotalCount(commentData.totalCount);
        }
        adapter.setAvatarLoadEnabled(networkImage);
        registerLifeCycleMonitor(adapter);
        adapter.setListView(listView);
        listView.setAdapter(adapter);
        listView.setRecyclerListener(adapter);
        // Loads the next page when the last row is visible. Example: firstVisibleItem 10 plus
        // visibleItemCount 8 is 18, which is at least totalItemCount 18, so if section.hasMore,
        // nothing is loading and the network is up, loadMore runs.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (item == null) {
                    return;
                }
                if (loadingMore) {
                    return;
                }
                if (commentData == null) {
                    return;
                }
                if (!canLoadMore) {
                    return;
                }

                if (firstVisibleItem + visibleItemCount >= totalItemCount && section.hasMore) {
                    if (NetworkUtils.isNetworkAvailable(CommentActivity.this)) {
                        loadMore();
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted so the position indexes adapter comments.
                // onCommentItemClick rejects a negative result.
                position = position - listView.getHeaderViewsCount();
                onCommentItemClick(view, position);
            }
        });

        footerHolder.hide();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        // Triple mode without a cache does one full load. With a cache it only shows the empty
        // view when all three lists are empty. Other modes load only if section is empty and the
        // total count is nonzero; a total of zero shows the empty view at once.
        if (commentMode == CommentMode.TRIPLE_SECTION) {
            if (!hasCachedComments) {
                loadMore();
            } else {
                if (commentData.friendSection.articles.isEmpty() && commentData.hotSection.articles.isEmpty() &&
                        commentData.recentSection.articles.isEmpty()) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (section.articles.isEmpty()) {
                if (commentData.totalCount == 0) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadMore();
                }
            }
        }

        updateWriteButton();
    }

    /**
     * Held weakly so the delayed dismiss task does not keep the dialog alive.
     */
    WeakReference<Dialog> hintDialog;

    /**
     * Posted 8 seconds after the hint is shown and removed in onDestroy. It does nothing after
     * destruction, and any exception from dismiss is swallowed.
     */
    final Runnable dismissHintTask = new Runnable() {

        @Override
        public void run() {
            try {
                if (isDestroyedCompat()) {
                    return;
                }
                if (hintDialog == null)
                    return;
                Dialog dialog = hintDialog.get();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        boolean addDelay = isFake && showHintPending;

        // The flag in SdkAppData is set before the dialog is shown, so later resumes and
        // activities that check it skip the hint.
        if (showHintPending) {
            showHintPending = false;
            SdkAppData data = SdkAppData.getInstance();
            if (!data.isCommentHintShowed()) {
                data.setCommentHintShowed(true);
                Dialog dialog = new Dialog(this, ResourceUtils.getInstance().getIdentifier("style", "slide_hint_dialog"));
                dialog.setContentView(ResourceUtils.getInstance().getIdentifier("layout", "comment_hint"));
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();
                hintDialog = new WeakReference<Dialog>(dialog);

                // 8 * 1000 ms is 8000 ms, the time before dismissHintTask closes the hint if it is
                // still showing.
                handler.postDelayed(dismissHintTask, 8 * 1000);
            }
        }

        if (lifecycleHelper != null) {
            lifecycleHelper.start();
        }

        resultReceived = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lifecycleHelper != null) {
            lifecycleHelper.stop();
        }
    }

    @Override
    protected int getLayoutMode() {
        // Mode 0 is used when the title bar is visible, otherwise 1. applyNightTheme only restyles
        // the footer text in mode 0.
        return appConfig.isTitleBarVisible() ? 0 : 1;
    }

    @Override
    protected int getWindowBgColor() {
        return ResourceUtils.getInstance().getIdentifier("color", "ss_comment_window_bg");
    }

    @Override
    protected int getNightWindowBgColor() {
        return ResourceUtils.getInstance().getIdentifier("color", "ss_comment_window_bg_night");
    }

    @Override
    protected void applyNightTheme() {
        super.applyNightTheme();

        // In layout mode 1 the base theme change is applied, but the footer text and list rows are
        // left as they are.
        if (this.layoutMode != 0) {
            return;
        }

        if (commentFactory != null) {
            commentFactory.updateMoreText(nightMode, moreText);
        }
        int textColorId = nightMode ? ResourceUtils.getInstance().getIdentifier("color", "list_footer_text_night")
                : ResourceUtils.getInstance().getIdentifier("color", "list_footer_text");
        if (moreText != null) {
            moreText.setTextColor(getResources().getColor(textColorId));
        }
        // Rebinding all rows lets the adapter apply the new theme to visible comments.
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignored while the activity is not active. Otherwise it flips the global night flag in
     * appConfig and asks the base class to refresh the theme.
     */
    public void toggleNightMode() {
        if (!isActive()) {
            return;
        }

        boolean nightMode = appConfig.isNightMode();
        appConfig.setNightMode(!nightMode);
        tryRefreshTheme();
    }

    protected void updateWriteButton() {
        writeButton.setEnabled(!commentBanned);
        if (commentBanned) {
            writeButton.setText(ResourceUtils.getInstance().getIdentifier("string", "ss_ban_comment_hint"));
        } else {
            writeButton.setText(ResourceUtils.getInstance().getIdentifier("string", "ss_write_comment_hint"));
        }
    }

    /**
     * Called by the comment dialog after a post. Comments with empty text are ignored. A new
     * comment goes to the head of the recent list, and in NORMAL mode also to the hot list, which
     * is section there. Example: totalCount 3 and section now holding 4 raises totalCount and the
     * item's count to 4.
     */
    @Override
    public void onCommentSuccess(CommentItem comment) {
        if (isDestroyedCompat()) {
            return;
        }
        if (item == null || comment == null) {
            return;
        }
        if (StringUtils.isEmpty(comment.text)) {
            return;
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        commentData.recentSection.articles.add(0, comment);
        if (commentMode == CommentMode.NORMAL) {
            commentData.hotSection.articles.add(0, comment);
        }
        if (commentData.totalCount < section.articles.size()) {
            commentData.totalCount = section.articles.size();
            item.mCommentCount = commentData.totalCount;
        }

        if (!normalMode) {
            adapter.notifyDataSetChanged();
        } else {
            if (loadingMore) {
                commentPageNo++;
                loadingMore = false;
            }
        }

        // Triple mode keeps the scroll position. The other modes jump to the new comment at the
        // top.
        if (commentMode != CommentMode.TRIPLE_SECTION) {
            listView.setSelection(0);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending dismiss task is removed before the base teardown, so it cannot run after
        // destruction.
        handler.removeCallbacks(dismissHintTask);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 12 the dialog is reopened once the user is logged in, as a reply to
        // selectedComment if one is still held, and that selection is then cleared.
        if (requestCode == 12) {
            if (item == null) {
                return;
            }

            if (accountManager.isLogin() && !commentPresenter.isShowing()) {
                String text = null;
                long replyId = 0;
                if (selectedComment != null) {
                    text = selectedComment.getReplyText(accountManager);
                    replyId = selectedComment.id;
                }
                commentPresenter.showForItem(item, text, replyId);
                selectedComment = null;
            }
        } else if (AccountDialogHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Results that AccountDialogHelper consumes only set resultReceived. Anything else
            // goes to the base class.
            resultReceived = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears any earlier selection so the dialog opens as a new top-level comment. Nothing happens
     * while the item is banned or the user is not logged in.
     */
    protected void onWriteCommentClick() {
        selectedComment = null;
        if (item == null) {
            return;
        }
        if (commentBanned) {
            return;
        }
        EventLogger.onEvent(this, "xiangping", "write_comment");
        if (accountManager.isLogin()) {
            commentPresenter.showForItem(item, null, 0);
        }
    }

    /**
     * Section "more" tap from the adapter. true means the friend (top) side and false the hot
     * (bottom) side. It only acts in triple mode after the first full load, when that side has
     * comments and is not already loading. Without a network no request is made and error code 12
     * is shown for that side.
     */
    @Override
    public void onLoadMore(boolean topOrBottom) {
        if (isDestroyedCompat()) {
            return;
        }

        if (commentMode != CommentMode.TRIPLE_SECTION) {
            return;
        }

        if (!hasCachedComments) {
            return;
        }

        int err1 = 0;
        int err2 = 0;

        if (topOrBottom) {
            if (commentData.friendSection.articles.isEmpty()) {
                return;
            }

            if (commentData.sectionLoading[0]) {
                return;
            }
        } else {
            if (commentData.hotSection.articles.isEmpty()) {
                return;
            }

            if (commentData.sectionLoading[1]) {
                return;
            }
        }

        int pageNo = 0;
        int count = 0;
        int type = 0;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (topOrBottom) { // top
                err1 = 12;
            } else { // bottom
                err2 = 12;
            }
        } else {
            CommentParams params;
            if (topOrBottom) { // top
                // The side counter is advanced before the request so onLoadResult can match the
                // result. The loading flag stops a second request for the same side until the
                // result arrives.
                topPageNo += 1;
                pageNo = topPageNo;
                count = commentData.friendSection.count;
                type = 3;
                commentData.sectionLoading[0] = true;
            } else { // bottom
                bottomPage += 1;
                pageNo = bottomPage;
                count = commentData.hotSection.count;
                type = 1;
                commentData.sectionLoading[1] = true;
            }

            if (commentMode == CommentMode.TRIPLE_SECTION) {
                params = new CommentParams(pageNo, item, type, count, 20, 0, true); // triple-mode
            } else {
                params = new CommentParams(pageNo, item, type, count, 20, 0, false); // dual-mode
            }
            new CommentsThread(this, handler, params).execute();
        }

        // Shows either the new loading flag or the offline error for the requested side.
        updateFooterCounts(err1, err2);
        adapter.notifyDataSetChanged();
    }

    /**
     * selectedComment is consumed first, so a second tap on a stale menu does nothing. The digg
     * path only refreshes that row's view, while the bury path updates the comment through the
     * adapter and redraws the list.
     */
    protected void onDiggOrBury(boolean digg) {
        if (selectedComment == null) {
            return;
        }
        if (digg) {
            sendEvent("digg_menu");
        } else {
            sendEvent("bury_menu");
        }
        CommentItem request = selectedComment;
        selectedComment = null;
        if (digg) {
            adapter.refreshItemView(request, listView);
        } else {
            adapter.diggOrBury(request, digg);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The selection is cleared only after the dialog opens. If the user is not logged in, it stays
     * set for the reply flow in onActivityResult.
     */
    protected void onRepost() {
        if (selectedComment == null || item == null) {
            return;
        }
        sendEvent("repost_menu");
        CommentItem request = selectedComment;
        if (accountManager.isLogin()) {
            String excerpt = request.getReplyText(accountManager);
            commentPresenter.showForItem(item, excerpt, request.id);
            selectedComment = null;
        }
    }

    /**
     * Positions outside the adapter and rows that are not CommentItem instances, such as section
     * rows, are ignored. The digg and bury titles switch to their "exist" strings when the user
     * already dugg or buried the comment, and each string is formatted with its count as the only
     * argument. Repost is offered only when comments are not banned.
     */
    void onCommentItemClick(View v, int position) {
        if (adapter == null) {
            return;
        }
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        appConfig.saveCommentHintShowed(this, true);

        Object itemWrapper = adapter.getComment(position);
        CommentItem itemObj = null;
        if (itemWrapper instanceof CommentItem) {
            itemObj = (CommentItem)itemWrapper;
        }
        if (itemObj == null) {
            return;
        }
        sendEvent("click_comment");
        selectedComment = itemObj;
        String digg;
        String bury;
        if (itemObj.userDigg) {
            digg = getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_digg_exist"));
            bury = getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_bury"));
        } else if (itemObj.userBury) {
            digg = getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_digg"));
            bury = getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_bury_exist"));
        } else {
            digg = getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_digg"));
            bury = getString(ResourceUtils.getInstance().getIdentifier("string", "ss_action_bury"));
        }
        diggAction.setTitle(String.format(digg,
                itemObj.diggCount
        ));
        buryAction.setTitle(String.format(bury,
                itemObj.buryCount
        ));

        ActionMenu menu = new ActionMenu(this);
        menu.addAction(diggAction);
        menu.addAction(buryAction);
        if (!commentBanned) {
            menu.addAction(repostAction);
        }
        menu.setActionListener(menuListener);
        menu.show(v);
    }

    @Override
    protected void onBackClicked() {
        sendEvent("back_button");
        onBackPressed();
    }

    /**
     * commentData goes to appConfig before the finishing check, so the latest list is stored even
     * on a repeated back press. When this activity is the task root, the app's launch intent is
     * started after finish; otherwise the slide-out transition is applied.
     */
    @Override
    public void onBackPressed() {
        appConfig.onCommentAdded(item, commentData);
        if (isFinishing()) {
            return;
        }
        Intent parent = null;
        if (isTaskRoot()) {
            parent = IntentUtils.getLaunchIntent(this, getPackageName());
        }
        finish();
        if (parent != null) {
            startActivity(parent);
        } else {
            if (useAnim || useSwipe) {
                overridePendingTransition(ResourceUtils.getInstance().getIdentifier("anim", "slide_in_left"),
                        ResourceUtils.getInstance().getIdentifier("anim", "slide_out_right"));
            }
        }
    }

    public void showCommentPopup(int img, int id) {
        showCustomToast(img, getString(id));
    }

    /**
     * Passed to every CommentsThread. Messages it delivers arrive in handleMsg.
     */
    protected final WeakHandler handler = new WeakHandler(this);

    /**
     * Its retry action restarts the main paged load through loadMore.
     */
    private class CommentFooterHolder extends StateView {
        public CommentFooterHolder(View view) {
            super(view);
        }

        @Override
        protected void onRetry() {
            loadMore();
        }
    }

    public StateView getFooter() {
        return footerHolder;
    }

    public void setSofaClickListener(View btnSofa) {
        if (btnSofa == null) {
            return;
        }
        btnSofa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onWriteCommentClick();
            }
        });
    }

    /**
     * An error code of 0 means no error for that side. Index 0 of sectionLoading is the friend
     * side and index 1 the hot side.
     */
    void updateFooterCounts(int err1, int err2) {
        boolean loading1;
        boolean loading2;
        loading1 = commentData.sectionLoading[0];
        loading2 = commentData.sectionLoading[1];
        adapter.setLoadingState(commentData.friendSection.hasMore, loading1, err1,
                commentData.hotSection.hasMore, loading2, err2
        );
    }

    protected int commentPageNo;

    /**
     * Main paged load for section. commentPageNo is bumped on every call, and onLoadResult keeps
     * only a result whose type field equals the current value, so only the latest request is
     * applied. The top comment id is sent only while section has no count yet.
     */
    void loadMore() {
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        progressBar.setVisibility(View.GONE);
        if (showMoreHint) {
            EventLogger.onEvent(this, "xiangping", "more_comment");
        }
        footerHolder.showLoading();

        long topCommentId = 0;
        int commentPageCount = 20;
        int commentCount = section.count;
        int type;

        commentPageNo += 1;
        if (commentCount == 0 && item != null) {
            topCommentId = item.getTopCommentId();
        }

        // NORMAL asks for type 1, DUAL_SECTION for -1. Triple mode asks for 2 once data is cached,
        // or -2 with a count of 0 for the first full load of all three sections.
        if (commentMode == CommentMode.NORMAL) {
            type = normalMode ? 1 : 2;
        } else if (commentMode == CommentMode.DUAL_SECTION) {
            type = -1;
        } else {
            if (hasCachedComments) {
                type = 2;
            } else {
                type = -2;
                commentCount = 0;
            }
        }

        CommentParams params;
        if (commentMode == CommentMode.TRIPLE_SECTION) {
            params = new CommentParams(commentPageNo, item, type, commentCount, commentPageCount, topCommentId, true);
        } else {
            params = new CommentParams(commentPageNo, item, type, commentCount, commentPageCount, topCommentId, false);
        }

        new CommentsThread(this, handler, params).execute();
    }

    /**
     * Messages that arrive after the views are gone are dropped. 1003 is handled as a successful
     * load and 1004 as a failed one.
     */
    @Override
    public void handleMsg(Message msg) {
        if (!isViewValid()) {
            return;
        }
        switch (msg.what) {
            case 1003:
                if (msg.obj instanceof CommentParams) {
                    onLoadResult(true, (CommentParams)msg.obj);
                }
                break;
            case 1004:
                if (msg.obj instanceof CommentParams) {
                    onLoadResult(false, (CommentParams)msg.obj);
                }
                break;
        }
    }

    private String extJson;

    /**
     * Replaces the target's contents with the source's, and a null source leaves it empty. The
     * count is raised to at least the list size, and an empty list clears hasMore. Example: source
     * with 5 comments and count 3 gives count 5.
     */
    void mergeSection(CommentState target, CommentState source) {
        target.articles.clear();
        if (source != null) {
            target.articles.addAll(source.articles);
            target.hasMore = source.hasMore;
            target.count = source.count;
        }
        if (target.count < target.articles.size()) {
            target.count = target.articles.size();
        }
        if (target.articles.isEmpty()) {
            target.hasMore = false;
        }
    }

    /**
     * Appends the list that AppUtil.mergeUnique returns for the two lists. If it is empty, hasMore
     * is cleared. The count grows by flag, which is the fetched count: 20 plus 20 gives 40.
     */
    void appendSection(CommentState target, CommentState source, int flag) {
        List<CommentItem> itemList = AppUtil.mergeUnique(target.articles, source.articles);
        if (!itemList.isEmpty()) {
            target.articles.addAll(itemList);
            target.hasMore = source.hasMore;
        } else {
            target.hasMore = false;
        }
        target.count += flag;
    }

    /**
     * Side results (aggrType 3 or 1 in triple mode) are matched against topPageNo or bottomPage.
     * All other results are matched against commentPageNo. A mismatched result is stale and leaves
     * every flag untouched.
     */
    public void onLoadResult(boolean success, CommentParams cparams) {
        if (item == null || cparams == null) {
            return;
        }
        if (commentMode == CommentMode.TRIPLE_SECTION && cparams.aggrType == 3) {
            if (topPageNo != cparams.type) {
                return;
            }
            commentData.sectionLoading[0] = false;
        } else if (commentMode == CommentMode.TRIPLE_SECTION && cparams.aggrType == 1) {
            if (bottomPage != cparams.type) {
                return;
            }
            commentData.sectionLoading[1] = false;
        } else {
            if (commentPageNo != cparams.type) {
                return;
            }
            loadingMore = false;
        }

        progressBar.setVisibility(View.GONE);

        // Side failures show their error code inside the adapter's section. Other failures replace
        // the footer: 12 is the no-connection code also used by onLoadMore, 14 shows a timeout, 15
        // a network error, and any other code an unknown error.
        if (!success) {
            if (commentMode == CommentMode.TRIPLE_SECTION &&
                    (cparams.aggrType == 3 || cparams.aggrType == 1)) {
                int err1 = 0;
                int err2 = 0;
                if (cparams.aggrType == 3) {
                    err1 = cparams.errorCode;
                } else {
                    err2 = cparams.errorCode;
                }
                updateFooterCounts(err1, err2);
                adapter.notifyDataSetChanged();
            } else {
                footerHolder.hide();
                switch (cparams.errorCode) {
                    case 12:
                        footerHolder.showNoConnection();
                        break;
                    case 14:
                        footerHolder.showTimeout();
                        break;
                    case 15:
                        footerHolder.showNetworkError();
                        break;
                    default:
                        footerHolder.showUnknownError();
                        break;
                }
            }
            return;
        }

        // A result can set the ban but never lift it. The ban is copied to the item and to
        // commentData so it outlives this screen.
        if (cparams.banComment) {
            commentBanned = cparams.banComment;
        }
        if (commentBanned) {
            if (item != null) {
                item.mBanComment = true;
            }
        }
        updateWriteButton();
        commentData.banComment = commentBanned;
        adapter.setSelectable(cparams.selectable);

        // true means the result was a triple-mode section update (type -2, 3 or 1) and processing
        // ends after refreshing the footers. false sends it on to the section merge below.
        boolean recentErr = true;

        if (commentMode == CommentMode.TRIPLE_SECTION) {
            if (cparams.aggrType == -2) {
                mergeSection(commentData.friendSection, cparams.friendState);
                mergeSection(commentData.hotSection, cparams.hotState);
                mergeSection(commentData.recentSection, cparams.recentState);

                // A negative total from the server keeps the previous total. Otherwise the total
                // is raised to at least the number of recent comments.
                if (cparams.totalCount >= 0) {
                    commentData.totalCount = cparams.totalCount;
                    if (commentData.totalCount < commentData.recentSection.articles.size()) {
                        commentData.totalCount = commentData.recentSection.articles.size();
                    }
                    if (item != null) {
                        item.mCommentCount = commentData.totalCount;
                    }
                }

                hasCachedComments = true;

                // section is the recent list here, because triple mode is never normal mode.
                if (section.hasMore) {
                    footerHolder.showEmptyState();
                } else {
                    footerHolder.hide();
                    if (commentData.friendSection.articles.isEmpty() && commentData.hotSection.articles.isEmpty() &&
                            commentData.recentSection.articles.isEmpty()) {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (cparams.aggrType == 3) {
                appendSection(commentData.friendSection, cparams.friendState, cparams.fetchedCount);
            } else if (cparams.aggrType == 1) {
                appendSection(commentData.hotSection, cparams.hotState, cparams.fetchedCount);
            } else {
                recentErr = false;
            }
        } else {
            recentErr = false;
        }

        if (recentErr) {
            updateFooterCounts(0, 0);
            adapter.notifyDataSetChanged();
            return;
        } else {
            footerHolder.hide();
        }

        // Records the time of the first successful load only.
        if (commentData.fetchTime <= 0) {
            commentData.fetchTime = System.currentTimeMillis();
        }

        // Example: offset 20 and 20 fetched gives a section count of 40, the offset used by the
        // next loadMore.
        section.count = cparams.offset + cparams.fetchedCount;

        // 更新状态
        int oldSize = section.articles.size();
        CommentState tempState;
        // Type 1 results carry their comments in hotState; every other type is read from
        // recentState.
        if (cparams.aggrType == 1) {
            tempState = cparams.hotState;
        } else {
            tempState = cparams.recentState;
        }
        // An empty page ends paging. The counts are set to the number of comments already shown,
        // and the empty view appears only if all three lists are empty.
        if (tempState == null || tempState.articles.isEmpty()) {
            // 将评论数修正为刷新后的实际数
            item.mCommentCount = oldSize;

            section.hasMore = false;
            commentData.totalCount = oldSize;

            if (commentData.friendSection.articles.isEmpty() && commentData.hotSection.articles.isEmpty() &&
                    commentData.recentSection.articles.isEmpty()) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            return;
        }

        // In dual mode the first page also replaces the hot list with the server's version.
        if (commentMode == CommentMode.DUAL_SECTION && cparams.offset == 0 && cparams.hotState != null &&
                !cparams.hotState.articles.isEmpty()) {
            mergeSection(commentData.hotSection, cparams.hotState);
        }

        // 将新的articles集添加到源集.
        List<CommentItem> totalList = AppUtil.mergeUnique(section.articles, tempState.articles);

        // 更新的全集为源集和新集合集.
        section.articles.addAll(totalList);
        // oldSize now holds the size after the merge.
        oldSize = section.articles.size();

        section.hasMore = tempState.hasMore;
        int newComentTotal = oldSize;
        // The server total is trusted only when it exceeds what is shown. Example: 40 shown and
        // total 50 keeps hasMore and reports 50; 40 shown and total 30 clears hasMore and reports
        // 40.
        if (cparams.totalCount <= oldSize) {
            section.hasMore = false;
        } else {
            newComentTotal = cparams.totalCount;
        }
        adapter.setTotalCount(newComentTotal);

        commentData.totalCount = newComentTotal;
        item.mCommentCount = newComentTotal;

        // The footer's idle state is shown only while more pages remain; otherwise the footer
        // stays hidden from the earlier hide call.
        if (section.hasMore) {
            footerHolder.showEmptyState();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Controls only whether loadMore logs the more_comment event.
     */
    public void setShowMoreHint(boolean showMoreHint) {
        this.showMoreHint = showMoreHint;
    }
}

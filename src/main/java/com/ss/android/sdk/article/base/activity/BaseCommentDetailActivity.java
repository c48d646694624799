/*
 * Runs a detail screen whose list shows the page's own headers, then a hot and a recent comment
 * section, then a footer that shows load state. init calls initData and then initViews, which
 * wires the adapter, the dialog, the footer and a scroll listener that asks for the next page near
 * the end. Each request takes a new number from commentRequestNo, and CommentsThread posts the
 * reply to the weak handler. handleMsg drops any reply that is not the newest, then
 * onCommentsLoaded merges the rest into commentData, which the adapter renders. A picked comment
 * waits in selectedComment until a reply, digg or bury uses it.
 */
package com.ss.android.sdk.article.base.activity;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.SpipeData;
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

import java.util.List;

/**
 * Base of detail pages whose content sits as list headers above the item's comments (the essay
 * page). It loads the comments page by page from the essay comment API (top comments on the first
 * page, then recent ones), holds the comment dialog and acts on a picked comment (digg, bury,
 * reply). Subclasses give the layout, the item (getItem), the headers and the footer helper.
 */
public abstract class BaseCommentDetailActivity extends SSActivity implements WeakHandler.HandlerCallback,
        CommentDialog.CommentSuccessListener, CommentEventListener, CommentAdapter.PopupClickListener {

    /** Supplies the comment adapter and dialog, and themes the comment views. */
    public interface FooterHelper extends CommentActivity.CommentFactory {
    }

    /** Commenting needs a signed-in user, as on the comment page. */
    public class CommentChecker {
        public boolean canComment() {
            // spipeData is set in initData, so before init this returns false.
            return spipeData != null && spipeData.isLogin();
        }
    }

    /**
     * Later pages start at the count of held recent comments, which need not be a multiple of this
     * size.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Replies from CommentsThread arrive here and are passed to handleMsg.
     */
    protected final WeakHandler handler = new WeakHandler(this);
    protected final CommentChecker commentChecker = new CommentChecker();
    protected SpipeData spipeData;
    protected View rootView;
    protected TextView rightButton;
    protected ListView listView;
    /** The header view that stands in for an empty comment list (set by the subclass). */
    protected View sofaHeader;
    /** The tappable "be the first to comment" text inside sofaHeader. */
    protected View sofaView;
    protected CommentDialog commentDialog;
    protected CommentAdapter commentAdapter;
    protected FooterHelper footerHelper;
    protected StateView footerView;
    protected CommentItem selectedComment;
    protected boolean commentDisabled;
    /**
     * Group 0 is a placeholder until initViews rebuilds this with the item's group id; it keeps
     * the field non-null before then.
     */
    protected CommentData commentData = new CommentData(0);
    /**
     * Set when a request goes out; cleared only when the reply carrying the current request number
     * arrives, whether it succeeded or failed.
     */
    protected boolean loadingComments;
    /** Raised per request; a reply whose number differs is stale and dropped. */
    private int commentRequestNo;

    protected abstract int getLayoutId();

    protected abstract FooterHelper createFooterHelper();

    public abstract SpipeItem getItem();

    protected String getEventName() {
        return "detail";
    }

    @Override
    protected int getLayout() {
        return getLayoutId();
    }

    @Override
    protected void init() {
        super.init();
        initData();
        // Skips building views when the activity was finished during initData.
        if (!isFinishing()) {
            initViews();
        }
    }

    protected void initData() {
        spipeData = SpipeData.getInstance();
    }

    /**
     * Subclasses set listView and sofaHeader and build their headers before calling this. The
     * adapter comes from the footer helper, the headers are added before it is set.
     */
    protected void initViews() {
        ResourceUtils res = ResourceUtils.getInstance();
        rootView = findViewById(res.getResId("id", "root_view"));
        rightButton = (TextView) findViewById(res.getResId("id", "right_text"));
        // No back listener is set when backView is null.
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackBtnClick();
                }
            });
        }
        // A listView that a subclass already set is kept; otherwise it is looked up by resource
        // name.
        if (listView == null) {
            listView = (ListView) findViewById(res.getResId("id", "ss_list"));
        }
        if (sofaHeader != null) {
            sofaView = sofaHeader.findViewById(res.getResId("id", "sofa_text"));
            // Hidden until updateSofa decides after a load or a posted comment.
            sofaHeader.setVisibility(View.GONE);
        }
        setSofaClickListener(sofaView);

        // The helper's adapter and dialog are preferred; each falls back to a default on its own
        // when the helper is null or returns null.
        footerHelper = createFooterHelper();
        if (footerHelper != null) {
            footerHelper.bindActivity(this);
            commentAdapter = footerHelper.createCommentAdapter(this, CommentMode.DUAL_SECTION, this);
            commentDialog = footerHelper.createPresenter(this);
        }
        if (commentAdapter == null) {
            commentAdapter = new CommentAdapter(this, null, CommentMode.DUAL_SECTION);
        }
        if (commentDialog == null) {
            commentDialog = new CommentDialog(this);
        }
        commentDialog.setSuccessListener(this);
        SpipeItem item = getItem();
        // Without an item, the data is keyed to group 0 and the total stays at -1.
        commentData = new CommentData(item != null ? item.mGroupId : 0);
        if (item != null) {
            commentDisabled = item.mBanComment;
            commentAdapter.setSpipeItem(item);
            // The item's own count seeds the total, so it can show before the first page arrives.
            commentData.totalCount = item.mCommentCount;
        }
        commentAdapter.bindData(commentData);

        // The list is passed for layout params only; false keeps the footer unattached until
        // addFooterView.
        View footer = LayoutInflater.from(this).inflate(res.getResId("layout", "ss_new_comment_footer"), listView, false);
        footerView = new StateView(footer.findViewById(res.getResId("id", "ss_footer_content"))) {
            @Override
            protected void onRetry() {
                // Retry asks for the next page, the only case in which the footer shows an error.
                loadComments(true);
            }
        };
        footerView.hide();
        // Headers and the footer are added before setAdapter, because older ListView versions
        // throw when headers are added after an adapter is set.
        addListHeaders();
        listView.addFooterView(footer, null, false);
        commentAdapter.setListView(listView);
        listView.setAdapter(commentAdapter);
        listView.setRecyclerListener(commentAdapter);
        registerLifeCycleMonitor(commentAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // The next page is asked for once the footer comes into view.
                if (!loadingComments && first + visible >= total && commentData.recentSection.hasMore
                        && !commentData.recentSection.articles.isEmpty()
                        && NetworkUtils.isNetworkAvailable(BaseCommentDetailActivity.this)) {
                    loadComments(true);
                }
            }
        });
    }

    /** Adds the page's own views above the comments; called before the adapter is set. */
    public void addListHeaders() {
    }

    public void setSofaClickListener(View view) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeComment();
            }
        });
    }

    /**
     * Asks for the first page (more false, which starts over) or the next one. One request at a
     * time; the answer comes back as message 1003 (success) or 1004.
     */
    public void loadComments(boolean more) {
        SpipeItem item = getItem();
        // A first-page request goes out even while another request is pending; the newer number
        // makes the older reply stale.
        if (item == null || (more && loadingComments)) {
            return;
        }
        loadingComments = true;
        commentRequestNo++;
        // Only recent comments count toward the offset; for example, 20 held gives offset 20,
        // whatever the hot section holds.
        int offset = more ? commentData.recentSection.articles.size() : 0;
        if (more) {
            // A first-page request shows no footer spinner.
            footerView.showLoading();
        }
        CommentParams params = new CommentParams(commentRequestNo, item, -1, offset, PAGE_SIZE, 0, false);
        new CommentsThread(this, handler, params).execute();
    }

    @Override
    public void handleMsg(Message msg) {
        // Drops messages once the views are gone, and any message whose obj is not CommentParams.
        if (!isViewValid() || !(msg.obj instanceof CommentParams)) {
            return;
        }
        CommentParams params = (CommentParams) msg.obj;
        if (msg.what == 1003 || msg.what == 1004) {
            // A stale reply leaves loadingComments as it is, since a newer request is still
            // pending.
            if (params.type != commentRequestNo) {
                return;
            }
            loadingComments = false;
            onCommentsLoaded(msg.what == 1003, params);
        }
    }

    /**
     * The first page replaces both sections, later pages add the recent comments not held yet.
     * The total is never taken below what is held. A ban from the server disables writing.
     */
    public void onCommentsLoaded(boolean isSuccess, CommentParams params) {
        SpipeItem item = getItem();
        if (item == null || params == null) {
            return;
        }
        if (!isSuccess) {
            // A failed first page changes nothing on screen. A failed later page maps error 12 to
            // no connection, 14 to timeout, 15 to network error and anything else to unknown
            // error.
            if (params.offset > 0) {
                switch (params.errorCode) {
                    case 12:
                        footerView.showNoConnection();
                        break;
                    case 14:
                        footerView.showTimeout();
                        break;
                    case 15:
                        footerView.showNetworkError();
                        break;
                    default:
                        footerView.showUnknownError();
                        break;
                }
            }
            return;
        }
        footerView.hide();
        // A ban sticks: a later reply without it does not turn commenting back on.
        if (params.banComment) {
            commentDisabled = true;
            item.mBanComment = true;
            commentData.banComment = true;
        }
        // A reply with no recent state counts as an empty page with no more to load.
        CommentState recent = params.recentState != null ? params.recentState : new CommentState();
        // Offset 0 marks a first page, so both sections are emptied and the reply replaces them.
        if (params.offset == 0) {
            commentData.hotSection.articles.clear();
            if (params.hotState != null) {
                commentData.hotSection.articles.addAll(params.hotState.articles);
            }
            commentData.recentSection.articles.clear();
        }
        List<CommentItem> added = AppUtil.mergeUnique(commentData.recentSection.articles, recent.articles);
        commentData.recentSection.articles.addAll(added);
        // Paging stops when the server says there is no more, or when a page adds nothing new, so
        // a repeated page cannot make the scroll listener loop.
        commentData.recentSection.hasMore = recent.hasMore && !added.isEmpty();
        commentData.recentSection.count = commentData.recentSection.articles.size();
        int held = commentData.recentSection.articles.size();
        // For example, if the server reports 5 while 7 are held after a post, the total becomes 7.
        commentData.totalCount = Math.max(params.totalCount, held);
        commentData.fetchTime = System.currentTimeMillis();
        // Keeps the item's count equal to the shown total.
        item.mCommentCount = commentData.totalCount;
        commentAdapter.bindData(commentData);
        commentAdapter.setTotalCount(commentData.totalCount);
        commentAdapter.notifyDataSetChanged();
        updateSofa();
    }

    /** The sofa invites the first comment: shown only while no comment is held. */
    protected void updateSofa() {
        if (sofaHeader != null) {
            // The sofa is also hidden whenever commenting is disabled.
            sofaHeader.setVisibility(commentAdapter.hasNoComments() && !commentDisabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Opens the comment dialog for a new top-level comment. */
    protected void writeComment() {
        // Cleared first, so an abandoned write never leaves an old pick behind for a later reply.
        selectedComment = null;
        SpipeItem item = getItem();
        if (item == null || commentDisabled) {
            return;
        }
        // When canComment is false, no dialog opens and no event is logged.
        if (commentChecker.canComment()) {
            onEvent("write_button");
            commentDialog.showForItem(item, null, 0L);
        }
    }

    /** Opens the dialog as a reply to selectedComment, starting with "@author: ". */
    protected void replyComment() {
        SpipeItem item = getItem();
        CommentItem comment = selectedComment;
        if (item == null || comment == null || commentDisabled) {
            return;
        }
        if (commentChecker.canComment()) {
            onEvent("reply_comment");
            commentDialog.showForItem(item, comment.getReplyText(spipeData), comment.id);
            // Cleared only after the dialog opens; if the user is not signed in, the pick is kept.
            selectedComment = null;
        }
    }

    /** Diggs or buries selectedComment; the adapter refuses repeats and one's own comments. */
    protected void diggOrBuryComment(boolean digg) {
        CommentItem comment = selectedComment;
        if (comment == null) {
            return;
        }
        // Each pick is used once.
        selectedComment = null;
        onEvent(digg ? "digg_menu" : "bury_menu");
        if (digg) {
            // A digg only redraws the comment's row via refreshItemView; a bury calls diggOrBury
            // and redraws the whole list.
            commentAdapter.refreshItemView(comment, listView);
        } else {
            commentAdapter.diggOrBury(comment, false);
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPopupClick(CommentItem item, View v, int which) {
        onCommentClick(item, v, which);
    }

    /** A tap on a comment's menu icon picks the comment; pages with their own comment menu open it here. */
    public void onCommentClick(CommentItem item, View anchorView, int position) {
        // The base class only stores the pick; the view and position are not used here.
        selectedComment = item;
    }

    /** A posted comment goes on top of the recent comments and raises the count. */
    @Override
    public void onCommentSuccess(CommentItem comment) {
        SpipeItem item = getItem();
        // After destroy, or with no item, the posted comment is not added.
        if (isActivityDestroyed() || comment == null || item == null) {
            return;
        }
        // Inserted at the top without a duplicate check; the next first-page load replaces the
        // whole section.
        commentData.recentSection.articles.add(0, comment);
        // Treats an unknown total of -1 as 0, so the first post gives 1.
        commentData.totalCount = Math.max(commentData.totalCount, 0) + 1;
        item.mCommentCount = commentData.totalCount;
        commentAdapter.setTotalCount(commentData.totalCount);
        commentAdapter.notifyDataSetChanged();
        updateSofa();
    }

    @Override
    public void showCommentPopup(int iconResId, int textResId) {
        showCustomToast(iconResId, getString(textResId));
    }

    protected void onEvent(String label) {
        // The category is "detail" unless a subclass overrides getEventName.
        EventLogger.onEvent(this, getEventName(), label);
    }

    public boolean isActivityDestroyed() {
        return isDestroyedCompat();
    }

    @Override
    protected void onDayNightThemeChanged() {
        super.onDayNightThemeChanged();
        applyTheme();
    }

    @Override
    protected void tryRefreshTheme() {
        applyTheme();
    }

    /** Re-themes the comment views for the app's current mode. */
    protected void applyTheme() {
        // nightMode keeps its old value when SdkAppData cannot answer.
        try {
            nightMode = SdkAppData.getInstance().isNightMode();
        } catch (IllegalStateException e) {
            // the SDK is not initialised yet: the mode stays as it was
        }
        if (footerHelper != null) {
            footerHelper.updateMoreText(nightMode, null);
        }
        if (commentAdapter != null) {
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentAdapter != null) {
            // Released after super.onDestroy, once the activity is gone.
            commentAdapter.release();
        }
        // A dialog still showing is dismissed so its window does not outlive the activity.
        if (commentDialog != null && commentDialog.isShowing()) {
            commentDialog.dismiss();
        }
    }
}

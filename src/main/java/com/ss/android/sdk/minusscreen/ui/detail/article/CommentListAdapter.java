/*
 * Binds comment rows, section headers and footers for an article's comment list on top of the base
 * CommentAdapter, and themes each of them for day or night mode. For each comment row it wires the
 * reply count, the view-all and delete buttons and the text size, and tags the views with the
 * holder and the comment. These tags are what the shared click and ellipsis listeners read.
 * headerStates maps a comment id to whether the list offset had reached that comment's container
 * top. updateHeaderStates keeps that map current while scrolling and resumes or pauses the
 * comment's impression whenever the value flips. Entries are dropped when a row's view is moved to
 * the scrap heap. The constructor registers appConfigListener with AppData, and release hands it
 * back.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentMode;
import com.ss.android.sdk.article.base.app.impression.Impression;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.control.detail.article.ArticleDetailHost;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.article.ArticleHolder;
import com.ss.android.sdk.minusscreen.model.article.ArticleInfo;
import com.ss.android.sdk.minusscreen.ui.view.EllipsisTextView;

import java.util.HashMap;

public class CommentListAdapter extends CommentAdapter {
    protected CommentActionListener actionListener;
    AppData appConfig;
    Article article;
    /**
     * Top padding in pixels, read from a dimension resource. It is given to every section header
     * except position 0 when showTopPadding is set.
     */
    int topPadding = 0;
    boolean showTopPadding = false;
    /**
     * Gates shouldRecord. Impressions are only recorded when this is true and the base
     * impressionEnabled is also set.
     */
    public boolean selectable2 = false;
    /**
     * Scratch array reused by each animateDigg call to receive a view's x and y.
     */
    private final int[] tempLocation = new int[2];
    /**
     * Comment id string mapped to whether the offset passed to updateHeaderStates was at or below
     * the container top at the last check.
     */
    public HashMap<String, Boolean> headerStates = new HashMap();
    private SpipeData accountManager = SpipeData.getInstance();
    /**
     * Set to true in the constructor. While it is true, comment clicks are ignored and view-all
     * buttons are hidden.
     */
    private boolean collapsed;
    final ColorFilter highlightFilter = AppData.getNightColorFilter();
    AppData.AppDataListener appConfigListener = new AppData.AppDataListener() {

    };
    /**
     * Shared by the content text, the row and the view-all button.
     */
    View.OnClickListener commentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (collapsed) {
                return;
            }
            boolean banComment = false;
            // Comments count as banned only when the context is an ArticleDetailHost whose article
            // says so.
            if (context instanceof ArticleDetailHost) {
                banComment = ((ArticleDetailHost) context).getArticle().mBanComment;
            }

            if (!banComment) {
                // The comment is stored under a keyed tag on the row view. A click on a child view
                // falls back to the parent row's tag.
                Object tag = v.getTag(ResourceUtils.getInstance().getIdentifier("id", "detail_activity_comment_item_tag"));
                if (tag == null && v.getParent() instanceof View) {
                    tag = ((View) v.getParent()).getTag(ResourceUtils.getInstance().getIdentifier("id", "detail_activity_comment_item_tag"));
                }
                // selectable comes from the base adapter. When the comment has share info, the
                // share image and title are taken from the article set through setArticle.
                if (tag != null && selectable) {
                    CommentItem comment = (CommentItem) tag;
                    ArticleInfo info = ArticleInfo.fromItem(comment);
                    if (info != null && info.shareInfo != null) {
                        if (article != null) {
                            info.shareInfo.imageUrl = article.getSharedImageUrl();
                            info.shareInfo.title = article.mTitle;
                            ArticleHolder<ArticleInfo> holder = new ArticleHolder<>(info);
                        }
                    }
                }
            }

        }
    };

    protected EllipsisTextView.OnEllipsisStatusChangeListener ellipsisListener = new EllipsisTextView.OnEllipsisStatusChangeListener() {
        public void onEllipsisStatusChanged(TextView textView, boolean ellipsized) {
            // The content text's plain tag holds its CommentHolder, set in onCommentBound, which
            // is how this listener finds the view-all button.
            if (textView != null && textView.getTag() instanceof CommentAdapter.CommentHolder) {
                CommentHolder holder = (CommentHolder) textView.getTag();
                // The view-all button is VISIBLE only while the content text is ellipsized,
                // and GONE otherwise.
                ToastUtils.setViewVisibility(holder.extraText, ellipsized ? View.VISIBLE : View.GONE);
            }
        }
    };

    public interface CommentActionListener {
        void onCountClick(CommentItem commentItem);

        void onDeleteClick(CommentItem commentItem);
    }

    public void setTopPaddingEnabled(boolean enabled) {
        this.showTopPadding = enabled;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    /**
     * The explicit actionListener replaces any listener taken from the context, even when it is
     * null.
     */
    public CommentListAdapter(Context context, CommentMode mode, PopupClickListener listener, CommentActionListener actionListener) {
        this(context, mode, listener);
        this.actionListener = actionListener;
    }

    /**
     * The base adapter gets null in its second argument and false in its fourth. pendingRefresh is
     * set for the base adapter to act on.
     */
    public CommentListAdapter(Context context, CommentMode mode, PopupClickListener listener) {
        super(context, null, mode, false, listener);
        this.appConfig = AppData.getInstance();
        this.pendingRefresh = true;
        this.topPadding = context.getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getIdentifier("dimen", "comment_section_top_padding"));
        this.headerStates = new HashMap();
        // A context that implements CommentActionListener receives count and delete clicks by
        // default.
        if (context instanceof CommentActionListener) {
            this.actionListener = (CommentActionListener) context;
        }
        this.appConfig.onAccountChanged(this.appConfigListener);
        this.appConfig.scheduleRefresh();
        this.collapsed = true;
    }

    @Override
    public int getAvatarResId() {
        return ResourceUtils.getInstance().getIdentifier("drawable", "use_comment");
    }

    @Override
    protected boolean useCompactDigg() {
        return false;
    }

    /**
     * The base theme is applied first and then overridden. The avatar follows holder.night, while
     * the other views follow AppData's current night mode.
     */
    @Override
    protected void applyTheme(CommentHolder holder) {
        super.applyTheme(holder);
        boolean nightMode = this.appConfig.isNightMode();
        Resources res = this.context.getResources();
        holder.avatar.setColorFilter(holder.night ? this.highlightFilter : null);
        // The reply count, digg and delete views are optional in a row, so each is only themed
        // when present.
        if (holder.secondaryText != null) {
            holder.secondaryText.setTextColor(res.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "ss_comment_digg_text"), nightMode)));
            holder.secondaryText.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "comment_btn"), nightMode), 0, 0, 0);
        }
        if (holder.diggLayout != null) {
            holder.diggCount.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "comment_digg_btn"), nightMode), 0, 0, 0);
            holder.diggCount.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "ss_comment_digg_text"), nightMode)));
            holder.diggAnim.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "ss_comment_digg_text"), nightMode)));
        }
        if (holder.tertiaryText != null) {
            holder.tertiaryText.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "detailactivity_comment_delete_text_color"), nightMode)));
        }
        holder.divider.setBackgroundColor(res.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "divider"), nightMode)));
        ToastUtils.setViewBackground(holder.markV, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "profile_follow_vyellow"), nightMode));
        ToastUtils.setViewBackground(holder.container, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "newsbg_listpage"), nightMode));
        if (holder.extraText != null) {
            holder.extraText.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "update_comment_more_text_selector"), nightMode)));
        }
    }

    @Override
    protected void onCommentBound(int position, View convertView, CommentHolder holder) {
        // The font size indexes ApiUrls.COMMENT_TEXT_SIZES below, so values outside 0..3 fall back to 0 to
        // keep the index in range.
        int type = this.appConfig.getFontSize();
        if (type < 0 || type > 3) {
            type = 0;
        }
        final CommentItem item = holder.comment;
        // Reply-count view is looked up on every bind, given the reply count and then hidden.
        holder.secondaryText = (TextView) convertView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "comment_count"));
        holder.secondaryText.setText(String.valueOf(item.replyCount));
        holder.secondaryText.setVisibility(View.GONE);
        holder.secondaryText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When a logged-in user has a block relation with the comment's author, a toast is
                // shown and the count click is not passed on.
                if (accountManager != null && accountManager.isLogin() && item != null && item.hasBlockRelation()) {
                    int tips = 0;
                    if (item.user.isBlocking()) {
                        tips = ResourceUtils.getInstance().getIdentifier("string", "user_toast_has_blocking");
                    } else if (item.user.isBlocked()) {
                        tips = ResourceUtils.getInstance().getIdentifier("string", "user_toast_has_blocked");
                    }
                    ToastUtils.showToast(context, tips);
                    return;
                }
                if (item.replyCount > 0 && CommentListAdapter.this.selectable) {
                }
                if (actionListener != null) {
                    actionListener.onCountClick(item);
                }
            }
        });
        // The view-all button is only looked up the first time a holder is bound, and the reused
        // holder keeps it. While collapsed the button is hidden and the content shows all its
        // lines.
        if (holder.extraText == null) {
            holder.extraText = (TextView) convertView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "btn_view_all"));
            if (this.collapsed) {
                ToastUtils.setViewVisibility(holder.extraText, View.GONE);
                holder.contentText.setMaxLines(Integer.MAX_VALUE);
            } else {
                holder.extraText.setOnClickListener(this.commentClickListener);
                if (holder.contentText instanceof EllipsisTextView) {
                    ((EllipsisTextView) holder.contentText).setOnEllipsisStatusChangeListener(this.ellipsisListener);
                }
            }
        }
        holder.extraText.setTextSize(ApiUrls.COMMENT_TEXT_SIZES[type]);
        // The delete view must be assigned before applyTheme below, so that the delete text gets
        // themed.
        holder.tertiaryText = (TextView) convertView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "delete"));
        bindDeleteButton(holder.tertiaryText, item);
        holder.contentText.setTextSize(ApiUrls.COMMENT_TEXT_SIZES[type]);
        // Runs after secondaryText, extraText and tertiaryText are set, so all three are themed
        // for the current mode.
        applyTheme(holder);
        // Only seeds an entry for a comment that has none yet. A row rebound while still tracked
        // keeps its earlier state.
        recordHeaderState(holder, this.shouldRecord(position, holder));
        holder.contentText.setOnClickListener(this.commentClickListener);
        // The two tags serve different readers: the holder on the content text is read by
        // ellipsisListener, and the comment under the keyed tag is read by commentClickListener.
        holder.contentText.setTag(holder);
        convertView.setOnClickListener(this.commentClickListener);
        convertView.setTag(ResourceUtils.getInstance().getIdentifier("id", "detail_activity_comment_item_tag"), item);
    }

    /**
     * The delete button is shown only to a logged-in user whose id equals the comment's userId.
     * Its click listener is only attached in that case.
     */
    private void bindDeleteButton(View deleteV, final CommentItem item) {

        boolean visible = false;
        if (deleteV != null && this.accountManager.isLogin() && item != null) {
            long userId = this.accountManager.getUserId();
            if (item.userId == userId) {
                visible = true;
            }
        }
        ToastUtils.setViewVisibility(deleteV, visible ? View.VISIBLE : View.GONE);
        if (visible) {
            deleteV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onDeleteClick(item);
                    }
                }
            });
        }
    }

    @Override
    protected void onSectionBound(int position, View convertView, SectionHolder holder) {
        if (this.showTopPadding) {
            if (position == 0) {
                convertView.setPadding(0, 0, 0, 0);
            } else {
                convertView.setPadding(0, this.topPadding, 0, 0);
            }
        }
    }

    @Override
    public void onSectionThemeChanged(SectionHolder holder) {
        boolean nightMode = this.appConfig.isNightMode();
        holder.sectionText.setTextColor(this.context.getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "ss_comment_triple_section_text"), nightMode)));
        holder.avatar.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "detail_info_section_icon"), nightMode));
    }

    @Override
    protected void onFooterThemeChanged(FooterHolder holder) {
        boolean nightMode = this.appConfig.isNightMode();
        holder.text.setTextColor(this.context.getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "ss_comment_triple_section_text"), nightMode)));
        holder.text.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "ss_comment_section_footer_bg"), nightMode));
        ToastUtils.setViewBackground(holder.divider, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "divider"), nightMode));
    }

    @Override
    public boolean shouldRecord(int position, Impression holder) {
        if (!this.impressionEnabled) {
            return false;
        }
        if (this.selectable2) {
            return true;
        }
        return false;
    }

    public boolean isCommentItem(int section) {
        // View type 0 is treated as a comment row.
        return getItemViewType(section) == 0;
    }

    /**
     * position is a child index among the ListView's current children, not an adapter position. It
     * returns null when the list is gone, when no child exists at that index, or when the child is
     * not tagged with a CommentHolder.
     */
    public CommentHolder getCommentViewHolder(int position) {
        ListView listView = getListView();
        if (listView == null) {
            return null;
        }
        View commentView = listView.getChildAt(position);
        if (commentView == null) {
            return null;
        }
        Object tag = commentView.getTag();
        CommentHolder commentHolder = null;
        if (tag instanceof CommentHolder) {
            commentHolder = (CommentHolder) tag;
        }
        return commentHolder;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        super.onMovedToScrapHeap(view);

        CommentHolder holder = null;
        // Drops the recycled row's state so that its comment is re-seeded the next time it is
        // bound. Rows without a usable comment id are skipped.
        Object object = view != null ? view.getTag() : null;
        if (object instanceof CommentHolder) {
            holder = (CommentHolder) object;
        }
        String key = getCommentKey(holder);
        if (StringUtils.isEmpty(key)) {
            return;
        }
        headerStates.remove(key);
    }

    @Override
    protected void animateDigg(CommentHolder holder) {
        // The animation only runs when diggAnim is a direct child of the container. diggCount's
        // position is then measured relative to that container into tempLocation, and the
        // animation is shown there.
        if (holder != null && holder.diggCount != null && holder.diggAnim != null && holder.container != null && holder.container == holder.diggAnim.getParent()) {
            ToastUtils.getLocationInAncestor(holder.container, holder.diggCount, this.tempLocation, true);
            holder.diggAnim.showAt(this.tempLocation[0], this.tempLocation[1]);
        }
    }

    // Tracks, for each visible comment, whether its container top lies above the given offset.
    public void updateHeaderStates(int scrollY) {
        ListView listView = this.listView.get();
        if (listView == null) {
            return;
        }
        // Adapter positions are mapped to child indices through headerOffset. For example, with 1
        // header and first visible position 3, the offset is -2, so adapter item 2 is child 0.
        // Lower values of i give negative indices, which find no child and are skipped.
        int headerCount = listView.getHeaderViewsCount();
        int firstVisibleItemPosition = listView.getFirstVisiblePosition();
        int lastVisibleItemPosition = listView.getLastVisiblePosition() - headerCount;
        int headerOffset = headerCount - firstVisibleItemPosition;
        int i = 0;
        while (i <= lastVisibleItemPosition) {
            if (isCommentItem(i)) {
                CommentHolder holder = getCommentViewHolder(i + headerOffset);
                if (holder != null) {
                    View container = holder.container;
                    if (container != null) {
                        // Makes sure the comment has an entry, seeded with false, before its
                        // stored value is read below.
                        recordHeaderState(holder, false);
                        String key = getCommentKey(holder);
                        if (!StringUtils.isEmpty(key)) {
                            HashMap<String, Boolean> headerStateMap = this.headerStates;
                            boolean stateChanged = scrollY >= container.getTop() != headerStateMap.get(key).booleanValue();
                            // The map and the impression are only touched when the comparison
                            // differs from the stored value, so repeated calls at the same offset
                            // do nothing.
                            if (stateChanged) {
                                headerStateMap.remove(key);
                                headerStateMap.put(key, Boolean.valueOf(scrollY >= container.getTop()));
                                applyStickyState(holder, scrollY >= container.getTop());
                            }
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * true resumes the comment's impression and false pauses it, both through the base adapter.
     */
    private void applyStickyState(Impression impressionData, boolean sticky) {
        if (sticky) {
            resumeImpression(impressionData);
        } else {
            pauseImpression(impressionData);
        }
    }

    private void recordHeaderState(CommentHolder holder, boolean state) {
        if (holder == null) {
            return;
        }
        // Recreates the map if it has been cleared to null. An existing key keeps its first value.
        if (this.headerStates == null) {
            this.headerStates = new HashMap();
        }
        String key = getCommentKey(holder);
        if (StringUtils.isEmpty(key)) {
            return;
        }
        if (!this.headerStates.containsKey(key)) {
            this.headerStates.put(key, Boolean.valueOf(state));
        }
    }

    /**
     * Returns null when there is no holder, no comment, or an id of 0 or less. Callers treat that
     * as a comment not to track.
     */
    private String getCommentKey(CommentHolder holder) {
        if (holder == null) {
            return null;
        }
        CommentItem comment = holder.comment;
        if (comment == null) {
            return null;
        }
        if (comment.id <= 0) {
            return null;
        }
        return String.valueOf(comment.id);
    }

    @Override
    protected void onUserClick(CommentHolder holder, boolean isAvatar) {
        // Logs a "comment" event with click_avatar or click_name, only when user click events are
        // enabled in AppData.
        if (holder != null && holder.comment != null && this.appConfig.isUserClickEventEnabled()) {
            String positon = isAvatar ? "click_avatar" : "click_name";
            EventLogger.onEvent(this.context, "comment", positon);
            CommentItem item = holder.comment;
        }
    }

    @Override
    public void release() {
        super.release();
        // Hands the appConfigListener registered in the constructor to removeAppDataListener after
        // the base release.
        this.appConfig.removeAppDataListener(this.appConfigListener);
    }
}

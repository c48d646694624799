/*
 * Renders one essay card in a feed list and wires its buttons to the feed's action handlers.
 * bindViews must run first: it looks up every child view by resource name, builds the digg/bury
 * helper and attaches the click listeners. bindModel then picks one of two layouts. Comment-list
 * mode (listMode 1 and a GIF-type item) shows the action bar and a stack of reusable comment rows.
 * Every other case shows the info row (label, comment count, publish time, pop icon) and a single
 * comment line. Night-mode restyling runs only when the settings' night flag differs from the one
 * last applied.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.ui.ActionAnimView;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ImageInfoLoader;
import com.ss.android.sdk.minusscreen.app.LabelHelper;
import com.ss.android.sdk.minusscreen.control.DiggBuryHelper;
import com.ss.android.sdk.minusscreen.control.FeedItemActions;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.article.UserProfile;
import com.ss.android.sdk.minusscreen.model.comment.CommentBody;
import com.ss.android.sdk.minusscreen.ui.detail.essay.EssayDetailActivity;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.ArticleActionListener;
import com.ss.android.sdk.minusscreen.ui.view.ApplicationImageSpan;
import com.ss.android.sdk.minusscreen.ui.view.UserNameSpan;

/**
 * Acts as its own UserNameSpan click listener: itemActionListener is set to this, and each comment
 * row is built with this as its link listener.
 */
public class EssayItemViewHolder extends EssayImageHolder implements UserNameSpan.OnUserClickListener {
    /** The tags row; no layout holds one, so it stays null and tags are not shown. */
    public View tagsView;
    public ImageView altMarkView;
    public View dividerView;
    public TextView commentContent;
    public LinearLayout commentLayout;
    public View deleteView;
    public TextView essayTitle;
    public TextView infoLabel;
    public View infoLayout;
    public TextView infoSource;
    public TextView infoCommentCount;
    public ImageView infoPopIcon;
    public TextView infoPublishTime;
    public View actionLayout;
    public TextView actionDigg;
    public TextView actionBury;
    public ActionAnimView diggAnimView;
    public ActionAnimView buryAnimView;
    public TextView actionCommentCount;
    public ImageButton actionFavorite;
    public ImageButton actionRepost;
    public View actionDivider;
    /**
     * Chosen by the caller. 1 enables the pop icon and allows comment-list mode, 3 enables only
     * the pop icon, and 2 hides the mark icon.
     */
    private int listMode;
    /**
     * Stays -1 until bindModel runs; the pop-icon listener passes it to popIconHandler.
     */
    private int position = -1;
    /**
     * "__all__" turns on the info label and makes the click event tag "click_headline"; any other
     * non-empty value gives "click_" plus the category.
     */
    private String category;
    /**
     * Passed to isGifType, which decides whether the title shows and whether comment-list mode
     * applies.
     */
    private int itemIndex;
    final RelativeTimeFormatter timeFormatter;
    final ArticleActionListener popIconHandler;
    /**
     * Created in bindViews, so it is null before that call; bindItem checks for this.
     */
    private DiggBuryHelper actionBinder;
    final UserNameSpan.OnUserClickListener itemActionListener;

    /**
     * Holder for one inflated comment row. It is stored as the row view's tag so that later binds,
     * theme changes and text-size changes can reach the row's views again.
     */
    private static class CommentItemHolder {
        TextView titleView;
        View dividerView;
        Context context;
        CommentBody comment;
        /**
         * Starts false, so applyTheme(res, false) on a new row returns at once and the row keeps
         * the styling it was inflated with.
         */
        boolean nightMode = false;
        AppData settings;
        UserNameSpan.OnUserClickListener linkListener;

        public CommentItemHolder(Context context, UserNameSpan.OnUserClickListener linkListener) {
            this.context = context;
            this.linkListener = linkListener;
            this.settings = AppData.getInstance();
        }

        /**
         * Looks up the row's "text" and "divider" ids; it must run before bindComment or
         * applyTheme, which dereference both views.
         */
        public void bindViews(View v) {
            this.titleView = (TextView) v.findViewById(ResourceUtils.getInstance().getIdentifier("id", "text"));
            this.dividerView = v.findViewById(ResourceUtils.getInstance().getIdentifier("id", "divider"));
        }

        /**
         * Builds "name: content" with a clickable name span, then applies the stored font-size
         * level. A null or nameless user leaves the text starting with ": ".
         */
        public void bindComment(CommentBody comment) {
            this.comment = comment;
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(buildUserSpan(comment.user)).append(": ").append(comment.content);
            this.titleView.setText(stringBuilder, TextView.BufferType.SPANNABLE);
            // The movement method lets taps reach the UserNameSpan; it is built with the row's
            // current nightMode, which is why applyTheme rebinds after a mode change.
            this.titleView.setMovementMethod(new UserNameSpan.UserNameMovementMethod(this.context, this.nightMode));
            int typeIndex = this.settings.getFontSize();
            // The level indexes ApiUrls.ITEM_COMMENT_TEXT_SIZES, so only 0..3 are used. Any other stored value,
            // e.g. 5 or -1, falls back to 0.
            if (typeIndex < 0 || typeIndex > 3) {
                typeIndex = 0;
            }
            setTextSizeLevel(typeIndex);
        }

        /**
         * true selects item_title_normal and false selects item_title_disabled, each resolved to
         * its night variant by NightModeManager.
         */
        public void setTitleColor(boolean read) {
            int i;
            TextView textView = this.titleView;
            Resources resources = this.context.getResources();
            if (read) {
                i = ResourceUtils.getInstance().getIdentifier("color", "item_title_normal");
            } else {
                i = ResourceUtils.getInstance().getIdentifier("color", "item_title_disabled");
            }
            textView.setTextColor(resources.getColor(NightModeManager.resolveColorId(i, this.nightMode)));
        }

        /**
         * For a verified user "Ann" the builder holds "Annv" (length 4). The UserNameSpan covers
         * 0..3 and the image span covers 3..4, so the "v" is drawn as the verified icon. Flag 33
         * is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
         */
        private CharSequence buildUserSpan(UserProfile user) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            if (!(user == null || TextUtils.isEmpty(user.screenName))) {
                spannableStringBuilder.append(user.screenName);
                if (user.verified) {
                    spannableStringBuilder.append("v");
                    spannableStringBuilder.setSpan(new UserNameSpan(this.context, this.linkListener, user, this.nightMode), 0, spannableStringBuilder.length() - 1, 33);
                    spannableStringBuilder.setSpan(new ApplicationImageSpan(this.context, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "vicon_review_textpage"), this.nightMode), 1), spannableStringBuilder.length() - 1, spannableStringBuilder.length(), 33);
                } else {
                    spannableStringBuilder.setSpan(new UserNameSpan(this.context, this.linkListener, user, this.nightMode), 0, spannableStringBuilder.length(), 33);
                }
            }
            return spannableStringBuilder;
        }

        /**
         * Does nothing when the requested mode equals the stored one. Otherwise it restyles the
         * divider, text colours and background, then rebinds the stored comment so the spans pick
         * up the new mode. This needs a comment bound first.
         */
        public void applyTheme(Resources res, boolean night) {
            if (night != this.nightMode) {
                this.nightMode = night;
                ToastUtils.setViewBackground(this.dividerView, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "god_comment_divider"), night));
                ColorStateList colorStateList = res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "item_text"), night));
                this.titleView.setTextColor(colorStateList);
                ToastUtils.setViewBackground(this.titleView, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "commentbg_listpage"), night));
                bindComment(this.comment);
            }
        }

        /**
         * typeIndex indexes ITEM_COMMENT_TEXT_SIZES directly; bindComment clamps it to 0..3 before
         * calling.
         */
        public void setTextSizeLevel(int typeIndex) {
            this.titleView.setTextSize(ApiUrls.ITEM_COMMENT_TEXT_SIZES[typeIndex]);
        }
    }

    public interface ItemActionListener {
        void onItemAction(ArticleCard articleCard);
    }

    /**
     * Sets the inherited clickable flag to false; the root view's clicks go through
     * rootClickListener, which bindClickListeners attaches.
     */
    public EssayItemViewHolder(Context context, ItemBinder itemBinder, ArticleActionListener popIconHandler, ImageInfoLoader imageInfoLoader, FeedItemActions playController, ImageLoader imageLoader, ImageLoader imageLoader2, int listMode, String category, int itemIndex, int maxSpan) {
        super(context, itemBinder, imageInfoLoader, playController, imageLoader, imageLoader2, maxSpan);
        this.timeFormatter = new RelativeTimeFormatter(context);
        this.popIconHandler = popIconHandler;
        this.listMode = listMode;
        this.category = category;
        this.itemIndex = itemIndex;
        this.clickable = false;
        this.itemActionListener = this;
    }

    /**
     * super.bindViews runs first. The DiggBuryHelper is built only after the digg and bury views
     * and their anim views are found, because it takes them as arguments. bindClickListeners runs
     * last because it dereferences the views looked up above.
     */
    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);
        this.altMarkView = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "alt_mark"));
        this.essayTitle = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "essay_title"));
        this.infoLabel = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "info_label"));
        this.commentContent = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "comment_content"));
        this.commentLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "comment_layout"));
        this.dividerView = rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "divider"));
        this.deleteView = rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "delete"));
        this.infoLayout = rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "info_layout"));
        this.infoSource = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "info_source"));
        this.infoCommentCount = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "info_comment_count"));
        this.infoPopIcon = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "info_popicon"));
        this.infoPublishTime = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "info_publish_time"));
        this.actionLayout = rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_layout"));
        this.actionDigg = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_digg"));
        this.actionBury = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_bury"));
        this.diggAnimView = (ActionAnimView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_digg_anim"));
        this.buryAnimView = (ActionAnimView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_bury_anim"));
        this.actionCommentCount = (TextView) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_comment_count"));
        this.actionFavorite = (ImageButton) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_favorite"));
        this.actionRepost = (ImageButton) rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_repost"));
        this.actionDivider = rootView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "action_divider"));
        this.actionBinder = new DiggBuryHelper(this.context, this.actionDigg, this.actionBury, this.diggAnimView, this.buryAnimView, this.playController);
        bindClickListeners();
    }

    /**
     * Sets only the info row's right padding: 0 when the pop icon is shown (listMode 1 or 3),
     * otherwise list_item_vertical_outside_padding.
     */
    protected void bindTitle() {
        int padding = 0;
        if (!isPopIconMode()) {
            padding = (int) this.context.getResources().getDimension(ResourceUtils.getInstance().getIdentifier("dimen", "list_item_vertical_outside_padding"));
        }
        this.infoLayout.setPadding(0, 0, padding, 0);
    }

    @Override
    public void applyNightMode() {
        // Compared with the inherited nightMode flag, so repeated calls, including the one at the
        // end of every bindModel, restyle only after a real mode switch.
        boolean night = this.appSettings.isNightMode();
        if (this.nightMode != night) {
            super.applyNightMode();
            this.nightMode = night;
            Resources res = this.context.getResources();
            // One resolved colour is shared by the source, comment-count and publish-time texts.
            int resId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "item_secondary_text"), night);
            this.infoSource.setTextColor(res.getColor(resId));
            this.infoPopIcon.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "popicon_listpage"), night));
            this.infoCommentCount.setTextColor(res.getColor(resId));
            this.infoCommentCount.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "reviewicon_textpage"), night), 0, 0, 0);
            ToastUtils.setViewBackground(this.commentContent, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "list_essay_comment_bg"), night));
            this.infoPublishTime.setTextColor(res.getColor(resId));
            this.actionDigg.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "essay_image_list_btn"), night)));
            this.actionBury.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "essay_image_list_btn"), night)));
            this.actionDigg.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "essay_image_list_digg_icon"), night), 0, 0, 0);
            this.actionBury.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "essay_image_list_bury_icon"), night), 0, 0, 0);
            this.diggAnimView.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "essay_image_list_btn_selected"), night)));
            this.buryAnimView.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "essay_image_list_btn_selected"), night)));
            this.actionCommentCount.setTextColor(res.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "essay_image_list_btn"), night)));
            this.actionCommentCount.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "essay_image_list_comment_btn"), night), 0, 0, 0);
            this.actionDivider.setBackgroundColor(this.context.getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "divider"), night)));
            this.actionFavorite.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "essay_image_list_favor_icon"), night));
            this.actionRepost.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "essay_image_list_repost_btn"), night));
            this.dividerView.setBackgroundColor(this.context.getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "divider"), night)));
            // These builders resolve night-specific drawables and span colours while they run, so
            // they are rerun to replace resources chosen under the old mode.
            updateMarkIcon();
            updateInfoLabel();
            updateContent();
            // Passes night explicitly, because each row holder compares it with its own flag
            // rather than with this holder's.
            applyCommentTheme(res, night);
        }
    }

    /**
     * Each child's tag is cast to CommentItemHolder; children without a tag are skipped.
     */
    private void applyCommentTheme(Resources res, boolean night) {
        // A hidden comment stack is not rethemed here.
        if (res != null && this.commentLayout != null && this.commentLayout.getVisibility() == View.VISIBLE) {
            ToastUtils.setViewBackground(this.commentLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "list_essay_comment_bg"), night));
            int count = this.commentLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = this.commentLayout.getChildAt(i);
                if (v != null) {
                    CommentItemHolder holder = (CommentItemHolder) v.getTag();
                    if (holder != null) {
                        holder.applyTheme(res, night);
                    }
                }
            }
        }
    }

    @Override
    public void bindItem(ArticleCard item) {
        super.bindItem(item);
        if (this.actionBinder != null) {
            this.actionBinder.bindItem(item);
        }
    }

    /**
     * If data or its threadItem is null, only the position is stored and every view keeps its
     * previous content. bindItem runs first, then the visibility switch and the mode-specific
     * updates; applyNightMode runs last so a pending theme change restyles the freshly bound
     * views.
     */
    public void bindModel(CellRef data, int position) {
        this.position = position;
        if (data != null) {
            this.itemInfo = data;
            this.itemData = data.threadItem;
            if (this.itemData != null) {
                bindItem(this.itemData);
                updateMarkIcon();
                updateTitleVisibility();
                boolean isCommentList = isCommentListMode();
                // Comment-list mode shows the action bar and comment rows and hides the info row
                // and the single comment line.
                ToastUtils.setViewVisibility(this.actionLayout, isCommentList ? View.VISIBLE : View.GONE);
                ToastUtils.setViewVisibility(this.commentLayout, isCommentList ? View.VISIBLE : View.GONE);
                ToastUtils.setViewVisibility(this.infoLayout, isCommentList ? View.GONE : View.VISIBLE);
                ToastUtils.setViewVisibility(this.commentContent, isCommentList ? View.GONE : View.VISIBLE);
                // The favourite button is hidden in both modes.
                ToastUtils.setViewVisibility(this.actionFavorite, View.GONE);
                // The comment-list branch builds the comment rows through applyTextSize, which,
                // despite its name, fills and shows the rows.
                if (isCommentList) {
                    bindNone();
                    updateRepinState();
                    updateCommentCount();
                    applyTextSize();
                } else {
                    updateInfoLabel();
                    hideSource();
                    updateInfoCommentCount();
                    updatePublishTime();
                    updatePopIcon();
                    bindTitle();
                    updateContent();
                }
                applyNightMode();
            }
        }
    }

    private void bindNone() {
    }

    /**
     * GIF-type items hide the title; all others show it.
     */
    private void updateTitleVisibility() {
        ToastUtils.setViewVisibility(this.essayTitle, isGifType(this.itemIndex) ? View.GONE : View.VISIBLE);
    }

    /**
     * Hidden first, then shown only when the category is "__all__" and the cell has a non-empty
     * label. So a rebind with a different cell never leaves an old label visible.
     */
    private void updateInfoLabel() {
        this.infoLabel.setVisibility(View.GONE);
        if ("__all__".equals(this.category)) {
            CellRef data = this.itemInfo;
            if (data != null) {
                if (StringUtils.isEmpty(data.label)) {
                    return;
                }
                this.infoLabel.setVisibility(View.VISIBLE);
                LabelHelper.setLabel(this.context, this.infoLabel, data.labelStyle, data.label);
            }
        }
    }

    private void hideSource() {
        this.infoSource.setVisibility(View.GONE);
    }

    /**
     * Long presses are cleared on the root. The single comment line and the comment-count button
     * share commentClickListener, which opens the detail page and logs an event.
     */
    private void bindClickListeners() {
        this.rootView.setOnClickListener(this.rootClickListener);
        this.rootView.setOnLongClickListener(null);
        this.commentContent.setOnClickListener(this.commentClickListener);
        this.deleteView.setOnClickListener(this.deleteClickListener);
        this.infoPopIcon.setOnClickListener(this.popIconClickListener);
        this.actionCommentCount.setOnClickListener(this.commentClickListener);
        this.actionFavorite.setOnClickListener(this.favoriteClickListener);
        this.actionRepost.setOnClickListener(this.repostClickListener);
    }

    private void updatePopIcon() {
        boolean z;
        int i;
        ImageView imageView = this.infoPopIcon;
        if (isPopIconMode()) {
            z = true;
        } else {
            z = false;
        }
        // 0 is View.VISIBLE and 8 is View.GONE, so the icon shows only when listMode is 1 or 3.
        if (z) {
            i = 0;
        } else {
            i = 8;
        }
        imageView.setVisibility(i);
    }

    private boolean isPopIconMode() {
        switch (this.listMode) {
            case 1:
                return true;
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * true only when listMode is 1 and isGifType(itemIndex) holds; for listMode 3 the pop icon
     * shows but the info layout is used.
     */
    private boolean isCommentListMode() {
        boolean commentList;
        switch (this.listMode) {
            case 1:
                commentList = true;
                break;
            default:
                commentList = false;
                break;
        }
        if (commentList && isGifType(this.itemIndex)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the label for the list-comment click event rather than controlling playback.
     * "__all__" gives "click_headline", "video" gives "click_video", and a null or empty category
     * gives null.
     */
    protected String togglePlayback() {
        String tag = null;
        if ("__all__".equals(this.category)) {
            tag = "click_headline";
        } else if (!StringUtils.isEmpty(this.category)) {
            tag = "click_" + this.category;
        }
        return tag;
    }

    public void onUserClick(UserProfile user) {
        if (this.context != null && user != null && user.userId > 0) {
            return;
        }
    }

    /**
     * Fills commentLayout with one row per god comment, reusing rows left from earlier binds. With
     * no comments the layout is hidden. The loop covers max(existing rows, comments), capped at
     * 20. Example: 2 existing rows and 3 comments give count 3; rows 0 and 1 are rebound, row 2 is
     * inflated, and only row 2 hides its divider. With 0 rows and 25 comments, 20 rows are
     * inflated.
     */
    public void applyTextSize() {
        if (this.itemData == null || this.itemData.godComments == null || this.itemData.godComments.size() == 0) {
            this.commentLayout.setVisibility(View.GONE);
            return;
        }
        boolean titleRead;
        // A timestamp of 0 or less gives true, which selects item_title_normal in setTitleColor.
        if (this.itemData.mReadTimestamp <= 0) {
            titleRead = true;
        } else {
            titleRead = false;
        }
        this.commentLayout.setVisibility(View.VISIBLE);
        // The comment stack replaces the single comment line, so both are never visible together.
        this.commentContent.setVisibility(View.GONE);
        int realCommentCount = this.itemData.godComments.size();
        int childCommentCount = this.commentLayout.getChildCount();
        // at most 20 comment rows are shown
        int count = Math.min(Math.max(childCommentCount, realCommentCount), 20);
        LayoutInflater inflater = LayoutInflater.from(this.commentLayout.getContext());
        for (int i = 0; i < count; i++) {
            // Rows past the comment count are hidden rather than removed, so a later bind with
            // more comments can reuse them.
            if (i >= realCommentCount) {
                View view = this.commentLayout.getChildAt(i);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            } else {
                View v;
                CommentItemHolder holder;
                if (i < childCommentCount) {
                    v = this.commentLayout.getChildAt(i);
                } else {
                    v = null;
                }
                if (v == null) {
                    v = inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "god_comment_item"), this.commentLayout, false);
                    // Appends the row with width -1 (MATCH_PARENT) and height -2 (WRAP_CONTENT).
                    this.commentLayout.addView(v, -1, -2);
                    holder = new CommentItemHolder(this.context, this);
                    holder.bindViews(v);
                    holder.titleView.setOnClickListener(this.commentClickListener);
                    // The tag is the only link back to the holder; applyCommentTheme,
                    // onTextSizeChanged and the next call of this method all read it.
                    v.setTag(holder);
                } else {
                    holder = (CommentItemHolder) v.getTag();
                }
                v.setVisibility(View.VISIBLE);
                if (holder != null) {
                    holder.bindComment(this.itemData.godComments.get(i));
                    holder.setTitleColor(titleRead);
                    // Passes this holder's current mode, so a new row changes style only when the
                    // card is in night mode.
                    holder.applyTheme(this.context.getResources(), this.nightMode);
                    if (i == count - 1) {
                        ToastUtils.setViewVisibility(holder.dividerView, View.GONE);
                    } else {
                        ToastUtils.setViewVisibility(holder.dividerView, View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void onTextSizeChanged(int typeIndex) {
        this.commentContent.setTextSize(ApiUrls.ITEM_COMMENT_TEXT_SIZES[typeIndex]);
        int count = this.commentLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            CommentItemHolder holder = (CommentItemHolder) this.commentLayout.getChildAt(i).getTag();
            holder.setTextSizeLevel(typeIndex);
        }
    }

    /**
     * Tests itemInfo but reads itemData; bindModel calls it only after checking that itemData is
     * non-null.
     */
    private void updateCommentCount() {
        ToastUtils.setViewVisibility(this.actionCommentCount, View.GONE);
        if (this.itemInfo != null) {
            ToastUtils.setViewVisibility(this.actionCommentCount, View.VISIBLE);
            LabelHelper.setLabelText(this.actionCommentCount, this.itemData.mCommentCount);
        }
    }

    /**
     * Same shape as updateCommentCount, but writes the count to the info row's text instead of the
     * action bar.
     */
    private void updateInfoCommentCount() {
        ToastUtils.setViewVisibility(this.infoCommentCount, View.GONE);
        if (this.itemInfo != null) {
            ToastUtils.setViewVisibility(this.infoCommentCount, View.VISIBLE);
            LabelHelper.setLabelText(this.infoCommentCount, this.itemData.mCommentCount);
        }
    }

    private void updatePublishTime() {
        this.infoPublishTime.setVisibility(View.GONE);
        CellRef data = this.itemInfo;
        if (data != null) {
            this.infoPublishTime.setVisibility(View.VISIBLE);
            // behotTime is multiplied by 1000 before formatting, so a value of 1000 becomes
            // 1,000,000; the L suffix makes the product a long.
            this.infoPublishTime.setText(this.timeFormatter.formatTime(data.behotTime * 1000L));
        }
    }

    /**
     * Builds "name: text", or "name : text" for a verified user. For "Ann" verified with "hi", the
     * text is "Ann : hi", sspanStart is 0 and sspanEnd is 3. The name gets a colour span on 0..3,
     * and the icon span on 3..4 replaces the space. Without a name or without verification, plain
     * text is set.
     */
    private void updateContent() {
        if (this.itemData == null || this.itemData.commentInfo == null) {
            this.commentContent.setVisibility(View.GONE);
            return;
        }
        int sspanEnd = 0;
        int sspanStart = 0;
        this.commentContent.setVisibility(View.VISIBLE);
        CommentItem item = this.itemData.commentInfo;
        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(item.userName)) {
            sspanStart = builder.length();
            builder.append(item.userName);
            sspanEnd = builder.length();
            if (item.userVerified) {
                builder.append(" ");
            }
            builder.append(": ");
        }
        if (item.text != null) {
            builder.append(item.text);
        }
        // sspanEnd is above 0 only when a non-empty name was appended, so the spans never land on
        // an empty range.
        if (sspanEnd > 0 && item.userVerified) {
            SpannableString spannableString = new SpannableString(builder.toString());
            boolean nightMode = this.appSettings.isNightMode();
            spannableString.setSpan(new ForegroundColorSpan(this.contentText.getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "feed_comment_username_text"), nightMode))), sspanStart, sspanEnd, 33);
            spannableString.setSpan(new ApplicationImageSpan(this.context, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "vicon_review_textpage"), nightMode), 1), sspanEnd, sspanEnd + 1, 33);
            this.commentContent.setText(spannableString);
        } else {
            this.commentContent.setText(builder.toString());
        }
    }

    /**
     * listMode 2 hides the mark. Otherwise one icon is picked in priority order: the user's repin,
     * then tip flag two, then tip flag one. With none of these the drawable is cleared, but the
     * view's visibility is left as it was.
     */
    private void updateMarkIcon() {
        boolean mayHaveMark;
        switch (this.listMode) {
            case 2:
                mayHaveMark = false;
                break;
            default:
                mayHaveMark = true;
                break;
        }
        if (!mayHaveMark) {
            ToastUtils.setViewVisibility(this.altMarkView, View.GONE);
        } else if (this.altMarkView != null && this.itemInfo != null) {
            CellRef data = this.itemInfo;
            boolean nightMode = this.appSettings.isNightMode();
            int iconResId = 0;
            if (data.threadItem != null && data.threadItem.mUserRepin) {
                iconResId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "favoriteicon_textpage"), nightMode);
            } else if (data.hasTipFlagTwo()) {
                iconResId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "recommenticon_textpage"), nightMode);
            } else if (data.hasTipFlagOne()) {
                iconResId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "hoticon_textpage"), nightMode);
            }
            if (iconResId > 0) {
                this.altMarkView.setImageResource(iconResId);
            } else {
                this.altMarkView.setImageDrawable(null);
            }
        }
    }

    /**
     * Hands the current item to playController for sharing; it does nothing before a model is
     * bound.
     */
    private final View.OnClickListener repostClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (EssayItemViewHolder.this.itemData != null && EssayItemViewHolder.this.playController != null) {
                EssayItemViewHolder.this.playController.shareItem(EssayItemViewHolder.this.itemData);
            }
        }
    };
    /**
     * Passes true to handleCellAction and then mirrors the item's mUserRepin on the button, so the
     * selected state reflects whatever the handler left in the item.
     */
    private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (EssayItemViewHolder.this.itemData != null && EssayItemViewHolder.this.playController != null) {
                EssayItemViewHolder.this.playController.handleCellAction(EssayItemViewHolder.this.itemInfo, true);
                EssayItemViewHolder.this.actionFavorite.setSelected(EssayItemViewHolder.this.itemData.mUserRepin);
            }
        }
    };
    /**
     * Opens the detail through playController, unlike commentClickListener, which calls this
     * holder's own openDetail.
     */
    private final View.OnClickListener rootClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (EssayItemViewHolder.this.itemData != null && EssayItemViewHolder.this.playController != null) {
                EssayItemViewHolder.this.playController.openDetail(EssayItemViewHolder.this.itemData);
            }
        }
    };
    /**
     * Reports the adapter position stored by bindModel together with the clicked view; the
     * position is -1 if no model has been bound.
     */
    final View.OnClickListener popIconClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            EssayItemViewHolder.this.popIconHandler.handlePopIconClick(EssayItemViewHolder.this.position, v, 3);
        }
    };
    /**
     * openDetail runs first. The event is logged only under the same conditions that let
     * openDetail start the activity, with togglePlayback's label and the group id.
     */
    final View.OnClickListener commentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            EssayItemViewHolder.this.openDetail();
            if (EssayItemViewHolder.this.itemData != null && EssayItemViewHolder.this.itemData.mGroupId > 0 && !EssayItemViewHolder.this.itemData.phony && EssayItemViewHolder.this.context != null) {
                EventLogger.onEvent(EssayItemViewHolder.this.context, "click_list_comment", EssayItemViewHolder.this.togglePlayback(), EssayItemViewHolder.this.itemData.mGroupId, 0L);
            }
        }
    };
    /**
     * Passes false to handleCellAction, in contrast to the favourite listener's true; the call may
     * receive a null itemInfo before a model is bound.
     */
    final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (EssayItemViewHolder.this.playController != null) {
                EssayItemViewHolder.this.playController.handleCellAction(EssayItemViewHolder.this.itemInfo, false);
            }
        }
    };

    /**
     * Starts the essay detail only for a real item: group id above 0, not phony, and a non-null
     * context; otherwise the tap is ignored.
     */
    public void openDetail() {
        if (this.itemData != null && this.itemData.mGroupId > 0 && !this.itemData.phony && this.context != null) {
            EssayDetailActivity.open(this.context, this.itemData, true, this.category);
        }
    }

    /**
     * Syncs the favourite button's selected state with the item's repin flag; it is called in
     * comment-list mode even though bindModel hides that button.
     */
    public void updateRepinState() {
        if (this.itemData != null) {
            this.actionFavorite.setSelected(this.itemData.mUserRepin);
        }
    }
}

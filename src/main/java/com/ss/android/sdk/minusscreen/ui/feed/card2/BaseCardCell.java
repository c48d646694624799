/*
 * Abstract card cell that drives a CardViewHolder built from a card layout. bindHolder either
 * wraps a new holder around the given parent or borrows the holder and theme state of an existing
 * cell, then resets the borrowed views to default styling. applyNightMode repaints themed colors
 * and backgrounds only when the theme changes or a right image was just found in night mode, and
 * unbind detaches click listeners and tags. Subclasses read and write the pendingBind flag and the
 * shared cancelled AtomicBoolean to decide when an image may load.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card2;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter;
import com.ss.android.sdk.minusscreen.ui.view.EllipsisAppendSuffixTextView;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseCardCell implements ArticleListAdapter.PlayableHolder, CardContract {

    protected Context context;
    /**
     * True after a subclass binds and before its image request is made; unbind clears it.
     */
    protected boolean pendingBind;
    protected CardViewHolder holder;
    protected boolean nightMode;
    protected Resources resources;
    protected int position;
    /**
     * Cancel flag shared with the caller; ImageCardCell skips image loading while it is set.
     */
    protected AtomicBoolean cancelled;

    /**
     * Looks up its views by resource name through ResourceUtils, so layout ids are resolved at run
     * time; optional parts stay behind ViewStubs until shown.
     */
    public static class CardViewHolder {
        public ViewGroup root; // 主布局

        // 基础组件
        public View divider; // 分割线
        public LinearLayout contentLayout; // 内容布局
        public EllipsisAppendSuffixTextView contentLine1; // 内容第一行
        public TextView contentLine2; // 内容第二行
        public TextView contentLine3; // 内容第三行
        /**
         * The constructor does not look up footerLayout, loadingBar, actionButton, userName or
         * avatarView, so they start null, which is why applyNightMode and unbind test several of
         * them before use.
         */
        public ViewGroup footerLayout;
        public ProgressBar loadingBar; // loading state
        public TextView actionButton; // 按钮
        public TextView userName; // 用户名
        public ImageView avatarView; // 用户头像
        public ImageView rightImage; // 右侧图片

        // 扩展组件占位符
        protected ViewStub topTextStub; // 顶部文本
        protected ViewStub leftImageStub; // 左边图片
        protected ViewStub rightImageStub; // 右侧图片布局
        protected ViewStub rightButtonStub; // 右侧按钮布局
        protected Context viewContext;
        /**
         * Pixel sizes read once per holder; resetStyle applies them on every reuse.
         */
        protected final int minContentHeight;
        protected final int rightMargin;
        /**
         * Set when the right image view is first found, so the next applyNightMode repaints in
         * night mode even if the theme is unchanged; applyNightMode clears it.
         */
        protected boolean rightImageInflated;

        public CardViewHolder(ViewGroup root) {
            this.root = root;
            this.divider = root.findViewById(ResourceUtils.getInstance().getResourceId("id", "divider"));
            this.contentLayout = (LinearLayout) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "content_layout"));
            this.contentLine1 = (EllipsisAppendSuffixTextView) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "content_line1"));
            this.contentLine2 = (TextView) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "content_line2"));
            this.contentLine3 = (TextView) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "content_line3"));

            this.topTextStub = (ViewStub) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "top_text_vs"));
            this.leftImageStub = (ViewStub) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "left_image_vs"));
            this.rightImageStub = (ViewStub) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_image_vs"));
            this.rightButtonStub = (ViewStub) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_button_vs"));

            this.viewContext = root.getContext();
            minContentHeight = viewContext.getResources().getDimensionPixelOffset(ResourceUtils.getInstance()
                    .getResourceId("dimen", "feed_card_cell_content_min_height"));
            rightMargin = viewContext.getResources().getDimensionPixelOffset(ResourceUtils.getInstance()
                    .getResourceId("dimen", "feed_card_cell_content_right_margin"));
        }

        /**
         * Showing a ViewStub inflates its layout the first time. The right_image view is looked up
         * only while rightImage is still null, so later calls just show the stub again and leave
         * rightImageInflated alone.
         */
        public void inflateRightImage() {
            rightImageStub.setVisibility(View.VISIBLE);
            if (rightImage == null) {
                rightImage = (ImageView) root.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_image"));
                rightImageInflated = true;
            }
        }

        /**
         * Restores defaults on a borrowed holder: a first row at text size 17, limited to one line
         * and without a suffix; all three rows visible; vertically centered content with minimum
         * heights; the action button shown at size 12 with the loading bar hidden. Every optional
         * stub is hidden, which also hides whatever that stub inflated.
         */
        private void resetStyle() {

            contentLine1.setTextSize(17);
            contentLine1.setAppendSuffix(null);
            ToastUtils.setMaxLines(contentLine1, 1);
            ToastUtils.setViewVisibility(contentLine1, View.VISIBLE);
            ToastUtils.setViewVisibility(contentLine2, View.VISIBLE);
            ToastUtils.setViewVisibility(contentLine3, View.VISIBLE);

            contentLayout.setGravity(Gravity.CENTER_VERTICAL);

            ToastUtils.setMinHeight(contentLayout, minContentHeight);
            ToastUtils.setMinHeight(footerLayout, minContentHeight);

            ToastUtils.setViewVisibility(actionButton, View.VISIBLE);
            ToastUtils.setViewVisibility(loadingBar, View.GONE);
            topTextStub.setVisibility(View.GONE);
            leftImageStub.setVisibility(View.GONE);
            rightImageStub.setVisibility(View.GONE);
            rightButtonStub.setVisibility(View.GONE);
            if (actionButton != null) {
                actionButton.setTextSize(12);
            }

            /* set layout margin right*/
            ToastUtils.updateLayoutMargin(contentLayout, ToastUtils.KEEP, ToastUtils.KEEP, rightMargin, ToastUtils.KEEP);
        }
    }

    public BaseCardCell(Context context, AtomicBoolean cancel) {
        this.context = context;
        resources = context.getResources();
        cancelled = cancel;
    }

    /**
     * With no host, parent itself becomes the holder root. With a host, this cell copies the
     * host's holder and nightMode, so it reuses views that are already painted and applyNightMode
     * compares against what they show; resetStyle then undoes styling the host applied.
     */
    public void bindHolder(ViewGroup parent, BaseCardCell hostViewHolder) {
        if (hostViewHolder == null) {
            holder = new CardViewHolder(parent);
        } else {
            nightMode = hostViewHolder.nightMode;
            holder = hostViewHolder.holder;

            holder.resetStyle();
        }
    }

    @Override
    public boolean applyNightMode(boolean nightMode) {
        // Skips repainting when the theme is unchanged, unless in night mode right after
        // inflateRightImage, so the newly found image also gets the night filter and background.
        // Example: nightMode already true and rightImageInflated true repaints; rightImageInflated
        // false returns false.
        if (this.nightMode == nightMode && !(nightMode && holder.rightImageInflated)) {
            return false;
        }

        ToastUtils.setViewBackground(holder.root, NightModeManager.resolveColorId(ResourceUtils.getInstance()
                .getResourceId("drawable", "newsbg_listpage"), nightMode));
        holder.divider.setBackgroundColor(resources.getColor(
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "divider"), nightMode)));

        holder.contentLine1.setTextColor(NightModeManager.getThemedColor(context, ResourceUtils.getInstance()
                .getResourceId("color", "ssxinzi1"), nightMode));
        holder.contentLine2.setTextColor(NightModeManager.getThemedColor(context, ResourceUtils.getInstance()
                .getResourceId("color", "ssxinzi1"), nightMode));
        holder.contentLine3.setTextColor(NightModeManager.getThemedColor(context, ResourceUtils.getInstance()
                .getResourceId("color", "ssxinzi3"), nightMode));

        if (holder.userName != null) {
            holder.userName.setTextColor(resources.getColorStateList(
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "feed_card_user_text"), nightMode)));
        }

        if (holder.avatarView != null) {
            // A null filter in day mode removes any dimming left by an earlier night-mode paint on
            // this shared view.
            holder.avatarView.setColorFilter(nightMode ? AppData.getNightColorFilter() : null);
            ToastUtils.setViewBackground(holder.avatarView, NightModeManager.resolveColorId(ResourceUtils.getInstance()
                    .getResourceId("drawable", "card_user_placeholder_bg"), nightMode));
        }

        if (holder.rightImage != null) {
            holder.rightImage.setColorFilter(nightMode ? AppData.getNightColorFilter() : null);
            ToastUtils.setViewBackground(holder.rightImage, NightModeManager.resolveColorId(ResourceUtils.getInstance()
                    .getResourceId("drawable", "simple_image_holder_listpage"), nightMode));
        }

        if (holder.actionButton != null) {
            holder.actionButton.setTextColor(resources.getColorStateList(
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "feed_card_button_text"), nightMode)));
            ToastUtils.setViewBackground((View) holder.actionButton, NightModeManager.resolveColorId(
                    ResourceUtils.getInstance().getResourceId("drawable", "feed_card_action_btn_bg"), nightMode));
        }

        // Updated only after painting, so the next call compares against the colors actually
        // applied; clearing rightImageInflated stops a repeat repaint.
        this.nightMode = nightMode;
        holder.rightImageInflated = false;

        return true;
    }

    @Override
    public void unbind() {

        // Listeners and tags are cleared so a holder reused by another cell cannot deliver clicks
        // to this one.
        holder.root.setOnClickListener(null);
        if (holder.actionButton != null) {
            holder.actionButton.setOnClickListener(null);
            holder.actionButton.setTag(null);
        }

        if (holder.userName != null) {
            holder.userName.setOnClickListener(null);
            holder.userName.setTag(null);
        }

        // Cleared so a later reloadImage does nothing until the next bind sets it again.
        pendingBind = false;
    }

    /**
     * Returns pendingBind itself, which is true while an image still waits to be requested.
     */
    public boolean isImageLoaded() {
        return pendingBind;
    }

    public void setImageLoaded(boolean pendingBind) {
        this.pendingBind = pendingBind;
    }
}

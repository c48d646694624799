/*
 * Builds and themes the comment area of an article detail screen. As a
 * CommentActivity.CommentFactory it supplies the comment list adapter, which it keeps for later
 * theming, and a themed comment dialog. bindActivity must run before updateMoreText. It looks up
 * the divider lines, the write-comment box and the empty-state views by resource name, and the
 * lite flag chooses between two empty-state layouts. updateMoreText then resolves day or night
 * resource ids through NightModeManager and applies them to those views, to the host activity's
 * footer dividers and to an optional more-comments label.
 */
package com.ss.android.sdk.minusscreen.ui.detail;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.activity.CommentActivity;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.StateView;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.article.base.app.comment.CommentMode;
import com.ss.android.sdk.article.base.app.comment.ThemedCommentDialog;
import com.ss.android.sdk.minusscreen.ui.detail.article.CommentListAdapter;

public class CommentSectionView implements CommentActivity.CommentFactory {
    /**
     * Holds the empty-state section header; only filled in non-lite mode, so it stays null in lite
     * mode.
     */
    CommentAdapter.SectionHolder sofaSection;
    /**
     * Stays null until bindActivity runs; while it is null, updateMoreText does nothing.
     */
    Context context = null;
    ImageView commentLine;
    ImageView bottomLine;
    ImageView writeIcon;
    View writeLayout;
    View emptyView;
    TextView sofaText;
    View sofaLayout;
    ImageView sofaImage;
    TextView writeCommentView;

    /**
     * Set only by createCommentAdapter; while null, the sofa section header is not re-themed.
     */
    CommentListAdapter presenter;

    /**
     * Chooses which empty-state layout bindActivity expects and which styling branch
     * updateMoreText applies.
     */
    boolean lite = false;

    /**
     * Leaves lite false, so bindActivity finds the empty view itself under the id empty_view.
     */
    public CommentSectionView() {
    }

    /**
     * In lite mode the given emptyView must be non-null, because bindActivity searches inside it
     * without looking it up. In non-lite mode bindActivity replaces it.
     */
    public CommentSectionView(boolean lite, View emptyView) {
        this.emptyView = emptyView;
        this.lite = lite;
    }

    @Override
    public CommentAdapter createCommentAdapter(Context context, CommentMode commentMode, CommentAdapter.PopupClickListener popupClickListener) {
        // The adapter is kept so updateMoreText can pass the sofa section's night flag to it.
        presenter = new CommentListAdapter(context, commentMode, popupClickListener);
        return presenter;
    }

    @Override
    public CommentDialog createPresenter(Activity context) {
        return new ThemedCommentDialog(context, false);
    }

    public void bindActivity(Activity activity) {
        context = activity;
        // Ids are resolved by name at runtime. A view that is not found comes back null;
        // updateMoreText null-checks these five before using them.
        commentLine = (ImageView) activity.findViewById(ResourceUtils.getInstance().getIdentifier("id", "comment_vertical_line"));
        bottomLine = (ImageView) activity.findViewById(ResourceUtils.getInstance().getIdentifier("id", "bottom_vertical_line"));
        writeIcon = (ImageView) activity.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_write_icon"));
        writeLayout = activity.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_write_comment_layout"));
        writeCommentView = (TextView) activity.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_write_comment")); //id,ss_write_comment
        // Non-lite mode expects empty_view and its sofa_section child in the activity layout;
        // their children are dereferenced without null checks.
        if (!lite) {
            emptyView = activity.findViewById(ResourceUtils.getInstance().getIdentifier("id", "empty_view"));
            View sofaSectionView = emptyView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "sofa_section"));
            sofaSection = new CommentAdapter.SectionHolder();
            sofaSection.sectionText = (TextView) sofaSectionView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "section_text"));
            sofaSection.avatar = (ImageView) sofaSectionView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_avatar"));
            sofaText = (TextView) emptyView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "empty_sofa_view"));
        } else {
            // Lite mode searches only the supplied emptyView, for a sofa_layout that holds the
            // text and image.
            sofaLayout = emptyView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "sofa_layout"));
            sofaText = (TextView) sofaLayout.findViewById(ResourceUtils.getInstance().getIdentifier("id", "sofa_text"));
            sofaImage = (ImageView) sofaLayout.findViewById(ResourceUtils.getInstance().getIdentifier("id", "sofa_image"));
        }

    }

    /**
     * Each id below is looked up by name and then mapped by NightModeManager.resolveColorId to its
     * day or night variant. This mapping is used for drawables as well as colors, and the result
     * is applied as a resource id.
     */
    public void updateMoreText(boolean isNight, TextView moreCommentText) {
        if (context == null) {
            return;
        }
        StateView stateView = null;
        // Footer dividers can only be themed when the bound activity is a CommentActivity.
        if (context instanceof CommentActivity) {
            stateView = ((CommentActivity) context).getFooter();
        }
        Resources res = context.getResources();
        int commentLineColor = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "comment_line"), isNight);
        // comment_write_bg
        int writeLayoutBg = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "comment_write_bg"), isNight);
        int writeCommentBg = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "comment_write_input_bg"), isNight);
        int writeIconSrc = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "comment_write_icon"), isNight);
        int writeCommentTextColor = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "write_comment_hint_text"), isNight);

        if (commentLine != null)
            commentLine.setBackgroundResource(commentLineColor);
        if (bottomLine != null)
            bottomLine.setBackgroundResource(commentLineColor);

        if (writeLayout != null)
            ToastUtils.setViewBackground(writeLayout, writeLayoutBg);

        if (writeIcon != null)
            writeIcon.setImageResource(writeIconSrc);

        if (writeCommentView != null) {
            ToastUtils.setViewBackground((View) writeCommentView, writeCommentBg);
            writeCommentView.setTextColor(res.getColor(writeCommentTextColor));
        }

        // Runs only when an adapter exists and bindActivity ran in non-lite mode, since only then
        // is sofaSection set.
        if (presenter != null) {
            if (sofaSection != null) {
                sofaSection.night = isNight;
                presenter.onSectionThemeChanged(sofaSection);
            }
        }

        // sofaText and, in lite mode, sofaImage are used without null checks, so bindActivity must
        // have found them.
        if (!lite) {
            int sofaMessageIcon = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "soft_comment"), isNight);
            int emptyTextColor = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "empty_comment_hint"), isNight);
            // The sofa icon goes in the top slot, above the hint text.
            sofaText.setCompoundDrawablesWithIntrinsicBounds(0, sofaMessageIcon, 0, 0);
            sofaText.setTextColor(res.getColor(emptyTextColor));
        } else {
            int emptyTextColor = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "sofa_view_hint"), isNight);
            sofaText.setTextColor(res.getColor(emptyTextColor));
            int sofaViewBg = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "sofa_layout_text_bg"), isNight);
            ToastUtils.setViewBackground((View) sofaText, sofaViewBg);
            int sofaViewIcon = NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "soft_details"), isNight);
            sofaImage.setImageDrawable(res.getDrawable(sofaViewIcon));
        }
        // Both dividers share the comment line color, so they match the lines themed above.
        if (stateView != null) {
            if (stateView.topDivider != null) {
                stateView.topDivider.setBackgroundResource(commentLineColor);
            }
            if (stateView.bottomDivider != null) {
                stateView.bottomDivider.setBackgroundResource(commentLineColor);
            }
        }
        int tripleSectionBg = NightModeManager
                .resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "ss_comment_triple_section_bg"), isNight);
        // Callers may pass null when there is no more-comments label; everything else is still
        // themed.
        if (moreCommentText != null) {
            moreCommentText.setBackgroundResource(tripleSectionBg);
        }
    }
}

/*
 * Caches a fixed set of pixel dimensions in public static ints that views read directly. Every
 * field starts at 0 and stays 0 until loadDimens runs, which resolves each dimen by name through
 * ResourceUtils and stores Resources.getDimensionPixelSize of it. loadDimens therefore has to be
 * called before any field is read, and calling it again overwrites all sixteen values.
 */
package com.ss.android.sdk.minusscreen.app;

import android.content.Context;
import android.content.res.Resources;

import com.ss.android.common.util.ResourceUtils;

public class DimenValues {
    
    /**
     * Values are whole pixels as returned by getDimensionPixelSize, not dp.
     */
    public static int listCommentBgTopMargin2 = 0;
    public static int listItemVerticalInsidePadding3 = 0;
    public static int commentMarginBottomForNewStyleVideo = 0;
    public static int commentMarginTopForNewStyleVideo = 0;
    public static int listCommentBgTopMargin = 0;
    public static int diggInfoLayoutHeight = 0;
    
    public static int listItemVerticalInsidePadding = 0;
    public static int listItemVerticalOutsidePadding = 0;
    public static int listItemHorizontalOutsidePadding = 0;
    public static int rightImageAdImageTagIconMarginTop = 0;
    public static int dislikeDialogToPopIconSpace = 0;
    public static int dislikeDialogArrowShift = 0;
    
    public static int feedItemHorizontalMargin = 0;
    
    public static int itemImageWidth = 0;
    public static int itemImageHeight = 0;
    
    public static int adImageWidth = 0;
    /**
     * Set by loadDimens and read only there, to reach Resources.
     */
    private static Context context;
	/**
	 * Assignments run in order, so if getDimensionPixelSize throws Resources.NotFoundException for
	 * an id it cannot find, every field after that one keeps its previous value.
	 * getDimensionPixelSize rounds to whole pixels and returns at least 1 for any non-zero size.
	 */
	public static void loadDimens(Context context) {
		DimenValues.context = context;
		// Resources come from the passed Context, so the pixel values follow that Context's
		// configuration, such as screen density.
		Resources t = DimenValues.context.getResources();
        listCommentBgTopMargin2 = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "list_comment_bg_top_margin_2"));
        listItemVerticalInsidePadding3 = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "list_item_vertical_inside_padding_3"));
        commentMarginBottomForNewStyleVideo = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "comment_marginBottom_for_new_style_video"));
        commentMarginTopForNewStyleVideo = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "comment_marginTop_for_new_style_video"));
        listCommentBgTopMargin = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "list_comment_bg_top_margin"));
        diggInfoLayoutHeight = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "digg_info_layout_height"));
        listItemVerticalInsidePadding = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "list_item_vertical_inside_padding"));
        listItemVerticalOutsidePadding = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "list_item_vertical_outside_padding"));
        listItemHorizontalOutsidePadding = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "list_item_horizontal_outside_padding"));
        rightImageAdImageTagIconMarginTop = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "right_image_ad_image_tag_icon_margin_top"));
        dislikeDialogToPopIconSpace = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "dislike_dialog_to_pop_icon_space"));
        dislikeDialogArrowShift = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "dislike_dialog_arrow_shift"));
        feedItemHorizontalMargin = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "feed_item_horizontal_margin"));
        itemImageWidth = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "item_image_width"));
        itemImageHeight = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "item_image_height"));
        adImageWidth = t.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "ad_image_width"));
	}
}

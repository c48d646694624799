/*
 * Styles small label TextViews and builds label names for feed lists. setLabel picks a color
 * resource name from the label type, then tints a label_bg GradientDrawable, with its fill taken
 * from ssxinmian4 and a 0.5dp stroke plus the text color taken from the type's color, each
 * resolved for the night mode read from AppData. categoryNameOf maps a list type and category to a
 * name string.
 */
package com.ss.android.sdk.minusscreen.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;

public class LabelHelper {
	
	public static void setLabel(Context ctx, TextView fll, int type, String text) {
		// Empty text hides the view and leaves its text and background untouched.
		if (StringUtils.isEmpty(text)) {
			ToastUtils.setViewVisibility(fll, View.GONE);
			return;
		}
		String key = "";
		// Types 1, 10, 11 and 12 share label_bg_zhuanti and 3 and 6 share label_bg_gif; 9, 0 and
		// any other unlisted value fall through to label_bg_tuiguang.
		switch (type) {
		
		case 1:
			key = "label_bg_zhuanti";
			break;
		case 2:
			key = "label_bg_yaowen";
			break;
		case 3:
			key = "label_bg_gif";
			break;
		case 4:
			key = "label_bg_manhua";
			break;
		case 5:
			key = "label_bg_duanzi";
			break;
		case 6:
			key = "label_bg_gif";
			break;
		case 7:
			key = "label_bg_difang";
			break;
		case 8:
			key = "label_bg_meitu";
			break;
		case 10:
			key = "label_bg_zhuanti";
			break;
		case 11:
			key = "label_bg_zhuanti";
			break;
		case 12:
			key = "label_bg_zhuanti";
			break;
		default:
			key = "label_bg_tuiguang";
			break;
		}
		
		int resId = ResourceUtils.getInstance().getIdentifier("color", key);
		fll.setText(text);
		
		boolean nightMode = AppData.getInstance().isNightMode();
		int textColor = NightModeManager.getThemedColor(ctx, resId, nightMode);
		int color = NightModeManager.getThemedColor(ctx, ResourceUtils.getInstance().getIdentifier("color", "ssxinmian4"), nightMode);
		// The (int) cast drops any fraction of the converted 0.5dp.
		int strokeWidth = (int) ToastUtils.dip2Px(ctx, 0.5F);
		Drawable background = fll.getBackground();
		GradientDrawable gd;
		
		// Without a GradientDrawable background, a fresh one is loaded from label_bg and mutate()
		// is called so recoloring it does not alter the drawable state shared with other users of
		// that resource; an existing GradientDrawable is recolored in place.
		if (background == null || !(background instanceof GradientDrawable)) {
			gd = (GradientDrawable) ctx.getResources().getDrawable(
					ResourceUtils.getInstance().getIdentifier("drawable", "label_bg")).mutate();
			gd.setColor(color);
			gd.setStroke(strokeWidth, textColor);
		} else {
			gd = (GradientDrawable) background;
			gd.setColor(color);
			gd.setStroke(strokeWidth, textColor);
		}

		ToastUtils.setBackgroundDrawable(fll, gd);
		fll.setTextColor(textColor);
		ToastUtils.setViewVisibility(fll, View.VISIBLE);
	}
	
	/**
	 * Unlike setLabel, this changes only the text, leaving visibility and colors as they are.
	 */
	public static void setLabelText(TextView mTagTV, int count) {
		mTagTV.setText(DisplayUtils.formatCount(count));
	}
	
	/**
	 * Example: (1, "__all__") gives "headline", (1, "news") gives "news", (1, empty) gives "", (3,
	 * anything) gives "search"; list types other than 1 to 4 give "".
	 */
	public static String categoryNameOf(int listType, String category) {
		String categoryName = "";
		if (listType == 1) {
			if ("__all__".equals(category)) {
				categoryName = "headline";
			} else if (!StringUtils.isEmpty(category)) {
				categoryName = category;
			}
		} else if (listType == 3) {
			categoryName = "search";
		} else if (listType == 4) {
			categoryName = "pgc_list";
		} else if (listType == 2) {
			categoryName = "favorite";
        }
		
		return categoryName;
	}
	
}

/*
 * Comment input dialog that recolors itself for day or night mode. onCreate runs the base dialog
 * setup, keeps typed references to the back and submit buttons, and looks up further views by
 * resource name. Each time the dialog is shown, resetChoice reads the night-mode flag from
 * SdkAppData and applyThemeColors switches every styled view between the two resource sets.
 * Resource ids are resolved by name at run time through ResourceUtils.
 */
package com.ss.android.sdk.article.base.app.comment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.SdkAppData;

public class ThemedCommentDialog  extends CommentDialog {
	protected TextView mButtonLeft;
	protected TextView mButtonRight;
	protected View mInputLayout;
	protected TextView mBottomHint;
	protected TextView mRepostLabel;
	protected View mRootView;
	
	protected boolean mNightMode = false;
	protected SdkAppData mSettings;

	public ThemedCommentDialog(Activity parentActivity, boolean preventDimmedClose) {
		super(parentActivity, preventDimmedClose);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first so that the inherited fields and the layout views looked up
		// below are in place.
		super.onCreate(savedInstanceState);
		
		// The buttons are kept only if they are TextViews; otherwise the fields stay null and
		// applyThemeColors skips them.
		if (backButton instanceof TextView) {
			mButtonLeft =  (TextView)backButton;
		}
		if (submitButton instanceof TextView) {
			mButtonRight = (TextView)submitButton;
		}
		
		// findViewById returns null for an id the layout lacks. applyThemeColors uses mRootView,
		// mBottomHint and mRepostLabel without checks, so the layout must provide them.
		mRootView = findViewById(ResourceUtils.getInstance().getIdentifier("id", "root_view"));
		mInputLayout = findViewById(ResourceUtils.getInstance().getIdentifier("id", "input_layout"));
		mBottomHint = (TextView)findViewById(ResourceUtils.getInstance().getIdentifier("id", "comment_bottom_hint"));
		mRepostLabel = (TextView)findViewById(ResourceUtils.getInstance().getIdentifier("id", "repost_label"));

		// Assigned here, so resetChoice must not run before onCreate.
		mSettings = SdkAppData.getInstance();
		
	}
	
	@Override
	protected void onShown() {
		super.onShown();
		// Reading the mode again on every show lets a reused dialog pick up a night-mode change
		// made since it was last displayed.
		resetChoice();
	}
	
	
	@Override
	protected boolean shouldShowNightOverlay() {
		// Always false; night styling for this dialog comes from applyThemeColors.
		return false;
	}
	
	public void resetChoice() {
		mNightMode = mSettings.isNightMode();
		
		Logger.i("ThemedCommentDialog", "tryRefreshTheme");
		Logger.i("ThemedCommentDialog mNightMode", String.valueOf(mNightMode));
		
		applyThemeColors();
	}
	
	/**
	 * Picks one of two resource sets from mNightMode and applies it. Both buttons share a
	 * background drawable and a color state list, and the title gets a text color and a bar
	 * background. The root, the input field, the repost label, the bottom hint and the limit
	 * counter then get their colors. Only the buttons, the title and the title bar are
	 * null-checked; inputView and limitText from the base dialog are assumed present.
	 */
	protected void applyThemeColors() {
    	ColorStateList weakTextColor;
    	
    	int btnBg;
    	int titleTextColor;
    	int titleBg;
    	
        Resources res = getContext().getResources();
    	if (mNightMode) {
    		weakTextColor = res.getColorStateList(ResourceUtils.getInstance().getIdentifier("color", "btn_common_text_night"));
    		titleBg = ResourceUtils.getInstance().getIdentifier("drawable", "bg_titlebar_night");
    		btnBg = ResourceUtils.getInstance().getIdentifier("drawable", "btn_common_night");
    		titleTextColor = ResourceUtils.getInstance().getIdentifier("color", "title_text_color_night");
        } else {
        	weakTextColor = res.getColorStateList(ResourceUtils.getInstance().getIdentifier("color", "btn_common_text"));
        	titleBg = ResourceUtils.getInstance().getIdentifier("drawable", "bg_titlebar");
        	btnBg = ResourceUtils.getInstance().getIdentifier("drawable", "btn_common");
        	titleTextColor = ResourceUtils.getInstance().getIdentifier("color", "title_text_color");
        }
    	if (mButtonLeft != null) {
    		ToastUtils.setViewBackground((View)mButtonLeft, btnBg);
    		mButtonLeft.setTextColor(weakTextColor);
		}
    	if (mButtonRight != null) {
    		ToastUtils.setViewBackground((View)mButtonRight, btnBg);
    		mButtonRight.setTextColor(weakTextColor);
    	}
    	
    	// 改背景色
    	if (titleView != null) {
    		titleView.setTextColor(res.getColor(titleTextColor));
    	}
    	if (titleBar != null) {
    		titleBar.setBackgroundResource(titleBg);
    	}
    	
    	ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_bottom_hint");
    	// The bottom hint and the character limit text share this one color.
    	int weakTextColor2;
    	if (mNightMode) {
    		weakTextColor2 = res.getColor(ResourceUtils.getInstance().getIdentifier("color", 
    				"comment_dlg_bottom_hint_night"));
    		
    		mRootView.setBackgroundColor(res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_bg_night")));
    		ToastUtils.setViewBackground(mInputLayout, ResourceUtils.getInstance().getIdentifier("drawable", "ss_textfield_bg_night"));
    		
    		inputView.setTextColor(res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_text_night")));
    		inputView.setHintTextColor(res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_text_hint_night")));
    		mRepostLabel.setTextColor(res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_repost_label_night")));
        } else {
        	weakTextColor2 = res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_bottom_hint"));
        	mRootView.setBackgroundColor(res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_bg")));
    		ToastUtils.setViewBackground(mInputLayout, ResourceUtils.getInstance().getIdentifier("drawable", "ss_textfield_bg"));
    		
    		inputView.setTextColor(res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_text")));
    		inputView.setHintTextColor(res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_text_hint")));
    		mRepostLabel.setTextColor(res.getColor(ResourceUtils.getInstance().getIdentifier("color", "comment_dlg_repost_label")));
        }
    	
    	mBottomHint.setTextColor(weakTextColor2);
    	limitText.setTextColor(weakTextColor2);
		
	}
	
}

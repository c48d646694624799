/*
 * Binds a PhoneCallCard taken from the item's actionAd onto the shared feed image card, with a
 * description line and an action button. cardType 1 lays it out as a right-image card and cardType
 * 2 as a full-width image card. applyThemeState does the binding, and the other overrides are
 * base-card hooks that size the image, fill the source text and supply cardType and label3. The
 * action button logs a click and, for actionType 1, dials the ad's phone number. A tap on the card
 * itself is handed to the feed listener.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.DimenValues;
import com.ss.android.sdk.minusscreen.model.PhoneCallCard;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.ArticleActionListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class EmbeddedAdView extends FeedImageCard {

	/**
	 * Refreshed from item.actionAd on every applyThemeState call; the hooks return early while it
	 * is null.
	 */
	public PhoneCallCard adModel;

	public EmbeddedAdView(Context context, ItemBinder removeViewCallback,
			ArticleActionListener feedListener,
			ArticleDiggBuryHelper diggBuryHelper,
			ImageLoader imageLoader, AvatarLoader feedAvatarLoader,
			AvatarLoader feedVideoAvatarLoader, int feedType,
			RelativeTimeFormatter feedTimeFormatter,
			int itemImageWidth, int itemImageHeight,
			int feedVideoItemImageWidth, int feedVideoItemImageHeight,
			int feedListType,AtomicBoolean imageLoadFlag) {
		super(context, removeViewCallback, feedListener, diggBuryHelper,
				imageLoader, feedAvatarLoader, feedVideoAvatarLoader, feedType,
				feedTimeFormatter, itemImageWidth, itemImageHeight,
				feedVideoItemImageWidth, feedVideoItemImageHeight,
				feedListType, imageLoadFlag);
	}
	
	@Override
	protected void applyThemeState() {
		super.applyThemeState();
		if(item == null){
			return;
		}
		adModel = item.actionAd;
		if (adModel == null) {
			return;
		}
		super.applyThemeState();
		// cardType chooses both the layout and the display mode. Any value other than 1 or 2
		// inflates neither image layout, but it is still passed to the info text, button and style
		// steps below.
		switch (adModel.cardType) {
		case 1:
			inflateRightImageAdLayout();
			// 切换为右图模式
			setDisplayMode(false);
			break;
		case 2:
			inflateLargeImageAdLayout();
			// 切换为全图模式
			setDisplayMode(true);
			break;
		}
		
		showImage(adModel.image);
		inflateAdInfoText(adModel.cardType);
		
		inflateInfoLayout();
		inflateAdActionButton(adModel.cardType);
		applyStyle(adModel.cardType);
		showText(adModel.title, adModel.cardType);
		
		applyAbstractTheme();

		applyMultiImageTheme();
		bindTitle();
		bindActionButton();
		
		setRightMargin(adInfoTextView, adModel.cardType);
		
		// Shows the info text and action button and hides the location and app blocks, the reverse
		// of AppointmentAdView.
		ToastUtils.setViewVisibility(lbsAdInfoLayout, View.GONE);
		ToastUtils.setViewVisibility(appAdInfoLayout, View.GONE);
		ToastUtils.setViewVisibility(adInfoTextView, View.VISIBLE);
		ToastUtils.setViewVisibility(adActionButtonLayout, View.VISIBLE);
	}
	
	private void bindActionButton(){
		if (adActionButtonLayout == null && adModel == null) {
			return;
		}
		
		// Past the guard, the icon is shown. The button text comes from buttonText2, falls back to
		// a string resource for actionType 1, and otherwise keeps its previous text.
		ToastUtils.setViewVisibility(adActionIconView, View.VISIBLE);
		
		if(!StringUtils.isEmpty(adModel.buttonText2)){
			adActionTextView.setText(adModel.buttonText2);
			
		}else if(adModel.actionType == 1){
			
			adActionTextView.setText(resources.getString(ResourceUtils.getInstance().getIdentifier("string", "actionad_action_text")));
		}
	}
	
	private void bindTitle(){
		if(adModel != null){
			if(adInfoTextView != null){
				// An empty description keeps the view's previous text.
				if(!StringUtils.isEmpty(adModel.description)){
					adInfoTextView.setText(adModel.description);
				}
			} 
		}
	}
	
	@Override
	protected void applyThemeColors() {
		if (rightImageAdImageLayout == null ||
				adModel == null || 
				adModel.image == null || 
				!adModel.image.isValid()) {
			return;
		}
	    ViewGroup.LayoutParams params = rightImageAdImageLayout.getLayoutParams();
		// Unlike AppointmentAdView, the width here is DimenValues.adImageWidth whatever the screen
		// size. The height keeps the aspect ratio, e.g. 240 for a 1280x720 image gives
		// 240*720/1280 = 135.
		params.width = DimenValues.adImageWidth;
		params.height = DimenValues.adImageWidth * adModel.image.mHeight / adModel.image.mWidth;
	}

	@Override
	protected void applyVideoThemeColors() {
		if(largeImageView == null || 
				adModel == null || 
				adModel.image == null ||
				!adModel.image.isValid()){
			return;
		}
		// The height is layoutType times the image's aspect ratio, truncated by integer division.
		int height = layoutType * adModel.image.mHeight / adModel.image.mWidth;
		setViewSize(largeImageView, 0, height);
	}
	
	@Override
	protected void hideView(TextView view){
		if(adModel == null || view == null){
			ToastUtils.setViewVisibility(view, View.GONE);
			return ;
		}
		// source comes first, then label; the view is hidden when both are empty.
		String text = StringUtils.isEmpty(adModel.source) ? adModel.label : adModel.source;
		if(!StringUtils.isEmpty(text)){
			view.setText(text);
			ToastUtils.setViewVisibility(view, View.VISIBLE);
		} else {
			ToastUtils.setViewVisibility(view, View.GONE);
		}
	}
	
	@Override
	protected void applyMultiImageTheme() {
		super.applyMultiImageTheme();
		// The action button's listener is attached here, after the base step, so it is set each
		// time applyThemeState reaches applyMultiImageTheme.
		setClickListenerIfNonNull(adActionButtonLayout, actionClickListener);
	}

	@Override
	protected int applyDiggTheme() {
		// Hands cardType to the base card hook, in the way AppointmentAdView hands over
		// displayMode.
		return adModel == null ? 0 : adModel.cardType;
	}
	@Override
	protected String applyNoDiggTheme() {
		return adModel == null ? null : adModel.label3;
	}
	@Override
	protected int applyInfoLayoutTheme() {
		// Fixed value for the base info layout hook; AppointmentAdView uses 30.
		return 16;
	}

	@Override
	public void onItemClick(View v) {
		// Card taps are not handled here but passed to the feed listener with the stored position.
		if(feedListener != null){
			feedListener.handleItemClick(position, v);
		}
	}
	
	final View.OnClickListener actionClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(adModel == null || context == null){
				return; 
			}
			// This is logged with value 2 before the action type is checked, so every button tap
			// with a bound model is counted, even when nothing is dialled.
			EventLogger.onEvent(context, "embeded_ad", "click", adModel.adId, 2L);
			switch(adModel.actionType){
			case 1:
				// An empty phone number stops here, after the first event but before the feed_call
				// event.
				if(StringUtils.isEmpty(adModel.phoneNumber)){
					return;
				}
				try{
					EventLogger.onEvent(context, "feed_call", "click_call", adModel.adId,adModel.actionType);

					// Any exception from dialling is caught and dropped, so a failure here ends
					// the click without further effect.
					IntentUtils.dial(context, adModel.phoneNumber);
				} catch (Exception e) {
				}
				break;
				default:
					break;
				}
			}
	};
}

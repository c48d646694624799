/*
 * Binds a ProductCard taken from the item's lbsAd onto the shared feed image card as a right-image
 * ad showing a price, a struck-through original price, a sales count and a shop summary line.
 * applyThemeState does the binding. The remaining overrides are hooks of the base card: they size
 * the image, colour the tag icon, fill the source text and supply values such as displayMode and
 * adLabel. Most of them read the adModel field set in applyThemeState and return early while it is
 * null. A tap on the card opens openUrl2 and logs a click event.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.DimenValues;
import com.ss.android.sdk.minusscreen.app.DisplayUtils;
import com.ss.android.sdk.minusscreen.model.ProductCard;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.ArticleActionListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 预约广告卡片
 */
public class AppointmentAdView extends FeedImageCard {

	/**
	 * Set from item.lbsAd on each applyThemeState call and null when the item carries no such ad,
	 * which most methods here check for.
	 */
	public ProductCard adModel;

	public AppointmentAdView(Context context, ItemBinder removeViewCallback,
			ArticleActionListener feedListener,
			ArticleDiggBuryHelper diggBuryHelper,
			ImageLoader imageLoader, AvatarLoader feedAvatarLoader,
			AvatarLoader feedVideoAvatarLoader, int feedType,
			RelativeTimeFormatter feedTimeFormatter, int itemImageWidth,
			int itemImageHeight, int feedVideoItemImageWidth, int feedVideoItemImageHeight,
			int feedListType,AtomicBoolean imageLoadflag) {
		super(context, removeViewCallback, feedListener, diggBuryHelper,
				imageLoader, feedAvatarLoader, feedVideoAvatarLoader, feedType,
				feedTimeFormatter, itemImageWidth, itemImageHeight,
				feedVideoItemImageWidth, feedVideoItemImageHeight, feedListType, imageLoadflag);
	}

	@Override
	protected void applyThemeState() {
		// Both checks come before super.applyThemeState, so an item without an lbsAd binds
		// nothing, not even the base card state.
		if(item == null){
			return;
		}
		adModel = item.lbsAd;
		if (adModel == null) {
			return;
		}
		super.applyThemeState();
		// The layouts are inflated first because the bind steps below write into their views and
		// skip any view that is still null.
		inflateRightImageAdLayout();// 右图
		inflateInfoLayout();
		inflateLbsAdLayout(adModel.displayMode);

		// displayMode chooses the style and the text layout, and applyDiggTheme returns the same
		// value.
		applyStyle(adModel.displayMode);

		// false selects the right-image arrangement, the same choice EmbeddedAdView makes for
		// cardType 1.
		setDisplayMode(false);

		showImage(adModel.image); // 显示图片
		showText(adModel.description, adModel.displayMode);
		
		applyAbstractTheme();

		bindSummary();
		bindPriceViews();
		applyMultiImageTheme();

		// The base card holds views for several ad kinds, and this card shows the location and
		// price block while hiding the info text, app info and action button. EmbeddedAdView
		// toggles them the opposite way.
		ToastUtils.setViewVisibility(lbsAdInfoLayout, View.VISIBLE);
		ToastUtils.setViewVisibility(adInfoTextView, View.GONE);
		ToastUtils.setViewVisibility(appAdInfoLayout, View.GONE);
		ToastUtils.setViewVisibility(adActionButtonLayout, View.GONE);
	}
	
	@Override
	protected void showSmallImage(ImageInfo imageInfo) {
		// If the tag icon is missing, the image itself is not shown either, because this return
		// comes before the super call.
		if (adModel ==  null || rightImageAdTagIcon == null || imageInfo == null) {
			return;
		}
		
		super.showSmallImage(imageInfo);
		
		// The appointment text is the tag label: an empty value hides the tag, and any other value
		// is written onto it.
		if (StringUtils.isEmpty(adModel.appointment)) {
			ToastUtils.setViewVisibility(rightImageAdTagIcon, View.GONE);
		} else {
			ToastUtils.setViewVisibility(rightImageAdTagIcon, View.VISIBLE);
			rightImageAdTagIcon.setText(adModel.appointment);
		}
	}

	@Override
	protected void applyThemeColors() {
		// Stops without a valid image, since the height below is computed from the image's width
		// and height.
		if (rightImageAdImageLayout == null ||
				adModel == null || 
				adModel.image == null || 
				!adModel.image.isValid()) {
			return;
		}
	    ViewGroup.LayoutParams params = rightImageAdImageLayout.getLayoutParams();
	    
	    // Small screens use the shared DimenValues width and other screens use
	    // itemImageWidthLarge. The height keeps the aspect ratio under integer division, e.g. a
	    // width of 300 for a 640x480 image gives 300*480/640 = 225.
	    if (DisplayUtils.isSmallScreen(context)) {
	    	params.width = DimenValues.itemImageWidth;
	    	params.height = DimenValues.itemImageWidth * adModel.image.mHeight / adModel.image.mWidth;
	    } else {
	    	params.width = itemImageWidthLarge;
	    	params.height = itemImageWidthLarge * adModel.image.mHeight / adModel.image.mWidth;
	    }
	}

	@Override
	protected void applyVideoThemeColors() {

		if(largeImageView == null || 
				adModel == null || 
				adModel.image == null ||
				!adModel.image.isValid()){
			return;
		}
		// Applies the same ratio to layoutType, e.g. 600 for an 800x400 image gives 300.
		int height = layoutType * adModel.image.mHeight / adModel.image.mWidth;
		setViewSize(largeImageView, 0, height);
	}

	@Override
	protected void applyRightImageAdTheme() {
		super.applyRightImageAdTheme();
		// The tag's text and background colours are looked up by resource name at runtime and
		// switched to their night variants by the nightMode field.
		if (rightImageAdTagIcon != null) {
			rightImageAdTagIcon.setTextColor(NightModeManager
					.getThemedColor(context,ResourceUtils.getInstance().getIdentifier("color", "ssxinzi7"),nightMode));
			rightImageAdTagIcon.setBackgroundResource(NightModeManager.resolveColorId(
					ResourceUtils.getInstance().getIdentifier("drawable","appointment_ad_textpage"),nightMode));
		}
	}
	
	private void bindSummary(){
		// An empty summary, which includes the no-shop-info case, leaves the address view's text
		// unchanged.
		String text = buildSummaryText();
		if (StringUtils.isEmpty(text)) {
			return;
		}
		if(lbsAddressView != null){
			lbsAddressView.setText(text);
		}
	}

	
	private void bindPriceViews(){
		if(adModel == null){
			return;
		}
		if (lbsAdInfoLayout != null) {
			lbsAdInfoLayout.setVisibility(View.VISIBLE);
		}
		if(lbsCurrentPriceView != null){
			lbsCurrentPriceView.setText(adModel.price);
		}
		if(lbsOriginPriceView != null){
			// value is shown as the original price and drawn crossed out. Paint.setFlags replaces
			// the paint's whole flag set rather than adding to it.
			lbsOriginPriceView.setText(adModel.value);
			lbsOriginPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
		if(lbsSoldNumberView != null){
			// An empty sales string keeps whatever text the view already held.
			if (!StringUtils.isEmpty(adModel.sales)) {
				lbsSoldNumberView.setText(adModel.sales);
			}
		}
	}

	@Override
	protected void hideView(TextView view){
		if(adModel == null || view == null){
			ToastUtils.setViewVisibility(view, View.GONE);
			return ;
		}
		// source takes priority over label. E.g. an empty source with label "Ad" shows "Ad", and
		// if both are empty the view is hidden.
		String text = StringUtils.isEmpty(adModel.source) ? adModel.label : adModel.source;
		if(!StringUtils.isEmpty(text)){
			view.setText(text);
			ToastUtils.setViewVisibility(view, View.VISIBLE);
		} else {
			ToastUtils.setViewVisibility(view, View.GONE);
		}
	}

	@Override
	protected String applyNoDiggTheme() {
		return adModel == null ? null : adModel.adLabel;
	}
	
	@Override
	protected int applyInfoLayoutTheme() {
		// Fixed value handed to the base card's info layout hook; EmbeddedAdView returns 16 here.
		return 30;
	}

	public String buildSummaryText(){
		// Returns null when there is no model or no shop info, which bindSummary treats as nothing
		// to show.
		if(adModel == null || !adModel.hasShopInfo()){
			return null;
		} 
		StringBuilder text = new StringBuilder();
		// The format is area, " / ", shop name, a space, then distance. E.g. "Downtown", "Cafe"
		// and "1.2km" give "Downtown / Cafe 1.2km".
		text.append(adModel.merchantArea).append(" / ").append(adModel.shopName).append(" ").append(adModel.distance);
		return text.toString();
	}

	@Override
	protected int applyDiggTheme() {
		return adModel == null ? 0 : adModel.displayMode;
	}

	@Override
	protected void onItemClick(View v) {
		// A tap with no openUrl2 does nothing and logs nothing.
		if(context == null || adModel == null || StringUtils.isEmpty(adModel.openUrl2)){
			return;
		}
		AppUtil.canStartActivity(context, adModel.openUrl2);
		// This card logs the click with value 1, while EmbeddedAdView's action button logs the
		// same event with value 2.
		EventLogger.onEvent(context, "embeded_ad", "click", adModel.adId, 1L);
	}
}

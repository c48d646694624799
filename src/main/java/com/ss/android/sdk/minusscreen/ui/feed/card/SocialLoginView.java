/*
 * Shows a login and registration prompt card in the feed, built from the SourceInfo in
 * item.ugcItem, with a title, an optional large image and an info row of source, time and label.
 * applyThemeState binds the base state, then the large-image step, then the info-row step. release
 * cancels the image request and removes the listeners. The imageLoadFlag passed in decides whether
 * the large image is requested during binding or left tagged on the view for a later reloadImage
 * call. A card tap logs a login event and, when an account is already logged in, shows a toast and
 * refreshes the list.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.model.comment.SourceInfo;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.ArticleActionListener;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.PlayableHolder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 登陆注册信息流卡片
 */
public class SocialLoginView extends BaseItemViewHolder implements PlayableHolder {
	/**
	 * Set from item.ugcItem on each applyThemeState call; when it is null, nothing past the base
	 * state is bound.
	 */
	private SourceInfo socialModel;
	
	/**
	 * Set to false when the image was requested during binding and to true when the request was
	 * skipped; readable through isImageLoaded.
	 */
	private boolean imageLoaded = false;
	private ImageLoader imageLoader;
	/**
	 * Passed in by the constructor and only read here.
	 */
	private AtomicBoolean imageLoadFlag;

	final OnClickListener loginClickListener = new OnClickListener (){
		@Override
		public void onClick(View v) {
			if(socialModel == null || accountManager == null){
				return ;
			}
			// The event is logged before the login check, with its label suffixed when an account
			// is logged in.
			logLoginEvent(socialModel,"feed_login_click");
			// When no account is logged in, the tap does nothing beyond the event.
			if(accountManager.isLogin()){ // 判断是否登陆
				ToastUtils.showToast(context, ResourceUtils.getInstance().getIdentifier("string", "social_toast_has_logined"));
				feedListener.notifyDataSetChanged();
			}
		}
	};
	
	final View.OnClickListener popIconClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			feedListener.handlePopIconClick(position, v, 11);
		}
	};

	public SocialLoginView(Context context, ItemBinder removeViewCallback,
			ArticleActionListener feedListener,
			ArticleDiggBuryHelper diggBuryHelper,
			ImageLoader timelyImageLoader,
			int listType, RelativeTimeFormatter feedTimeFormatter,
			int itemImageWidth, int itemImageHeight,int favorImageWidth,int favorImageHeight,AtomicBoolean imageLoadFlag) {
 
		// Delegates with a topSpace of 0.
		this(context, removeViewCallback, feedListener, diggBuryHelper, timelyImageLoader,
				listType, feedTimeFormatter, itemImageWidth, itemImageHeight,
				favorImageWidth, favorImageHeight, 0,imageLoadFlag);
	}
	
	public SocialLoginView(Context context, ItemBinder removeViewCallback,
			ArticleActionListener feedListener,
			ArticleDiggBuryHelper diggBuryHelper,
			ImageLoader timelyImageLoader, int listType,
			RelativeTimeFormatter feedTimeFormatter, int itemImageWidth,
			int itemImageHeight,int favorImageWidth,int favorImageHeight,int topSpace,AtomicBoolean imageLoadFlag) {
		super(context, removeViewCallback, feedListener, diggBuryHelper,
				listType, feedTimeFormatter, itemImageWidth, itemImageHeight,
				favorImageWidth, favorImageHeight, topSpace);
		this.imageLoader = timelyImageLoader;
		this.imageLoadFlag = imageLoadFlag;
	}

	@Override
	protected void applyThemeState() {
		super.applyThemeState();
		
		socialModel = item.ugcItem;
		if(socialModel == null){
			return;
		}
		rootGroup.setOnClickListener(loginClickListener);
		// Keywords in the title are highlighted using item.extraTypes and the current night-mode
		// setting.
		titleView.setText(highlightKeywords(context,socialModel.title, item.extraTypes,settings.isNightMode()));
		titleView.setEnabled(true);
		
		// The large image is bound first, then the info row.
		applyVideoThemeColors();
		applyThemeColors();
	}
	
	private void applyThemeColors() {
		inflateInfoLayout();
		infoLayout.setVisibility(View.VISIBLE);

		popIconView.setOnClickListener(popIconClickListener);
		bindPopIcon(popIconView);
		
		bindSubtitle(sourceView);
		
		// behotTime is multiplied by 1000L, which turns seconds into milliseconds in long
		// arithmetic before formatting.
		bindTextOrHide(timeView,helpers.formatTime(item.behotTime * 1000L));
		bindSourceImageOrText(sourceIconView,labelView);
		commentCountView.setVisibility(View.GONE);
	}
	
	private void bindSubtitle(TextView view){
		// The view is hidden first, so any early return below leaves it hidden. It is shown only
		// when cell flag bit 8 is set and source is non-empty.
		ToastUtils.setViewVisibility(view, View.GONE);
		if (socialModel == null || !item.hasCellFlagBit8()) {
			return;
		}
		String text = socialModel.source;
		if (StringUtils.isEmpty(text)) {
			return;
		}
		ToastUtils.setViewVisibility(view, View.VISIBLE);
		view.setText(text);
	}
	
	@Override
	public void release() {
		super.release();
		
		// Only a visible large image has its request cancelled and its tag cleared before the
		// layout is hidden.
		if (largeImageLayout != null && largeImageLayout.getVisibility() == View.VISIBLE) {
			if (imageLoader != null) {
				imageLoader.cancelRequest(largeImageView);
				imageLoader.releaseView(largeImageView);
				largeImageView.setTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_info"), null);
			}
			largeImageLayout.setVisibility(View.GONE);
		}
		// The root click listener and info row are reset, so the card keeps no click handler after
		// release.
		this.rootGroup.setOnClickListener(null);
		infoLayout.setVisibility(View.GONE);
	}
	
	
	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public void setImageLoaded(boolean loaded) {
		imageLoaded = loaded;
	}

	private void applyVideoThemeColors() {
		// A card without a large image skips this step and leaves the large layout as it was.
		if (socialModel.largeImage == null) {
			return;
		}
		inflateLargeImageLayout();
		largeImageLayout.setVisibility(View.VISIBLE);
		int height = computeImageHeight(socialModel);
		ToastUtils.updateLayout(largeImageView, ToastUtils.KEEP, height);
		
		ImageInfo largeImage = socialModel.largeImage;
		// A placeholder drawable is shown and the ImageInfo is stored as a view tag until the real
		// image is bound.
		largeImageView.setImageResource(NightModeManager.resolveColorId(
				ResourceUtils.getInstance().getIdentifier("drawable", "clip_progress_listpage"), settings.isNightMode()));
		largeImageView.setTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_info"), largeImage);
		Drawable drawable = largeImageView.getBackground();
		if (drawable != null) {
			// Resets the background drawable's level to 0.
			drawable.setLevel(0);
		}
		// If the flag is clear, the image is loaded now and imageLoaded is set to false. If it is
		// set, no request is made, the tag stays for a later reloadImage call, and imageLoaded is
		// set to true.
		if (!imageLoadFlag.get()) {
			reloadImage();
			imageLoaded = false;
		} else {
			imageLoaded = true;
		}
	}
	
	public void reloadImage() {
		ImageInfo info = getImageTag(largeImageView);
		if (info == null || imageLoader == null) {
			return;
		}
		imageLoader.bindImage(largeImageView, info, false);
		// The tag is cleared once the image has been handed to the loader.
		largeImageView.setTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_info"), null);
	}
	   
	private void logLoginEvent(SourceInfo card ,String label) {
		if(StringUtils.isEmpty(label)){
			return;
		}
		if(accountManager != null && accountManager.isLogin()){
			// E.g. feed_login_click becomes feed_login_click_1 for a logged-in account.
			label = label +"_1";
		}
		EventLogger.onEvent(context, "login_register", label, card.itemId, 0L);
	}
	private int computeImageHeight(SourceInfo model) {
		int height = 0;
		if (model.largeImage != null) {
			// Applies the image's ratio to itemImageHeightSmall, then caps the result by
			// itemImageWidth and by 3000. E.g. 400 for a 500x1000 image gives 800, which is cut to
			// 600 if itemImageWidth is 600. A model with no large image gives 0.
			height = itemImageHeightSmall * model.largeImage.mHeight / model.largeImage.mWidth;
			if (height > itemImageWidth) {
				height = itemImageWidth;
			}
			if(height > 3000){
				height = 3000;
			}
		}
		return height;
	}
}

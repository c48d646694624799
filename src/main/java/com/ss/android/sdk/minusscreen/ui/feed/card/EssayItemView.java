/*
 * Shows a thread item, taken from model.threadItem, as a feed card on top of EssayImageHolder,
 * adding a title strip, a pop icon and top and bottom padding views. bindViews finds these views
 * and wires the card and icon click listeners. bindModel follows for each item: it stores the
 * position and thread item, binds the item, sets title and icon visibility, then applies night
 * mode. Night-mode colours are reapplied only when the app setting differs from the last applied
 * state. A card tap opens the thread detail, and an icon tap reports the position to the feed
 * listener with the value 3.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.minusscreen.app.ImageInfoLoader;
import com.ss.android.sdk.minusscreen.control.FeedItemActions;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.article.UserProfile;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.ArticleActionListener;
import com.ss.android.sdk.minusscreen.ui.view.UserNameSpan.OnUserClickListener;

/**
 * 段子类型卡片
 */
public class EssayItemView extends EssayImageHolder implements OnUserClickListener  {

	/**
	 * Starts at -1 and is overwritten by every bindModel call, even one with a null model.
	 */
	private int position = -1;
	final ArticleActionListener popIconListener;
	/**
	 * Values 1 and 3 make shouldShowPopIcon true, and only 1 can make isPopIconEnabled true.
	 */
	private int displayType; // 展示类型
	private int feedType;
	
	public TextView titleView;
	public ImageView popIcon;
	final RelativeTimeFormatter iconHelper;
	
	public View topPadding;
	public View bottomPadding;
	
	final OnUserClickListener listener;

	public EssayItemView(Context context,ItemBinder item,ArticleActionListener feedListener,
			ImageInfoLoader imageLoader,FeedItemActions actions, ImageLoader picLoader,ImageLoader timelyPicLoader,
			int displayType,String imageSuffix,int feedType,int listType) {
		super(context,item,imageLoader,actions,picLoader, timelyPicLoader, listType); 
		iconHelper = new RelativeTimeFormatter(context);
		this.popIconListener = feedListener;
		this.displayType = displayType;
		this.feedType = feedType;
		this.clickable = false;
		listener = this;
	}
	
	@Override
	public void bindViews(View view){
		super.bindViews(view);

		titleView = (TextView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "essay_title"));
		popIcon = (ImageView) view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "info_popicon"));
		topPadding = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "top_padding"));
		bottomPadding = view.findViewById(ResourceUtils.getInstance().getIdentifier("id", "bottom_padding"));
		// This call wires the root click, clears the long-click listener and sets the icon click,
		// so it must run after the views above are found.
		applyTextSize();
	}
	
	@Override
	public void applyNightMode() {
		boolean nightMode = appSettings.isNightMode();
		// Skips the work when the theme already matches. The field is updated after the super
		// call, so the next call with the same setting returns here.
		if (this.nightMode == nightMode) {
			return;
		}
		
		super.applyNightMode();
		
		this.nightMode = nightMode;

		Resources res = context.getResources();
		popIcon.setImageResource(NightModeManager.resolveColorId(
				ResourceUtils.getInstance().getIdentifier("drawable", "popicon_listpage"), nightMode));
		ToastUtils.setViewBackground(topPadding, NightModeManager.resolveColorId(
				ResourceUtils.getInstance().getIdentifier("color", "ssxinmian2"), nightMode));
		ToastUtils.setViewBackground(bottomPadding, NightModeManager.resolveColorId(
				ResourceUtils.getInstance().getIdentifier("color", "ssxinmian2"), nightMode));
		ToastUtils.setViewBackground((View) titleView, NightModeManager.resolveColorId(
				ResourceUtils.getInstance().getIdentifier("drawable", "red_theme_textpage"), nightMode));
		titleView.setTextColor(res.getColor(
				NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "ssxinzi7"), nightMode)));
	}
	
	public void bindModel(CellRef model, int position) {
		this.position = position;
		
		if (model==null) {
			return;
		}
		// itemInfo is kept even when threadItem turns out to be null and binding stops.
		this.itemInfo = model;
		this.itemData  = model.threadItem;
		if(itemData == null){
			return;
		}
		bindItem(itemData);

		bindTitle();
		
		// The icon's visibility is set only when the pop icon is not enabled. E.g. displayType 3
		// shows it, displayType 2 hides it, and displayType 1 with feedType 1 or 3 leaves it as it
		// was.
		if (!isPopIconEnabled())
			togglePlayback();
		applyNightMode();
	}
	
	/**
	 *  标题
	 */
	private void bindTitle(){
		// The title is hidden when isGifType(feedType) holds and shown otherwise.
		ToastUtils.setViewVisibility(titleView, ((isGifType(feedType))) ?
				View.GONE : View.VISIBLE);
		
	}
	
	private void applyTextSize() {
		// Any long-click listener on the root view is removed.
		rootView.setOnClickListener(contentClick);
		rootView.setOnLongClickListener(null);
		popIcon.setOnClickListener(popIconClick);
	}

	private void togglePlayback() {
		popIcon.setVisibility(shouldShowPopIcon() ? View.VISIBLE : View.GONE);
	}
	
	private boolean shouldShowPopIcon(){
		boolean res = false;
		switch(this.displayType){
		case 1:
		case 3:
			res = true;
			break;
		}
		return res;
	}
	
	private boolean isPopIconEnabled(){	
		boolean res = false;
		switch(this.displayType){
		case 1:
		res = true;
		}
		// True only for displayType 1 together with feedType 1 or 3.
		return res && ((1 == feedType) || (3 == feedType));
	}

	private final OnClickListener contentClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (itemData != null && playController != null) {
				playController.openDetail(itemData);
			}
		}
	};
	final OnClickListener popIconClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the stored position and the value 3; SocialLoginView passes 11 for its icon.
			popIconListener.handlePopIconClick(position, v, 3);
		}
	};
	
	public void onUserClick(UserProfile profile) {
		if(context == null || profile == null || profile.userId <= 0 ){
			return;
		}
	}
}

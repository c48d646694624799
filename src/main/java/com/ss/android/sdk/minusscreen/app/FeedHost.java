/*
 * Callbacks a feed page uses to reach its host: reading or switching the category, checking
 * whether a PageActions page is primary, reporting loading changes, registering pages and getting
 * a WebArticlePreloadHelper.
 */
package com.ss.android.sdk.minusscreen.app;

import com.ss.android.sdk.minusscreen.control.WebArticlePreloadHelper;
import com.ss.android.sdk.minusscreen.model.ChannelItem;

public interface FeedHost {
	
	public String getCategory();
	
	public void setSwitchCategory(ChannelItem category);
	
	public void switchCategory(ChannelItem channel, int flag);
	
	public boolean isPrimaryPage(PageActions page);
	
	public void onLoadingStatusChanged(PageActions page);
	
	public void tryShowItemDislikeTip(int position, int type);
	
	public void addIRecentFragment(PageActions feedList);
	
	public WebArticlePreloadHelper getPreloadHelper();
}

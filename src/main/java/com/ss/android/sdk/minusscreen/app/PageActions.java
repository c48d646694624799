/*
 * Actions a feed page exposes: its category, gaining or losing primary status, theme checks and
 * refresh clicks.
 */
package com.ss.android.sdk.minusscreen.app;

public interface PageActions {
	
	public String getCategory();
	
	public void onUnsetAsPrimaryPage();
	
	public void onSetAsPrimaryPage();
	
	public void checkDayNightTheme();
	
	public void handleRefreshClick(boolean showTip);
}

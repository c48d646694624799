/*
 * Draws the feed's last-read marker row, with a description of how long ago the cell's
 * interactTime was and a refresh text. bind must be called first: it finds the divider and text
 * views by resource name and loads the string templates that render uses. render acts only on a
 * CellRef whose cellType is -1. It writes either the too-early texts or an elapsed-time
 * description, and recolours the row only when the night-mode setting has changed since the last
 * applied theme.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.CellRef;

/**
 * 看到这里 UI
 */ 
public class LastReadView {
	
	private Context context;
	private AppData settings;
	
	private ViewGroup container;
	private View topDivider;
	private View bottomDivider;
	private TextView descView;
	private TextView refreshView;

	public CellRef model;

	private String recentText;
	/**
	 *  模板
	 */
	private String minuteUnit;
	private String hourUnit;
	private String timeSuffix;
	private String tooEarlyText;
	private String refreshText;
	private String refreshTooEarlyText;
	
	/**
	 * Defaults to false, so a first render in day mode sets no colours and the layout's own
	 * colours stay in place.
	 */
	private boolean nightMode;
	
	public void bind(Context context, View container) {
		this.container = (ViewGroup) container;
		this.topDivider = this.container.findViewById(ResourceUtils.getInstance().getIdentifier("id", "top_divider"));
		this.bottomDivider = this.container.findViewById(ResourceUtils.getInstance().getIdentifier("id", "bottom_divider"));
		this.descView = (TextView) this.container.findViewById(ResourceUtils.getInstance().getIdentifier("id", "desc"));
		this.refreshView = (TextView) this.container.findViewById(ResourceUtils.getInstance().getIdentifier("id", "refresh"));
		
		settings = AppData.getInstance();
		this.context = context;
		// The templates are loaded once here; render and formatElapsed only format or concatenate
		// them.
		minuteUnit = this.context.getString(ResourceUtils.getInstance().getIdentifier("string", "ss_time_minute"));
		hourUnit = this.context.getString(ResourceUtils.getInstance().getIdentifier("string", "ss_time_hour"));
		recentText = this.context.getString(ResourceUtils.getInstance().getIdentifier("string", "feed_last_read_recent"));
		timeSuffix = this.context.getString(ResourceUtils.getInstance().getIdentifier("string", "feed_last_read_desc_time_suffix"));
		tooEarlyText = this.context.getString(ResourceUtils.getInstance().getIdentifier("string", "feed_last_read_desc_too_early"));
		refreshText = this.context.getString(ResourceUtils.getInstance().getIdentifier("string", "feed_last_read_refresh"));
		refreshTooEarlyText = this.context.getString(ResourceUtils.getInstance().getIdentifier("string", "feed_last_read_refresh_too_early"));
	}

	public void render(CellRef model) {
		// Any other cellType leaves the views untouched.
		if (model == null || model.cellType != -1) {
			return;
		}
		
		if (model.hasFlag) {
			// 24 is passed as the format argument of the too-early template.
			this.descView.setText(String.format(tooEarlyText, 24));
			this.refreshView.setText(refreshTooEarlyText);
		} else {
			this.descView.setText(formatElapsed(model.interactTime));
			this.refreshView.setText(refreshText);
		}
		
		boolean nightMode = this.settings.isNightMode();
		// Colours are set only on a change, and the cached flag is updated after they are applied.
		if (nightMode != this.nightMode) {
			applyTheme(nightMode);
			this.nightMode = nightMode;
		}
	}
	
	private void applyTheme(boolean nightMode) {
		this.container.setBackgroundColor(NightModeManager.getThemedColor(this.context,
				ResourceUtils.getInstance().getIdentifier("color", "feed_last_read_layout_bg"), nightMode)); 
		this.topDivider.setBackgroundColor(NightModeManager.getThemedColor(this.context,
				ResourceUtils.getInstance().getIdentifier("color", "feed_last_read_divider"), nightMode));
		this.bottomDivider.setBackgroundColor(NightModeManager.getThemedColor(this.context,
				ResourceUtils.getInstance().getIdentifier("color", "feed_last_read_divider"), nightMode));
		this.descView.setTextColor(NightModeManager.getThemedColor(this.context,
				ResourceUtils.getInstance().getIdentifier("color", "feed_last_read_des"), nightMode));
		this.refreshView.setTextColor(NightModeManager.getThemedColor(this.context,
				ResourceUtils.getInstance().getIdentifier("color", "feed_last_read_refresh"), nightMode));
	}

	private String formatElapsed(long pastTime) {
		// A negative elapsed time, from an interactTime in the future, falls into the first
		// branch.
		long elapsed = (System.currentTimeMillis() - pastTime);
		if (elapsed < 10*60*1000) {	// 10分钟内显示刚刚
			return recentText;
		}
		else if (elapsed < 60*60*1000) {	// 一小时内显示多少分钟前
			// Floored to whole minutes, e.g. 25 min 40 s gives "25" + minuteUnit + timeSuffix.
			long minutes = elapsed / (60*1000);
			return String.valueOf(minutes) + minuteUnit + timeSuffix;
		}
		else { // 一小时以上显示多少小时前，最多23小时
			// Floored to whole hours and capped, e.g. 30 hours elapsed reads as 23 hours.
			long hours = elapsed / (60*60*1000);
			if (hours >= 24) {
				hours = 23;
			}
			return String.valueOf(hours) + hourUnit + timeSuffix;
		}
	}
}

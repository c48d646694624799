/*
 * Turns a past timestamp into a short relative label: under 60 seconds gives the "now" label,
 * under an hour gives minutes, earlier today within 24 hours gives hours, and anything else gives
 * "MM-dd HH:mm". The Date, Calendar and formatter are reused across calls.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;

import com.ss.android.common.util.ResourceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RelativeTimeFormatter {

	final String minuteSuffix;
	final String hourSuffix;
	final String nowLabel;

	final Date date;
	final Calendar calendar;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public RelativeTimeFormatter(Context context) {
        minuteSuffix = context.getString(ResourceUtils.getInstance().getIdentifier("string",
				"ss_time_minute"));
        hourSuffix = context.getString(ResourceUtils.getInstance().getIdentifier("string", "ss_time_hour"));
        nowLabel = context.getString(ResourceUtils.getInstance().getIdentifier("string", "ss_time_now"));
		date = new Date();
		calendar = Calendar.getInstance();
    }

    /**
     * Example: 150 s ago gives 2 plus the minute suffix, and 7300 s ago earlier today gives 2 plus
     * the hour suffix. 23:00 yesterday seen at 01:00 is under 24 hours but before midnight, so it
     * gets the date format. Future times give a negative difference and so the "now" label.
     */
    public String formatTime(long millis) {
        long now = System.currentTimeMillis();
        long diff = (now - millis) / 1000;
        if (diff < 60) {
            return nowLabel;
        } else if (diff < 3600) {
			return (diff/60) + this.minuteSuffix;
        } else if (diff < 24 * 3600) {
			// Calendar is moved to today's midnight, the cutoff for the hour label.
			calendar.setTimeInMillis(now);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			if (millis >= calendar.getTimeInMillis()) {
				return (diff/3600) + this.hourSuffix;
			}
        }
		date.setTime(millis);
		return dateFormat.format(date);
    }

}

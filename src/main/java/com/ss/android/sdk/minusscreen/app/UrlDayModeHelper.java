/*
 * Adds a tt_daymode flag to a URL's fragment, 0 for day mode and 1 otherwise. Empty URLs come back
 * unchanged.
 */
package com.ss.android.sdk.minusscreen.app;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.util.AppUtil;

public class UrlDayModeHelper {
    public static String appendDayMode(String url, boolean isDayMode) {
        if (StringUtils.isEmpty(url)) {
            return url;
        } else {
            StringBuilder builder = new StringBuilder(url);

            AppUtil.appendParams(builder);

            // The search runs after appendParams, so any # that call added counts. "a.html" gets
            // "#tt_daymode=0", while "a.html#x" gets "&tt_daymode=0".
            builder.append(builder.indexOf("#") > 0 ? "&" : "#")
                    .append("tt_daymode=")
                    .append(isDayMode ? '0' : '1');

            return builder.toString();
        }
    }

    public static String ensureDayMode(String url, boolean isDayMode) {
        if (StringUtils.isEmpty(url)) {
            return url;
        } else if (url.indexOf("tt_daymode=") > 0) {
            return url;
        } else {
            StringBuilder builder = new StringBuilder(url);
            builder.append(builder.indexOf("#") > 0 ? "&" : "#")
                    .append("tt_daymode=")
                    .append(isDayMode ? '0' : '1');

            return builder.toString();
        }
    }
}

package com.ss.android.sdk.minusscreen.app;

import android.content.Context;
import android.graphics.Point;

import com.ss.android.common.util.ToastUtils;

public final class DisplayUtils {
    public static final String formatCount(int count) {
        if (count >= 10000) {
            // One decimal in units of 万, with a trailing ".0" removed. For example, 25000 gives
            // "2.5万", 30000 gives "3万", and 99999 rounds to "10万".
            String strReadCount = String.format("%.1f", 1.0 * count / 10000);
            if ('0' == strReadCount.charAt(strReadCount.length() - 1 )) {
                strReadCount = strReadCount.substring(0, strReadCount.length() - 2 ) + "万";
            } else {
                strReadCount = strReadCount + "万";
            }
            return strReadCount;
        } else {
            return String.valueOf(count);
        }
    }

    public static boolean isLargeScreen(Context context) {
        // Screens wider than 1080 pixels count as large, and a null context counts as not large.
        return context != null && ToastUtils.getScreenWidth(context) > 1080;
    }

    /** The complement of isLargeScreen for a real context (1080 pixels wide or less). */
    public static boolean isSmallScreen(Context context) {
        return context != null && !isLargeScreen(context);
    }

    /** Fills size with the screen's width (x) and height (y) in pixels. */
    public static void getScreenSize(Context context, Point size) {
        size.set(ToastUtils.getScreenWidth(context), ToastUtils.getScreenHeight(context));
    }
}

/*
 * Returns the night counterpart of a resource id when night is set; an id with no night pair, or
 * any id in day mode, is returned unchanged.
 */
package com.ss.android.sdk.article.base.app;

import com.ss.android.sdk.minusscreen.NightModeResMap;

/** Picks the night form of a colour or drawable (paired in NightModeResMap) when night is set. */
public class ThemeResHelper {
    public static int getThemedResId(int resId, boolean night) {
        if (!night) {
            return resId;
        }
        Integer nightId = NightModeResMap.getNightResMap().get(resId);
        return nightId != null ? nightId : resId;
    }
}

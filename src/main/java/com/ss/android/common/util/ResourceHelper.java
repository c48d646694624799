/*
 * Delegates both initialisation and lookup to ResourceUtils, so both classes share the one
 * instance it holds.
 */
package com.ss.android.common.util;

import android.content.Context;

/**
 * The by-name resource lookup under its second name; it answers through {@link ResourceUtils}.
 */
public class ResourceHelper {
    public static void init(Context context) {
        ResourceUtils.init(context);
    }

    public static ResourceUtils getInstance() {
        return ResourceUtils.getInstance();
    }
}

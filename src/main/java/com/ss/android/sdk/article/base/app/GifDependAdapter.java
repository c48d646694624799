/*
 * Connects the gif library's resource lookups to ResourceUtils, so styleable arrays and indices
 * are resolved by name. install() registers a new adapter with GifDependManager.
 */
package com.ss.android.sdk.article.base.app;

import com.ss.android.common.app.GifDepend;
import com.ss.android.common.util.ResourceUtils;

import pl.droidsonroids.gif.GifDependManager;

public class GifDependAdapter implements GifDepend {
    public static void install() {
        GifDependManager.inst().setAdapter(new GifDependAdapter());
    }

    /**
     * The adapter cannot be replaced through itself; calls are ignored.
     */
    @Override
    public void setAdapter(GifDepend depend) {
        // Do nothing
    }

    @Override
    public int[] getStyleableInts(String styleable, String name) {
        return ResourceUtils.getInstance().getStyleableInts(styleable, name);
    }

    @Override
    public int getStyleableInt(String styleable, String name) {
        return ResourceUtils.getInstance().getStyleableInt(styleable, name);
    }

}

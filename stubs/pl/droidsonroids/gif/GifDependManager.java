/*
 * Stand-in for part of the android-gif-drawable library (pl.droidsonroids.gif) as the SDK's copy
 * had it: the real library needs native code that cannot load here. This file: the holder of the
 * application's GifDepend adapter, through which the library looks up its styleable resources by
 * name.
 */
package pl.droidsonroids.gif;

import com.ss.android.common.app.GifDepend;

public class GifDependManager {
    private static final GifDependManager INSTANCE = new GifDependManager();
    private volatile GifDepend adapter;

    public static GifDependManager inst() {
        return INSTANCE;
    }

    public void setAdapter(GifDepend depend) {
        adapter = depend;
    }

    public GifDepend getAdapter() {
        return adapter;
    }

    /** The attribute array of styleable, or null while no adapter is set. */
    public int[] getStyleableInts(String styleable, String name) {
        GifDepend depend = adapter;
        return depend != null ? depend.getStyleableInts(styleable, name) : null;
    }

    /** The index of attribute name within styleable, or 0 while no adapter is set. */
    public int getStyleableInt(String styleable, String name) {
        GifDepend depend = adapter;
        return depend != null ? depend.getStyleableInt(styleable, name) : 0;
    }
}

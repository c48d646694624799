/*
 * Stand-in for part of the android-gif-drawable library (pl.droidsonroids.gif) as the SDK's copy
 * had it: the real library needs native code that cannot load here. This file: the holder of the
 * application's GifDepend adapter, through which the library looks up its styleable resources by
 * name.
 */
package pl.droidsonroids.gif;

import com.ss.android.common.app.GifDepend;

/**
 * One shared instance keeps the GifDepend adapter last passed to setAdapter.
 */
public class GifDependManager {
    private static final GifDependManager INSTANCE = new GifDependManager();
    private volatile GifDepend adapter;

    public static GifDependManager inst() {
        return INSTANCE;
    }

    public void setAdapter(GifDepend depend) {
        adapter = depend;
    }

}

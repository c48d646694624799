/*
 * String-keyed lookups of styleable arrays and indexes that GIF code uses in place of generated
 * constants, plus a setter taking an implementation.
 */
package com.ss.android.common.app;

/**
 * What the GIF library needs from the application: its styleable attribute arrays and indexes
 * looked up by name (the library ships no R class of its own).
 */
public interface GifDepend {
    /**
     * Takes a GifDepend; what is done with it is left to the implementation.
     */
    void setAdapter(GifDepend depend);

    /** The attribute array of styleable, e.g. ("GifTextureView", null). */
    int[] getStyleableInts(String styleable, String name);

    /** The index of attribute name within styleable. */
    int getStyleableInt(String styleable, String name);
}

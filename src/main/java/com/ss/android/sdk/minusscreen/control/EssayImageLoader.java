/*
 * ImageLoader subclass for the essay detail page. It turns on GIF handling and gives the base
 * class's policy setter, pause and release the names the page calls. The constructor passes every
 * setting through and adds true as the final base argument. When the base reports that a GIF file
 * is ready, onGifReady swaps in an animated GifDrawable, but only if the view has not been reused
 * for another key.
 */
package com.ss.android.sdk.minusscreen.control;

import android.content.Context;
import android.widget.ImageView;

import com.ss.android.common.util.CancelSignal;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.LoadImagePolicy;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Image loader of the essay detail page: width-fitted images with a placeholder, and GIF files
 * shown animated in the view that asked for them.
 */
public class EssayImageLoader extends ImageLoader {

    public EssayImageLoader(Context context, CancelSignal cancelSignal, int cacheSize,
                            int networkThreadCount, int localThreadCount, ImageDataHolder pathResolver,
                            int maxWidth, int maxHeight, int placeholderResId) {
        super(context, cancelSignal, cacheSize, networkThreadCount, localThreadCount, pathResolver,
                maxWidth, maxHeight, placeholderResId, true);
    }

    public void setLoadImagePolicy(LoadImagePolicy policy) {
        setLoadPolicy(policy);
    }

    /** Pauses loading; resume() starts it again. */
    public void stop() {
        pause();
    }

    /** Releases the loader for good and cancels its downloads. */
    public void destroy() {
        release();
    }

    @Override
    protected boolean isGifEnabled() {
        // Returning true turns on the base class's GIF handling for every image this loader
        // handles.
        return true;
    }

    /**
     * Shows the GIF only if the view still waits for this key; a file that fails to decode leaves
     * the current drawable in place.
     */
    @Override
    protected void onGifReady(String key, ImageView imageView, String path) {
        // The tag check matters because views are reused. If the view now waits for another key,
        // putting this GIF in it would show the wrong image. A null argument also ends the call.
        if (key == null || imageView == null || path == null || !key.equals(imageView.getTag())) {
            return;
        }
        try {
            // Catching Throwable also covers errors raised while decoding, such as running out of
            // memory on a large GIF, not only I/O failures.
            imageView.setImageDrawable(new GifDrawable(path));
        } catch (Throwable e) {
            // keep the still image
        }
    }
}

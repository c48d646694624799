/*
 * Wraps ImageViewerDialog for a single image: the image and its optional preview go to the base
 * class through onImageLoaded, and updateAdapter runs only while the dialog is showing. Callers
 * set a loader, bind the image, show the dialog and then call loadImage.
 */
package com.ss.android.sdk.minusscreen.ui.detail.essay;

import android.content.Context;
import android.graphics.Bitmap;

import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.control.LargeImageLoader;

/**
 * The essay page's viewer for one image: the image viewer pager holding just the bound image,
 * fetched through the LargeImageLoader set here.
 */
public class LargeImageDialog extends ImageViewerDialog {

    public LargeImageDialog(Context context, ImageDataHolder imageStore) {
        super(context, imageStore, true);
    }

    public void setImageLoader(LargeImageLoader loader) {
        setLoadController(loader);
    }

    /** Shows this image next; a preview bitmap, when given, is shown until the full one arrives. */
    public void bindImage(ImageInfo image, Bitmap preview) {
        onImageLoaded(image, preview);
    }

    /** Puts the bound image into the pager, which asks the loader for it; used once showing. */
    public void loadImage() {
        // Before the dialog is shown this call does nothing, so it has to be made again once the
        // dialog is showing.
        if (isShowing()) {
            updateAdapter();
        }
    }
}

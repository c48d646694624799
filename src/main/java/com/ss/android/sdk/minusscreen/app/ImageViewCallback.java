/*
 * Lets the code that opened a full-size image learn which ImageInfo was closed.
 */
package com.ss.android.sdk.minusscreen.app;

import com.ss.android.sdk.article.base.data.ImageInfo;

/**
 * Told by an ImageViewerHost when the large image it showed has been closed.
 */
public interface ImageViewCallback {
    public void onImageClosed(ImageInfo image);
}

/*
 * Implemented by screens that can show a full-size image. Callers pass the image together with a
 * callback that is told when viewing ends.
 */
package com.ss.android.sdk.minusscreen.app;

import com.ss.android.sdk.article.base.data.ImageInfo;

/**
 * A screen that can show an image full-size; the callback hears when the viewer is closed.
 */
public interface ImageViewerHost {
    public void showLargeImage(ImageInfo image, ImageViewCallback callback);
}

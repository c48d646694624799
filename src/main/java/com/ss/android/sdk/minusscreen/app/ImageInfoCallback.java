/*
 * Callback type passed to ImageInfoLoader.requestImageInfo, taking an ImageInfo.
 */
package com.ss.android.sdk.minusscreen.app;

import com.ss.android.sdk.article.base.data.ImageInfo;

public interface ImageInfoCallback {
    public void onImageInfo(ImageInfo infos);
}

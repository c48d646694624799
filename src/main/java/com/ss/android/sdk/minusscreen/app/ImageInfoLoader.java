/*
 * One-method contract: requestImageInfo takes an ImageInfo and an ImageInfoCallback listener.
 */
package com.ss.android.sdk.minusscreen.app;

import com.ss.android.sdk.article.base.data.ImageInfo;

public interface ImageInfoLoader {
    public void requestImageInfo(ImageInfo infos, ImageInfoCallback listener);
}

/*
 * Receives the chosen images and the starting index, used to open a viewer.
 */
package com.ss.android.sdk.article.base.app;

import com.ss.android.sdk.article.base.data.ImageInfo;

import java.util.List;

public interface ImageListListener {

	void onImagesSelected(List<ImageInfo> details, int currentIndex);
}

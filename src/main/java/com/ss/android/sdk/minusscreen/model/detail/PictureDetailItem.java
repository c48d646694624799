package com.ss.android.sdk.minusscreen.model.detail;

/**
 * One picture of a picture-gallery article (Article.mPictureDetailItemList).
 */
public class PictureDetailItem {
}

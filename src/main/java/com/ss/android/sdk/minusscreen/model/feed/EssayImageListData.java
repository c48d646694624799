package com.ss.android.sdk.minusscreen.model.feed;

/**
 * Cached image-list data of an essay (AppData.essayImageListCache).
 */
public class EssayImageListData {
}

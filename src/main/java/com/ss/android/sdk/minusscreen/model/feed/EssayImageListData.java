package com.ss.android.sdk.minusscreen.model.feed;

public class EssayImageListData {
}

package com.ss.android.sdk.minusscreen.model.detail;

public class PictureDetailItem {
}

package com.ss.android.sdk.article.base;

public class ImageDataHolder {
}

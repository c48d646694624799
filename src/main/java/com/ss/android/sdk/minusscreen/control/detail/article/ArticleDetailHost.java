package com.ss.android.sdk.minusscreen.control.detail.article;

public class ArticleDetailHost {
}

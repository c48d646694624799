package com.ss.android.sdk.article.base.data;

public class FetchResult {
}

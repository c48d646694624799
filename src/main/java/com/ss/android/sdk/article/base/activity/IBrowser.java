package com.ss.android.sdk.article.base.activity;

public interface IBrowser {
}

package com.ss.android.sdk.article.base.app.impression;

public interface ImpressionHost {
}

package com.ss.android.sdk.article.base.app.impression;

public class ImpressionBatch {
}

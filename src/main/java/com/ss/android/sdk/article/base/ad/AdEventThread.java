package com.ss.android.sdk.article.base.ad;

public class AdEventThread {
}

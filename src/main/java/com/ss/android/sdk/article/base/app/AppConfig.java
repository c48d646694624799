package com.ss.android.sdk.article.base.app;

/**
 * Settings object that SdkAppData.createAppConfig hands out; the base layer keeps none of its
 * own, subclasses of SdkAppData return a richer one.
 */
public class AppConfig {
}

/*
 * Three image-loading policies; no behaviour is attached to them here.
 */
package com.ss.android.sdk.article.base.app;

public enum LoadImagePolicy {
    WIFI_ONLY,
    ALWAYS,
    NEVER;
}

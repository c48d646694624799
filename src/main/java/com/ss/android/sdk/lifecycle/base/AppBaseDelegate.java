package com.ss.android.sdk.lifecycle.base;

/**
 * Adds no members; everything comes from com.ss.android.common.app.b.
 */
public class AppBaseDelegate extends com.ss.android.common.app.b {
}

/*
 * Holds app-wide constants. The text size table is shared by reference with ApiUrls, so changing
 * one element changes both.
 */
package com.ss.android.sdk.minusscreen.app;

public class AppConstants {
    /**
     * Essay body text sizes for font levels 0..3; the same array as ApiUrls.ESSAY_CONTENT_TEXT_SIZES.
     */
    public static final int[] CONTENT_TEXT_SIZES = ApiUrls.ESSAY_CONTENT_TEXT_SIZES;
}

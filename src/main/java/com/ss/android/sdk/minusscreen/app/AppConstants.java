package com.ss.android.sdk.minusscreen.app;

public class AppConstants {
    /**
     * Essay body text sizes for font levels 0..3; the same array as ApiUrls.typeGroup6.
     */
    public static final int[] CONTENT_TEXT_SIZES = ApiUrls.typeGroup6;
}

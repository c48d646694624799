/*
 * Single-method hook whose result is a byte count.
 */
package com.ss.android.sdk.article.base;

/** Works out the size in bytes of the app's caches (run off the main thread by SdkAppData). */
public interface CacheCalculator {
    long calculate();
}

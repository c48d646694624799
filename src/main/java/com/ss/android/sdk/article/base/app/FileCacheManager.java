/*
 * Subclasses ImageDataHolder and adds nothing beyond passing the context to its constructor.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;

import com.ss.android.sdk.article.base.ImageDataHolder;

public class FileCacheManager extends ImageDataHolder {
    public FileCacheManager(Context context) {
        super(context);
    }
}

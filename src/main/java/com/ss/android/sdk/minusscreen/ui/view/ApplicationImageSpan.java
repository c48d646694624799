/*
 * An ImageSpan that loads its drawable resource through the application context instead of the
 * context passed in.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.text.style.ImageSpan;

/**
 * 使用ApplicationContext加载图片的ImageSpan
 */
public class ApplicationImageSpan extends ImageSpan {

    public ApplicationImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context.getApplicationContext(), resourceId, verticalAlignment);
    }
}

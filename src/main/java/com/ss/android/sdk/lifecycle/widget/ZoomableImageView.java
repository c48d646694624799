/*
 * Adds no behaviour of its own. Both constructors pass straight through to ImageViewTouch, and the
 * two-argument one lets the view be inflated from XML.
 */
package com.ss.android.sdk.lifecycle.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ss.android.common.imagezoom.ImageViewTouch;

/**
 * The zoomable image view under the name the essay viewer uses: pinch and double-tap zoom,
 * fit-to-width, click and double-tap listeners all come from ImageViewTouch.
 */
public class ZoomableImageView extends ImageViewTouch {
    public ZoomableImageView(Context context) {
        super(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

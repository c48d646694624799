/*
 * An ImageView that sizes its layout params to the screen width whenever a bitmap is set. If the
 * scaled height would be larger than the screen width, it scales to that height instead. Size
 * reads requested before the constructor finishes are deferred until markReady runs.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class FitWidthImageView extends ImageView {

    private Bitmap bitmap;

    private int bitmapHeight, bitmapWidth;

    private boolean ready, pendingSize;

    public FitWidthImageView(Context context) {
        super(context);
        markReady();
    }

    public FitWidthImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        markReady();
    }

    /**
     * Runs at the end of each constructor. A size update requested earlier is applied now.
     */
    private void markReady() {
        ready = true;
        if (pendingSize) {
            updateBitmapSize();
            pendingSize = false;
        }
    }

    /**
     * 自适应宽度，若图片的宽度高度过大，则只放缩一边
     */
    private void resizeToWidth() {

        // Example with screen width 1080: a 540x200 bitmap gives p 2 and 1080x400. A 500x1000
        // bitmap first gives p 2.16, but 2160 is too tall, so p becomes 1.08 and the size
        // 540x1080.
        int width = getResources().getDisplayMetrics().widthPixels;

        if (width <= 0) return;
        int height = this.bitmapHeight;
        int bmpWidth = this.bitmapWidth;
        double p = 1.0d;
        // With a zero dimension the scale stays 1, so the stored sizes are used unchanged.
        if (height != 0 && bmpWidth != 0) {
            p = width * 1.0d / bmpWidth;


            if (height * p > width) {
                p = width * 1.0d / height;
            }
        }
        height *= p;
        width = (int) (p * bmpWidth);
        // The view must already have layout params when a bitmap is set; the width and height are
        // written straight into them.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateBitmapSize();
        resizeToWidth();
    }

    private void updateBitmapSize() {
        if (!ready) {
            pendingSize = true;
            return;
        }
        // A null bitmap keeps the previously stored dimensions, which resizeToWidth then reuses.
        if (bitmap == null) return;
        this.bitmapHeight = this.bitmap.getHeight();
        this.bitmapWidth = this.bitmap.getWidth();
        invalidate();
    }

}

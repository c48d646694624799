package com.ss.android.common.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image fits the view (or its width, with setFitToWidth) and can then be zoomed
 * by pinching or double-tapping (up to 3x) and panned while zoomed. A single tap goes to the click
 * listener set with setMyOnClickListener.
 */
public class ImageViewTouch extends ImageView {

    public interface DoubleTapListener {
        void onDoubleTap();
    }

    static final float MAX_ZOOM = 3f;
    static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean fitToWidth;
    private OnClickListener myClickListener;
    private DoubleTapListener doubleTapListener;
    private Runnable zoomRunnable;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(1f, Math.min(MAX_ZOOM, getScale() * detector.getScaleFactor()));
                postScale(target / getScale(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (myClickListener != null) {
                    myClickListener.onClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() < (1f + DOUBLE_TAP_ZOOM) / 2) {
                    zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY(), 200f);
                } else {
                    zoomTo(1f, 200f);
                }
                if (doubleTapListener != null) {
                    doubleTapListener.onDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > 1f || fitToWidth) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
        resetMatrix();
    }

    public void setMyOnClickListener(OnClickListener listener) {
        myClickListener = listener;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        doubleTapListener = listener;
    }

    /** Drops the image and the zoom. */
    public void clear() {
        setImageDrawable(null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (baseMatrix != null) { // null while ImageView's constructor sets android:src
            resetMatrix();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetMatrix();
        }
    }

    /** Current zoom relative to the fitted image (1 = fitted). */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Zooms about the view's centre to scale over durationMs (0: at once). */
    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        if (zoomRunnable != null) {
            removeCallbacks(zoomRunnable);
            zoomRunnable = null;
        }
        final float target = Math.max(1f, Math.min(MAX_ZOOM, scale));
        if (durationMs <= 0) {
            postScale(target / getScale(), centerX, centerY);
            return;
        }
        final float from = getScale();
        final long start = SystemClock.uptimeMillis();
        zoomRunnable = new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                float current = from + (target - from) * t;
                postScale(current / getScale(), centerX, centerY);
                if (t < 1f) {
                    postDelayed(this, 16);
                } else {
                    zoomRunnable = null;
                }
            }
        };
        post(zoomRunnable);
    }

    private void postScale(float factor, float centerX, float centerY) {
        suppMatrix.postScale(factor, factor, centerX, centerY);
        applyMatrix();
    }

    private void resetMatrix() {
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        float viewW = getWidth(), viewH = getHeight();
        if (d != null && viewW > 0 && viewH > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            float scale = fitToWidth ? viewW / w : Math.min(viewW / w, viewH / h);
            baseMatrix.setScale(scale, scale);
            float dy = h * scale < viewH || !fitToWidth ? (viewH - h * scale) / 2 : 0;
            baseMatrix.postTranslate((viewW - w * scale) / 2, dy);
        }
        applyMatrix();
    }

    /** Where the image lies in view coordinates with the current zoom. */
    private RectF getImageRect(Matrix matrix) {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** Keeps the image centred when smaller than the view and its edges on screen otherwise. */
    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        RectF rect = getImageRect(displayMatrix);
        if (rect != null) {
            float dx = 0, dy = 0, w = getWidth(), h = getHeight();
            if (rect.width() <= w) {
                dx = (w - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < w) {
                dx = w - rect.right;
            }
            if (rect.height() <= h) {
                dy = (h - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < h) {
                dy = h - rect.bottom;
            }
            if (dx != 0 || dy != 0) {
                suppMatrix.postTranslate(dx, dy);
                displayMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(displayMatrix);
    }

    /** Whether the zoomed image can still pan for a finger move of dx (positive: to the right). */
    public boolean canScroll(int dx) {
        RectF rect = getImageRect(displayMatrix);
        if (rect == null) {
            return false;
        }
        return dx > 0 ? rect.left < -0.5f : dx < 0 && rect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return canScroll(-direction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}

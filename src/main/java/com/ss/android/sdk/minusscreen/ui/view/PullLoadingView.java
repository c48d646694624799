/*
 * Draws the pull-to-refresh ring over the image. setPullProgress grows a clockwise arc from the
 * top in step with the pull. startAnimation switches to a fixed 300° arc that spins, and
 * clearAnimation stops the spin and resets the progress, so the ring is gone until the next pull.
 * setTheme recolours the stroke for day or night.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;

/**
 * The pull-to-refresh header's indicator: a ring that closes as the list is pulled, and spins
 * while the refresh runs.
 */
public class PullLoadingView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /** 0 shows nothing, 1 or more a closed ring. */
    private float pullProgress;
    private boolean loading;

    public PullLoadingView(Context context) {
        this(context, null);
    }

    public PullLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke of 2 dp, converted to px.
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setTheme(false);
    }

    public void setPullProgress(float progress) {
        // Negative progress counts as 0; values above 1 are capped only when drawn.
        pullProgress = Math.max(0f, progress);
        invalidate();
    }

    public void setTheme(boolean nightMode) {
        paint.setColor(getResources().getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), nightMode)));
        invalidate();
    }

    /** With no animation given, the ring spins until clearAnimation. */
    @Override
    public void startAnimation(Animation animation) {
        if (animation == null) {
            // One full turn about the view's centre every 800 ms, repeated at constant speed.
            RotateAnimation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(800);
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            animation = spin;
        }
        // Set before starting, so the next onDraw shows the gapped ring.
        loading = true;
        super.startAnimation(animation);
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        loading = false;
        // Reset so the ring does not reappear at its last pull size.
        pullProgress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        // Inset by the stroke width, so the stroke isn't clipped at the view's edges.
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // While loading the ring is drawn with a gap, so the spin is visible.
        float sweep = loading ? 300f : 360f * Math.min(1f, pullProgress);
        // Example: progress 0.5 gives a 180° arc starting at the top (-90°), and 0 draws nothing.
        if (sweep > 0) {
            canvas.drawArc(ring, -90f, sweep, false, paint);
        }
    }
}

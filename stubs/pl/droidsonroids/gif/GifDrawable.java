/*
 * Stand-in for GifDrawable of the android-gif-drawable library (pl.droidsonroids.gif): the real
 * one decodes through native code that cannot load here. This one plays the GIF's frames through
 * android.graphics.Movie where the platform decodes them, and otherwise shows its first frame
 * (BitmapFactory).
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Plays the GIF through Movie by elapsed time, redrawing every 16 ms while running, or draws a
 * single still frame when Movie cannot decode the file; the constructor starts playback.
 */
public class GifDrawable extends Drawable implements Animatable {
    private static final long FRAME_DELAY_MS = 16;

    private final Movie movie;
    private final Bitmap firstFrame;
    private final int width;
    private final int height;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private boolean running;
    /** Position in the animation (ms) while paused; while running, the time of position 0. */
    private long position;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    /** Reads the GIF file at path; throws IOException when it cannot be decoded at all. */
    public GifDrawable(String path) throws IOException {
        if (path == null) {
            throw new IOException("null path");
        }
        Movie m = null;
        try {
            m = Movie.decodeFile(path);
        } catch (Throwable ignored) {
            // no frame decoder on this platform
        }
        if (m != null && (m.width() <= 0 || m.height() <= 0)) {
            m = null;
        }
        movie = m;
        // When Movie fails, only the first frame is kept, whereas the library decodes and animates
        // every frame.
        firstFrame = movie == null ? BitmapFactory.decodeFile(path) : null;
        if (movie == null && firstFrame == null) {
            throw new IOException("cannot decode GIF: " + path);
        }
        width = movie != null ? movie.width() : firstFrame.getWidth();
        height = movie != null ? movie.height() : firstFrame.getHeight();
        start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, bounds, paint);
            return;
        }
        int duration = movie.duration();
        long pos = running ? SystemClock.uptimeMillis() - position : position;
        movie.setTime(duration > 0 ? (int) (pos % duration) : 0);
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) width, bounds.height() / (float) height);
        movie.draw(canvas, 0, 0, paint);
        canvas.restoreToCount(save);
        if (running && duration > 0) {
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DELAY_MS);
        }
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            position = SystemClock.uptimeMillis() - position;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        pause();
    }

    /** Holds the current frame; start goes on from it. */
    public void pause() {
        if (running) {
            running = false;
            position = SystemClock.uptimeMillis() - position;
            unscheduleSelf(nextFrame);
        }
    }

    /** Goes back to the first frame. */
    public void reset() {
        position = running ? SystemClock.uptimeMillis() : 0;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        // With only the still frame this reports false even after start, where the library would
        // be animating.
        return running && movie != null;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

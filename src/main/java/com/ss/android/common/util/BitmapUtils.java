/*
 * All public entry points funnel into decodeSampled, which first reads only the image bounds and
 * picks a power-of-two inSampleSize from them and the requested sizes. It then decodes for real
 * through the private decodeFile, which opens and closes the stream itself. decodeFitWidth finally
 * scales that result to an exact width.
 */
package com.ss.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes image files, sub-sampling by powers of two so that the bitmap stays at least the
 * requested size (a size of 0 or less does not constrain).
 */
public class BitmapUtils {
    static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only pass allocates no pixels and fills just outWidth and outHeight; if the
        // file is not a decodable image they stay non-positive and null is returned.
        opts.inJustDecodeBounds = true;
        decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles while both constrained sides would stay at least the request. Example: 4000x3000
        // with 1000x1000 tries 2000x1500 (kept) and then 1000x750 (height too small), so sample 2
        // decodes 2000x1500. With both sizes 0 or less the loop never runs.
        while ((reqWidth > 0 || reqHeight > 0)
                && (reqWidth <= 0 || opts.outWidth / (sample * 2) >= reqWidth)
                && (reqHeight <= 0 || opts.outHeight / (sample * 2) >= reqHeight)) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return decodeFile(path, opts);
    }

    /** Decodes through a stream opened and closed here, not inside BitmapFactory; null if unreadable. */
    private static Bitmap decodeFile(String path, BitmapFactory.Options opts) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            return null;
        }
    }

    /** Decodes with both sides kept at least maxSize; maxSize -1 decodes at full size. */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        return decodeSampled(path, maxSize, maxSize);
    }

    public static Bitmap decodeBitmap(String path, int width, int height) {
        return decodeSampled(path, width, height);
    }

    public static Bitmap decodeFile(String path, int maxSize) {
        return decodeBitmap(path, maxSize);
    }

    public static Bitmap decodeWithWidth(String path, int width) {
        return decodeSampled(path, width, 0);
    }

    public static Bitmap decodeBounded(String path, int width, int height) {
        return decodeSampled(path, width, height);
    }

    /** Decodes and scales to exactly the given width, keeping the aspect ratio. */
    public static Bitmap decodeFitWidth(int width, String path) {
        Bitmap bitmap = decodeWithWidth(path, width);
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width) {
            return bitmap;
        }
        // The long multiply keeps height * width from overflowing int; e.g. 1200x900 to width 600
        // gives 450. Math.max keeps a very wide image from reaching height 0.
        int height = Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can hand back the same bitmap, so the source is recycled only when a
        // new one was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}

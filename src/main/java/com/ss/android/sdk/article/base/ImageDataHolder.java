/*
 * Derives every image file location from three directories chosen once in the constructor. It also
 * copies a cached image to the public Pictures folder and clips bitmaps to circles or rounded
 * rectangles. Most getters are aliases that give the same few values under each loader's names,
 * and no directory getter uses its key.
 */
package com.ss.android.sdk.article.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;

import com.ss.android.common.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where downloaded images live on disk. Each image is one file named after its cache key: in the
 * image directory (external cache when mounted, else internal), with the internal cache as the
 * second place to look, and a temp directory for partial downloads. The loaders know these under
 * several names: a "path" is a full file path, a "dir" a directory, a "name" the file name.
 */
public class ImageDataHolder {
    private final File imageDir;
    private final File internalDir;
    private final File tempDir;

    public ImageDataHolder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File external = null;
        // External cache is used only when storage is mounted and getExternalCacheDir returns a
        // directory. Otherwise the image directory is the internal one, so both lookup places
        // coincide.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            external = app.getExternalCacheDir();
        }
        internalDir = new File(app.getCacheDir(), "images");
        imageDir = external != null ? new File(external, "images") : internalDir;
        tempDir = new File(app.getCacheDir(), "images_tmp");
    }

    // ---- directories and names
    public String getImageDir(String key) { return imageDir.getPath(); }
    public String getInternalImageDir(String key) { return internalDir.getPath(); }
    /**
     * Gives the temp directory itself, not a file inside it.
     */
    public String getTempImagePath(String key) { return tempDir.getPath(); }
    /**
     * Example: key "abc" names the file "abc.dat" in whichever directory it is joined to.
     */
    public String getImageName(String key) { return key + ".dat"; }

    // ---- full paths
    public String getImagePath(String key) { return new File(imageDir, getImageName(key)).getPath(); }
    public String getInternalImagePath(String key) { return new File(internalDir, getImageName(key)).getPath(); }
    /**
     * GIFs always resolve to the internal directory, even when the main image directory is
     * external.
     */
    public String getGifImagePath(String key) { return getInternalImagePath(key); }

    // ---- the same places as the avatar loader names them
    public String getFilePath(String key) { return getImagePath(key); }
    public String getCachePath(String key) { return getInternalImagePath(key); }
    /**
     * Here the temp file path is the image directory and the temp file name is the image name,
     * while getCacheName gives the temp directory.
     */
    public String getTempFilePath(String key) { return getImageDir(key); }
    public String getTempFileName(String key) { return getImageName(key); }
    public String getCacheName(String key) { return getTempImagePath(key); }

    // ---- and as the large image loader names them
    public String getPath(String key) { return getImagePath(key); }
    public String getAltPath(String key) { return getInternalImagePath(key); }
    /**
     * Likewise, getTempPath is the image directory, getDownloadPath the bare file name and
     * getPreviewPath the temp directory.
     */
    public String getTempPath(String key) { return getImageDir(key); }
    public String getDownloadPath(String key) { return getImageName(key); }
    public String getPreviewPath(String key) { return getTempImagePath(key); }

    /**
     * Copies the downloaded image of key into the public pictures folder and tells the media
     * scanner. Returns false when the image isn't on disk or can't be copied.
     */
    public boolean saveImage(Context context, String key, String url) {
        File src = new File(getImagePath(key));
        if (!src.isFile()) {
            src = new File(getInternalImagePath(key));
        }
        if (!src.isFile()) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The copy is always named key plus ".jpg", whatever the image's format, and it replaces
        // an earlier copy of that name.
        File dest = new File(dir, key + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            // The mkdirs result is not checked; if the folder is still missing, the
            // FileOutputStream constructor throws and the method returns false.
            dir.mkdirs();
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Asks the media scanner to index the new file so galleries list it.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
            return true;
        } catch (Exception e) {
            Logger.w("ImageDataHolder", "save image failed: " + url + " " + e);
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            try { if (out != null) out.close(); } catch (Exception ignored) { }
        }
    }

    /** A circle of the given radius cut from the centre of bmp. */
    public static Bitmap getCircleBitmap(Bitmap bmp, int radius) {
        return clip(bmp, radius * 2, radius * 2, radius);
    }

    /** bmp with corners rounded by radius. */
    public static Bitmap getRoundedBitmap(Bitmap bmp, int radius) {
        return clip(bmp, bmp.getWidth(), bmp.getHeight(), radius);
    }

    private static Bitmap clip(Bitmap bmp, int width, int height, float corner) {
        if (bmp == null || width <= 0 || height <= 0) {
            // A null bitmap or a non-positive size returns the input itself, not a copy.
            return bmp;
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Scales to cover: a 100x50 bmp with radius 20 gives a 40x40 target and scale max(0.4,
        // 0.8) = 0.8. The image is drawn 80x40 and shifted by (-20, 0), leaving its centre 40x40,
        // and a corner of 20 on that square makes a circle. For getRoundedBitmap the target is
        // bmp's own size, so the scale is 1 with no shift.
        float scale = Math.max((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
        m.setScale(scale, scale);
        m.postTranslate((width - bmp.getWidth() * scale) / 2f, (height - bmp.getHeight() * scale) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawRoundRect(new RectF(0, 0, width, height), corner, corner, paint);
        return out;
    }
}

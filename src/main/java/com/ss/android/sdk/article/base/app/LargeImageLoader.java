/*
 * Loads full-size images off the main thread. Each request is keyed by the URL's cache key and run
 * through an AsyncLoader, and its result, a GifDrawable, a Bitmap or null, is passed back through
 * LoadCallback. In the background the loader reuses a file already on disk or downloads one
 * through AppUtil, then decodes it as a GIF when the file content says so and as a bitmap
 * otherwise. The enabled flag is set by the constructor and by resume and cleared by stop; it
 * gates both new requests and the delivery of finished results.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.FileUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResultCallback;
import com.ss.android.common.util.UrlUtils;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

public class LargeImageLoader {

    final ImageDataHolder pathResolver;
    final ResultCallback<String> downloadListener;
    final CancelSignal cancelSignal;

    AsyncLoader.Callback<String, String, String, Void, Object> taskCallback;

    AsyncLoader<String, String, String, Void, Object> taskExecutor;

    final Context appContext;

    /**
     * Uses a pool size of 16 and a cache size of 2 for the AsyncLoader.
     */
    public LargeImageLoader(Context context, CancelSignal cancelSignal,
            ImageDataHolder pathResolver, ResultCallback<String> downloadListener,
            LoadCallback listener) {
        this(context, cancelSignal, pathResolver, downloadListener, listener, 16, 2);
    }

    public LargeImageLoader(Context context, CancelSignal cancelSignal,
            ImageDataHolder pathResolver, ResultCallback<String> downloadListener,
            LoadCallback listener, int maxPoolSize, int maxCacheSize) {
        appContext = context.getApplicationContext();
        this.cancelSignal = cancelSignal;
        this.pathResolver = pathResolver;
        this.listener = listener;
        this.downloadListener = downloadListener;

        // doInBackground does the disk and network work, and onLoaded hands the result back keyed
        // by the original URL, which is what the viewer matches pages on.
        taskCallback = new AsyncLoader.Callback<String, String, String, Void, Object>(){
            @Override
            public Object doInBackground(String localPath, String url, String logPb) {
                Object result = loadImage(localPath, url, logPb);
                return result;
            }

            @Override
            public void onLoaded(String localPath, String url, String logPb, Void arg, Object result) {
                deliverResult(url, result);
            }
        };

        taskExecutor = new AsyncLoader<String, String, String, Void, Object>(
                maxPoolSize, maxCacheSize, taskCallback);

        enabled = true;
    }

    /**
     * Ignored while disabled. A URL with no cache key is answered at once with a null result,
     * which the viewer treats as a failure.
     */
    public void load(String url, String logPb) {
        if (!enabled) return;
        String localPath  = UrlUtils.getCacheKey(url);
        if (localPath == null) {
           listener.onResult(url, null);
           return;
        }
        taskExecutor.loadData(localPath, url, logPb , null);
    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 80 and decodes those bytes as a purgeable
     * RGB_565 bitmap, which takes 2 bytes per pixel against 4 for ARGB_8888. The first bitmap is
     * recycled right after encoding. Any failure, including running out of memory, yields null.
     */
    Bitmap loadLocalBitmap(String filePath) {
        try {
            Bitmap bitmap = BitmapUtils.decodeFile(filePath, -1);

            if (bitmap == null) {
                return null;
            } else {

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                bitmap.recycle();
                byte[] byteArray = bytes.toByteArray();
                bytes.close();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
            }
        } catch (Exception e) {
            Logger.w("LargeImageLoader","loadLocal exception " + e);
            return null;
        } catch (Throwable e) {
            Logger.d("LargeImageLoader","loadLocal oom:" + e);
            return null;
        }
    }

    GifDrawable loadLocalGif(String filePath) {
        try {
            GifDrawable result = new GifDrawable(filePath);
            return result;
        } catch (Throwable e) {
            Logger.d("LargeImageLoader","loadLocalGif exception " + e);
            return null;
        }
    }

    /**
     * Returns null when the file is missing and the download fails, or when anything throws.
     */
    Object loadImage(String localPath, String url, String logPb) {
        try {

            String destFile = pathResolver.getImagePath(localPath);
            String destGifFile = pathResolver.getGifImagePath(localPath);
            boolean isFileExist = false;
            File fileTemp = new File(destFile);
            File fileGifTemp = new File(destFile);
            if(fileTemp.isFile() || fileGifTemp.isFile()) {
                isFileExist = true;
            }

            if(!isFileExist){
                String imageDir = pathResolver.getImageDir(localPath);
                String imageName = pathResolver.getImageName(localPath);
                String tempPath = pathResolver.getTempImagePath(localPath);

                // Downloads to a temporary path and reports progress to downloadListener; the
                // returned flag decides whether decoding is attempted.
                isFileExist = AppUtil.downloadImage(appContext, -1, url, logPb, imageDir, tempPath, imageName, downloadListener, cancelSignal);
            }

            if(isFileExist) {
                File file = new File(destFile);
                String finalPath = destFile;
                // Prefers the plain image path and falls back to the GIF path.
                if (!file.isFile()) {
                    file = new File(destGifFile);
                    finalPath = destGifFile;
                }
                // GIF detection reads the file itself, so the path the file was stored under does
                // not choose the decoder.
                if (file.isFile() && FileUtils.isGif(file)) {
                    return loadLocalGif(finalPath);
                } else {
                    return loadLocalBitmap(finalPath);
                }
            }
        } catch (Throwable e) {
            Logger.d("LargeImageLoader", "loadImage exception " + e);
        }
        return null;
    }

    /**
     * Drops results that finish after stop.
     */
    void deliverResult(String url, Object result) {
        if (!enabled || listener == null)return;
        listener.onResult(url, result);
    }

    public void resume() {
        enabled = true;
        taskExecutor.resume();
    }

    /**
     * Unlike stop, leaves enabled set, so new requests and finished results are still accepted.
     */
    public void pause() {
        taskExecutor.pause();
    }

    /**
     * Disabling first means any result that finishes during shutdown is dropped.
     */
    public void stop() {
        enabled = false;
        taskExecutor.stop();
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
    }

    boolean enabled;
    final LoadCallback listener;

    public static interface LoadCallback {
        public void onResult(String url, Object result);
    }
}

/*
 * Loads full-size images through an async loader and hands each finished bitmap to a listener by
 * key. load queues an ImageInfo under its key. loadImage looks for the image file on disk through
 * the path resolver and downloads it when neither stored path exists. It then decodes the file
 * through loadLocal into a compact RGB_565 bitmap. onLoaded passes that bitmap, or null on any
 * failure, to the listener while the loader is enabled.
 */
package com.ss.android.sdk.minusscreen.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResultCallback;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class LargeImageLoader {

    AsyncLoader.Callback<String, ImageInfo, Void, Void, Bitmap>
            loaderCallback;

    AsyncLoader<String, ImageInfo, Void, Void, Bitmap> loader;

    final ImageLoadListener listener;

    final Context context;

    final CancelSignal cancelSignal;

    final ImageDataHolder pathResolver;

    final ResultCallback<String> pendingKeys;

    boolean enabled;

    public LargeImageLoader(Context context, CancelSignal cancelSignal,
                            ImageDataHolder pathResolver, ResultCallback<String> pendingKeys,
                            ImageLoadListener listener) {
        // The default sizing passes 16 as maxQueue and 2 as maxWorkers.
        this(context, cancelSignal, pathResolver, pendingKeys, listener, 16, 2);
    }

    public LargeImageLoader(Context context, CancelSignal cancelSignal,
                            ImageDataHolder pathResolver, ResultCallback<String> pendingKeys,
                            ImageLoadListener listener, int maxQueue, int maxWorkers) {
        // Only the application context is kept, so the loader does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.cancelSignal = cancelSignal;
        this.pathResolver = pathResolver;
        this.listener = listener;
        this.pendingKeys = pendingKeys;

        this.loaderCallback = new AsyncLoader.Callback<String, ImageInfo, Void, Void, Bitmap>() {
            @Override
            public Bitmap doInBackground(String item, ImageInfo option, Void aVoid) {
                return loadImage(item, option);
            }

            @Override
            public void onLoaded(String item, ImageInfo option, Void aVoid,
                         Void aVoid2, Bitmap result) {
                LargeImageLoader.this.onLoaded(item, result);
            }
        };
        this.loader = new AsyncLoader<String, ImageInfo, Void, Void, Bitmap>(
                maxQueue, maxWorkers, this.loaderCallback);
        this.enabled = true;
    }

    public void load(ImageInfo imageInfo) {
        // A disabled loader drops the request without calling the listener.
        if (!enabled) {
            return;
        }
        String key = (imageInfo != null) ? imageInfo.mKey : null;
        // A missing info or key is reported at once with a null key and a null bitmap, without
        // going through the async loader.
        if (key == null) {
            listener.onBitmap(key, null);
            return;
        }
        loader.loadData(key, imageInfo, null, null);
    }

    Bitmap loadLocal(String path) {
        try {
            Bitmap bitmap = BitmapUtils.decodeBitmap(path, -1);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The decoded bitmap is re-encoded as JPEG at quality 80 and the original is recycled,
            // so only the compressed bytes remain before the final decode.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            bitmap.recycle();
            byte[] data = output.toByteArray();
            output.close();
            output = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha: a 1000 by 1000 image
            // needs about 2 MB rather than 4 MB.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory
                    .decodeByteArray(data, 0, data.length, opts);
            return bitmap;
        } catch (Exception e) {
            Logger.w("LargeImageLoader2", "loadLocal exception " + e);
        } catch (Throwable t) {
            Logger.d("LargeImageLoader2", "loadLocal oom:" + t);
        }
        return null;
    }

    Bitmap loadImage(String key, ImageInfo imageInfo) {
        try {
            boolean ready;
            String localPath = this.pathResolver.getPath(key);
            String altPath = this.pathResolver.getAltPath(key);

            // A file at either the main or the alternate stored path counts as already on disk.
            ready = new File(localPath).isFile() || new File(altPath).isFile();
            if (!ready) {
                // Without image info there is no URL to download from, so a missing file ends the
                // load with null.
                if (imageInfo == null) {
                    return null;
                }
                String tempPath = this.pathResolver.getTempPath(key);
                String downloadPath = this.pathResolver.getDownloadPath(key);
                String previewPath = this.pathResolver.getPreviewPath(key);
                // The download helper gets the resolver's temp, preview and download paths along
                // with the pending keys and the cancel signal, and its boolean result decides
                // whether decoding goes ahead.
                ready = AppUtil.downloadImage(this.context, -1, imageInfo.mUri,
                        imageInfo.mUrlList, tempPath, previewPath, downloadPath, this.pendingKeys,
                        this.cancelSignal);
            }
            if (!ready) {
                return null;
            }
            // The main path is preferred; otherwise the alternate path is decoded.
            String path = new File(localPath).isFile() ? localPath : altPath;
            Bitmap bitmap = loadLocal(path);
            if (bitmap != null && imageInfo != null) {
                // mDownloaded is set only when a bitmap was actually decoded.
                imageInfo.mDownloaded = true;
            }
            return bitmap;
        } catch (Throwable e) {
            Logger.d("LargeImageLoader2", "loadImage exception " + e);
            return null;
        }
    }

    void onLoaded(String key, Bitmap bitmap) {
        // Results that arrive while the loader is disabled are dropped.
        if (!enabled) {
            return;
        }
        listener.onBitmap(key, bitmap);
    }

    public interface ImageLoadListener {
        void onBitmap(String key, Bitmap bitmap);
    }
}

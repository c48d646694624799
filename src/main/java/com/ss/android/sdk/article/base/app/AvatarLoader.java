/*
 * Loads avatar bitmaps into ImageViews. A memory cache is checked first; otherwise an AsyncLoader
 * runs loadAvatar in the background, which uses the file cache or downloads into it, decodes to
 * the given size and applies an optional transform. Each view's tag holds the key it waits for, so
 * onLoaded paints only views whose tag still matches and then clears it, and a reused view never
 * shows an old image. resume, pause and stop forward to the loader, and after stop all results are
 * dropped.
 */
package com.ss.android.sdk.article.base.app;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ss.android.common.cache.LruCache;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class AvatarLoader {

    public static interface LoadListener {
        public void onLoaded(String key, ImageInfo info, Collection<ImageView> img, Bitmap bmp);
    }

    public static interface BitmapTransformer {
        public Bitmap transform(Bitmap bmp);
    }

    /**
     * Returns the bitmap unchanged when the radius is 0 or less; otherwise the circle flag picks a
     * circular or rounded-corner crop.
     */
    public static class RoundedTransformer implements BitmapTransformer {

        private final int radius;
        private final boolean circle;

        public RoundedTransformer(int radius, boolean circle) {
            this.radius = radius;
            this.circle = circle;
        }

        @Override
        public Bitmap transform(Bitmap bmp) {
            if (radius <= 0) {
                return bmp;
            }
            if (circle) {
                bmp = ImageDataHolder.getCircleBitmap(bmp, radius);
            } else {
                bmp = ImageDataHolder.getRoundedBitmap(bmp, radius);
            }
            return bmp;
        }

    }

    private final ImageDataHolder fileCache;
    private final CancelSignal releaser;
    private final int size;
    private final BitmapTransformer transformer;
    protected AsyncLoader.Callback<String, ImageInfo, Void, ImageView, Bitmap> loaderCallback;
    protected AsyncLoader<String, ImageInfo, Void, ImageView, Bitmap> loader;
    LoadListener listener;
    protected LruCache<String, Bitmap> memoryCache;
    private final boolean useBackground;

    private Drawable placeholderDrawable;
    private final int placeholderResId;
    /**
     * Background taken from the most recent view passed to loadImageInternal; it is shared across
     * all views and used as the last placeholder fallback.
     */
    private Drawable previousBackground;

    /**
     * Written by setAllowDownload and read on the loader's background path; when false, only files
     * already on disk are decoded.
     */
    volatile boolean allowDownload;
    boolean resumed;
    /**
     * Cleared by stop; while false, onLoaded drops every result.
     */
    boolean active;

    public AvatarLoader(int placeholderResId, CancelSignal releaser, ImageDataHolder fileCache,
                        int size, boolean useBackground, int transformRadius, boolean transformCircle) {
        this(placeholderResId, releaser, fileCache, size, useBackground,
                new RoundedTransformer(transformRadius, transformCircle));
    }

    public AvatarLoader(int placeholderResId, CancelSignal releaser, ImageDataHolder fileCache,
                        int size, boolean useBackground, BitmapTransformer transformer) {
        // 16 and 2 are the maxSize and maxWork defaults passed to the loader.
        this(placeholderResId, releaser, fileCache, size, useBackground, transformer, 16, 2);
    }

    public AvatarLoader(int placeholderResId, CancelSignal releaser, ImageDataHolder fileCache,
                        int size, boolean useBackground, BitmapTransformer transformer,
                        int maxSize, int maxWork) {
        this.placeholderResId = placeholderResId;
        this.size = size;
        this.releaser = releaser;
        this.fileCache = fileCache;
        this.useBackground = useBackground;
        this.transformer = transformer;
        memoryCache = new LruCache<String, Bitmap>(32);
        loaderCallback = new AsyncLoader.Callback<String, ImageInfo, Void, ImageView, Bitmap>() {
            @Override
            public Bitmap doInBackground(String key, ImageInfo info, Void from) {
                return loadAvatar(key, info);
            }

            @Override
            public void onLoaded(final String key, final ImageInfo info, final Void from,
                          final ImageView view, final Bitmap bmp) {
                // Wraps the single requesting view so loader results go through the
                // collection-based onLoaded.
                AvatarLoader.this.onLoaded(key, info, Collections.singletonList(view), bmp);
            }
        };
        loader = new AsyncLoader<String, ImageInfo, Void, ImageView, Bitmap>(
                maxSize, maxWork, loaderCallback);
        allowDownload = true;
        active = true;
        resumed = true;
    }

    public void setAllowDownload(boolean allow) {
        allowDownload = allow;
    }

    /**
     * Priority order: a positive resource id, then the placeholder drawable, then the saved
     * background. The last one is always set as the background, whatever useBackground says.
     */
    void showPlaceholder(final ImageView view) {
        if (placeholderResId > 0) {
            if (useBackground) {
                view.setBackgroundResource(placeholderResId);
            } else {
                view.setImageResource(placeholderResId);
            }
        } else if (placeholderDrawable != null) {
            if (useBackground) {
                ToastUtils.setBackgroundDrawable(view, placeholderDrawable);
            } else {
                view.setImageDrawable(placeholderDrawable);
            }
        } else if (previousBackground != null) {
            view.setBackgroundDrawable(previousBackground);
        }
    }

    /**
     * Cancels the pending load under the tag's key before clearing the tag, so a late result
     * cannot match and paint this view.
     */
    public void clearImage(ImageView view) {
        if (view != null) {
            if (hasValidTag(view)) {
                String key = (String)view.getTag();
                loader.cancel(key, view);
            }
            view.setTag(null);

            if (useBackground) {
                ToastUtils.setBackgroundDrawable(view, (Drawable) null);
            } else {
                view.setImageDrawable(null);
            }
        }
    }

    public void loadImage(ImageView view, String netUri) {
        loadImage(view, netUri, false);
    }

    public void loadImage(ImageView view, String netUri, boolean noMemoryCache) {
        loadImageInternal(view, new ImageInfo(netUri, null), noMemoryCache);
    }
    
    public void loadImage(ImageView view, ImageInfo info) {
        loadImageInternal(view, info, false);
    }

    /**
     * Tagging first records which key the view now waits for; an older request for the same view
     * then fails the tag check in onLoaded.
     */
    private void loadImageInternal(ImageView view, ImageInfo info, boolean noMemoryCache) {
        if (view == null) {
            return;
        }

        String key = info != null ? info.mKey : null;

        previousBackground = view.getBackground();
        view.setTag(key);// passed key used as id of loading task

        // A null info or key leaves the tag null and shows only the placeholder.
        if (key == null) {
            showPlaceholder(view);
            return;
        }

        Bitmap bmp = memoryCache.get(key);
        // noMemoryCache forces a reload even on a hit; the new bitmap then replaces the cached one
        // in onLoaded.
        if (bmp != null && !noMemoryCache) {
            if (useBackground) {
                ToastUtils.setBackgroundDrawable(view, new BitmapDrawable(view.getResources(), bmp));
            } else {
                view.setImageBitmap(bmp);
                view.setBackgroundDrawable(null);
            }
            ArrayList<ImageView> views = new ArrayList<ImageView>();
            views.add(view);
            if (listener != null) {
                // A cache hit calls the listener directly, bypassing onLoaded, so the active flag
                // is not checked on this path.
                listener.onLoaded(key, info, views, bmp);
            }
            // The view is already filled, so no key is left pending for it.
            view.setTag(null);
        } else {
            showPlaceholder(view);
            loader.loadData(key, info, null, view);
        }
    }

    /**
     * Succeeds if a file already exists at the file path or the cache path, or, when downloads are
     * allowed, if the download succeeds; it then decodes at size by size and applies the
     * transformer. Any exception or failed decode gives null.
     */
    Bitmap loadAvatar(String key, ImageInfo info) {
        try {
            String filePath = fileCache.getFilePath(key);
            String cachePath = fileCache.getCachePath(key);
            File file = new File(filePath);
            File cacheFile = new File(cachePath);
            boolean success = file.isFile() || cacheFile.isFile();

            // not cached, try to download
            if (!success && allowDownload) {
                String tempFilePath = fileCache.getTempFilePath(key);
                String tempFileName = fileCache.getTempFileName(key);
                String cacheName = fileCache.getCacheName(key);
                success = AppUtil.downloadImage(null, 1024 * 500,
                    info.mUri, info.mUrlList, tempFilePath, cacheName, tempFileName, null, releaser);
            }

            if (success) {
                // Falls back to the cache path when nothing is at filePath.
                if (!new File(filePath).isFile()) {
                    filePath = cachePath;
                }
                Bitmap bmp = BitmapUtils.decodeBitmap(filePath, size, size);
                if (bmp == null) {
                    return null;
                }
                return transformer == null ? bmp : transformer.transform(bmp);
            }
        } catch (Exception e) {
            Logger.d("AvatarLoader", "loadAvatar exception "+e);
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * The listener sees every result, including a null bitmap. Only non-null results are cached
     * and painted, and only while active.
     */
    void onLoaded(String key, ImageInfo info, Collection<ImageView> views, Bitmap bmp) {
        if (!active) {
            return;
        }

        if (listener != null) {
            listener.onLoaded(key, info, views, bmp);
        }

        if (key == null || views == null || bmp == null) {
            return;
        }

        if (bmp != null) {
            memoryCache.put(key, bmp);
        }

        // A view whose tag now names another key keeps its new placeholder.
        for (ImageView view: views) {
            if (key.equals(view.getTag())) {
                if (useBackground) {
                    view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bmp));
                } else {
                    view.setImageBitmap(bmp);
                    if (bmp != null) {
                        view.setBackgroundDrawable(null);
                    }
                }
                view.setTag(null);// release
            }
        }
    }

    /**
     * True only for a non-empty String tag, which marks a view that is still waiting for a load.
     */
    public static boolean hasValidTag(ImageView view) {
        if (view == null) {
            return false;
        }
        Object tag = view.getTag();
        if (tag instanceof String) {
            String key = (String) tag;
            return !StringUtils.isEmpty(key);
        }
        return false;
    }

    /**
     * Also revives a loader after stop, because it sets active again.
     */
    public void resume() {
        active = true;
        resumed = true;
        loader.resume();
    }

    public void pause() {
        resumed = false;
        loader.pause();
        // shrink the memory cache while paused
        memoryCache.trimToSize(8);
    }

    /**
     * Unlike pause, this clears active so late results are dropped, and cancels the releaser that
     * every download in loadAvatar receives.
     */
    public void stop() {
        active = false;
        loader.stop();
        if (releaser != null) {
            releaser.cancel();
        }
    }

}

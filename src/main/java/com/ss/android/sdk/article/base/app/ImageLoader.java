/*
 * Loads images into ImageViews, keyed by the mKey of an ImageInfo, through an AsyncLoader that
 * runs loadImage in the background and hands each result to deliverResult. bindImage first checks
 * lruCache and the optional memoryCache. On a miss it shows a pooled placeholder and queues a
 * load. loadImage finds the file at one of the two paths from pathResolver, downloading it when
 * the network policy allows, then decodes, crops and re-encodes it. A view's tag holds the key it
 * is waiting for, and a result is applied only if the tag still matches, so a view rebound to
 * another key ignores stale loads. pendingViews holds views awaiting a result, and main-thread
 * progress messages use it to set placeholder levels.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.ss.android.common.cache.Cache;
import com.ss.android.common.cache.LruCache;
import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResultCallback;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Handle image loading from network, create thumb images and add to image cache.
 */
public class ImageLoader implements WeakHandler.HandlerCallback {
    /** 最大宽度 */
    protected final int maxWidth;
    final int maxHeight;
    /**
     * Selects the decodeBitmap branch; the constructor requires maxWidth to be positive when true,
     * and maxHeight to be positive when false.
     */
    final boolean fitWidth;

    /**
     * A value of zero or less turns off placeholders, the recycled-drawable pool and download
     * progress callbacks.
     */
    final int placeholderResId;

    /**
     * Bound to the main looper, so progress posted from download threads is handled in handleMsg
     * on the UI thread.
     */
    final WeakHandler handler;
    final Context context;
    /**
     * Maps an image key to the primary and internal file paths, directories and file name that
     * loadImage reads and downloads into.
     */
    final ImageDataHolder pathResolver;
    final CancelSignal cancelSignal;
    AsyncLoader<String, ImageInfo, Boolean, ImageView, LoadResult> loader;
    final Resources resources;

    /** 回收的占位Drawable */
    final LinkedList<WrappedLevelDrawable> recycledDrawables = new LinkedList<WrappedLevelDrawable>();
    /** 使用中的View */
    final WeakHashMap<ImageView, Object> pendingViews = new WeakHashMap<ImageView, Object>();

    static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    /**是否是可用的*/
    boolean enabled;
    /**是否是有效的*/
    boolean active;

    /**
     * Only used as the value stored in pendingViews; the WeakHashMap works as a weak set, so views
     * awaiting a load can still be garbage collected.
     */
    final Object lock = new Object();
    /**图片加载策略*/
    LoadImagePolicy loadPolicy;
    /** 内存缓存 */
    Cache<String, Bitmap> memoryCache = null;

    /**
     * First cache checked by bindImage and filled by deliverResult; memoryCache is an optional
     * second cache that is checked and filled after it.
     */
    LruCache<String, Bitmap> lruCache;
    /**代理器的回调*/
    AsyncLoader.Callback<String, ImageInfo, Boolean, ImageView, LoadResult> loaderCallback;

    /**
     * Downloader progress listener.
     */
    final ResultCallback<String> progressListener = new ResultCallback<String>() {
        @Override
        public void postProgress(int progress, String url) {
            // Downloads started without a key can't be matched to any view's tag, so they are
            // dropped.
            if (url == null)
                return;

            // 100: 图片下载进度消息
            Message msg = handler.obtainMessage(100);
            // handleMsg reads the progress from arg1 and the key from obj, and matches obj against
            // view tags.
            msg.arg1 = progress;
            msg.obj = url;
            handler.sendMessage(msg);
        }
    };

    public ImageLoader(Context context, CancelSignal cancelSignal, int cacheSize,
            int networkThreadCount, int localThreadCount,
            ImageDataHolder pathResolver, int maxWidth, int maxHeight) {
        // Defaults to no placeholder (0) and width fitting (true).
        this(context, cancelSignal, cacheSize, networkThreadCount, localThreadCount, pathResolver, maxWidth,
                maxHeight, 0, true);
    }

    public ImageLoader(Context context, CancelSignal cancelSignal, int cacheSize,
            int networkThreadCount, int localThreadCount,
            ImageDataHolder pathResolver, int maxWidth, int maxHeight, int placeholderResId) {
        this(context, cancelSignal, cacheSize, networkThreadCount, localThreadCount, pathResolver, maxWidth,
                maxHeight, placeholderResId, true);
    }

    public ImageLoader(Context context, CancelSignal cancelSignal, int cacheSize,
            int networkThreadCount, int localThreadCount,
            ImageDataHolder pathResolver, int maxWidth,
            int maxHeight, int placeholderResId, boolean fitWidth) {
        // Sends messages with a weak reference back to this loader through the HandlerCallback
        // interface.
        handler = new WeakHandler(Looper.getMainLooper(), this);

        // Reassigns the parameter to the application context before it is stored, so the loader
        // does not keep the caller's context (such as an Activity) reachable.
        context = context.getApplicationContext();

        resources = context.getResources();
        this.context = context;

        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.cancelSignal = cancelSignal;
        this.pathResolver = pathResolver;
        loadPolicy = LoadImagePolicy.ALWAYS;
        this.placeholderResId = placeholderResId;
        this.fitWidth = fitWidth;
        // With fitWidth=true and maxWidth=0 this throws; with fitWidth=false only maxHeight is
        // checked, so maxWidth may be 0, which decodeBitmap treats as no width crop.
        if (fitWidth && maxWidth <= 0) {
            throw new IllegalArgumentException("fitWidth but maxWidth is not positive");
        } else if (!fitWidth && maxHeight <= 0) {
            throw new IllegalArgumentException("fitHeight but maxHeight is not positive");
        }

        lruCache = new LruCache<String, Bitmap>(cacheSize);

        // The third type argument is the Boolean flag passed to loadData; it reaches loadImage as
        // preferDisk.
        loaderCallback = new AsyncLoader.Callback<String, ImageInfo, Boolean, ImageView, LoadResult>() {
            @Override
            public LoadResult doInBackground(String url, ImageInfo info, Boolean preferDisk) {
                return loadImage(url, info, preferDisk);
            }

            @Override
            public void onLoaded(String url, ImageInfo info, Boolean preferDisk,
                    ImageView view,
                    LoadResult result) {
                // AsyncLoader delivers one view per callback, so it is wrapped to match
                // deliverResult's collection parameter.
                deliverResult(url, info, Collections.singletonList(view), result);
            }
        };

        // The two thread counts are passed unchanged to AsyncLoader.
        loader = new AsyncLoader<String, ImageInfo, Boolean, ImageView, LoadResult>(networkThreadCount,
                localThreadCount, loaderCallback);

        enabled = true;
        active = true;
    }

    public void setLoadPolicy(LoadImagePolicy loadPolicy) {
        // Null falls back to ALWAYS, which lets loadImage download on any connected network.
        if (loadPolicy == null)
            loadPolicy = LoadImagePolicy.ALWAYS;

        this.loadPolicy = loadPolicy;
    }

    /**
     * Cancels the pending load of the url stored as the view's tag.
     */
    public void cancelRequest(ImageView imageView) {
        if (null == imageView)
            return;

        final Object processingTag = imageView.getTag();
        final String url;
        // Only String tags are treated as keys, because bindImage and displayImage store the key
        // itself as the tag.
        if (processingTag instanceof String)
            url = (String) processingTag;
        else
            url = null;

        if (url != null) {
            loader.cancel(url, imageView);
        }
    }

    public void displayImage(ImageView view, ImageInfo info,
            boolean preferDisk) {
        if (!enabled)
            return;

        if (view == null)
            return;

        // Detaches the view from any earlier load and returns its placeholder to the pool before
        // the view is reused.
        releaseView(view);

        String key = info == null ? null : info.mKey;

        // With no key nothing can be loaded, so the GIF hook is called at once with a null key and
        // a null path.
        if (key == null) {
            onGifReady(key, view, null);
            return;
        }

        // The tag is set only when preferDisk is true; deliverResult applies a result to a view
        // only when the tag equals the key.
        if (preferDisk)
            view.setTag(key);

        // Registers the view so progress messages can reach it while the load runs.
        pendingViews.put(view, lock);
        // Always passes true as the flag, whatever value preferDisk has.
        loader.loadData(key, info, true, view);

    }

    /**
     * 该方法用于绑定一张图片
     *
     * @param view      图片View
     * @param info      图片信息
     * @param preferNet 是否倾向于网络
     */
    public void bindImage(ImageView view, ImageInfo info,
            boolean preferNet) {
        if (!enabled)
            return;

        if (view == null)
            return;

        // Releasing first means a placeholder left from an earlier bind goes back into
        // recycledDrawables.
        releaseView(view);

        String key = info == null ? null : info.mKey;//图片key
        if (info != null && Logger.debug()) {
            Logger.d("ExampleWidgetManager", "bindImage key = " + key);
        }

        // Set even when key is null, which clears any older key so late results for it are
        // ignored.
        view.setTag(key);//图片key作为tag

        // The background level tracks state: 0 while loading, 1 for no key or a failed load, 2
        // once a bitmap is shown.
        Drawable background = view.getBackground();

        if (key == null) {
            //设置背景图片的状态
            if (background != null)
                background.setLevel(1);

            return;
        }

        // A cache hit is shown at once and never reaches the loader or pendingViews.
        Bitmap bitmap = lruCache.get(key);
        if (bitmap == null && memoryCache != null)
            bitmap = memoryCache.get(key);

        if (bitmap != null) {//查询缓存
            view.setImageBitmap(bitmap);
            if (background != null)
                background.setLevel(2);
        } else {
            //图片加载的占位图
            if (background != null)
                background.setLevel(0);


            if (this.placeholderResId > 0) {
                Drawable drawable = null;
                WrappedLevelDrawable wrappedDrawable = null;

                // Reuses the most recently released placeholder; a new one is built only when the
                // pool is empty.
                if (!recycledDrawables.isEmpty()) {
                    wrappedDrawable = recycledDrawables.removeLast();
                }
                //加载占位图片
                if (null == wrappedDrawable) {
                    drawable = resources.getDrawable(placeholderResId);
                    wrappedDrawable = new WrappedLevelDrawable(drawable);
                }

                view.setImageDrawable(wrappedDrawable);
                // Level 0 hides the wrapped placeholder, because WrappedLevelDrawable draws only
                // at levels above 0, until progress raises it.
                wrappedDrawable.setLevel(0);
            }
            //进行图片加载--占坑
            pendingViews.put(view, lock);
            //进行图片代理加载
            loader.loadData(key, info, preferNet, view);
        }
    }

    /**
     * 移除view
     *
     * @param view
     */
    public void releaseView(ImageView view) {
        if (null == view)
            return;

        // Any result that arrives later is still applied if the tag matches, since deliverResult
        // checks tags and not this map.
        pendingViews.remove(view);

        // Without a placeholder resource the view never holds a pooled drawable, so there is
        // nothing to recycle.
        if (placeholderResId <= 0)//无占位图
            return;

        Drawable drawable = view.getDrawable();//获取占位图

        // Only wrapped placeholders are pooled; a real bitmap or any other drawable stays on the
        // view.
        if (drawable instanceof WrappedLevelDrawable) {//回收
            WrappedLevelDrawable wrappedDrawable = (WrappedLevelDrawable) drawable;
            recycledDrawables.add(wrappedDrawable);
            // Clears the view so the same pooled drawable is never attached to two views at once.
            view.setImageDrawable(null);//取消显示
        }
    }

    /**
     * 处理消息
     *
     * @param inputMsg
     */
    @Override
    public void handleMsg(Message inputMsg) {
        // After release() nothing is updated until resume() sets enabled again.
        if (false == enabled)
            return;

        switch (inputMsg.what) {
            case 100: {
                final String url;
                if (inputMsg.obj instanceof String)
                    url = (String) inputMsg.obj;
                else
                    url = null;

                if (StringUtils.isEmpty(url))
                    return;

                int progress = inputMsg.arg1;
                // Progress is clamped to 0..99, so a placeholder is never set to full level by
                // progress alone; for example, 150 becomes 99.
                if (progress < 0)
                    progress = 0;
                if (progress > 99)
                    progress = 99;

                // Drawable levels run from 0 to 10000, so progress 45 becomes level 4500.
                int level = progress * 100;

                ImageView view;
                Drawable drawable;
                Object tag;

                // Every pending view gets the onProgress hook, but only views whose tag equals the
                // key get their placeholder level changed.
                Set<ImageView> viewSet = pendingViews.keySet();

                for (Iterator<ImageView> iter = viewSet.iterator(); iter.hasNext(); ) {
                    view = iter.next();

                    if (null == view)
                        continue;

                    // Called before the tag check, so subclasses see progress for every pending
                    // view and must compare url themselves.
                    onProgress(view, url, progress);

                    tag = view.getTag();

                    if (url.equals(tag)) {
                        drawable = view.getDrawable();

                        if (drawable instanceof WrappedLevelDrawable)
                            drawable.setLevel(level);
                    }
                }
                break;
            }
        }
    }

    /**
     * Loads the image from the local file, downloading it first when allowed.
     * Returns the file path for GIF or video, a decoded bitmap otherwise, or null.
     */
    LoadResult loadImage(String url, ImageInfo info, boolean preferDisk) {
        try {
            // Two candidate locations; the image counts as present if either one holds a file.
            String imageTypeForFolder = pathResolver.getImagePath(url);
            String fileName = pathResolver.getInternalImagePath(url);

            File imageFile = new File(imageTypeForFolder);
            File gifFile = new File(fileName);
            boolean resident = imageFile.isFile() || gifFile.isFile();

            boolean useNetwork = false;

            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
            // A download needs a connection and one of: preferDisk true, Wi-Fi, or the ALWAYS
            // policy. For example, on mobile data with preferDisk false and a non-ALWAYS policy,
            // nothing is downloaded and null is returned.
            if (!resident && (preferDisk || networkType == NetworkUtils.NetworkType.WIFI || loadPolicy == LoadImagePolicy.ALWAYS) && networkType != NetworkUtils.NetworkType.NONE) {//根据策略对图片加载的网络进行限制
                useNetwork = true;
            }

            //文件不存在，网络可用，进行文件下载
            if (!resident && useNetwork) {
                //文件下载保存目录
                String imageDir = pathResolver.getImageDir(url);
                //备用下载保存目录
                String internalDir = pathResolver.getInternalImageDir(url);
                //图片文件名
                String imageName = pathResolver.getImageName(url);
                //下载状态回调
                ResultCallback<String> callback = null;
                //有占位图时才回调下载进度
                if (this.placeholderResId > 0)
                    callback = progressListener;

                //文件下载
                resident = AppUtil.downloadImage(context, -1,
                        info.mUri,
                        info.mUrlList,
                        imageDir, internalDir,
                        imageName, callback, url, cancelSignal);
            }

            if (!resident)//没有下载
                return null;


            //文件进行判定
            File file = new File(imageTypeForFolder);
            // Prefers the primary path and falls back to the internal path if the primary holds no
            // file.
            if (!file.isFile()) {
                imageTypeForFolder = fileName;
                file = new File(imageTypeForFolder);
            }

            if (!file.isFile())
                return null;
            // Both hooks return false here, so this base class always decodes a bitmap; subclasses
            // that enable them get the file path instead.
            if (isGifEnabled() && info.mIsGif)//GIF文件
                return new LoadResult(imageTypeForFolder);
            else if (isVideoEnabled() && info.mIsVideo)
                return new LoadResult(imageTypeForFolder);

            // Uses the constructor's limits; a decode failure makes bitmap null, which the catch
            // below turns into a null result.
            Bitmap bitmap = decodeBitmap(fitWidth, maxWidth, maxHeight, imageTypeForFolder);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 80 and recycles the decoded bitmap, so only the
            // compressed bytes stay alive.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);//图片压缩
            bitmap.recycle();
            byte[] bitmapData = baos.toByteArray();
            baos.close();

            Bitmap b = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // RGB_565 uses 2 bytes per pixel with no alpha, half of ARGB_8888, which lowers what
            // each cached bitmap costs.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            b = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

            return new LoadResult(b);
        } catch (Throwable e) {
            // Any failure, including out-of-memory errors, is logged and reported as null, which
            // deliverResult treats as a failed load.
            Logger.d("ImageLoader", "loadImage exception " + e);
            return null;
        }
    }

    /**
     * Scale and crop or shrink a bitmap.
     *
     * @param fitWidth   Return a bitmap of fixed width (scale to fit, crop to fill).
     * @param fitSize    Width of returned bitmap.
     * @param maxPixel   Max height of returned bitmap.
     * @param imagePath  Image path.
     * @return the decoded bitmap, or null if decoding fails.
     */
    public Bitmap decodeBitmap(boolean fitWidth, int fitSize, int maxPixel, String imagePath) {
        Bitmap bitmap = null;
        try {
            // In width mode, maxPixel caps the height; when maxPixel is 0 or less the image is
            // only decoded to fit the width.
            if (fitWidth) {
                if (maxPixel <= 0) {
                    return BitmapUtils.decodeFitWidth(fitSize, imagePath);
                } else {
                    bitmap = BitmapUtils.decodeWithWidth(imagePath, fitSize);
                    if (bitmap == null) {
                        return null;
                    }
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    // need to crop the image
                    int scaledHeight = (int)((1.0f * fitSize * height) / width);
                    // Worked example: fitSize=400, maxPixel=300, decoded 800x1600 gives
                    // scaledHeight 800 > 300, so the crop height is 800*300/400=600 and the top
                    // 800x600 region is kept, a 4:3 ratio like 400:300.
                    if (scaledHeight > maxPixel) {
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, (int)((1.0f * width * maxPixel) / fitSize));
                    }
                    return bitmap;
                }
            } else {
                // Height mode decodes within 1000 by maxPixel; fitSize 0 or less skips the width
                // crop.
                bitmap = BitmapUtils.decodeBounded(imagePath, 1000, maxPixel);
                if (fitSize <= 0 || bitmap == null) {
                    return bitmap;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                int scaledWidth = (int)((1.0f * maxPixel * width) / height);

                // Worked example: maxPixel=300, fitSize=400, decoded 1000x500 gives scaledWidth
                // 600 > 400, so cropWidth is 500*400/300=666 and the crop starts at
                // x=(1000-666)/2=167, keeping the centered 666x500 region.
                if (scaledWidth > fitSize) {
                    int cropWidth = (int)((1.0f * height * fitSize) / maxPixel);
                    bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, 0, cropWidth, height);
                }
                return bitmap;
            }
        } catch (Exception e) {
            // A failure after decoding returns the uncropped bitmap; a failure before it returns
            // null.
            return bitmap;
        }
    }

    /**
     * Hook for subclasses, called on the UI path for each matching view after a non-GIF, non-video
     * result is applied.
     */
    protected void onLoadFinished(String url, ImageView view, boolean succeed) {
    }

    /**
     * Both flags switch loadImage and deliverResult from decoding a bitmap to passing the file
     * path to onGifReady or onVideoReady.
     */
    protected boolean isGifEnabled() {
        return false;
    }

    protected boolean isVideoEnabled() {
        return false;
    }

    protected void onGifReady(String url, ImageView view, String filePath) {
    }

    protected void onVideoReady(String url, ImageView view, String filePath) {

    }

    /**
     * Called for every pending view on each progress message, with progress already clamped to
     * 0..99.
     */
    protected void onProgress(ImageView view, String url, int progress) {
    }

    /**
     * Caches a non-null bitmap under url, then updates only the views whose tag still equals url;
     * other views have been rebound and are skipped.
     */
    void deliverResult(String url, ImageInfo info, Collection<ImageView> views, LoadResult result) {
        if (!enabled)
            return;
        if (url == null || views == null)
            return;

        Bitmap bitmap = null;
        String path = null;
        boolean gifEnabled = isGifEnabled();
        boolean videoEnabled = isVideoEnabled();
        // The GIF check comes before the video check, so an entry marked as both goes to
        // onGifReady.
        boolean isGif = gifEnabled && info.mIsGif;
        boolean isVideo = videoEnabled && info.mIsVideo;

        if (result != null) {
            bitmap = result.bitmap;
            path = result.path;
        }

        if (bitmap != null) {
            if (Logger.debug()) {
                Logger.d("ExampleWidgetManager", "put bitmap key = " + url);
            }
            // Cached even when no view still wants it, so a later bindImage with this key finds it
            // without loading.
            lruCache.put(url, bitmap);
            if (memoryCache != null)
                memoryCache.put(url, bitmap);
        }

        Drawable background;
        Object tag;

        for (ImageView imageView : views) {

            tag = imageView.getTag();

            if (url.equals(tag)) {
                if (isGif) {
                    onGifReady(url, imageView, path);
                } else if (isVideo) {
                    onVideoReady(url, imageView, path);
                } else {
                    background = imageView.getBackground();

                    // Returns the placeholder to the pool before it is replaced by the bitmap or
                    // cleared.
                    releaseView(imageView);

                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        if (background != null)
                            background.setLevel(2);
                    } else {
                        // A null result or a bitmap that failed to decode leaves the view empty,
                        // with the background at its failed level.
                        imageView.setImageDrawable(null);
                        if (background != null)
                            background.setLevel(1);
                    }

                    onLoadFinished(url, imageView, bitmap != null);
                    // GIF and video views are not removed here and stay in pendingViews until they
                    // are released or rebound.
                    pendingViews.remove(imageView);
                }
            }
        }

        if (isGif) {
            return;
        }
    }

    public void resume() {
        enabled = true;
        active = true;
        // Sets enabled again, so this also undoes release().
        loader.resume();
    }

    public void pause() {
        active = false;
        loader.pause();
        // Shrinks the cache to 8 while paused; bitmaps dropped here must be loaded again after
        // resume.
        lruCache.trimToSize(8);
    }

    /**
     * After this, binding, progress messages and results are ignored until resume(); the cancel
     * signal stops downloads that were passed it.
     */
    public void release() {
        enabled = false;
        pendingViews.clear();
        loader.stop();
        lruCache.clear();
        if (cancelSignal != null)
            cancelSignal.cancel();
    }

    /**
     * Placeholder wrapper whose level comes from download progress; it draws the inner drawable
     * only at levels above 0 and keeps its intrinsic size, centered, instead of stretching to the
     * view.
     */
    private static class WrappedLevelDrawable extends Drawable {
        final Drawable drawable;

        public WrappedLevelDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void draw(Canvas canvas) {
            if (null == drawable)
                return;

            // At level 0 the placeholder is invisible, so it shows only once progress has been
            // reported.
            if (drawable.getLevel() > 0)
                drawable.draw(canvas);
        }

        @Override
        public int getIntrinsicHeight() {
            return drawable != null ? drawable.getIntrinsicHeight() : 0;
        }

        @Override
        public int getIntrinsicWidth() {
            return drawable != null ? drawable.getIntrinsicWidth() : 0;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected boolean onLevelChange(int level) {
            if (null == drawable)
                return false;

            // Forwards the level so the inner drawable can show progress, and invalidates so the
            // view redraws.
            drawable.setLevel(level);
            invalidateSelf();
            return true;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            if (null == drawable)
                return;

            int iw = drawable.getIntrinsicWidth();
            int ih = drawable.getIntrinsicHeight();

            int w = bounds.width();
            int h = bounds.height();

            // Centers the inner drawable at its intrinsic size; for example, a 40x40 drawable in
            // 100x60 bounds at (0,0) gets bounds (30,10,70,50). Empty bounds or unknown sizes
            // leave its bounds unchanged.
            if (w > 0 && h > 0 && iw > 0 && ih > 0) {
                int left = bounds.left + (w - iw) / 2;
                int top = bounds.top + (h - ih) / 2;

                drawable.setBounds(left, top, left + iw, top + ih);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }
    }

    /**
     * Holds either a decoded bitmap or a file path for GIF or video; deliverResult reads the
     * bitmap and path fields.
     */
    private static class LoadResult {
        public final boolean hasBitmap;
        public final Bitmap bitmap;
        public final String path;

        /**
         * The bitmap may be null if decoding failed; deliverResult then treats the load as failed.
         */
        public LoadResult(final Bitmap bitmap) {
            hasBitmap = true;
            this.bitmap = bitmap;
            this.path = null;
        }

        public LoadResult(final String path) {
            hasBitmap = false;
            this.bitmap = null;
            this.path = path;
        }
    }
}

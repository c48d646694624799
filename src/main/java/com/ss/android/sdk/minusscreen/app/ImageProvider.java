/*
 * Serves cached article images as read-only files through a ContentProvider. resolveImageFile
 * decodes an image descriptor packed into the URI path and looks for the requested origin or thumb
 * image in two cache locations. For getimage URIs that miss the cache, it queues a download on a
 * shared AsyncLoader and returns null. The loader's ImageFetcher downloads into the cache and then
 * tells every registered ImageLoadListener the result, so callers retry the URI after a success.
 * The listener list, loader and inflate buffer are static and shared by all callers.
 */
package com.ss.android.sdk.minusscreen.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.ErrorReporter;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlUtils;
import com.ss.android.sdk.article.base.app.FileCacheManager;
import com.ss.android.sdk.article.base.data.ImageUrl;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageProvider extends ContentProvider {

    /**
     * Called once per finished fetch with the item, the aggr type, whether a file is now cached,
     * and whether the origin image was requested.
     */
    public interface ImageLoadListener {
        public void onImageResult(long itemId, int aggrType, boolean success, boolean isOrigin);
    }

    /**
     * Identifies one fetch request; urls holds the mirror URLs the download may use.
     */
    static class ImageRequestInfo {
        public final long itemId;
        public final int aggrType;
        public final List<ImageUrl> urls;
        public final boolean useOrigin;

        public ImageRequestInfo(long itemId, int aggrType, List<ImageUrl> urls, boolean useOrigin) {
            this.itemId = itemId;
            this.aggrType = aggrType;
            this.urls = urls;
            this.useOrigin = useOrigin;
        }

        @Override
        public String toString() {
            return "RequestInfo(" + itemId + " " + aggrType + ")";
        }

        /**
         * Equality ignores urls, so two requests for the same item, aggr type and quality are
         * treated as equal even when their mirror lists differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ImageRequestInfo) {
                ImageRequestInfo ri = (ImageRequestInfo)obj;
                return itemId == ri.itemId &&
                        aggrType == ri.aggrType &&
                        useOrigin == ri.useOrigin;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Shifts itemId left by 4, ORs in aggrType, and truncates to int. For example, itemId
            // 5 and aggrType 1 give 80 | 1 = 81. useOrigin is left out, which still agrees with
            // equals.
            return (int)((itemId << 4) | aggrType);
        }
    }

    /**
     * Runs on the loader's worker threads. The key is the image's cache key, and imgUrl is the
     * primary download URL.
     */
    static class ImageFetcher implements AsyncLoader.Callback<String, String, ImageRequestInfo, Void, String> {
        final Context context;
        final FileCacheManager fileCache;

        public ImageFetcher(Context context, FileCacheManager fileCache) {
            this.context = context;
            this.fileCache = fileCache;
        }

        @Override
        public String doInBackground(String key, String imgUrl, ImageRequestInfo info) {
            if (key == null) {
                return null;
            }

            try {
                // Another request may already have cached the file, so both cache paths are
                // checked before any download. Without a network connection a cache miss ends here
                // with null.
                String filePath = fileCache.getImagePath(key);
                File filePos = new File(filePath);
                if (filePos.isFile()) {
                    return filePath;
                }
                String altFilePath = fileCache.getInternalImagePath(key);
                filePos = new File(altFilePath);
                if (filePos.isFile()) {
                    return altFilePath;
                }

                if (!NetworkUtils.isNetworkAvailable(context)) {
                    return null;
                }

                String cacheDir = fileCache.getImageDir(key);
                String fileName = fileCache.getImageName(key);
                String tmpDir = fileCache.getTempImagePath(key);
                // Downloads into a temporary path and then into the cache directory under the
                // cached name, trying info.urls as alternatives. info must be non-null here.
                boolean download = AppUtil.downloadImage(context, -1, imgUrl, info.urls, cacheDir, tmpDir, fileName, null, null, null);
                if (!download) {
                    if (Logger.debug()) {
                        Logger.v("ImageProvider", "fetch image fail: " + imgUrl);
                    }
                    return null;  // failed
                }
                // check the cache again after downloading
                filePos = new File(filePath);
                if (filePos.isFile()) {
                    return filePath;
                }
                filePos = new File(altFilePath);
                if (filePos.isFile()) {
                    return altFilePath;
                }
                return null;
            } catch (Throwable t) {
                if (Logger.debug()) {
                    Logger.v("ImageProvider", "fetch image exception: " + t);
                }
            }
            return null;
        }

        @Override
        public void onLoaded(String key, String url, ImageRequestInfo info, Void model, String result) {
            boolean success = result != null;
            for (ImageLoadListener listener : listeners) {
                if (listener != null) {
                    if (info != null) {
                        listener.onImageResult(info.itemId, info.aggrType, success, info.useOrigin);
                    }
                }
            }
        }
    }

    /**
     * Shared across threads, so it is only used while synchronized on itself. Its 4096-byte size
     * caps the decoded descriptor at 4095 bytes.
     */
    final static byte[] inflateBuffer = new byte[4096];

    static ListenerList<ImageLoadListener> listeners = new ListenerList<ImageLoadListener>();
    static ImageFetcher fetcher = null;
    static AsyncLoader<String, String, ImageRequestInfo, Void, String> imageLoader;

    public static void addListener(ImageLoadListener listener) {
        listeners.add(listener);
    }

    /**
     * Once the last listener is gone no one would act on the results, so pending loads are
     * dropped; loads already running still finish.
     */
    public static void removeListener(ImageLoadListener listener) {
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            return;
        }
        // 最后一个监听者移除后清除等待队列
        AsyncLoader<String, String, ImageRequestInfo, Void, String> loader = imageLoader;
        if (loader != null) {
            loader.clearQueue();
            Logger.d("ImageProvider", "clear queue");
        }
    }

    /**
     * Returns false and creates nothing here; the loader is built on the first cache miss.
     */
    public boolean onCreate() {
        // since we do lazy-init
        return false;
    }

    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Read-only access only. A cache miss, including one that just queued a download, returns null
     * instead of throwing.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final Context context = this.getContext();
        File file = resolveImageFile(context, uri);
        if (file != null) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        return null;
    }

    private final static void reportBadUri(Throwable cause, Uri uri) {
        ErrorReporter.report(cause, uri.toString(), "bad_image_uri");
    }

    // Path format:
    // image/{none|thumb|origin}/{base64}                       -- only take from cache
    // getimage/{none|thumb|origin}/{base64}/{itemId}/{aggrType} -- fetch if not cached (except none)

    public static File resolveImageFile(final Context context, Uri uri) {
        if (Logger.debug()) {
            Logger.v("ImageProvider", "== request image " + uri);
        }
        if (uri == null) {
            return null;
        }

        List<String> path = uri.getPathSegments();
        if (path == null) {
            return null;
        }

        // Both formats need at least three segments: a verb, a quality, and the encoded
        // descriptor.
        int len = path.size();

        if (len < 3) {
            return null;
        }

        String top = path.get(0);
        String quality = path.get(1);
        // Only "origin" quality prefers the origin image; "thumb", "none" and any other quality
        // prefer the thumb.
        boolean direct = "origin".equals(quality);
        String data = path.get(2);
        int flag = 0; // 0: we don't fetch image, only take from cache.
                      // 1: if not cached, fetch it.

        if ("image".equals(top)) {
            // "image" URIs must have exactly three segments and never fetch. "getimage" URIs need
            // five, adding itemId and aggrType, and fetch on a miss unless the quality is "none".
            // For example, getimage/thumb/{data}/123/0 gives flag 1 with direct false.
            if (len != 3) {
                return null;
            }
        } else if ("getimage".equals(top)) {
            if (len != 5) {
                return null;
            }
            if (!"none".equals(quality)) {
                flag = 1;
            }
        } else {
            return null;
        }

        try {
            String originUri = null;
            String thumbUri = null;
            String originUrl = null;
            String thumbUrl = null;
            List<ImageUrl> originList = new ArrayList<ImageUrl>();
            List<ImageUrl> thumbList = new ArrayList<ImageUrl>();
            // The descriptor is URL-safe Base64 of zlib-compressed UTF-8 JSON. It must hold an
            // "origin" and a "thumb" object, each with a "uri" and a "urls" array; a missing key
            // throws and is reported as a bad URI.
            byte[] stuff = Base64.decode(data, Base64.URL_SAFE);
            Inflater decompresser = new Inflater();
            decompresser.setInput(stuff);
            String jsonStr = null;
            synchronized (inflateBuffer) {
                int len1 = decompresser.inflate(inflateBuffer);
                decompresser.end();
                // Output that fills the whole buffer is rejected as possibly cut off, so the
                // inflated JSON must be 1 to 4095 bytes.
                if (len1 <= 0 || len1 >= inflateBuffer.length)
                    return null;
                jsonStr = new String(inflateBuffer, 0, len1, "UTF-8");
            }
            JSONObject json = new JSONObject(jsonStr);
            JSONObject originJson = null;
            originJson = json.getJSONObject("origin");
            originUri = originJson.getString("uri");
            originUrl = UrlUtils.getCacheKey(originUri);
            JSONArray urlJsons = originJson.getJSONArray("urls");
            int urlCount = urlJsons.length();
            for (int index = 0; index < urlCount; index++) {
                String urlStr = urlJsons.getString(index);
                // Empty mirror entries are skipped.
                if (!StringUtils.isEmpty(urlStr)) {
                    originList.add(new ImageUrl(urlStr));
                }
            }
            JSONObject thumbJson = json.getJSONObject("thumb");
            thumbUri = thumbJson.getString("uri");
            thumbUrl = UrlUtils.getCacheKey(thumbUri);
            urlJsons = thumbJson.getJSONArray("urls");
            urlCount = urlJsons.length();
            for (int i = 0; i < urlCount; i++) {
                String urlStr = urlJsons.getString(i);
                if (!StringUtils.isEmpty(urlStr)) {
                    thumbList.add(new ImageUrl(urlStr));
                }
            }

            FileCacheManager fileCache = new FileCacheManager(context);

            // check cache first
            File origin = null;
            File thumb = null;
            String filePath = null;
            File filePos = null;
            // Each image is looked up first at its main cache path and then at its internal path,
            // just as the fetcher does.
            if (originUrl != null) {
                filePath = fileCache.getImagePath(originUrl);
                filePos = new File(filePath);
                if (filePos.isFile()) {
                    origin = filePos;
                } else {
                    filePath = fileCache.getInternalImagePath(originUrl);
                    filePos = new File(filePath);
                    if (filePos.isFile()) {
                        origin = filePos;
                    }
                }
            }
            // Origin is returned as soon as it is cached. Thumb quality returns the thumb if
            // cached, and otherwise falls back to a cached origin.
            if (direct && origin != null) {
                return origin;
            }

            if (thumbUrl != null) {
                filePath = fileCache.getImagePath(thumbUrl);
                filePos = new File(filePath);
                if (filePos.isFile()) {
                    thumb = filePos;
                } else {
                    filePath = fileCache.getInternalImagePath(thumbUrl);
                    filePos = new File(filePath);
                    if (filePos.isFile()) {
                        thumb = filePos;
                    }
                }
            }
            if (!direct && thumb != null) {
                return thumb;
            }
            if (origin != null) {
                return origin;
            }
            // Everything that can come from cache has been tried, so "image" URIs and quality
            // "none" stop here.
            if (flag == 0) {
                return null;
            }


            // get the image url
            String url = null;
            List<ImageUrl> mulUrls = null;
            String urlKey = null;
            if (direct) {
                url = originUri;
                mulUrls = originList;
                urlKey = originUrl;
            } else {
                url = thumbUri;
                mulUrls = thumbList;
                urlKey = thumbUrl;
            }

            // A non-numeric id or type throws here and is reported as a bad URI. A fetch is only
            // queued for a positive itemId and a non-negative aggrType.
            long itemId = Long.parseLong(path.get(3));
            int aggrType = Integer.parseInt(path.get(4));
            if (urlKey != null && itemId > 0 && aggrType >= 0) {
                // need to fetch the image info
                if (Logger.debug()) {
                    Logger.v("ImageProvider", "image cache miss, inqueue: " + url);
                }
                // The fetcher and loader are created once, under the class lock, using the first
                // caller's context and cache manager; later calls reuse them.
                synchronized (ImageProvider.class) {
                    if (fetcher == null) {
                        fetcher = new ImageFetcher(context, fileCache);
                        imageLoader = new AsyncLoader<String, String, ImageRequestInfo, Void, String>(80, 2, fetcher, true);
                    }
                }
                // Queues the fetch and returns null right away. The result reaches callers only
                // through ImageLoadListener.onImageResult.
                imageLoader.loadData(urlKey, url, new ImageRequestInfo(itemId, aggrType, mulUrls, direct), null);
            }
            return null;
        } catch (Exception e) {
            Logger.w("ImageProvider", "proivde image exception: " + e);
            // Any parsing, decoding or queueing failure is logged and reported with the full URI,
            // and the request yields no file.
            reportBadUri(e, uri);
        }
        return null;
    }

}

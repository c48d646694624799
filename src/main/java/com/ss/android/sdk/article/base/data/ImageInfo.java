/*
 * Parses image descriptions from server JSON into ImageInfo objects and turns them back into
 * addresses to load. fromJson, fromJsonStr and parseImageList build instances. getUrlFromImageInfo
 * and extractImageUrlList read the stored url_list text back into ImageUrl entries, falling back
 * to the uri when it is itself an http address. Instances keep url_list as raw JSON text, so it is
 * parsed again on every address lookup.
 */
package com.ss.android.sdk.article.base.data;

import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An image as the server describes it: {"uri", "url_list": [{"url"}...], "width", "height"}.
 * mUrlList keeps the url_list JSON text; mKey is the cache key derived from the uri.
 */
public class ImageInfo {
    public final String mUri;
    public final String mUrlList;
    public final String mKey;
    public int mWidth;
    public int mHeight;
    public boolean mIsGif;
    public boolean mIsVideo;
    public boolean mDownloaded;

    public ImageInfo(String uri, String urlList) {
        this(uri, urlList, 0, 0);
    }

    public ImageInfo(String uri, String urlList, int width, int height) {
        mUri = uri;
        mUrlList = urlList;
        mWidth = width;
        mHeight = height;
        // An empty uri leaves the key null, which makes isValid false.
        mKey = StringUtils.isEmpty(uri) ? null : UrlUtils.getCacheKey(uri);
    }

    public boolean isValid() {
        return !StringUtils.isEmpty(mUri) && !StringUtils.isEmpty(mKey);
    }

    /**
     * Null for a null object or one without a uri (or url). With sizeRequired, an image lacking a
     * positive width and height is refused too, since large images are laid out by their size.
     */
    public static ImageInfo fromJson(JSONObject obj, boolean sizeRequired) {
        if (obj == null) {
            return null;
        }
        String uri = obj.optString("uri");
        // Objects that carry "url" instead of "uri" are accepted too.
        if (StringUtils.isEmpty(uri)) {
            uri = obj.optString("url");
        }
        if (StringUtils.isEmpty(uri)) {
            return null;
        }
        JSONArray urls = obj.optJSONArray("url_list");
        // A missing width or height reads as 0, which only matters when sizeRequired is set.
        ImageInfo info = new ImageInfo(uri, urls != null ? urls.toString() : null,
                obj.optInt("width"), obj.optInt("height"));
        if (sizeRequired && (info.mWidth <= 0 || info.mHeight <= 0)) {
            return null;
        }
        // Read only after the size check. Parsing never sets mIsVideo or mDownloaded.
        info.mIsGif = obj.optBoolean("is_gif", false);
        return info;
    }

    /** Parses a stored JSON object; null when empty or not JSON. */
    public static ImageInfo fromJsonStr(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json), false);
        } catch (Exception e) {
            return null;
        }
    }

    /** Entries that don't parse are skipped. */
    public static List<ImageInfo> parseImageList(JSONArray array, boolean sizeRequired) {
        List<ImageInfo> list = new ArrayList<ImageInfo>();
        // A null array yields an empty list, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            ImageInfo info = fromJson(array.optJSONObject(i), sizeRequired);
            if (info != null) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * The first address of the image's url_list; without one, the uri itself when it is an http
     * address, or when allowUri is set. Null for a null image.
     */
    public static String getUrlFromImageInfo(ImageInfo info, boolean allowUri) {
        if (info == null) {
            return null;
        }
        List<ImageUrl> urls = extractImageUrlList(info.mUri, info.mUrlList);
        // extractImageUrlList already falls back to an http uri, so the branch below matters only
        // for a non-http uri with allowUri. For example, uri "abc" with no url_list gives "abc"
        // with allowUri and null without it.
        if (!urls.isEmpty()) {
            return urls.get(0).url;
        }
        if (allowUri || (info.mUri != null && info.mUri.startsWith("http"))) {
            return info.mUri;
        }
        return null;
    }

    /**
     * Addresses to try for an image: those of the url_list JSON (entries as {"url"} objects or
     * plain strings), else the uri when it is itself an http address.
     */
    public static List<ImageUrl> extractImageUrlList(String uri, String urlListJson) {
        List<ImageUrl> list = new ArrayList<ImageUrl>();
        if (!StringUtils.isEmpty(urlListJson)) {
            try {
                JSONArray array = new JSONArray(urlListJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    // optJSONObject returns null for a string entry, which is then read as the
                    // address itself. Entries that give an empty string are dropped.
                    String url = o != null ? o.optString("url") : array.optString(i);
                    if (!StringUtils.isEmpty(url)) {
                        list.add(new ImageUrl(url));
                    }
                }
            } catch (Exception e) {
                // not a JSON list: no addresses from it
            }
        }
        // Also reached when the url_list text was not JSON. startsWith("http") matches https
        // addresses too.
        if (list.isEmpty() && uri != null && uri.startsWith("http")) {
            list.add(new ImageUrl(uri));
        }
        return list;
    }
}

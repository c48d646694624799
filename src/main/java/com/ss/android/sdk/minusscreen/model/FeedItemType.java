/*
 * Models one type-1 feed cell and builds it from the cell's JSON. fromJson reads every field with
 * optX, so absent keys become 0 or empty strings. It copies the image URI and size from ImageInfo
 * when an image object is present. It hands the impression and click tracking URL lists to
 * ArticleAd helpers. The two display-type constants decide whether the image sits on the right or
 * is shown large.
 */
package com.ss.android.sdk.minusscreen.model;

import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.data.ImageInfo;

import org.json.JSONObject;

import java.util.List;

/**
 * A feed item of cell type 1 (an app or media item with its own image, title and download data).
 * type tells how its image is shown: TYPE_IMAGE on the right, TYPE_VIDEO as a large picture.
 */
public class FeedItemType {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    public long id;
    public long adId;
    public int type;
    public String title;
    public String subtitle;
    public String label;
    public String imageUrl;
    public int imageWidth;
    public int imageHeight;
    public String downloadUrl;
    public String appName;
    public String packageName;
    public String openUrl;
    public String logExtra;
    public String impressionExtra;
    public List<String> trackUrls;
    public List<String> clickTrackUrls;

    /**
     * A type-1 cell as the feed gives it: id, ad_id, display_type (type), title, subtitle, label,
     * image, the app fields of an app ad (download_url, app_name, package, open_url, log_extra,
     * track and click track URLs) and impression_extra. Null without an id.
     */
    public static FeedItemType fromJson(JSONObject obj) {
        // obj must be non-null, since its methods are called on it directly.
        FeedItemType item = new FeedItemType();
        item.id = obj.optLong("id");
        // A missing, zero or negative id rejects the whole cell: an id of 0 returns null before
        // any other field is read.
        if (item.id <= 0) {
            return null;
        }
        item.adId = obj.optLong("ad_id");
        item.type = obj.optInt("display_type");
        item.title = obj.optString("title");
        item.subtitle = obj.optString("subtitle");
        item.label = obj.optString("label");
        ImageInfo image = ImageInfo.fromJson(obj.optJSONObject("image"), false);
        // Without an image object, imageUrl stays null and both sizes stay 0.
        if (image != null) {
            item.imageUrl = image.mUri;
            item.imageWidth = image.mWidth;
            item.imageHeight = image.mHeight;
        }
        item.downloadUrl = obj.optString("download_url");
        item.appName = obj.optString("app_name");
        item.packageName = obj.optString("package");
        item.openUrl = obj.optString("open_url");
        item.logExtra = obj.optString("log_extra");
        item.impressionExtra = obj.optString("impression_extra");
        item.trackUrls = ArticleAd.parseTrackUrls(obj, null);
        item.clickTrackUrls = ArticleAd.parseClickTrackUrls(obj, null);
        return item;
    }
}

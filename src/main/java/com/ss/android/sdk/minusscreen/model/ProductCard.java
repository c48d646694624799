/*
 * Product ad card that reads price, value, sales, shop, area, distance, description, source, label
 * and image from a JSON object after the ArticleAd fields. isValid requires shop name,
 * description, value, price and a valid image, and does not call the parent's isValid.
 */
package com.ss.android.sdk.minusscreen.model;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.data.ImageInfo;

import org.json.JSONObject;

public class ProductCard extends ArticleAd{
    public ImageInfo image;
    /**
     * Not read from JSON here, so it stays 1 unless set elsewhere.
     */
    public int displayMode = 1;
    public String source;
    public String adLabel;
    public String description;  //文章或广告描述
    public String price;
    public String value;
    public String merchantArea;              //商家区域
    public String distance;   //距离
    public String sales;     //销量
    public String shopName;
    public String appointment;
    public String openUrl2;

    @Override
    public void fromJson(JSONObject obj) {
        super.fromJson(obj);
        this.distance = obj.optString("distance");
        this.value = obj.optString("value");
        this.price = obj.optString("price");
        this.sales = obj.optString("sales");
        this.shopName = obj.optString("shop");
        this.merchantArea = obj.optString("merchant_area");
        this.appointment = obj.optString("appointment");
        // The JSON "open_url" value is stored in openUrl2.
        this.openUrl2 = obj.optString("open_url");
        this.description = obj.optString("description");
        this.source = obj.optString("source");
        this.adLabel = obj.optString("ad_label");
        // Parsed with the flag false, unlike BaseAdCard, which passes true for card type 2.
        this.image = ImageInfo.fromJson(obj.optJSONObject("image"), false);
    }

    @Override
    public boolean isValid() {
        return !StringUtils.isEmpty(shopName) && !StringUtils.isEmpty(description) &&
                !StringUtils.isEmpty(value) && !StringUtils.isEmpty(price) && image != null && image.isValid();
    }

    /** Whether the merchant area and shop name for the "area / shop distance" line are present. */
    public boolean hasShopInfo() {
        // Both strings must be non-empty; e.g. a set area with an empty shop name gives false.
        return !StringUtils.isEmpty(merchantArea) && !StringUtils.isEmpty(shopName);
    }
}

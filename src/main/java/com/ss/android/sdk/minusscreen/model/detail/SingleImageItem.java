/*
 * Typed item of type 3 carrying one image URL and its pixel size. After the base parse, a missing
 * width or height becomes 0; null input is ignored.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import org.json.JSONObject;

public class SingleImageItem extends TypedItem {

    public String imageUrl;

    public int imageWidth;
    public int imageHeight;

    public SingleImageItem() {
        super(3);
    }

    @Override
    public void fromJson(JSONObject json) {
        if (json == null)
            return;

        super.fromJson(json);

        this.imageUrl = json.optString("image");
        this.imageWidth = json.optInt("image_width");
        this.imageHeight = json.optInt("image_height");
    }

}

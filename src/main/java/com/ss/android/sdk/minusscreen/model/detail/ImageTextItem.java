/*
 * Typed item of type 1 holding a description with one image and its size. A null object is
 * ignored; otherwise the base fields are parsed first and a missing width or height becomes 0.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import org.json.JSONObject;

public class ImageTextItem extends TypedItem {

    public String description;
    public String imageUrl;

    public int imageWidth;
    public int imageHeight;

    public ImageTextItem() {
        super(1);
    }

    @Override
    public void fromJson(JSONObject json) {
        if (json == null)
            return;

        super.fromJson(json);
        this.description = json.optString("description");
        this.imageUrl = json.optString("image");

        this.imageWidth = json.optInt("image_width");
        this.imageHeight = json.optInt("image_height");
    }
}

/*
 * Typed item of type 2 that adds a description, an image URL and a pixel size. fromJson ignores
 * null, runs the base parse, and then reads "description", "image", "image_width" and
 * "image_height"; missing sizes become 0.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import org.json.JSONObject;

public class ImageGroupItem extends TypedItem {

    public String description;
    public String imageUrl;

    public int imageWidth;
    public int imageHeight;

    public ImageGroupItem() {
        super(2);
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

/*
 * Holds the text, image and link of one card entry; parseFields reads it from JSON and isValid
 * checks it.
 */
package com.ss.android.sdk.minusscreen.model.comment;

import com.ss.android.common.util.StringUtils;

import org.json.JSONObject;

/**
 * A plain card entry inside a card cell (type 17): up to three text lines, a right image and the
 * url opened on a tap.
 */
public class CardModel {
    public String line1;
    public String line2;
    public String line3;
    public String imageUrl;
    public String openUrl;

    /**
     * obj must not be null; missing keys become empty strings.
     */
    public void parseFields(JSONObject obj) {
        line1 = obj.optString("line1");
        line2 = obj.optString("line2");
        line3 = obj.optString("line3");
        imageUrl = obj.optString("image_url");
        openUrl = obj.optString("open_url");
    }

    /**
     * Only the first line and the open url are required; line2, line3 and the image may be empty.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(line1) && !StringUtils.isEmpty(openUrl);
    }
}

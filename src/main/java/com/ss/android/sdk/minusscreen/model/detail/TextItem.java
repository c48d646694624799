/*
 * Typed item of type 0 that adds no fields. fromJson only guards against null and runs the base
 * parse.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import org.json.JSONObject;

public class TextItem extends TypedItem {

    public TextItem() {
        super(0);
    }

    @Override
    public void fromJson(JSONObject json) {
        if (json == null)
            return;
        super.fromJson(json);
    }
}

/*
 * Builds a tag from JSON, where the search keyword defaults to the display name.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import org.json.JSONObject;

/**
 * A tag under an article detail: name is shown, keyword is what a tap searches for.
 */
public class TagItem {
    public String name;
    public String keyword;

    public TagItem(String name, String keyword) {
        this.name = name;
        this.keyword = keyword;
    }

    public static TagItem fromJson(JSONObject obj) {
        // Null input gives null rather than an empty tag.
        if (obj == null) {
            return null;
        }
        String name = obj.optString("name");
        // A missing keyword falls back to the name, so {"name":"x"} yields keyword "x".
        String keyword = obj.optString("keyword", name);
        return new TagItem(name, keyword);
    }
}

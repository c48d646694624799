/*
 * Reads one sub-channel chip from JSON and checks whether it has both parts.
 */
package com.ss.android.sdk.minusscreen.control.feed;

import com.ss.android.common.util.StringUtils;

import org.json.JSONObject;

/**
 * A sub-channel chip shown above a category's list: a title and the sslocal key a tap opens.
 */
public class SubChannel {
    public String title;
    public String channelKey;

    /**
     * A null object leaves both fields as they were, and missing keys become empty strings through
     * optString.
     */
    public void parse(JSONObject obj) {
        if (obj == null) {
            return;
        }
        title = obj.optString("name");
        channelKey = obj.optString("url");
    }

    /**
     * Needs both the title and the key to be non-empty.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(title) && !StringUtils.isEmpty(channelKey);
    }
}

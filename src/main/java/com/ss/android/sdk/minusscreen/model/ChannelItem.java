/*
 * Channel entry identified by its category string: two items are equal exactly when their
 * categories are equal, with two null categories counting as equal. Items are built from
 * constructor values or from a server JSON object through parseJson. isValid accepts a non-empty
 * category with type 1, 3, 4 or 6, or type 5 with a non-empty web URL.
 */
package com.ss.android.sdk.minusscreen.model;

import com.ss.android.common.util.StringUtils;

import org.json.JSONObject;

/**
 * 频道数据对象
 */

public class ChannelItem {

    public boolean selected = false;
    public boolean defaultAdd = false;
    public boolean pinnedFlag = false;
    public boolean hiddenFlag = false;
    public String category;
    public String name;
    public int type;                   //频道类型
    public String description;   //频道描述
    public String icon;                   //频道的icon
    public String reason;
    public int flags;
    public long channelId;
    public String webUrl;
    public String url;
    public boolean hidden = false;
    public ChannelItem(String category, String name) {
        // Shortcut for type 4 with empty description and icon and no web URL.
        this(4, category, name, "", "", null);
    }

    public ChannelItem(int type, String category, String name, String description, String icon) {
        this(type, category, name, description, icon, null);
    }

    public ChannelItem(int type, String category, String name, String description, String icon,
                       String webUrl) {
        this.type = type;
        this.category = category;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.webUrl = webUrl;
    }

    /**
     * Id-only entry; type -1 and a null category make isValid false until parseJson fills it.
     */
    public ChannelItem(long channelId) {
        this.channelId = channelId;
        this.webUrl = null;
        this.type = -1;
        this.category = null;
    }

    public boolean isValid() {
        if (StringUtils.isEmpty(category)) {
            return false;
        }
        switch(type) {
            case 5:
                return !StringUtils.isEmpty(webUrl);
            case 1:
            case 3:
            case 4:
            case 6:
                return true;
            default:
                return false;
        }
    }

    public boolean isSticky() {
        // Needs type 5 and bit 1 of flags; e.g. flags 3 is sticky, flags 2 is not.
        return type == 5 && (flags & 1) > 0;
    }

    public String getName() {
        return name;
    }

    /**
     * Missing keys become empty strings or 0 and overwrite constructor values, e.g. webUrl becomes
     * "" rather than null; selected, pinnedFlag, hiddenFlag and hidden are left unchanged.
     */
    public void parseJson(JSONObject json) {
        description = json.optString("description");
        icon = json.optString("icon");
        category = json.optString("category");
        name = json.optString("name");
        url = json.optString("url");
        webUrl = json.optString("web_url");
        type = json.optInt("type");
        channelId = json.optLong("id");
        flags = json.optInt("flags");
        reason = json.optString("reason");
        defaultAdd = json.optInt("default_add") > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelItem)) {
            return false;
        }

        String otherCategory = ((ChannelItem) o).category;
        return otherCategory == null ? this.category == null : otherCategory.equals(this.category);
    }
}

/*
 * Holds one partner domain and client id pair's ad settings: three URL lists filled by the manager
 * and a timestamp it stamps on caching. Null inputs become empty strings, so no string field is
 * ever null.
 */
package com.ss.android.sdk.article.base.app;

import com.ss.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

class AdConfig {

    public final String partnerDomain;
    public final String clientId;
    public String key;
    public final List<String> callUrls = new ArrayList<String>();
    public final List<String> infoUrls = new ArrayList<String>();
    public final List<String> eventUrls = new ArrayList<String>();
    public long lastUpdated;

    /**
     * Returns empty if either part is null or empty; otherwise joins them, so ("a.com", "7") gives
     * "a.com_7".
     */
    public static String buildKey(String partnerDomain, String clientId) {
        if (StringUtils.isEmpty(partnerDomain) ||
                StringUtils.isEmpty(clientId)) {
            return "";
        }
        return partnerDomain + "_" + clientId;
    }

    public AdConfig(String key, String partnerDomain, String clientId) {
        this.partnerDomain = null == partnerDomain ? "" : partnerDomain;
        this.clientId = null == clientId ? "" : clientId;
        this.key = null == key ? "" : key;
    }
}

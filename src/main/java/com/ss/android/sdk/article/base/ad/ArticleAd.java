/*
 * Reads an ad from a JSON object into public fields, with the track-URL lists parsed by the static
 * helpers below. isValid checks the id and type, shouldPromptInstall applies the install and Wi-Fi
 * display rules to app ads, and reportEvent sends one ad event through a background thread.
 */
package com.ss.android.sdk.article.base.ad;

import android.content.Context;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleAd {
    public long adId;
    public int adType;
    public String openUrl;
    public String webTitle;
    public String webUrl;
    public String packageName;
    public String appName;
    public String appVersion;
    public String downloadUrl;
    public String alertText;
    public boolean hideIfExists;
    public boolean wifiOnly;
    public String logExtra;
    public List<String> trackUrls;
    public String trackUrlsJson;
    public List<String> clickTrackUrls;
    public String clickTrackUrlsJson;
    public int orientation = 0;
    public String label;
    public String buttonText;

    /**
     * Prefers "id", falling back to "ad_id" when "id" is missing or JSON null. "app" sets type 1,
     * "web" sets 2, and "action" or "sdk" set 3; any other string leaves adType at its earlier
     * value, which is 0 on a new object.
     */
    public void fromJson(JSONObject obj) {
        if (obj == null) {
            return;
        }

        if (obj.isNull("id")) {
            this.adId = obj.optLong("ad_id");
        }else {
            this.adId = obj.optLong("id");
        }

        String adTypeStr = obj.optString("type");


        if ("app".equals(adTypeStr)) {
            this.adType = 1;
        } else if ("web".equals(adTypeStr)) {
            this.adType = 2;
        } else if ("action".equals(adTypeStr)) {
            this.adType = 3;
        }else if ("sdk".equals(adTypeStr)) {
            this.adType = 3;
        }

        // The one-slot array is an out-parameter for the raw JSON text. It can be reused for the
        // click URLs because parseUrlValue resets the slot to null before filling it.
        String[] trackUrlsStr = new String[1];
        this.trackUrls = parseTrackUrls(obj, trackUrlsStr);
        this.trackUrlsJson = trackUrlsStr[0];

        this.clickTrackUrls = parseClickTrackUrls(obj, trackUrlsStr);
        this.clickTrackUrlsJson = trackUrlsStr[0];

        this.openUrl = AdsAppBaseActivity.normalizeScheme(obj.optString("open_url"));

        // Only the fields of the matching type are read; the fields of other types keep their
        // earlier values.
        if (this.adType == 2) {
            this.webTitle = obj.optString("web_title");
            this.webUrl = obj.optString("web_url");
            this.orientation = obj.optInt("orientation", 0);
        } else if (this.adType == 1) {
            this.packageName = obj.optString("package");
            this.downloadUrl = obj.optString("download_url");
            this.alertText = obj.optString("alert_text");
            this.appName = obj.optString("app_name");
            this.hideIfExists = JsonApiThread.optFlag(obj, "hide_if_exists", false);
            this.wifiOnly = JsonApiThread.optFlag(obj, "wifi_only", false);
            this.appVersion = obj.optString("version");
            this.buttonText = obj.optString("button_text");
        } else if (this.adType == 3) {
            // do nothing here
        }

        this.logExtra = obj.optString("log_extra");
    }

    /**
     * Needs a positive id and a type of 1, 2 or 3, so an unrecognized "type" string on a new
     * object fails with type 0.
     */
    public boolean isValid() {
        if (this.adId <= 0) {
            return false;
        }
        if (this.adType != 1 && this.adType != 2 && this.adType != 3 &&
                this.adType != 3) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only for app ads in two cases: hideIfExists is set and the app can already be
     * launched, or wifiOnly is set, the app is absent, and the device is not on Wi-Fi. The
     * installed check runs only when one of the flags is set.
     */
    public boolean shouldPromptInstall(Context context) {
        if (this.adType != 1) {
            return false;
        }

        if (this.hideIfExists || this.wifiOnly) {
            boolean installed = AppUtil.canStartActivity(context, packageName, openUrl);
            if (this.hideIfExists && installed) {
                // 已安装，不显示广告
                return true;
            } else if (this.wifiOnly
                    && !installed && !com.ss.android.common.util.NetworkUtils.isWifi(context)) {
                // 未安装，非wifi，不显示广告
                return true;
            }
        }
        return false;
    }

    // /////////////////////////////////////////////////////////////////
    // Utils
    // /////////////////////////////////////////////////////////////////

    public static int parseAdType(JSONObject obj) {
        // Returns -1 for any type string other than "app", "web" or "action".
        int adType = -1;
        String adTypeStr = obj.optString("type");
        if ("app".equals(adTypeStr)) {
            adType = 1;
        } else if ("web".equals(adTypeStr)) {
            adType = 2;
        } else if ("action".equals(adTypeStr)) {
            adType = 3;
        }
        return adType;
    }

    /**
     * Returns null for empty input or for any parse error. A plain http URL becomes a one-element
     * list, and anything else is parsed as a JSON array, which also gives null when the array has
     * no non-empty entries.
     */
    public static List<String> parseUrlList(String urlListJson) {
        List<String> trackUrls = null;
        if (!StringUtils.isEmpty(urlListJson)) {
            try {
                trackUrls = new ArrayList<String>();
                if (AppUtil.isHttpUrl(urlListJson)) {
                    trackUrls.add(urlListJson);
                } else {
                    JSONArray jsonArray = new JSONArray(urlListJson);
                    trackUrls = parseUrlValue(jsonArray, null);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return trackUrls;
    }

    /**
     * The slot is cleared first so that every null return leaves it null.
     */
    public static List<String> parseUrlValue(Object value, String[] stringUrls) {
        if (stringUrls != null && stringUrls.length > 0) {
            stringUrls[0] = null;
        }

        if (value == null) {
            return null;
        }

        try {
            if (value instanceof String) {
                List<String> stringUrlList = new ArrayList<String>();
                String url = (String)value;
                stringUrlList.add(url);
                if (stringUrls != null && stringUrls.length > 0) {
                    stringUrls[0] = url;
                }
                return stringUrlList;
            } else if (value instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)value;
                int length = jsonArray.length();

                if (length == 0) {
                    return null;
                }

                List<String> stringUrlList = new ArrayList<String>();

                for (int i = 0; i < length; i++) {
                    String url = jsonArray.getString(i);
                    if (!StringUtils.isEmpty(url)) {
                        stringUrlList.add(url);
                    }
                }

                if (stringUrlList.isEmpty()) {
                    return null;
                }

                if (stringUrls != null && stringUrls.length > 0) {
                    stringUrls[0] = jsonArray.toString();
                }
                return stringUrlList;
            } else {
                // Types other than String and JSONArray give null, including JSONObject.NULL when
                // the key holds a JSON null.
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static List<String> parseTrackUrls(JSONObject json, String[] outTrackUrls) {
        if (json == null) {
            return null;
        }

        // opt returns null only for an absent key, so the single-URL key is tried only when the
        // list key is missing entirely.
        Object trackUrlsValue = json.opt("track_url_list");
        if (trackUrlsValue == null) {
            // fall back to the single-url key
            trackUrlsValue = json.opt("track_url");
        }

        return parseUrlValue(trackUrlsValue, outTrackUrls);
    }

    public static List<String> parseClickTrackUrls(JSONObject json, String[] outClickTrackUrls) {
        if (json == null) {
            return null;
        }

        Object clickTrackUrlsValue = json.opt("click_track_url_list");
        if (clickTrackUrlsValue == null) {
            // fall back to the single-url key
            clickTrackUrlsValue = json.opt("click_track_url");
        }

        return parseUrlValue(clickTrackUrlsValue, outClickTrackUrls);
    }

    /** Reports an event of this ad, such as "show", to the ad server; the ad belongs to no article. */
    public void reportEvent(Context context, String event) {
        // The article item is built with id 0 and the fourth argument is null; execute starts the
        // request, so this method returns without waiting for it.
        new com.ss.android.sdk.article.base.thread.AdTrackThread(context, adId,
                new com.ss.android.sdk.article.base.account.model.ArticleItem(0L), null, event).execute();
    }
}

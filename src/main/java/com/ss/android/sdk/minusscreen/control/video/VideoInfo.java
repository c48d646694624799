/*
 * Holds one video rendition's URLs, dimensions, bitrate and format, filled from a JSON object by
 * parseJson.
 */
package com.ss.android.sdk.minusscreen.control.video;

import org.json.JSONObject;

public class VideoInfo {
    public int width;
    public int height;
    public String backupUrl1;
    public String backupUrl2;
    public String backupUrl3;
    public int bitrate;
    public String definition;
    public String mainUrl;
    public String storePath;
    public String videoType;

    /**
     * json must be non-null; every field is overwritten, and missing string keys become empty
     * strings through optString.
     */
    public void parseJson(JSONObject json) {
        this.mainUrl = json.optString("main_url");
        this.backupUrl1 = json.optString("backup_url_1");
        this.backupUrl2 = json.optString("backup_url_2");
        this.backupUrl3 = json.optString("backup_url_3");
        try {
            // Dimensions arrive as strings; a missing key yields "", which Integer.valueOf
            // rejects, so absent or non-numeric values become 0.
            this.width = Integer.valueOf(json.optString("vwidth")).intValue();
        } catch (NumberFormatException e) {
            this.width = 0;
        }
        try {
            this.height = Integer.valueOf(json.optString("vheight")).intValue();
        } catch (NumberFormatException e) {
            this.height = 0;
        }
        // optInt gives 0 when "gbr" is absent or not numeric.
        this.bitrate = json.optInt("gbr");
        this.storePath = json.optString("storePath");
        this.videoType = json.optString("vtype");
        this.definition = json.optString("definition");
    }
}

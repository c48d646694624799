/*
 * Card for app-download ads that reads rating, download count and size after the base card fields;
 * rating is -1 before fromJson and 0 after it when "rate" is absent.
 */
package com.ss.android.sdk.minusscreen.model;

import org.json.JSONObject;

public class AppDownloadCard extends BaseAdCard {
    public String appSize;
    public String downloadCount;
    public int rating = -1;


    public AppDownloadCard(int cardType) {
        super(cardType);
    }

    @Override
    public void fromJson(JSONObject source) {
        super.fromJson(source);
        rating = source.optInt("rate");
        downloadCount = source.optString("download_count");
        appSize = source.optString("app_size");
    }

}

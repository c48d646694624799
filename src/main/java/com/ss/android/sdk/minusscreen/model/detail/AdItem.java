/*
 * Ad whose isValid accepts only adType 3 with a positive "ad_id" before applying ArticleAd's own
 * checks. fromJson reads "ad_id" on top of the base parse and does nothing for a null object.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import com.ss.android.sdk.article.base.ad.ArticleAd;

import org.json.JSONObject;

public class AdItem extends ArticleAd {

    public long adId2;

    @Override
    public boolean isValid() {
        if (this.adType != 3
                || adId2 <= 0) {
            return false;
        }

        return super.isValid();
    }

    @Override
    public void fromJson(JSONObject json) {
        if (json == null)
            return;

        super.fromJson(json);
        this.adId2 = json.optLong("ad_id");
    }

}

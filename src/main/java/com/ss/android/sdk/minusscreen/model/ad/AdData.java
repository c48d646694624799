/*
 * Fills a flat ad record from a JSON object whose top level holds source, title and behot_time and
 * whose nested ad_data string holds the ad's own fields, then judges whether the record has what
 * its display type needs. parseFromJson must run before isValidAd, because validity reads only the
 * fields the parse filled; a record never parsed keeps displayType 0 and is never valid.
 */
package com.ss.android.sdk.minusscreen.model.ad;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.data.ImageInfo;

import java.util.List;

import org.json.JSONObject;

public class AdData {
    public String source;
    public String title;
    public long behotTime;
    public String type;
    public int displayType = 0;
    public int star;
    public int orientation;
    public String gameName;
    public String label;
    public String description;
    public String id;
    public String gameKey;
    public String btnText;
    public ImageInfo image;
    public String coverUrl;
    public String imageUrl;
    public List<String> coverList;
    public List<String> imageList;

    /**
     * Null input leaves every field untouched. A thrown exception, such as a non-numeric
     * behot_time or star making valueOf fail, is printed and ends the parse, so fields after the
     * failing step keep their earlier values.
     */
    public void parseFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            source = jsonObject.optString("source");
            title = jsonObject.optString("title");
            String behotStr = jsonObject.optString("behot_time");
            if (!StringUtils.isEmpty(behotStr)) {
                behotTime = Long.valueOf(behotStr);
            }
            String adData = jsonObject.optString("ad_data");
            if (!StringUtils.isEmpty(adData)) {
                JSONObject adObject = new JSONObject(adData);
                // display_type is read straight from the JSON here because the displayType field
                // is only set further down; a missing key falls back to the field's current value.
                image = ImageInfo.fromJson(adObject.optJSONObject("image"), adObject.optInt("display_type", displayType) == 2);
                gameName = adObject.optString("game_name");
                description = adObject.optString("description");
                id = adObject.optString("id");
                gameKey = adObject.optString("game_key");
                btnText = adObject.optString("btn_text");
                label = adObject.optString("label");
                // one-element holder shared by both parsers for their first url
                String[] urlHolder = new String[1];
                coverList = ArticleAd.parseClickTrackUrls(adObject, urlHolder);
                // Copied out before the second parser runs, since that call writes into the same
                // slot.
                coverUrl = urlHolder[0];
                imageList = ArticleAd.parseTrackUrls(adObject, urlHolder);
                imageUrl = urlHolder[0];
                type = adObject.optString("type");
                String type = adObject.optString("display_type");
                if (!StringUtils.isEmpty(type)) {
                    // For example "display_type":"2" gives 2; an absent or empty value keeps the
                    // earlier displayType, 0 on a fresh record.
                    displayType = Integer.valueOf(type);
                }
                String starStr = adObject.optString("star");
                if (!StringUtils.isEmpty(starStr)) {
                    star = Integer.valueOf(starStr);
                }
                String oriStr = adObject.optString("orientation");
                if (!StringUtils.isEmpty(oriStr)) {
                    orientation = Integer.valueOf(oriStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 needs a game name and button text on top of the game key, id, title and valid image
     * that type 2 needs; any other displayType, including 0, gives false.
     */
    public boolean isValidAd() {
        boolean valid = false;
        switch (displayType) {
            case 1:
                valid = !StringUtils.isEmpty(gameName) && !StringUtils.isEmpty(gameKey)
                        && !StringUtils.isEmpty(btnText) && !StringUtils.isEmpty(id)
                        && !StringUtils.isEmpty(title) && image != null && image.isValid();
                break;
            case 2:
                valid = !StringUtils.isEmpty(gameKey) && !StringUtils.isEmpty(id)
                        && !StringUtils.isEmpty(title) && image != null && image.isValid();
                break;
        }
        return valid;
    }
}

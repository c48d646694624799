/*
 * Parses the source, title, publish time and first large image of an item. The itemId comes only
 * from the constructor.
 */
package com.ss.android.sdk.minusscreen.model.comment;

import com.ss.android.sdk.article.base.data.ImageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class SourceInfo {
    public String source;
    public String title;
    public long publishTime;
    public ImageInfo largeImage;
    public long itemId;

    public SourceInfo(long id) {
        this.itemId = id;
    }

    public void parseFields(JSONObject obj){
        source = obj.optString("source");
        title = obj.optString("title");
        publishTime = obj.optLong("publish_time");

        // largeImage is cleared first, so a reparse with a missing or empty "large_image_list", or
        // with one that fails to parse, leaves it null rather than stale. Only the first element
        // is used.
        largeImage = null;
        if(obj.has("large_image_list")){
            try {
                JSONArray tmpArray = obj.getJSONArray("large_image_list");
                if (tmpArray.length() > 0){
                    largeImage = ImageInfo.fromJson(tmpArray.getJSONObject(0), true);
                }
            } catch(Exception e){

            }
        }
    }

}

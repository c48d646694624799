/*
 * Builds a comment record from a server JSON object. parseFields overwrites each scalar field from
 * its key, so absent keys give 0 or an empty string, and it replaces the id given to the
 * constructor with the "id" value.
 */
package com.ss.android.sdk.minusscreen.model.comment;

import com.ss.android.sdk.article.base.data.ImageInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {

    public long commentId;
    public String userName;
    public String avatarUrl;
    public String text;
    public String url;
    public int diggCount;
    public int imageCount;

    public ImageInfo imageInfo;
    public long behotTime;

    public ArrayList<ImageInfo> imageList;

    public Comment(long id) {
        this.commentId = id;
    }

    public void parseFields(JSONObject obj) {
        this.commentId = obj.optLong("id");
        this.userName = obj.optString("user_name");
        this.avatarUrl = obj.optString("avatar_url");
        this.text = obj.optString("text");
        this.url = obj.optString("url");
        this.diggCount = obj.optInt("digg_count");
        this.imageCount = obj.optInt("image_count");
        // The object is null when "image_info" is missing or not an object; whatever
        // ImageInfo.fromJson returns for it is stored as is.
        JSONObject jsonImageInfo = obj.optJSONObject("image_info");
        this.imageInfo = ImageInfo.fromJson(jsonImageInfo, false);
        this.behotTime = obj.optLong("behot_time", 0);
        JSONArray tmpImageArray = obj.optJSONArray("image_list");
        // Without an "image_list" array, imageList keeps its earlier value, which is null on a
        // fresh object. Entries that parse to null are skipped, so the list can be shorter than
        // the array and need not match imageCount.
        if (tmpImageArray != null){
            this.imageList = new ArrayList<>();
            for (int i= 0; i < tmpImageArray.length(); i++) {
                ImageInfo image = ImageInfo.fromJson(tmpImageArray.optJSONObject(i), false);
                if(image != null) {
                    this.imageList.add(image);
                }
            }
        }
    }
}

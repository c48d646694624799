package com.ss.android.sdk.minusscreen.control.video;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo2 {
    public String userId;
    public String videoId;
    public String videoName;
    public VideoInfo video1;
    public VideoInfo video2;
    public VideoInfo video3;

    public void parse(JSONObject jo) {
        // optJSONObject returns null when video_list is absent; an empty object stands in so that
        // has() finds no entries and the video fields stay null.
        JSONObject jv = jo.optJSONObject("video_list");
        if (jv == null) jv = new JSONObject();
        try {
            if (jv.has("video_1")) {
                // An absent entry leaves its field null.
                video1 = new VideoInfo();
                video1.parseJson(jv.getJSONObject("video_1"));
            }
            if (jv.has("video_2")) {
                video2 = new VideoInfo();
                video2.parseJson(jv.getJSONObject("video_2"));
            }
            if (jv.has("video_3")) {
                video3 = new VideoInfo();
                video3.parseJson(jv.getJSONObject("video_3"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Still read after a malformed entry. Missing keys become empty strings.
        userId = jo.optString("user_id");
        videoId = jo.optString("video_id");
        videoName = jo.optString("video_name");
    }
}

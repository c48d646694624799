/*
 * Parses a comment body of content text and its author. fromJson returns null for a null object or
 * when "user" gives no UserProfile, so any body it returns has a non-null user.
 */
package com.ss.android.sdk.minusscreen.model.comment;

import com.ss.android.sdk.minusscreen.model.article.UserProfile;

import org.json.JSONObject;

public class CommentBody {
    public UserProfile user;
    public String content;

    public CommentBody() {

    }

    private boolean parseFields(JSONObject joDoc){
        this.content = joDoc.optString("content");

        this.user = UserProfile.fromJson(joDoc.optJSONObject("user"), false);
        if (this.user == null){
            return false;
        }

        return true;
    }

    public static CommentBody fromJson(JSONObject json){
        if (json == null)
            return null;

        CommentBody dc = new CommentBody();
        if (dc.parseFields(json)){
            return dc;
        } else{
            return null;
        }
    }
}

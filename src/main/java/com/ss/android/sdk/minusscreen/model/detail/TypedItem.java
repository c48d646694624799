/*
 * Base for typed content items. Each subclass passes its type, 0 to 3, to the constructor.
 * fromJson reads "label" into label2 and "title" on top of the ArticleAd fields. isValid rejects
 * any type outside 0 to 3 before applying the base checks.
 */
package com.ss.android.sdk.minusscreen.model.detail;

import com.ss.android.sdk.article.base.ad.ArticleAd;

import org.json.JSONObject;

public class TypedItem extends ArticleAd {

    public int type;
    public String label2;
    public String title;

    public TypedItem(int type) {
        this.type = type;
    }

    @Override
    public void fromJson(JSONObject json) {
        if (json == null)
            return;

        super.fromJson(json);
        this.label2 = json.optString("label");
        this.title = json.optString("title");
    }

    @Override
    public boolean isValid() {
        if (this.type != 0 &&
                this.type != 1 &&
                this.type != 2 &&
                this.type != 3) {
            return false;
        }

        return super.isValid();
    }
}

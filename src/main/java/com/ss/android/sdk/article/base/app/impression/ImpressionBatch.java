/*
 * Plain record whose public fields the caller fills; impressions holds the entries as one JSON
 * array.
 */
package com.ss.android.sdk.article.base.app.impression;

import org.json.JSONArray;

/** The impressions of one list (category and list type) since a session time, as one DB row. */
public class ImpressionBatch {
    public String category;
    public int type;
    public long time;
    public JSONArray impressions;
}

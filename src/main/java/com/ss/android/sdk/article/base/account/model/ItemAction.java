/*
 * Describes one user action on an article item and parses its optional extra JSON into typed
 * fields. The constructor stores the raw values and then calls parseExtra, so filterWords, extra,
 * adId and clicked are already set, or left at defaults, once the object exists. isValid lets an
 * action through only when it has a non-empty name and positive group and item ids.
 */
package com.ss.android.sdk.article.base.account.model;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemAction
{

    public ItemAction(String action, ArticleItem item, int actionType, long itemId, String extraJson)
    {
        this.action = action;
        this.itemId = itemId;
        this.item = item;
        this.actionType = actionType;
        this.extraJson = extraJson;
        // Must run after action and actionType are assigned, because parseExtra consults isDislike
        // and hasExtraType.
        parseExtra();
    }

    private void parseExtra()
    {
        if (StringUtils.isEmpty(extraJson))
        {
            return;
        }
        try
        {
            JSONObject jsonobject = new JSONObject(extraJson);
            if (isDislike())
            {
                String s = jsonobject.optString("filter_words");
                // filter_words is read as a string and parsed a second time as an array. If the
                // key is absent, optString gives an empty string and the JSONArray constructor
                // throws. The catch then logs the exception, and ad_id and clicked are not read.
                filterWords = new JSONArray(s);
            }
            if (hasExtraType())
            {
                extra = jsonobject.optString("extra");
            }
            if (jsonobject.has("ad_id"))
            {
                adId = jsonobject.optLong("ad_id");
            }
            if (jsonobject.has("clicked"))
            {
                clicked = jsonobject.optBoolean("clicked");
            }
            return;
        }
        catch (Exception exception)
        {
            Logger.e("ItemActionV3", (new StringBuilder()).append("exception in extractExtra : ").append(exception.toString()).toString());
        }
    }

    public boolean isDislike()
    {
        return "dislike".equals(action);
    }

    public boolean isValid()
    {
        // item is dereferenced here, so isValid requires a non-null item.
        return !StringUtils.isEmpty(action) && item.mGroupId > 0L && itemId > 0L;
    }

    public boolean hasExtraType()
    {
        return actionType == 1 || actionType == 2;
    }

    public final String action;
    public int actionType;
    public long adId;
    public boolean clicked;
    public String extra;

    public String extraJson;
    public JSONArray filterWords;
    public final ArticleItem item;
    public final long itemId;
}

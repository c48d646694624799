package com.ss.android.sdk.minusscreen.control.api;

import android.content.Context;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.model.ArticleCard;

import org.json.JSONObject;

/**
 * Fetches one essay for the essay detail page from ApiUrls.allDetail, the address EssayQuery
 * uses for the feed's essay cards.
 */
public class EssayApi extends JsonApiThread {

    /**
     * Returns null for a non-positive id, an empty answer or an unsuccessful status; network and
     * JSON errors are thrown to the caller.
     */
    public static ArticleCard getEssay(Context context, long groupId, ItemType itemType) throws Exception {
        if (groupId <= 0) {
            return null;
        }
        UrlBuilder urlBuilder = new UrlBuilder(ApiUrls.allDetail);
        urlBuilder.addParam("group_id", groupId);
        String response = NetworkUtils.executeGet(-1, urlBuilder.build());
        if (StringUtils.isEmpty(response)) {
            return null;
        }
        JSONObject json = new JSONObject(response);
        if (!isSuccess(json)) {
            Logger.d("EssayApi", "get essay error: " + json);
            return null;
        }
        ArticleCard essay = new ArticleCard(groupId);
        essay.extractFields(json.getJSONObject("data"));
        return essay;
    }
}

/*
 * Fetches one article's full detail by group id, turns it into an ArticleCard and stores it in the
 * local essay feed before returning it. A non-positive id, an empty reply or a reply that
 * isSuccess rejects yields null. Network and JSON failures propagate as exceptions to the caller.
 */
package com.ss.android.sdk.minusscreen.control.api;

import android.content.Context;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EssayQuery extends JsonApiThread {
    public static ArticleCard fetchEssay(Context context, long groupId, ItemType itemType) throws Exception {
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
            Logger.d("EssayImageQueryThread", "get essay error: " + json);
            return null;
        }
        // getJSONObject throws if the "data" object is missing, so a success reply without it
        // surfaces as an exception rather than null.
        JSONObject data = json.getJSONObject("data");
        ArticleCard articleCard = new ArticleCard(groupId, itemType);
        articleCard.extractFields(data);
        DbHelper dbHelper = DbHelper.getInstance(context);
        List cells = new ArrayList();
        // The card is saved as a single-entry list under an empty key, ordered by its behot time.
        cells.add(new CellRef("", articleCard.mBehotTime, articleCard));
        dbHelper.saveEssayFeed(cells);
        return articleCard;
    }
}

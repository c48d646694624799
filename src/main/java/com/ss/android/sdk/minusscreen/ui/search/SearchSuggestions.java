/*
 * Fetches search-suggestion keywords over HTTP for a typed prefix and returns them as a list of
 * strings. fetchSuggestions only delegates to requestSuggestions, which builds a GET URL, parses
 * the JSON reply and collects each item's keyword. Any failure gives an empty or partly filled
 * list, never null.
 */
package com.ss.android.sdk.minusscreen.ui.search;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.sdk.minusscreen.app.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSuggestions {

    public static List<String> fetchSuggestions(String prefix, int searchType) {
        return requestSuggestions(prefix, searchType);
    }

    public static List<String> requestSuggestions(String keyword, int searchType) {
        List<String> suggestions = new ArrayList<String>();

        if (StringUtils.isEmpty(keyword)) return suggestions;

        try {

            UrlBuilder builder = new UrlBuilder(ApiUrls.articleSearchSug);
            builder.addParam("keyword", keyword);
            // Search type 2 adds from=media to the query; every other type sends only the keyword.
            if (searchType == 2) {
                builder.addParam("from", "media");
            }

            String result = NetworkUtils.executeGet(-1, builder.build());

            if (StringUtils.isEmpty(result)) return suggestions;

            JSONObject object = new JSONObject(result);
            // A reply whose message is not "success" gives an empty list. A missing message field
            // throws and lands in the catch, as does any later parse error; items read before the
            // error are still returned.
            if (!"success".equals(object.getString("message"))) return suggestions;
            JSONArray array = object.optJSONArray("data");

            int length = array != null ? array.length() : 0;

            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                suggestions.add(item.optString("keyword"));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return suggestions;
    }

}

/*
 * Builds the channel-search web page address for the current keyword through the undoDislike
 * override of SearchFragment.
 */
package com.ss.android.sdk.minusscreen.ui.category;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.ui.search.SearchFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CategorySearchFragment extends SearchFragment {

    @Override
    protected String undoDislike() {
        // With no keyword, null is returned; the same happens when UTF-8 encoding fails.
        if (StringUtils.isEmpty(currentKeyword)) {
            return null;
        }
        try {
            // The keyword is UTF-8 URL-encoded into searchWapKeyword with "search_channel", and
            // then the common request parameters are appended.
            StringBuilder sb = new StringBuilder(String.format(ApiUrls.searchWapKeyword, "search_channel", URLEncoder.encode(currentKeyword, "UTF-8")));
            NetworkUtils.appendCommonParams(sb);

            // tt_daymode joins an existing '#' fragment with '&' or starts one with '#'; its value
            // is '0' at night and '1' by day.
            sb.append(sb.indexOf("#") > 0 ? "&" : "#");
            sb.append("tt_daymode=").append(AppData.getInstance().isNightMode() ? '0' : '1');

            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
}

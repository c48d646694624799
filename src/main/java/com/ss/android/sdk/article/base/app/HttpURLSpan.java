/*
 * A link span that opens http URLs in the in-app BrowserActivity instead of URLSpan's default
 * handling. Clicks on empty or non-http URLs do nothing.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.util.AppUtil;

public class HttpURLSpan extends URLSpan {

    public HttpURLSpan(String url) {
        super(url);
    }

    /**
     * Rebuilds the span, with its URL, from a Parcel.
     */
    public HttpURLSpan(Parcel src) {
        super(src);
    }

    @Override
    public void onClick(View widget) {
        String url = getURL();
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (AppUtil.isHttpUrl(url)) {
            Context ctx = widget.getContext();
            Intent intent = new Intent(ctx, BrowserActivity.class);
            // The URL is passed as the intent data, where the activity has to read it.
            intent.setData(Uri.parse(url));
            ctx.startActivity(intent);
        }
    }

}

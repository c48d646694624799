/*
 * Pairs an image address with optional request headers; headers stays null until a caller sets it.
 */
package com.ss.android.sdk.article.base.data;

import org.apache.http.NameValuePair;

import java.util.List;

/** One address an image can be downloaded from, with the headers the request needs. */
public class ImageUrl {
    public final String url;
    public List<NameValuePair> headers;

    public ImageUrl(String url) {
        this.url = url;
    }
}

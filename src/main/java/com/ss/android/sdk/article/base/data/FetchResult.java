/*
 * Plain holder filled in by the fetch. url is the address that was asked for and never changes,
 * while finalUrl may differ after redirects.
 */
package com.ss.android.sdk.article.base.data;

/**
 * Outcome of AppUtil.fetchUrl: the status (HTTP or an error code of AppUtil), the address the
 * connection ended on after redirects, and the body.
 */
public class FetchResult {
    public final String url;
    public int statusCode;
    public String finalUrl;
    public byte[] body;
    public String contentType;

    public FetchResult(String url) {
        this.url = url;
    }
}

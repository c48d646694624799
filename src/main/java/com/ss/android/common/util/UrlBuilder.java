/*
 * Builds a query URL from name/value pairs collected in order through chained addParam calls. The
 * numeric overloads turn their value into text with String.valueOf before storing it.
 */
package com.ss.android.common.util;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects query parameters for a base URL. build() gives the URL with the encoded parameters
 * appended ('?' or '&' as the base needs); getParams() gives the pairs for a form POST.
 */
public class UrlBuilder {
    private final String url;
    /**
     * getParams returns this list itself, not a copy, so adding to it also changes what build
     * produces.
     */
    private final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

    public UrlBuilder() {
        this(null);
    }

    public UrlBuilder(String url) {
        this.url = url;
    }

    public UrlBuilder addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    public UrlBuilder addParam(String name, int value) {
        return addParam(name, String.valueOf(value));
    }

    public UrlBuilder addParam(String name, long value) {
        return addParam(name, String.valueOf(value));
    }

    public UrlBuilder addParam(String name, double value) {
        return addParam(name, String.valueOf(value));
    }

    public List<BasicNameValuePair> getParams() {
        return params;
    }

    public String build() {
        StringBuilder sb = new StringBuilder(url != null ? url : "");
        for (BasicNameValuePair p : params) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&');
            sb.append(UrlUtils.encode(p.getName())).append('=').append(UrlUtils.encode(p.getValue()));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return build();
    }
}

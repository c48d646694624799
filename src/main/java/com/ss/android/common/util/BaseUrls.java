/*
 * Each URL is getHost() followed by the path, read anew on every call, so a change to the property
 * applies to the next request.
 */
package com.ss.android.common.util;

/**
 * Builds the server addresses. Every host comes from one setting, the Java system property
 * {@code ss.news.host} (scheme, host and port, e.g. "http://127.0.0.1:8080"); without it the
 * local machine on port 8080 is used.
 */
public class BaseUrls {
    public static final String HOST_PROPERTY = "ss.news.host";
    static final String DEFAULT_HOST = "http://127.0.0.1:8080";

    /** The server base, without a trailing slash. */
    public static String getHost() {
        String host = System.getProperty(HOST_PROPERTY);
        if (StringUtils.isEmpty(host)) {
            host = DEFAULT_HOST;
        }
        // Only one trailing slash is trimmed, so paths starting with '/' join without doubling it.
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * apiUrl, contentUrl and accountUrl build the same result; the path is appended verbatim and
     * so brings its own leading slash.
     */
    protected static String apiUrl(String path) {
        return getHost() + path;
    }

    protected static String contentUrl(String path) {
        return getHost() + path;
    }

    protected static String accountUrl(String path) {
        return getHost() + path;
    }
}

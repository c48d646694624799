/*
 * Endpoint constants for reporting articles and users, for ad config, tracking, clicks and events,
 * and for app config.
 */
package com.ss.android.sdk.article.base;

/**
 * Server addresses used by the article base layer (reports, ad config, ad tracking). Built like
 * the feed's ApiUrls from the hosts in BaseUrls.
 */
public class ApiUrls extends com.ss.android.common.util.BaseUrls {

    /**
     * Each value is computed once, when the class loads, by apiUrl from BaseUrls; later host
     * changes do not reach these constants.
     */
    public static final String ARTICLE_REPORT_URL = apiUrl("/feedback/1/report/");
    public static final String USER_REPORT_URL = apiUrl("/feedback/1/report_user/");
    public static final String AD_CONFIG_URL = apiUrl("/2/ad/config/");
    public static final String AD_TRACK_URL = apiUrl("/2/ad/track/");
    public static final String AD_CLICK_URL = apiUrl("/2/ad/click/");
    public static final String AD_EVENT_URL = apiUrl("/2/ad/event/");
    public static final String APP_CONFIG_URL = apiUrl("/2/article/app_config/");
}

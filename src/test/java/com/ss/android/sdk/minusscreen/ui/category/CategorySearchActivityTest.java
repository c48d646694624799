/*
 * Drives the feed's channel panel through to channel search under Robolectric. It waits for the
 * category strip to fill, then taps "More" to start the channel group page. It checks that this
 * page reacts to night mode on resume, then opens the search screen from the page's right-hand
 * text and checks the web search URL. Each step builds its activity from the intent the previous
 * step started, so the steps must run in this order.
 */
package com.ss.android.sdk.minusscreen.ui.category;

import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.id;
import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.example.HostFeedActivity;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.ui.browser.MiscBrowserActivity;
import com.ss.android.sdk.minusscreen.ui.main.FeedActivity;
import com.ss.android.sdk.testing.SdkTests;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategorySearchActivityTest {
    @Test
    public void moreChannelsPageSearchesChannelsOnTheWeb() throws Exception {
        SdkTests.init();
        FeedActivity feed = Robolectric.buildActivity(HostFeedActivity.class).setup().get();
        // The strip's first child holds the tab views. More than one title means the channel list
        // has loaded, so the panel has channels to tap.
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) feed.findViewById(id("category_strip"))).getChildAt(0);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(tabs).size() > 1;
            }
        });
        // "More" in the channel panel opens the channel group page with its search icon.
        CategoryExpandFragmentTest.tapInPanel(feed, feed.getString(ResourceUtils.getInstance().getIdentifier("string", "category_more")), false);
        // Robolectric records started activities instead of launching them, so each next activity
        // is built by hand from the recorded intent.
        Intent more = shadowOf(feed).getNextStartedActivity();
        assertEquals(MiscBrowserActivity.class.getName(), more.getComponent().getClassName());
        // The controller is kept, not just the activity, so its lifecycle can be driven again with
        // pause and resume below.
        ActivityController<MiscBrowserActivity> shown = Robolectric.buildActivity(MiscBrowserActivity.class, more).setup();
        MiscBrowserActivity browser = shown.get();
        // settle gives the page time to load before its URL is read.
        SdkTests.settle(300);
        WebView page = (WebView) browser.findViewById(id("ss_webview"));
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(ApiUrls.categoryGroupPage));
        // Night mode switched elsewhere: back on the page, the shown page is told to go dark.
        AppData.getInstance().setNightMode(true);
        try {
            // Pausing and resuming makes the page pick up the new night-mode setting. With night
            // mode on, the last script run on the page ends in setDayMode(0).
            shown.pause().resume();
            String script = shadowOf(page).getLastEvaluatedJavascript();
            assertTrue("the shown page got " + script, script != null && script.endsWith(".setDayMode(0)"));
        } finally {
            // AppData is a shared singleton, so day mode is restored even when the assertion
            // fails, keeping later tests unaffected.
            AppData.getInstance().setNightMode(false);
        }

        browser.findViewById(id("right_text")).performClick();
        Intent search = shadowOf(browser).getNextStartedActivity();
        assertEquals(CategorySearchActivity.class.getName(), search.getComponent().getClassName());
        CategorySearchActivity activity = Robolectric.buildActivity(CategorySearchActivity.class, search).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("search_fragment") instanceof CategorySearchFragment);
        ((TextView) activity.findViewById(id("search_input"))).setText("科技");
        activity.findViewById(id("btn_search")).performClick();
        SdkTests.settle(500);
        String url = shadowOf((WebView) activity.findViewById(id("ss_webview"))).getLastLoadedUrl();
        // The expected prefix is searchWapKeyword filled with the "search_channel" source and the
        // UTF-8 URL-encoded keyword. startsWith allows more query parameters after it.
        assertTrue(url, url.startsWith(String.format(ApiUrls.searchWapKeyword, "search_channel", URLEncoder.encode("科技", "UTF-8"))));
    }
}

/*
 * Sends a systemShare call through the detail page's bridge queue using DetailBridgeTest.call,
 * with the page article's share URL and title. It checks that the answer carries code 0 and that
 * no activity was started.
 */
package com.ss.android.sdk.minusscreen.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.report.ReportActivityTest;
import com.ss.android.sdk.testing.SdkTests;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The detail page's systemShare call is answered with code 0 and shares nothing. */
@RunWith(RobolectricTestRunner.class)
public class SystemShareBridgeTest {

    @Test
    public void systemShareFromTheDetailPageAnswersCodeZero() throws Exception {
        SdkTests.init();
        DetailActivity page = ReportActivityTest.openDetailFromFeed();
        WebView web = MediaFollowTest.webIn(page.getWindow().getDecorView());
        SdkTests.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Clears the activities started while the page opened, so the final null check sees only
        // what the share call started.
        shadowOf(page).clearNextStartedActivities();
        String js = DetailBridgeTest.call(web, "cb21", "systemShare", new JSONObject()
                .put("platform", "weixin").put("url", page.getArticle().mShareUrl).put("title", page.getArticle().mTitle));
        assertTrue(js, js.contains("cb21") && js.contains("\"code\":0"));
        // A null next activity shows the call launched no share screen.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}

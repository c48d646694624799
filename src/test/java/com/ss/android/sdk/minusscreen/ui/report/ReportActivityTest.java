/*
 * Tests the report screen end to end against NewsServer, comparing its reports() list before and
 * after each submit. detailIntentFromFeed hosts the SDK's news fragment in a plain
 * FragmentActivity, waits for data and clicks rows until one starts an activity, and
 * openDetailFromFeed builds DetailActivity from that intent. The first test goes from the detail
 * page's report button into ReportActivity, picks option 1 and submits. The second opens
 * ReportActivity directly with fixed ids and checks that option 0 keeps submit disabled until text
 * is typed, and that the text is stored.
 */
package com.ss.android.sdk.minusscreen.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.SsNewsApi;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleRecentFragment;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null; the loop condition
     * also stops at views that are not groups.
     */
    static ListView listIn(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Opens the first feed article through the feed's own item click, as a user would. */
    public static DetailActivity openDetailFromFeed() throws Exception {
        return Robolectric.buildActivity(DetailActivity.class, detailIntentFromFeed()).setup().get();
    }

    /** The intent the feed's item click starts the detail page with. */
    public static Intent detailIntentFromFeed() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ArticleRecentFragment feed = (ArticleRecentFragment) SsNewsApi.getNewsFragment();
        // executePendingTransactions runs the commit at once, so the fragment's view exists before
        // the wait and the list lookup.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        SdkTests.waitFor(() -> !feed.getData().isEmpty());
        ListView list = listIn(feed.getView());
        Intent detail = null;
        // Starts after the header views and tries only laid-out children, stopping at the first
        // click that starts an activity; null is returned when none does.
        for (int i = list.getHeaderViewsCount(); detail == null && i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            detail = shadowOf(host).getNextStartedActivity();
        }
        return detail;
    }

    /** Detail page report button -> ReportActivity -> option -> submit -> stored on the server. */
    @Test
    public void articleReportFromDetailPageReachesServer() throws Exception {
        final NewsServer server = SdkTests.init();
        // Counting first lets the wait tell this test's report from ones earlier tests stored on
        // the same server, which init starts once per JVM.
        final int before = server.reports().size();
        final DetailActivity page = openDetailFromFeed();
        final long gid = page.getArticle().mGroupId;
        page.findViewById(id("report_layout")).performClick();
        Intent report = shadowOf(page).getNextStartedActivity();
        assertNotNull(report);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());

        final Activity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        ViewGroup options = (ViewGroup) screen.findViewById(id("report_options"));
        assertTrue(options.getChildCount() > 1);
        // Option 1 is picked, not 0, because option 0 needs free text, as the second test shows.
        options.getChildAt(1).performClick();
        screen.findViewById(id("right_text")).performClick();
        SdkTests.waitFor(() -> server.reports().size() > before);
        JSONObject stored = server.reports().get(server.reports().size() - 1);
        assertEquals(gid, stored.optLong("group_id"));
        // Each option view carries its report type as an Integer tag, and the server must have
        // stored that type.
        assertEquals((int) (Integer) options.getChildAt(1).getTag(), stored.optInt("report_type"));
        // The screen is expected to finish after the submit; the wait polls for it before the firm
        // assertion.
        SdkTests.waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
    }

    /** Option 0 needs free text: submit stays off until text is typed, and the text is sent. */
    @Test
    public void otherOptionNeedsTextAndSendsIt() throws Exception {
        final NewsServer server = SdkTests.init();
        final int before = server.reports().size();
        // Built by hand with group_id, item_id and aggr_type, so this test needs no feed or detail
        // page.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReportActivity.class);
        intent.putExtra("group_id", 1003L).putExtra("item_id", 1003L).putExtra("aggr_type", 0);
        Activity screen = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ViewGroup options = (ViewGroup) screen.findViewById(id("report_options"));
        android.view.View submit = screen.findViewById(id("right_text"));
        options.getChildAt(0).performClick();
        assertEquals(0, (int) (Integer) options.getChildAt(0).getTag());
        // With option 0 chosen and the content box still empty, submit must be disabled.
        assertTrue(!submit.isEnabled());
        ((android.widget.EditText) screen.findViewById(id("content"))).setText("标题与内容不符");
        assertTrue(submit.isEnabled());
        submit.performClick();
        SdkTests.waitFor(() -> server.reports().size() > before);
        JSONObject stored = server.reports().get(server.reports().size() - 1);
        assertEquals(1003L, stored.optLong("group_id"));
        assertEquals("标题与内容不符", stored.optString("report_content"));
    }
}

/*
 * Two tests of the widget's article list. The first waits for ten items, checks the first row's
 * title against its Article and the data file, and follows a click: the widget's started intent is
 * handed to AdsAppActivity, which must start DetailActivity with the article's group and item ids.
 * The second makes the fetch fail by changing the query hosts, then checks that the refresh and
 * error views show and that tapping refresh fills the list.
 */
package com.ss.android.sdk.minusscreen.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.app.AdsAppActivity;
import com.ss.android.sdk.minusscreen.control.feed.ArticleQueryThread;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.testing.SdkTests;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest {
    /** The widget list shows ten of the server's articles; a tap opens that article's detail page. */
    @Test
    public void showsServerTitlesAndTapOpensDetail() throws Exception {
        SdkTests.init();
        final WidgetActivity widget = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        final ListView list = (ListView) widget.findViewById(ResourceUtils.getInstance().getIdentifier("id", "listview"));
        // The adapter fills in the background, so the count is polled before the exact count of 10
        // is asserted.
        SdkTests.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(10, list.getAdapter().getCount());
        String data = new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8");
        // The list is measured and laid out by hand at 480 by 4000 px so that its first row exists
        // as a child before it is read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        TextView title = (TextView) list.getChildAt(0).findViewById(ResourceUtils.getInstance().getIdentifier("id", "item_title"));
        Article first = (Article) list.getAdapter().getItem(0);
        assertEquals(first.mTitle, title.getText().toString());
        // The title is looked for with its quotes in the raw JSON text, so it must be a whole
        // string value there, not part of a longer one.
        assertTrue(first.mTitle, data.contains("\"" + first.mTitle + "\""));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent router = shadowOf(widget).getNextStartedActivity();
        assertNotNull(router);
        // The widget's intent is not checked for its target; building AdsAppActivity with it is
        // what must lead to the detail page.
        Activity ads = Robolectric.buildActivity(AdsAppActivity.class, router).setup().get();
        Intent detail = shadowOf(ads).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first.mGroupId, detail.getLongExtra("group_id", 0));
        assertEquals(first.mItemId, detail.getLongExtra("item_id", 0));
    }

    /** When the articles can't be fetched, the refresh button shows, and a tap on it loads them. */
    @Test
    public void failedLoadOffersRefresh() throws Exception {
        SdkTests.init();
        WidgetActivity widget;
        final View refresh;
        // Every query goes to a host that cannot serve it, so the first load fails and the refresh
        // control shows.
        ArticleQueryThread.setQueryHosts(Arrays.asList("127.0.0.1:1"));
        try {
            widget = Robolectric.buildActivity(WidgetActivity.class).setup().get();
            refresh = widget.findViewById(ResourceUtils.getInstance().getIdentifier("id", "refresh"));
            SdkTests.waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        } finally {
            // Reset in finally, before the refresh tap, so the refresh below and later tests do
            // not keep the failing host list even when the wait throws.
            ArticleQueryThread.setQueryHosts(null);
        }
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(ResourceUtils.getInstance().getIdentifier("id", "error_info")).getVisibility());
        final ListView list = (ListView) widget.findViewById(ResourceUtils.getInstance().getIdentifier("id", "listview"));
        // tap sends real down and up touch events and settles 300 ms; the list is then polled
        // until it has items.
        SdkTests.tap(widget, refresh);
        SdkTests.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}

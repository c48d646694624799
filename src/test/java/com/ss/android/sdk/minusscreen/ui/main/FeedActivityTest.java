/*
 * Checks the host feed activity's channel tab strip. The titles must equal the category_all word
 * followed by every channel of stubs/news-data.json with default_add 1, in file order. Clicks on
 * tabs are then checked against the pager page, the category, the tab drawn in the highlight
 * colour, a pull refresh started by a second click on the current tab, and the URL loaded for the
 * type-5 channel. highlighted reads colours from a drawn screenshot, so the test runs with native
 * graphics; id and titles are shared helpers, id also being imported by SearchActivityTest.
 */
package com.ss.android.sdk.minusscreen.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.example.HostFeedActivity;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivityTest;
import com.ss.android.sdk.minusscreen.ui.feed.FeedFragment;
import com.ss.android.sdk.minusscreen.ui.main.category.CategoryPagerAdapter;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {
    public static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsShowTheServersChannelsAndReselectRefreshes() throws Exception {
        NewsServer server = SdkTests.init();
        final FeedActivity activity = Robolectric.buildActivity(HostFeedActivity.class).setup().get();
        // The server's default channels, after the "all" tab.
        final List<String> expected = new ArrayList<String>();
        expected.add(activity.getString(ResourceUtils.getInstance().getIdentifier("string", "category_all")));
        JSONArray channels = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                .getJSONArray("channels");
        // web keeps the last default channel of type 5; the web-tab checks at the end need one,
        // since web.getString on null throws.
        JSONObject web = null;
        for (int i = 0; i < channels.length(); i++) {
            // optInt gives 0 when default_add is missing, so such channels are left out of the
            // expected tabs.
            if (channels.getJSONObject(i).optInt("default_add") == 1) {
                expected.add(channels.getJSONObject(i).getString("name"));
                if (channels.getJSONObject(i).optInt("type") == 5) {
                    web = channels.getJSONObject(i);
                }
            }
        }
        // The strip's first child holds one view per tab, in tab order.
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(id("category_strip"))).getChildAt(0);
        // The channels arrive in the background, so the strip is polled until it matches; the
        // assertion after the wait gives the failure message when it never does.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(tabs).equals(expected);
            }
        });
        assertEquals(expected, titles(tabs));

        ViewPager pager = (ViewPager) activity.findViewById(id("view_pager"));
        // Child 2 is the second channel after the all tab; it must be pager item 2 with category
        // "video".
        tabs.getChildAt(2).performClick();
        SdkTests.settle(2000);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("video", activity.getCategory());
        // Only tab 2 may show the highlight colour, so the previously selected tab must have lost
        // it.
        assertEquals(Arrays.asList(2), highlighted(activity, tabs));
        // A tap on the current tab pulls its list to refresh, and the refresh ends.
        final PullToRefreshListView list = (PullToRefreshListView) ((Fragment) ((CategoryPagerAdapter) pager.getAdapter())
                .getPrimaryPage()).getView().findViewById(id("listview"));
        assertFalse(list.isRefreshing());
        // The second click on the already current tab is what starts the refresh, checked at once
        // because the refresh then ends by itself, as the wait below requires.
        tabs.getChildAt(2).performClick();
        assertTrue(list.isRefreshing());
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !list.isRefreshing();
            }
        });
        assertFalse(list.isRefreshing());

        // The web channel's tab opens its page on the channel's URL.
        int webTab = expected.indexOf(web.getString("name"));
        tabs.getChildAt(webTab).performClick();
        SdkTests.settle(1000);
        assertEquals(Arrays.asList(webTab), highlighted(activity, tabs));
        Fragment page = (Fragment) ((CategoryPagerAdapter) pager.getAdapter()).getPrimaryPage();
        assertTrue(String.valueOf(page), page instanceof FeedFragment);
        WebView webView = DetailActivityTest.find(page.getView(), WebView.class);
        // The expected URL is web_url with {base} replaced by the server's base URL, plus the
        // tt_daymode=1 fragment.
        assertEquals(web.getString("web_url").replace("{base}", server.baseUrl()) + "#tt_daymode=1",
                shadowOf(webView).getLastLoadedUrl());
    }

    /** The tabs whose titles show on screen in the highlight colour. */
    static List<Integer> highlighted(Activity activity, ViewGroup tabs) {
        // Draws the window into a bitmap and, for each tab, scans the pixels inside its window
        // bounds, clipped to the bitmap, for one whose summed red, green and blue distance to
        // category_tab_highlight_text is under 30. The labelled break stops at the first such
        // pixel, so each tab is listed at most once and in tab order; e.g. a pixel off by 10 in
        // every channel sums to 30 and does not count.
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int color = activity.getResources().getColor(ResourceUtils.getInstance().getIdentifier("color", "category_tab_highlight_text"));
        List<Integer> found = new ArrayList<Integer>();
        int[] at = new int[2];
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            // Window coordinates fit the bitmap because it was drawn from the decor view, the
            // window's root.
            tab.getLocationInWindow(at);
            search:
            for (int x = Math.max(0, at[0]); x < Math.min(shot.getWidth(), at[0] + tab.getWidth()); x++) {
                for (int y = Math.max(0, at[1]); y < Math.min(shot.getHeight(), at[1] + tab.getHeight()); y++) {
                    int p = shot.getPixel(x, y);
                    if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                            + Math.abs(Color.blue(p) - Color.blue(color)) < 30) {
                        found.add(i);
                        break search;
                    }
                }
            }
        }
        return found;
    }

    public static List<String> titles(ViewGroup tabs) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            list.add(((TextView) tabs.getChildAt(i).findViewById(id("category_text"))).getText().toString());
        }
        return list;
    }
}

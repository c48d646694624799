package com.ss.android.sdk.minusscreen.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.example.HostFeedActivity;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.android.sdk.minusscreen.ui.main.category.CategoryPagerAdapter;
import com.ss.android.sdk.testing.SdkTests;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {
    public static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    @Test
    public void tabsShowTheServersChannelsAndReselectRefreshes() throws Exception {
        SdkTests.init();
        final FeedActivity activity = Robolectric.buildActivity(HostFeedActivity.class).setup().get();
        // The server's default channels, after the "all" tab.
        final List<String> expected = new ArrayList<String>();
        expected.add(activity.getString(ResourceUtils.getInstance().getIdentifier("string", "category_all")));
        JSONArray channels = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                .getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).optInt("default_add") == 1) {
                expected.add(channels.getJSONObject(i).getString("name"));
            }
        }
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(id("category_strip"))).getChildAt(0);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(tabs).equals(expected);
            }
        });
        assertEquals(expected, titles(tabs));

        ViewPager pager = (ViewPager) activity.findViewById(id("view_pager"));
        tabs.getChildAt(2).performClick();
        SdkTests.settle(2000);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("video", activity.getCategory());
        // A tap on the current tab pulls its list to refresh, and the refresh ends.
        final PullToRefreshListView list = (PullToRefreshListView) ((Fragment) ((CategoryPagerAdapter) pager.getAdapter())
                .getPrimaryPage()).getView().findViewById(id("listview"));
        assertFalse(list.isRefreshing());
        tabs.getChildAt(2).performClick();
        assertTrue(list.isRefreshing());
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !list.isRefreshing();
            }
        });
        assertFalse(list.isRefreshing());
    }

    public static List<String> titles(ViewGroup tabs) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            list.add(((TextView) tabs.getChildAt(i).findViewById(id("category_text"))).getText().toString());
        }
        return list;
    }
}

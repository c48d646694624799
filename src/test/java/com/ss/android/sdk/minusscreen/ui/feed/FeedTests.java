/*
 * Shared helpers for the feed tests. launch, channel and hostChannel each build an activity with
 * Robolectric, then poll through SdkTests.waitFor until the feed has data and is not loading, so
 * callers always get a loaded fragment. fragment finds the news fragment by container id, and
 * titles lists the cells. allTitles works out the expected __all__ order from stubs/news-data.json
 * and the server's dislike state.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.ss.android.example.HostActivity;
import com.ss.android.example.HostFeedActivity;
import com.ss.android.sdk.minusscreen.MinusScreenCore;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest;
import com.ss.android.sdk.minusscreen.ui.main.category.CategoryPagerAdapter;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the feed tests share: the example host showing the feed, and the feed the server should give. */
final class FeedTests {
    private FeedTests() {
    }

    /** The "__all__" titles newest first, as the data file and the server's dislike state give them. */
    static List<String> allTitles(NewsServer server) throws Exception {
        JSONArray arts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                .getJSONArray("articles");
        // The TreeMap sorts by key, so its values in ascending key order are the expected titles.
        TreeMap<Long, String> byAge = new TreeMap<Long, String>();
        for (int i = 0; i < arts.length(); i++) {
            JSONObject a = arts.getJSONObject(i);
            // Essays and items the server marks as disliked are left out.
            if (!a.optBoolean("essay") && server.itemState(a.getLong("id")).optInt("user_dislike") == 0) {
                // The key is age * 100000 - id, so smaller ages come first and, for equal ages,
                // larger ids. For example, age 2 with id 7 gives 199993 and age 2 with id 9 gives
                // 199991, so id 9 comes first. Age decides first only while ids stay below 100000.
                byAge.put(a.getLong("age") * 100000 - a.getLong("id"), a.getString("title"));
            }
        }
        return new ArrayList<String>(byAge.values());
    }

    static ActivityController<HostActivity> launch() throws Exception {
        final ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs both non-empty data and a finished load, and the fragment is
                // looked up afresh on every poll.
                return !fragment(host.get()).getData().isEmpty() && !fragment(host.get()).isLoading();
            }
        });
        return host;
    }

    /** A channel's feed (type 4) in a plain host, once its first page has come from the server. */
    static ArticleRecentFragment channel(String category, String name) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ArticleRecentFragment feed = (ArticleRecentFragment) MinusScreenCore.createNewsFragment(
                null, false, new ChannelItem(4, category, name, "", ""));
        // The fragment goes in android.R.id.content, not the container id fragment() searches, so
        // callers keep the returned reference; executePendingTransactions attaches it at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !feed.getData().isEmpty() && !feed.isLoading();
            }
        });
        return feed;
    }

    /** The example host's channel pager switched by a tap on the named tab, once that channel's feed is in. */
    static ArticleRecentFragment hostChannel(final String name) throws Exception {
        HostFeedActivity host = Robolectric.buildActivity(HostFeedActivity.class).setup().get();
        // The tab strip's first child holds the tab views, and the wait lasts until a tab with the
        // given title is present.
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) host.findViewById(FeedActivityTest.id("category_strip"))).getChildAt(0);
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FeedActivityTest.titles(tabs).contains(name);
            }
        });
        // The tab's index in the titles list is used as its child index in the strip.
        tabs.getChildAt(FeedActivityTest.titles(tabs).indexOf(name)).performClick();
        ViewPager pager = (ViewPager) host.findViewById(FeedActivityTest.id("view_pager"));
        // After the tap, the pager's primary page is taken as the named channel's feed.
        final ArticleRecentFragment feed = (ArticleRecentFragment) ((CategoryPagerAdapter) pager.getAdapter()).getPrimaryPage();
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !feed.getData().isEmpty() && !feed.isLoading();
            }
        });
        return feed;
    }

    static ArticleRecentFragment fragment(FragmentActivity activity) {
        // HostActivity.CONTAINER_ID holds the news fragment.
        return (ArticleRecentFragment) activity.getSupportFragmentManager().findFragmentById(0x00ee0001);
    }

    static List<String> titles(ArticleRecentFragment fragment) {
        List<String> out = new ArrayList<String>();
        for (CellRef cell : fragment.getData()) {
            // Cells without an article appear as cell followed by their cellType; for example,
            // cellType -1 gives cell-1.
            out.add(cell.article != null ? cell.article.mTitle : "cell" + cell.cellType);
        }
        return out;
    }
}

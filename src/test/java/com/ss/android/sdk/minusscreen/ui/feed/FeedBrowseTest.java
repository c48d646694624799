/*
 * Exercises the feed's paging against the stub server's full title list. It covers the first page
 * of 20, load-more by scrolling, pull-to-refresh for newer items, and a relaunch with no active
 * network so that the feed comes from its database. Both helpers drive the list as a user would
 * and then block on the fragment's loading flag, so the assertions run only after a request has
 * finished. The second test publishes two items and withdraws them in finally, which leaves the
 * server's state as the other tests expect.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.ss.android.example.HostActivity;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The feed's first page, load-more of older items, pull-to-refresh, and the offline cache. */
@RunWith(RobolectricTestRunner.class)
public class FeedBrowseTest {

    @Test
    public void pagesThroughTheServersFeedAndShowsItFromTheCacheOffline() throws Exception {
        NewsServer server = SdkTests.init();
        List<String> expected = FeedTests.allTitles(server);
        ActivityController<HostActivity> host = FeedTests.launch();
        final ArticleRecentFragment feed = FeedTests.fragment(host.get());
        // The expected first page is the server's first 20 titles, in order.
        assertEquals(expected.subList(0, 20), FeedTests.titles(feed));

        // Scrolling to the end loads the older items after the first page.
        scrollToTheEnd(feed);
        assertEquals(expected, FeedTests.titles(feed));

        // A pull asks for newer items only; the server has none, so the list stays as it was.
        pull(feed);
        assertEquals(expected, FeedTests.titles(feed));
        // The first host is destroyed before the offline launch, so the second feed is a new
        // instance that has to read from storage.
        host.pause().stop().destroy();

        // Offline, a new feed shows the first page from the database that the loads above filled.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ArticleRecentFragment offline = FeedTests.fragment(FeedTests.launch().get());
        assertEquals(expected.subList(0, 20), FeedTests.titles(offline));
    }

    @Test
    public void aPullWithNewItemsOnTheServerPutsThemAboveTheListed() throws Exception {
        NewsServer server = SdkTests.init();
        ArticleRecentFragment feed = FeedTests.fragment(FeedTests.launch().get());
        scrollToTheEnd(feed);
        List<String> expected = new ArrayList<String>(FeedTests.titles(feed));
        long first = server.publish(new JSONObject("{\"id\":1101,\"cat\":[\"news_society\"],\"title\":\"夜间公交线路增至十条\"}"));
        long second = server.publish(new JSONObject("{\"id\":1102,\"cat\":[\"news_sports\"],\"title\":\"女足热身赛三比零获胜\"}"));
        try {
            pull(feed);
            // Both new titles go in at index 0, ahead of everything already listed, with the
            // later-published item on top.
            expected.addAll(0, Arrays.asList("女足热身赛三比零获胜", "夜间公交线路增至十条"));
            assertEquals(expected, FeedTests.titles(feed));
        } finally {
            server.withdraw(first);
            server.withdraw(second);
        }
    }

    private static void scrollToTheEnd(final ArticleRecentFragment feed) throws Exception {
        ListView list = feed.getListView();
        // Forty scrolls of half a list height each come to about twenty screen heights, enough to
        // pass the end of the first page and trigger the request for more.
        for (int i = 0; i < 40; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: more than 20 items shows that the older page
                // arrived, and not loading rules out another page still in flight.
                return feed.getData().size() > 20 && !feed.isLoading();
            }
        });
    }

    /** Pulls the list down to refresh, as the user does, and waits for the answer. */
    private static void pull(final ArticleRecentFragment feed) throws Exception {
        feed.getPullToRefreshListView().setRefreshing();
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !feed.isLoading();
            }
        });
    }
}

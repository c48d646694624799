/*
 * Tests the "N new" tip for one channel. A minimal host shows only the sports channel. The test
 * waits for its first load, publishes one item and moves the stored load time back past the tip
 * interval, so that a resume makes the feed ask for the tip. The tip text must count the one new
 * item, and a tap must refresh with refresh_type tip and put that item first. The published item
 * is withdrawn in finally.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.ss.android.sdk.minusscreen.MinusScreenCore;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Once the tip interval has passed, a feed asks refresh_tip and shows the server's "N new" tip. */
@RunWith(RobolectricTestRunner.class)
public class FeedCategoryTipTest {

    /** A host showing one channel's feed (a channel no other test shows, so only this feed takes its tip). */
    public static class SportsHost extends FragmentActivity {
        /**
         * The container is built in code, and the fragment is added under the same id, so the id
         * passed to the transaction must match the one set on the container.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(0x00ee0001);
            setContentView(container);
            getSupportFragmentManager().beginTransaction().add(0x00ee0001, MinusScreenCore.createNewsFragment(
                    null, false, new ChannelItem(4, "news_sports", "体育", "", ""))).commit();
        }
    }

    @Test
    public void afterTheTipIntervalTheFeedShowsTheServersNewCountAndATapLoadsThem() throws Exception {
        NewsServer server = SdkTests.init();
        ActivityController<SportsHost> host = Robolectric.buildActivity(SportsHost.class).setup();
        final ArticleRecentFragment feed = FeedTests.fragment(host.get());
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for data with no load in flight ensures the first load is over before
                // publishing; otherwise the new item could come in with that load and no tip would
                // count it.
                return !feed.getData().isEmpty() && !feed.isLoading();
            }
        });
        long gid = server.publish(new JSONObject("{\"id\":7001,\"cat\":[\"news_sports\"],\"title\":\"刚刚发布的新闻\","
                + "\"source\":\"测试\"}"));
        try {
            // The feed was loaded a tip interval (a server setting) ago: its stored load time moves back.
            AppData settings = AppData.getInstance();
            // The time goes back by the interval plus one more second so the elapsed time is
            // strictly past it; for example, with a 600-second interval it is set 601 seconds ago.
            settings.markItemLoaded("news_sports", System.currentTimeMillis() - settings.getCategoryTipIntervalSeconds() * 1000 - 1000);
            // The pause and resume are what lead the feed to check the moved load time and ask for
            // the tip.
            host.pause().resume();
            SdkTests.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return feed.notifyView.getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(View.VISIBLE, feed.notifyView.getVisibility());
            assertEquals("有1条新内容", feed.notifyText.getText().toString());

            // A tap on the tip refreshes: the new item comes first.
            int requests = server.feedRequests().size();
            feed.notifyText.performClick();
            SdkTests.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Both conditions are awaited so that the first title is read only after the
                    // refresh has ended.
                    return !feed.isLoading() && "刚刚发布的新闻".equals(FeedTests.titles(feed).get(0));
                }
            });
            assertEquals("刚刚发布的新闻", FeedTests.titles(feed).get(0));
            assertEquals("tip", server.feedRequests().get(requests).optString("refresh_type"));
            host.pause().stop().destroy();
        } finally {
            server.withdraw(gid);
        }
    }
}

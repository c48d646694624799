/*
 * Exercises the last-read mark. The test sets AppData's lastReadRefresh to 1 by reflection,
 * launches the feed, publishes six new articles on the stub server, starts a refresh and waits for
 * more than 20 cells. It checks the order, then scrolls in touch mode until a LastReadView row
 * appears. It taps that row and checks that the next feed request carries refresh_type last_read
 * and that no cell of type -1 remains. The finally block withdraws the articles and restores the
 * setting, leaving the server and AppData as they were.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.example.HostActivity;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.feed.card.LastReadView;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A pull that brings newer items marks where reading stopped; tapping the mark refreshes (last_read). */
@RunWith(RobolectricTestRunner.class)
public class FeedLastReadTest {

    /** The server's last_read_refresh setting (off in the data file), set only for this test. */
    static int lastReadSetting(int on) throws Exception {
        // Reflection writes the private field on the shared AppData instance; the old value is
        // returned so the caller can put it back.
        Field f = AppData.class.getDeclaredField("lastReadRefresh");
        f.setAccessible(true);
        int old = f.getInt(AppData.getInstance());
        f.setInt(AppData.getInstance(), on);
        return old;
    }

    @Test
    public void aPullWithNewerItemsShowsTheLastReadRowAndItsTapRefreshesAsLastRead() throws Exception {
        final NewsServer server = SdkTests.init();
        int setting = lastReadSetting(1);
        // Each published title is 新消息 followed by its id, which the order checks rely on, and the
        // same ids are withdrawn in the finally block.
        long[] ids = {7101, 7102, 7103, 7104, 7105, 7106};
        try {
            ActivityController<HostActivity> host = FeedTests.launch();
            final ArticleRecentFragment feed = FeedTests.fragment(host.get());
            String oldTop = FeedTests.titles(feed).get(0);
            for (long id : ids) {
                server.publish(new JSONObject().put("id", id).put("cat", new JSONArray().put("news_hot"))
                        .put("title", "新消息" + id).put("source", "测试"));
            }
            feed.getPullToRefreshListView().setRefreshing();
            // The wait needs both a finished load and more than 20 cells, so a load that ends
            // before the new items arrive keeps the poll going.
            SdkTests.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !feed.isLoading() && feed.getData().size() > 20;
                }
            });
            // The mark sits just above the item that was on top before: the six new ones come first.
            List<String> titles = FeedTests.titles(feed);
            assertEquals("新消息7106", titles.get(0));
            // titles() renders the mark cell as cell-1 because its cellType is -1; with six new
            // items it sits at index 6 and the old top item at index 7.
            assertEquals("cell-1", titles.get(ids.length));
            assertEquals(oldTop, titles.get(ids.length + 1));

            ListView list = feed.getListView();
            View row = null;
            // A finger's scroll puts the window in touch mode (Robolectric starts outside it, where the
            // list keeps its selected top row in view).
            Method touchMode = list.getViewRootImpl().getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
            touchMode.setAccessible(true);
            touchMode.invoke(list.getViewRootImpl(), true);
            // The loop takes up to 20 steps of a quarter list height each, checks the children for
            // a LastReadView tag after every step, and stops once one is found.
            for (int n = 0; n < 20 && row == null; n++) {
                list.scrollListBy(list.getHeight() / 4);
                SdkTests.settle(100);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (list.getChildAt(i).getTag() instanceof LastReadView) row = list.getChildAt(i);
                }
            }
            assertTrue("the last-read row is shown", row != null && row.getVisibility() == View.VISIBLE);
            assertEquals("刚刚看到这里", ((TextView) row.findViewById(ResourceUtils.getInstance()
                    .getIdentifier("id", "desc"))).getText().toString());
            // The request count before the tap is the index the tap's own request will take, so
            // get(requests) below reads exactly that request.
            final int requests = server.feedRequests().size();
            row.performClick();
            SdkTests.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return server.feedRequests().size() > requests && !feed.isLoading();
                }
            });
            assertEquals("last_read", server.feedRequests().get(requests).optString("refresh_type"));
            for (CellRef cell : feed.getData()) {
                // cellType -1 is the mark that titles() showed as cell-1, and none may remain
                // after the last_read refresh.
                assertTrue("the mark is gone after its refresh", cell.cellType != -1);
            }
            host.pause().stop().destroy();
        } finally {
            for (long id : ids) server.withdraw(id);
            lastReadSetting(setting);
        }
    }
}

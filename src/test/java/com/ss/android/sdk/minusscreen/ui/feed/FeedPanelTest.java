package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ss.android.example.HostFeedActivity;
import com.ss.android.sdk.article.base.activity.BrowserActivityTest;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.feed.card.PanelViewHolder;
import com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest;
import com.ss.android.sdk.minusscreen.ui.main.category.CategoryPagerAdapter;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 27: a template panel's page calls the feed through the JS bridge, once the ad config allows it. */
@RunWith(RobolectricTestRunner.class)
public class FeedPanelTest {

    @Test
    public void thePanelsPageRefreshesTheFeedAndDislikesThePanel() throws Exception {
        final NewsServer server = SdkTests.init();
        HostFeedActivity host = Robolectric.buildActivity(HostFeedActivity.class).setup().get();
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) host.findViewById(FeedActivityTest.id("category_strip"))).getChildAt(0);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tabs.getChildCount() > 1;
            }
        });
        tabs.getChildAt(1).performClick(); // the hot channel, where the data file puts its panel
        ViewPager pager = (ViewPager) host.findViewById(FeedActivityTest.id("view_pager"));
        final ArticleRecentFragment feed = (ArticleRecentFragment) ((CategoryPagerAdapter) pager.getAdapter()).getPrimaryPage();
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return panel(feed) != null && panel(feed).templateItem.isEnabled;
            }
        });
        CellRef cell = panel(feed);
        final WebView page = ((PanelViewHolder) TechFeed.row(feed, cell).getTag()).webView;
        long id = cell.templateItem.panelId;

        // The page asks for its config first (answered once the server's ad config is in); that
        // config names the functions the page may call.
        BrowserActivityTest.call(page, message("config", new JSONObject().put("client_id", "panel")).put("__callback_id", "c1"));
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).getLastEvaluatedJavascript().contains("\"c1\"");
            }
        });
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("{\"code\":1}"));

        // panelRefresh reloads the channel from the server; panelDislike takes the panel out.
        final int requests = server.feedRequests().size();
        BrowserActivityTest.call(page, message("panelRefresh", new JSONObject().put("id", id).put("category", "news_hot")));
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.feedRequests().size() > requests && !feed.isLoading();
            }
        });
        assertEquals(requests + 1, server.feedRequests().size());
        assertEquals("news_hot", server.feedRequests().get(requests).optString("category"));
        assertNotNull(panel(feed));

        BrowserActivityTest.call(page, message("panelDislike", new JSONObject().put("id", id).put("category", "news_hot")));
        SdkTests.settle(500);
        assertNull(panel(feed));
    }

    private static JSONObject message(String func, JSONObject params) throws Exception {
        return new JSONObject().put("func", func).put("params", params).put("api_version", 2);
    }

    private static CellRef panel(ArticleRecentFragment feed) {
        return feed == null ? null : TechFeed.cell(feed, 25);
    }
}

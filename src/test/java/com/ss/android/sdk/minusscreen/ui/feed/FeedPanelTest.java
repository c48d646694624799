/*
 * Drives a template panel's web page through the JS bridge. The test opens the host's 热点 channel
 * and polls until cell 25 exists and its row's web view has a URL. It then posts messages built
 * from func, params and api_version 2. The config message must be answered for callback c1 with
 * code 1. Next, panelRefresh must raise the panel's lastTimestamp. Last, panelDislike must leave
 * panel(feed) returning null.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ss.android.sdk.article.base.activity.BrowserActivityTest;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.comment.Panel;
import com.ss.android.sdk.minusscreen.ui.feed.card.PanelViewHolder;
import com.ss.android.sdk.testing.SdkTests;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A template panel's page calls the feed through the JS bridge, once the ad config allows it. */
@RunWith(RobolectricTestRunner.class)
public class FeedPanelTest {

    @Test
    public void thePanelsPageRefreshesTheFeedAndDislikesThePanel() throws Exception {
        SdkTests.init();
        final ArticleRecentFragment feed = FeedTests.hostChannel("热点"); // where the data file puts its panel
        // The page JS calls from: the web view of the panel's row, once its page is loaded.
        final WebView[] shown = new WebView[1];
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // panel(feed) is looked up again on every poll because the cell may not be in the
                // data yet; a null URL means the page has not loaded.
                shown[0] = panel(feed) == null ? null : ((PanelViewHolder) TechFeed.row(feed, panel(feed)).getTag()).webView;
                return shown[0] != null && shown[0].getUrl() != null;
            }
        });
        final WebView page = shown[0];
        CellRef cell = panel(feed);
        // panelId names the panel in both bridge messages below.
        long id = cell.templateItem.panelId;

        // The page asks for its config first (answered once the server's ad config is in); that
        // config names the functions the page may call.
        BrowserActivityTest.call(page, message("config", new JSONObject().put("client_id", "panel")).put("__callback_id", "c1"));
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The reply is JavaScript that names callback id c1, so its presence shows that
                // this call was answered.
                return shadowOf(page).getLastEvaluatedJavascript().contains("\"c1\"");
            }
        });
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("{\"code\":1}"));

        // panelRefresh has the feed load the panel's data from the server again; panelDislike
        // takes the panel out of the feed.
        final Panel panel = cell.templateItem;
        // The timestamp before the refresh must be positive, showing the panel was loaded once,
        // and must grow after panelRefresh.
        final long loaded = panel.lastTimestamp;
        BrowserActivityTest.call(page, message("panelRefresh", new JSONObject().put("id", id).put("category", "news_hot")));
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return panel.lastTimestamp > loaded;
            }
        });
        assertTrue(loaded > 0 && panel.lastTimestamp > loaded);

        BrowserActivityTest.call(page, message("panelDislike", new JSONObject().put("id", id).put("category", "news_hot")));
        // Half a second of looper time lets the dislike take effect before the check.
        SdkTests.settle(500);
        assertNull(panel(feed));
    }

    private static JSONObject message(String func, JSONObject params) throws Exception {
        return new JSONObject().put("func", func).put("params", params).put("api_version", 2);
    }

    private static CellRef panel(ArticleRecentFragment feed) {
        // A null feed gives null, and the test treats null from TechFeed.cell as no panel in the
        // feed.
        return feed == null ? null : TechFeed.cell(feed, 25);
    }
}

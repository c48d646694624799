/*
 * Drives the tech feed's ad cells against the stub news server and checks both what they show and
 * which ad events the server records. Each test launches a feed, picks cells by position and takes
 * the row view and its holder. It then clicks rows, buttons or dialog buttons and reads the
 * started intents and the shadow download manager. The private seen and has helpers poll the
 * server's ad event list for a kind, ad id and event, so the assertions tolerate events sent from
 * background threads.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.feed.card.AdViewHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card.BaseItemViewHolder;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Feed ads show and report their show; a tap reports the click and opens the ad's page or app download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class FeedAdTest {

    @Test
    public void adsReportShowsAndClicksAndOpenTheirPageOrDownload() throws Exception {
        final NewsServer server = SdkTests.init();
        ArticleRecentFragment feed = TechFeed.launch();
        CellRef appAd = TechFeed.cell(feed, 10);
        // The article ad is found by its shape rather than its position: the last cell with cell
        // type 0 and a positive item id is kept, so a later matching cell replaces an earlier one.
        CellRef webAd = null;
        for (CellRef c : feed.getData()) {
            if (c.cellType == 0 && c.itemId > 0) webAd = c;
        }
        assertEquals(9101, appAd.appAd.adId);
        assertEquals(9201, webAd.itemId);
        View appRow = TechFeed.row(feed, appAd);
        AdViewHolder holder = (AdViewHolder) appRow.getTag();
        assertEquals("跑步助手", holder.appAdNameView.getText().toString());
        assertTrue(holder.adActionButtonLayout.isShown());
        assertEquals("下载", holder.adActionTextView.getText().toString()); // its button has a word
        View webRow = TechFeed.row(feed, webAd);
        assertTrue(seen(server, "track", 9101, "show"));   // the app ad's show track URL
        assertTrue(seen(server, "track", 9201, "show"));   // AdTrackThread for the article ad
        assertTrue(seen(server, "track", 9201, "show_url"));

        // The article ad: click reported, its page opens in the browser.
        webRow.performClick();
        // getNextStartedActivity removes the intent it returns, so each later read sees only the
        // activity that the latest click started.
        Intent page = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/ad/land/9201/", page.getDataString());
        assertEquals(9201, page.getLongExtra("ad_id", 0));
        assertTrue(seen(server, "track", 9201, "click"));
        assertTrue(seen(server, "click", 9201, ""));

        // The app ad: a tap reports the click and opens its web page; its button downloads the app.
        appRow = TechFeed.row(feed, appAd);
        appRow.performClick();
        Intent web = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/ad/land/9101/", web.getDataString());
        assertTrue(seen(server, "click", 9101, ""));
        // The action button is clicked on the holder from the app ad row's first binding, directly
        // rather than through the row.
        holder.adActionButtonLayout.performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request shows that the row tap above opened the web page without also
        // enqueuing a download.
        assertEquals(1, dm.getRequestCount());
        assertEquals(server.baseUrl() + "/download/app/runner.apk", shadowOf(dm.getRequest(0)).getUri().toString());
    }

    @Test
    public void aDownloadCardShowsAndItsTapConfirmsTheDownloadAndEnqueuesIt() throws Exception {
        final NewsServer server = SdkTests.init();
        ArticleRecentFragment feed = FeedTests.hostChannel("科技"); // where the data file puts its card
        CellRef card = TechFeed.cell(feed, 1);
        View row = TechFeed.row(feed, card);
        BaseItemViewHolder holder = (BaseItemViewHolder) row.getTag();
        // A cell shows its title either in the right-image title view or in the plain one; the
        // right view is used only when it exists and is shown.
        TextView title = holder.rightTitleView != null && holder.rightTitleView.isShown() ? holder.rightTitleView : holder.titleView;
        assertEquals("离线地图 出行不迷路", title.getText().toString());

        // The tap reports the click and asks first; confirmed, the app's download is enqueued.
        row.performClick();
        // The tap does not enqueue the download itself; the latest alert dialog is the
        // confirmation that has to be accepted first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("离线地图", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the positive button posted, so the download
        // request exists before the count is read.
        shadowOf(getMainLooper()).idle();
        ShadowDownloadManager dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        assertEquals(server.baseUrl() + "/download/app/maps.apk", shadowOf(dm.getRequest(0)).getUri().toString());
        assertTrue(seen(server, "track", 9301, "show"));
        assertTrue(seen(server, "click", 9301, ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void aRightImageAdWithoutAnImageShowsItsTitleOnOneOrTwoLines() throws Exception {
        SdkTests.init();
        ArticleRecentFragment feed = TechFeed.launch();
        CellRef ad = TechFeed.cell(feed, 16); // the data file's action ad, served without an image
        TextView title = ((BaseItemViewHolder) TechFeed.row(feed, ad).getTag()).rightImageAdTitle;
        assertEquals("家电清洗上门服务 一小时内到家", title.getText().toString());
        // The line count comes from native text layout at the width set by the class's w360dp
        // qualifier; zero lines, or three or more, fail.
        assertTrue(title.getLineCount() + " lines", title.getLineCount() >= 1 && title.getLineCount() <= 2);
    }

    /** Whether the server has received the event, waiting for it while the feed's threads send. */
    private static boolean seen(final NewsServer server, final String kind, final long adId, final String event)
            throws Exception {
        // The wait only gives the event time to arrive; the check after it is what the method
        // returns.
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return has(server, kind, adId, event);
            }
        });
        return has(server, kind, adId, event);
    }

    /**
     * Scans every recorded ad event in turn. optString and optLong give an empty string and 0 for
     * missing keys, so an event with no ad_id never matches a positive id, and an empty event
     * argument matches events recorded without one.
     */
    private static boolean has(NewsServer server, String kind, long adId, String event) {
        for (JSONObject e : server.adEvents()) {
            if (e.optString("kind").equals(kind) && e.optLong("ad_id") == adId && e.optString("event").equals(event)) {
                return true;
            }
        }
        return false;
    }
}

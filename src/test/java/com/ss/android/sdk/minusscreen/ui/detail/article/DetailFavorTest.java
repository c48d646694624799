/*
 * Robolectric tests drive the article detail page's favour and like controls and check both the
 * page and the per-item state of the NewsServer that SdkTests.init returns. Each test starts the
 * server and opens a detail activity for a fixed group id. It then clicks a view found by resource
 * name and polls the server through SdkTests.waitFor until the asynchronous request has landed,
 * and only then asserts counts. waitForRepin is the shared poll for the user_repin flag. The third
 * test reuses RelatedAndTagsTest.open to reopen an article after favouring it.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailFavorTest {

    /**
     * Blocks until the server's item state reports user_repin equal to flag. optInt yields 0 when
     * the key is absent, so waiting for 0 also succeeds on an item that was never favoured.
     */
    static void waitForRepin(final NewsServer server, final long gid, final int flag) throws Exception {
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.itemState(gid).optInt("user_repin") == flag;
            }
        });
    }

    @Test
    public void favorButtonOfTheDetailBarFavoursAndUnfavoursOnTheServer() throws Exception {
        final NewsServer server = SdkTests.init();
        DetailActivity detail = DetailActivityTest.launch(1011);
        // Snapshot taken before any click; the repin_count checks below are relative to it. The
        // first click must raise the count by exactly one (e.g. 7 to 8), and the second must bring
        // it back to 7.
        JSONObject before = server.itemState(1011);
        assertEquals(0, before.getInt("user_repin"));
        View favor = detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "favor_layout"));
        assertEquals(View.VISIBLE, favor.getVisibility());

        favor.performClick();
        // The click posts asynchronously, so the server is polled before repin_count is read;
        // reading it at once could see the old value.
        waitForRepin(server, 1011, 1);
        assertEquals(before.getInt("repin_count") + 1, server.itemState(1011).getInt("repin_count"));
        assertTrue(detail.getArticle().mUserRepin);
        assertTrue(favor.isSelected());

        favor.performClick();
        waitForRepin(server, 1011, 0);
        assertEquals(before.getInt("repin_count"), server.itemState(1011).getInt("repin_count"));
        assertFalse(detail.getArticle().mUserRepin);
    }

    @Test
    public void likeBarShowsTheServersCountAndALikeRaisesAndMarksIt() throws Exception {
        final NewsServer server = SdkTests.init();
        // Read before the page opens, so the expected text is the server's count and not one this
        // test has already raised.
        final int likes = server.itemState(1024).getInt("like_count");
        DetailActivity detail = DetailActivityTest.openFromHost(1024);
        final TextView count = (TextView) detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "detail_like_text"));
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count.isShown();
            }
        });
        assertEquals(String.valueOf(likes), count.getText().toString());
        assertFalse(count.isSelected());

        detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "detail_like_ll")).performClick();
        // Checked right after the click with no wait: the page raises the count and marks it
        // selected before the server answers, so with 12 likes the text reads 13 at once.
        assertEquals(String.valueOf(likes + 1), count.getText().toString());
        assertTrue(count.isSelected());
        // The server's like_count is compared only after user_like turns 1, once the request has
        // been stored.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.itemState(1024).optInt("user_like") == 1;
            }
        });
        assertEquals(likes + 1, server.itemState(1024).getInt("like_count"));
    }

    @Test
    public void favouredArticleReopensWithItsInfoLayerAndNotAsDeletedOrBuried() throws Exception {
        NewsServer server = SdkTests.init();
        DetailActivity first = DetailActivityTest.launch(1015);
        first.findViewById(ResourceUtils.getInstance().getIdentifier("id", "favor_layout")).performClick();
        waitForRepin(server, 1015, 1);

        // RelatedAndTagsTest.open waits until tags and related news are filled, so the
        // related_news assertion below does not race the info-layer load.
        DetailActivity again = RelatedAndTagsTest.open(1015);
        assertFalse(again.getArticle().mDeleted);
        assertFalse(again.getArticle().mUserBury);
        assertEquals(server.itemState(1015).getInt("digg_count"), again.getArticle().mDiggCount);
        assertTrue(RelatedAndTagsTest.list(again, "related_news").getChildCount() > 0);
    }
}

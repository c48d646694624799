/*
 * Checks that favouriting a feed item reaches the stub server. The test launches the example host
 * and reads the second data cell's repin_count from the server. It then opens that row's pop menu,
 * dismisses the dialog and fires the fragment's favourite listener directly. Finally it polls the
 * server until user_repin is 1, then checks the local article flag and a repin_count one higher
 * than before.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The feed menu's favourite on the item whose pop icon was tapped; the server records it. */
@RunWith(RobolectricTestRunner.class)
public class FeedFavoriteTest {

    @Test
    public void favouriteFromTheFeedMenuIsStoredOnTheServer() throws Exception {
        final NewsServer server = SdkTests.init();
        ArticleRecentFragment feed = FeedTests.fragment(FeedTests.launch().get());
        final CellRef cell = feed.getData().get(1);
        // The count is read before any click so the last assertion can compare against it; for
        // example, 4 here must be 5 at the end.
        final int repins = server.itemState(cell.article.mGroupId).optInt("repin_count");

        ListView list = feed.getListView();
        // Child views start with the list's header views, so headers + 1 is the row of data cell 1
        // while the first visible position is still 0 after launch.
        View row = list.getChildAt(list.getHeaderViewsCount() + 1);
        View pop = row.findViewById(ResourceUtils.getInstance().getIdentifier("id", "right_popicon"));
        (pop != null && pop.getVisibility() == View.VISIBLE ? pop
                : row.findViewById(ResourceUtils.getInstance().getIdentifier("id", "popicon"))).performClick();
        // Only the latest dialog is dismissed, so the listener call below runs with no dialog in
        // front of the feed.
        ShadowDialog.getLatestDialog().dismiss();
        // No view of the first commit carries favoriteClickListener; it is the menu's favourite.
        feed.favoriteClickListener.onClick(null);
        // The server update is asynchronous, so the test polls until the stored user_repin reaches
        // 1 before asserting anything.
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.itemState(cell.article.mGroupId).optInt("user_repin") == 1;
            }
        });
        assertTrue(cell.article.mUserRepin);
        assertEquals(1, server.itemState(cell.article.mGroupId).optInt("user_repin"));
        assertEquals(repins + 1, server.itemState(cell.article.mGroupId).optInt("repin_count"));
    }
}

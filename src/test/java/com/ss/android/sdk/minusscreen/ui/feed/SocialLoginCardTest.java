/*
 * Checks the login-prompt card of cell type 11 against the first login_cards entry of
 * stubs/news-data.json. The card's channel feed is built through FeedTests.channel, then its cell
 * is found and its row laid out through TechFeed. The row is clicked once while signed out and
 * again after DetailPostCommentTest.signIn. SdkTests.init must come first so the server and SDK
 * are up, and the logout fixes the signed-out starting state whatever an earlier test in the same
 * JVM left.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailPostCommentTest;
import com.ss.android.sdk.testing.SdkTests;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The social-login prompt card (cell type 11) a channel's feed carries. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginCardTest {

    @Test
    public void cardTapOnlyLogsUntilSignedInThenToastsAndSignedInFeedsDropIt() throws Exception {
        SdkTests.init();
        SpipeData.getInstance().logout();
        // The card's id, title and category are read from the data file, so the checks follow that
        // file's first login card rather than fixed values.
        JSONObject card = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                .getJSONArray("login_cards").getJSONObject(0);
        ArticleRecentFragment feed = FeedTests.channel(card.getString("category"), "社会");
        CellRef cell = TechFeed.cell(feed, 11);
        assertEquals(card.getLong("id"), cell.ugcItem.itemId);
        View row = TechFeed.row(feed, cell);
        TextView title = (TextView) row.findViewById(ResourceUtils.getInstance().getIdentifier("id", "title"));
        assertEquals(card.getString("title"), title.getText().toString());

        // Signed out: the tap is only logged — no toast, no screen, the card stays.
        row.performClick();
        // Settling 200 ms lets anything the click posts run first, so the null checks below cannot
        // pass only because nothing has run yet.
        SdkTests.settle(200);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(feed.getActivity()).getNextStartedActivity());
        // assertSame requires the very same object to still be the first type-11 cell, so the
        // click neither removed nor replaced it.
        assertSame(cell, TechFeed.cell(feed, 11));

        // Signed in: the same tap says so.
        DetailPostCommentTest.signIn();
        row.performClick();
        // The toast is checked straight after the click with no settle, and its text must equal
        // the social_toast_has_logined string.
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(RuntimeEnvironment.getApplication().getString(ResourceUtils.getInstance()
                .getIdentifier("string", "social_toast_has_logined")), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feed.getActivity()).getNextStartedActivity());

        // A signed-in reader's feed leaves the card out although the server still sends it.
        assertNull(TechFeed.cell(FeedTests.channel(card.getString("category"), "社会"), 11));
    }
}

/*
 * Tests posting a comment from the article detail page to NewsServer, on both the signed-in and
 * the expired-session paths through SpipeData. signIn is shared with the essay tests: it clears
 * any prior session, asks SpipeData to refresh from the server and polls until isLogin. Each test
 * takes its article from the feed cache AppData holds for the intent's category and builds
 * DetailActivity from that same intent. It then opens the composer dialog through
 * write_comment_layout and reads it with ShadowDialog. call sends an empty POST straight to the
 * server, changing its session state outside the app.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A signed-in reader writes a comment on the detail page; the server stores it and the page lists it. */
@RunWith(RobolectricTestRunner.class)
public class DetailPostCommentTest {
    /**
     * Resolves a view id by name through ResourceUtils, the lookup every view in these tests goes
     * through.
     */
    static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    /** Signs in the way the code does: SpipeData takes the session from the server's user-info answer. */
    public static SpipeData signIn() throws Exception {
        final SpipeData account = SpipeData.getInstance();
        account.logout(); // a sign-in left by an earlier test would not wait for this one's answer
        account.refreshSession(RuntimeEnvironment.getApplication());
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.isLogin();
            }
        });
        return account;
    }

    @Test
    public void writtenCommentIsStoredAndListed() throws Exception {
        Intent intent = DetailActivityTest.openFromFeed();
        final NewsServer server = SdkTests.init();
        // The test treats the article at list.offset in the cached feed as the one the page shows,
        // and uses its group id to read the server's comments.
        ListState list = AppData.getInstance().getCardCache(1, intent.getStringExtra("category"));
        final long gid = list.panels.get(list.offset).article.mGroupId;
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        final CommentListAdapter adapter = DetailCommentsTest.commentAdapter(detail);
        // Waits for the first page of recent comments, capped at 20: with 35 stored comments it
        // waits for 20, with 3 it waits for 3.
        DetailCommentsTest.waitForRecent(adapter, Math.min(20, server.comments(gid).size()));

        SpipeData.getInstance().logout(); // signed out, as before any sign-in
        detail.findViewById(id("write_comment_layout")).performClick();
        // A click while signed out must open no dialog; the null result relies on no dialog having
        // been shown earlier in this test.
        assertNull("no composer while signed out", ShadowDialog.getLatestDialog());
        // The session's user id checked here is the one the stored comment must carry below.
        assertEquals(50001, signIn().getUserId());
        detail.findViewById(id("write_comment_layout")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The nanoTime suffix makes the text unique, so finding it first in the server's list
        // shows it is this post and not one from an earlier test.
        final String text = "写得好 " + System.nanoTime();
        ((EditText) dialog.findViewById(id("ss_share_text"))).setText(text);
        dialog.findViewById(id("publish_btn")).performClick();
        // Both conditions are polled together: the server's index 0 must hold the new text and the
        // page's recent list must contain it, and the two can become true at different times.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(server.comments(gid).get(0).optString("text"))
                        && DetailCommentsTest.recent(adapter).contains(text);
            }
        });
        JSONObject stored = server.comments(gid).get(0);
        assertEquals(text, stored.optString("text"));
        assertEquals(50001, stored.optLong("user_id"));
        assertTrue(DetailCommentsTest.recent(adapter).contains(text));

        // A fresh activity built from the same intent must list the new comment first, so the
        // comment is read back from the server and not only from the first page's state.
        DetailActivity again = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        CommentListAdapter next = DetailCommentsTest.commentAdapter(again);
        DetailCommentsTest.waitForRecent(next, Math.min(20, server.comments(gid).size()));
        assertEquals(text, DetailCommentsTest.recent(next).get(0));
    }

    /** The server ends the session: the post fails, SpipeData signs out, and the next submit only toasts "not logged in". */
    @Test
    public void expiredSessionSignsOutAndBlocksPosting() throws Exception {
        Intent intent = DetailActivityTest.openFromFeed();
        final NewsServer server = SdkTests.init();
        ListState list = AppData.getInstance().getCardCache(1, intent.getStringExtra("category"));
        long gid = list.panels.get(list.offset).article.mGroupId;
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        final SpipeData account = signIn();
        detail.findViewById(id("write_comment_layout")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int before = server.comments(gid).size();
        try {
            // Ends the session on the server only; SpipeData still reports a login until the post
            // fails.
            call(server, "/2/auth/logout/");
            ((EditText) dialog.findViewById(id("ss_share_text"))).setText("过期后的评论");
            dialog.findViewById(id("publish_btn")).performClick();
            SdkTests.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !account.isLogin();
                }
            });
            assertTrue(!account.isLogin());
            dialog.findViewById(id("publish_btn")).performClick();
            // There is no condition to poll for a request that should not happen, so the test
            // waits a fixed 500 ms before checking the toast and the unchanged comment count.
            SdkTests.settle(500);
            assertEquals(detail.getString(ResourceUtils.getInstance().getIdentifier("string", "ss_error_not_login")),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(before, server.comments(gid).size());
        } finally {
            call(server, "/2/auth/login/v2/"); // the stand-in's session user again, for later tests
        }
    }

    /**
     * Sends a POST with an empty body to path on the server. Closing the output stream finishes
     * the request, and getInputStream waits for the reply and throws on an error status.
     */
    static void call(NewsServer server, String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        c.getInputStream().close();
    }
}

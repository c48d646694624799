/*
 * Drives the comment list on the article detail page against the test server: paging, digg, the
 * full hot list and deleting a reader's own comment. Each test opens an article from the feed,
 * reads its group id from the card cache, seeds comments over HTTP where it needs more than one
 * page, and then builds DetailActivity from the feed's intent. Rows are made with the adapter's
 * getView and clicked, and the server's comment JSON is then read back to check the effect. The
 * hot, recent and comment-count helpers rely on the adapter putting a hot header before a recent
 * header, with recent comments to the end.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.comment.ListState;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The detail page lists the server's comments newest first, 20 a page, and "more" loads the next page. */
@RunWith(RobolectricTestRunner.class)
public class DetailCommentsTest {
    @Test
    public void detailPageListsAndPagesTheServersComments() throws Exception {
        Intent intent = DetailActivityTest.openFromFeed();
        // SdkTests.init is called again only to get the server handle, after openFromFeed has
        // already set up the SDK.
        NewsServer server = SdkTests.init();
        ListState list = AppData.getInstance().getCardCache(1, intent.getStringExtra("category"));
        // The article at the card cache's offset is the one the feed intent opens, and its group
        // id keys the server's comments.
        long gid = list.panels.get(list.offset).article.mGroupId;
        // Posting starts from the server's current count, so it stops at 23 comments; with 5
        // already present it adds 18, numbered 5 to 22, which gives more than one 20-comment page.
        for (int i = server.comments(gid).size(); i < 23; i++) post(server, gid, "评论" + i); // more than one page
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        CommentListAdapter adapter = commentAdapter(detail);
        waitForRecent(adapter, 20);
        List<String> expected = new ArrayList<String>();
        for (JSONObject c : server.comments(gid)) expected.add(c.optString("text"));
        // The server list is compared in its own order, so the first page must show the server's
        // first 20 comments in that order.
        assertEquals(expected.subList(0, 20), recent(adapter));
        // The ss_more footer asks for the next page, and the wait ends when the recent rows reach
        // the server's full count.
        detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_more")).performClick();
        waitForRecent(adapter, expected.size());
        assertEquals(expected, recent(adapter));
    }

    /** Digg on a comment row: the server counts it once, the row shows the server's count; a second tap sends nothing. */
    @Test
    public void diggOnACommentRowIsCountedOnceByTheServer() throws Exception {
        Intent intent = DetailActivityTest.openFromFeed();
        final NewsServer server = SdkTests.init();
        ListState list = AppData.getInstance().getCardCache(1, intent.getStringExtra("category"));
        final long gid = list.panels.get(list.offset).article.mGroupId;
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        CommentListAdapter adapter = commentAdapter(detail);
        // A short thread gives a first page smaller than 20, so the wait takes the smaller of 20
        // and the server count.
        waitForRecent(adapter, Math.min(20, server.comments(gid).size()));
        // A reader's own comments take no digg: a comment of someone else is tapped.
        int pos = 0;
        // The search skips rows without a comment, such as section headers, and the current user's
        // own comments.
        while (adapter.getComment(pos) == null
                || adapter.getComment(pos).userId == com.ss.android.sdk.article.base.account.SpipeData.getInstance().getUserId()) pos++;
        final long cid = adapter.getComment(pos).id;
        final int before = digg(server, gid, cid);
        // getView with no convertView builds a new row bound to that comment, so its digg click
        // runs the adapter's own handler.
        View row = adapter.getView(pos, null, (android.view.ViewGroup) detail.findViewById(ResourceUtils.getInstance()
                .getIdentifier("id", "bottom_listview")));
        row.findViewById(ResourceUtils.getInstance().getIdentifier("id", "digg_layout")).performClick();
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return digg(server, gid, cid) == before + 1;
            }
        });
        assertEquals(before + 1, digg(server, gid, cid));
        android.widget.TextView count = (android.widget.TextView) row.findViewById(ResourceUtils.getInstance()
                .getIdentifier("id", "digg_count"));
        // The count shown on the row must equal the server's new count, not only a count raised on
        // the client.
        assertEquals(String.valueOf(before + 1), count.getText().toString());
        row.findViewById(ResourceUtils.getInstance().getIdentifier("id", "digg_layout")).performClick();
        // Nothing can be waited on for the second tap, so a fixed wait gives a second request time
        // to arrive before the count is checked again.
        SdkTests.settle(1000);
        assertEquals(before + 1, digg(server, gid, cid));
    }

    /** Tapping "more hot comments" below the first 10 hot rows lists all the hot comments. */
    @Test
    public void moreHotCommentsRowListsAllHotComments() throws Exception {
        Intent intent = DetailActivityTest.openFromFeed();
        NewsServer server = SdkTests.init();
        long gid = gid(intent);
        // Comments are posted up to 23, so more exist than the 10 hot rows shown at first.
        for (int i = server.comments(gid).size(); i < 23; i++) post(server, gid, "热评" + i);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        final CommentListAdapter adapter = commentAdapter(detail);
        waitForRecent(adapter, 20);
        assertEquals(10, hot(adapter));
        // The row just above the recent header is the more-hot-comments row, and its text view
        // takes the click.
        View more = adapter.getView(adapter.getRecentHeaderPosition() - 1, null, list(detail));
        more.findViewById(ResourceUtils.getInstance().getIdentifier("id", "text")).performClick();
        // The wait ends when the hot section lists every comment the server holds.
        final int all = server.comments(gid).size();
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hot(adapter) == all;
            }
        });
        assertEquals(all, hot(adapter));
    }

    /** A signed-in reader deletes an own comment: the server drops it, and the list and the comment count lose it. */
    @Test
    public void ownCommentIsDeletedOnTheServerAndLeavesTheList() throws Exception {
        Intent intent = DetailActivityTest.openFromFeed();
        final NewsServer server = SdkTests.init();
        final long gid = gid(intent);
        // The nanoTime suffix makes the text unique, so contains and indexOf match only this
        // comment.
        final String text = "删掉这条 " + System.nanoTime();
        post(server, gid, text);
        // The reader signs in before the page is built, so the page is created with the signed-in
        // session.
        DetailPostCommentTest.signIn();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        CommentListAdapter adapter = commentAdapter(detail);
        waitForRecent(adapter, Math.min(20, server.comments(gid).size()));
        android.widget.TextView count = (android.widget.TextView) detail.findViewById(ResourceUtils.getInstance()
                .getIdentifier("id", "action_comment_count"));
        int before = Integer.parseInt(count.getText().toString());
        // The row position is the recent header plus one plus the comment's index among the recent
        // texts; the new comment has to be on the first page.
        View row = adapter.getView(adapter.getRecentHeaderPosition() + 1 + recent(adapter).indexOf(text), null, list(detail));
        row.findViewById(ResourceUtils.getInstance().getIdentifier("id", "delete")).performClick();
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(server, gid).contains(text);
            }
        });
        assertFalse(texts(server, gid).contains(text));
        assertFalse(recent(adapter).contains(text));
        // The comment count in the action bar must drop by exactly one.
        assertEquals(String.valueOf(before - 1), count.getText().toString());
    }

    static long gid(Intent intent) {
        ListState list = AppData.getInstance().getCardCache(1, intent.getStringExtra("category"));
        return list.panels.get(list.offset).article.mGroupId;
    }

    static List<String> texts(NewsServer server, long gid) {
        List<String> out = new ArrayList<String>();
        for (JSONObject c : server.comments(gid)) out.add(c.optString("text"));
        return out;
    }

    /** The hot section's comment rows. */
    static int hot(CommentListAdapter adapter) {
        int n = 0;
        for (int i = adapter.getHotHeaderPosition() + 1; i < adapter.getRecentHeaderPosition(); i++) {
            if (adapter.getComment(i) != null) n++;
        }
        return n;
    }

    static android.view.ViewGroup list(DetailActivity detail) {
        return (android.view.ViewGroup) detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "bottom_listview"));
    }

    /**
     * The search is linear over the server's comments and returns -1 when no comment has that id.
     */
    static int digg(NewsServer server, long gid, long cid) {
        for (JSONObject c : server.comments(gid)) if (c.optLong("id") == cid) return c.optInt("digg_count");
        return -1;
    }

    /**
     * The ListView has header or footer views, so its adapter is a HeaderViewListAdapter, and the
     * comment adapter is the one it wraps.
     */
    static CommentListAdapter commentAdapter(DetailActivity detail) {
        android.widget.ListAdapter a = ((android.widget.ListView) detail.findViewById(ResourceUtils.getInstance()
                .getIdentifier("id", "bottom_listview"))).getAdapter();
        return (CommentListAdapter) ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter();
    }

    static List<String> recent(CommentListAdapter adapter) {
        List<String> out = new ArrayList<String>();
        // Every row after the recent header is read as a comment, so each of them must have one.
        for (int i = adapter.getRecentHeaderPosition() + 1; i < adapter.getCount(); i++) out.add(adapter.getComment(i).text);
        return out;
    }

    static void waitForRecent(final CommentListAdapter adapter, final int n) throws Exception {
        // At least n rows must be present, so extra rows do not stall the wait.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return recent(adapter).size() >= n;
            }
        });
    }

    /** Stores a comment of the server's session user, as the stand-in's post endpoint does for any client. */
    static void post(NewsServer server, long gid, String text) throws Exception {
        // setDoOutput makes the request a POST with a form body, and the response stream is opened
        // and closed so the request actually completes.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/data/post_message/").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("group_id=" + gid + "&text=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
        out.close();
        c.getInputStream().close();
    }
}

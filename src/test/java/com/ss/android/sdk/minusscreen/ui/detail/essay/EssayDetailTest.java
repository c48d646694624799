/*
 * Tests the essay page, opened through the AdsAppActivity router from an sslocal link. The tests
 * cover the essay text, the server's digg, bury and comment data, a single digg, a sofa comment, a
 * reply through a comment's menu, and opening an essay from its channel list. openEssay builds the
 * router, takes the intent it starts and builds EssayDetailActivity from it. adapter unwraps the
 * comment list to its CommentAdapter; shown collects that adapter's comment texts and texts
 * collects the server's. Tests compare the last entries of shown with texts. dataContent reads the
 * expected essay text directly from stubs/news-data.json.
 */
package com.ss.android.sdk.minusscreen.ui.detail.essay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.app.Dialog;
import android.widget.EditText;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.minusscreen.app.AdsAppActivity;
import com.ss.android.sdk.minusscreen.ui.category.CategoryActivity;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An essay link opens the essay page, which loads the essay and its comments from the server. */
@RunWith(RobolectricTestRunner.class)
public class EssayDetailTest {
    /**
     * The essay group id most tests open; the sofa test uses 1028 instead, an essay that must have
     * no comments.
     */
    static final long GID = 1026;

    static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    /** sslocal://essay_detail as a page link or the host opens it, through the router activity. */
    static EssayDetailActivity openEssay(long gid) throws Exception {
        SdkTests.init();
        // The router is given the link as ACTION_VIEW data. The intent it starts is read from its
        // shadow, checked to target EssayDetailActivity, and used to build that activity.
        AdsAppActivity router = Robolectric.buildActivity(AdsAppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sslocal://essay_detail?groupid=" + gid))).setup().get();
        Intent intent = shadowOf(router).getNextStartedActivity();
        assertEquals(EssayDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EssayDetailActivity.class, intent).setup().get();
    }

    /** The essay's text as the stand-in server's data file holds it. */
    static String dataContent(long gid) throws Exception {
        // The relative path resolves against the working directory, so tests must run where
        // stubs/news-data.json is found; the method returns null when no article has the id.
        JSONArray arts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                .getJSONArray("articles");
        for (int i = 0; i < arts.length(); i++) if (arts.getJSONObject(i).getLong("id") == gid) return arts.getJSONObject(i).getString("content");
        return null;
    }

    /**
     * A ListView wraps its adapter in HeaderViewListAdapter only when it has headers or footers;
     * without them this cast throws.
     */
    static CommentAdapter adapter(EssayDetailActivity essay) {
        return (CommentAdapter) ((HeaderViewListAdapter) ((ListView) essay.findViewById(id("ss_list"))).getAdapter())
                .getWrappedAdapter();
    }

    static List<String> shown(CommentAdapter adapter) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            CommentItem c = adapter.getComment(i);
            // Rows for which getComment returns null are skipped, so the result holds only comment
            // texts, in adapter order.
            if (c != null) out.add(c.text);
        }
        return out;
    }

    static List<String> texts(NewsServer server, long gid) {
        List<String> out = new ArrayList<String>();
        // Keeps the server's order; the post tests read index 0 as the newest comment.
        for (JSONObject c : server.comments(gid)) out.add(c.optString("text"));
        return out;
    }

    @Test
    public void essayLinkShowsTheServersEssayAndComments() throws Exception {
        final NewsServer server = SdkTests.init();
        final EssayDetailActivity essay = openEssay(GID);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the essay content is set and at least one comment is listed.
                return essay.getEssay().content != null && !shown(adapter(essay)).isEmpty();
            }
        });
        assertEquals(dataContent(GID), ((TextView) essay.findViewById(id("content"))).getText().toString());
        JSONObject state = server.itemState(GID);
        assertEquals(String.valueOf(state.optInt("digg_count")), ((TextView) essay.findViewById(id("detail_digg_text"))).getText().toString());
        assertEquals(String.valueOf(state.optInt("bury_count")), ((TextView) essay.findViewById(id("detail_bury_text"))).getText().toString());
        List<String> expected = texts(server, GID), shown = shown(adapter(essay));
        // With 4 server comments and 6 shown, shown entries 2 to 5 must equal the server's list in
        // order; more server comments than shown makes subList throw.
        assertEquals(expected, shown.subList(shown.size() - expected.size(), shown.size()));

        // Digg on the essay bar: the server counts it once; a second tap (or a bury) sends nothing.
        final int digg = state.optInt("digg_count");
        essay.findViewById(id("detail_digg")).performClick();
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.itemState(GID).optInt("digg_count") == digg + 1;
            }
        });
        assertEquals(String.valueOf(digg + 1), ((TextView) essay.findViewById(id("detail_digg_text"))).getText().toString());
        essay.findViewById(id("detail_bury")).performClick();
        // No request is expected, so there is nothing to poll; a fixed 800 ms wait comes before
        // checking that both counts are unchanged.
        SdkTests.settle(800);
        assertEquals(digg + 1, server.itemState(GID).optInt("digg_count"));
        assertEquals(state.optInt("bury_count"), server.itemState(GID).optInt("bury_count"));
    }

    /** On an essay without comments the sofa opens the composer; a signed-in reader's comment is stored and listed. */
    @Test
    public void sofaCommentOnAnEssayIsStoredAndListed() throws Exception {
        final NewsServer server = SdkTests.init();
        final long gid = 1028;
        final EssayDetailActivity essay = openEssay(gid);
        // Fixed wait for the page's first load before signing in and tapping the sofa.
        SdkTests.settle(1500);
        // signIn clears any earlier session before signing in again, so the user id checked below
        // belongs to this session.
        SpipeData account = com.ss.android.sdk.minusscreen.ui.detail.article.DetailPostCommentTest.signIn();
        int before = server.comments(gid).size();
        essay.findViewById(id("sofa_text")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final String text = "笑死我了 " + System.nanoTime();
        ((EditText) dialog.findViewById(id("ss_share_text"))).setText(text);
        dialog.findViewById(id("ss_share_btn")).performClick();
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(adapter(essay)).contains(text) && !server.comments(gid).isEmpty();
            }
        });
        // Exactly one more comment must be stored, with the newest at index 0 carrying the
        // signed-in user's id.
        assertEquals(before + 1, server.comments(gid).size());
        assertEquals(text, server.comments(gid).get(0).optString("text"));
        assertEquals(account.getUserId(), server.comments(gid).get(0).optLong("user_id"));
        assertTrue(shown(adapter(essay)).contains(text));
    }

    /** A comment's menu icon opens the essay's comment menu; its reply opens the comment dialog with "@author: ". */
    @Test
    public void commentMenuReplyStartsWithTheAuthor() throws Exception {
        SpipeData account = com.ss.android.sdk.minusscreen.ui.detail.article.DetailPostCommentTest.signIn();
        final EssayDetailActivity essay = openEssay(GID);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shown(adapter(essay)).isEmpty();
            }
        });
        CommentAdapter adapter = adapter(essay);
        // Starts at getFirstCommentPosition and steps past rows without a comment and past the
        // signed-in user's own comments, so the chosen comment is by another author.
        int pos = adapter.getFirstCommentPosition();
        while (adapter.getComment(pos) == null || adapter.getComment(pos).userId == account.getUserId()) pos++;
        CommentItem comment = adapter.getComment(pos);
        // Builds the row view through the adapter with no convertView and clicks its popicon; the
        // menu is then read as the application's latest PopupWindow.
        adapter.getView(pos, null, (ListView) essay.findViewById(id("ss_list"))).findViewById(id("popicon")).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu != null && menu.isShowing());
        menu.getContentView().findViewById(id("comment_layout")).performClick();
        EditText text = (EditText) ShadowDialog.getLatestDialog().findViewById(id("ss_share_text"));
        // For a userName of reader1 the composer text must read "@reader1: ".
        assertEquals("@" + comment.userName + ": ", text.getText().toString());
    }

    /** The essay channel (sslocal://feed) lists essays; tapping one opens its page with the feed's essay and the server's comments. */
    @Test
    public void essayTappedInItsChannelOpensWithItsComments() throws Exception {
        NewsServer server = SdkTests.init();
        // The router receives the category link with its URL-encoded name as given, and the intent
        // it records builds CategoryActivity.
        AdsAppActivity router = Robolectric.buildActivity(AdsAppActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("sslocal://feed?category=essay_joke&name=%E6%AE%B5%E5%AD%90&type=3"))).setup().get();
        android.app.Activity channel = Robolectric.buildActivity(CategoryActivity.class,
                shadowOf(router).getNextStartedActivity()).setup().get();
        final ListView list = find(channel.getWindow().getDecorView(), ListView.class);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until more than one row beyond the headers is attached, so there are items
                // to try.
                return list.getChildCount() > list.getHeaderViewsCount() + 1;
            }
        });
        Intent intent = null;
        // Clicks the rows after the headers one by one until one starts an activity; a row that
        // starts nothing leaves intent null and the loop moves on. If no row starts one, intent
        // stays null and the next line throws.
        for (int i = list.getHeaderViewsCount(); intent == null && i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            intent = shadowOf(channel).getNextStartedActivity();
        }
        assertEquals(EssayDetailActivity.class.getName(), intent.getComponent().getClassName());
        final EssayDetailActivity essay = Robolectric.buildActivity(EssayDetailActivity.class, intent).setup().get();
        // The group id comes from the opened page, so the server's comments are looked up for
        // whichever essay the channel listed.
        long gid = essay.getEssay().mGroupId;
        SdkTests.settle(1500);
        List<String> expected = texts(server, gid), shown = shown(adapter(essay));
        assertEquals(expected, shown.subList(shown.size() - expected.size(), shown.size()));
        assertEquals(essay.getEssay().content, ((TextView) essay.findViewById(id("content"))).getText().toString());
    }

    /**
     * Depth-first search from v, including v itself, for the first view of the given type; returns
     * null when there is none.
     */
    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}

/*
 * Opens the comment page for group 1006 and waits until the list holds at least as many recent
 * comments as the stub server has for that group. It then requires the same texts in the same
 * order. recent reads the comment adapter from just after getRecentHeaderPosition to the end,
 * skipping rows that have no comment.
 */
package com.ss.android.sdk.article.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The comment page (started by a host with the group id) lists the server's comments of the group. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    @Test
    public void commentPageListsTheServersRecentComments() throws Exception {
        NewsServer server = SdkTests.init();
        long gid = 1006;
        // The same id is passed as both group id and item id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra("intent_fake_groupid", gid).putExtra("intent_fake_item_id", gid);
        CommentActivity page = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        assertFalse(page.isFinishing());
        ListView list = (ListView) page.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_list"));
        // A ListView with header views wraps its adapter in a HeaderViewListAdapter, so the
        // comment adapter is taken from inside it.
        final CommentAdapter adapter = (CommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        final List<String> expected = new ArrayList<String>();
        for (JSONObject c : server.comments(gid)) expected.add(c.optString("text"));
        SdkTests.waitFor(new Callable<Boolean>() {
            // Waits on the count only; texts and order are compared afterwards.
            public Boolean call() {
                return recent(adapter).size() >= expected.size();
            }
        });
        assertEquals(expected, recent(adapter));
    }

    static List<String> recent(CommentAdapter adapter) {
        List<String> out = new ArrayList<String>();
        for (int i = adapter.getRecentHeaderPosition() + 1; i < adapter.getCount(); i++) {
            CommentItem c = adapter.getComment(i);
            if (c != null) out.add(c.text);
        }
        return out;
    }
}

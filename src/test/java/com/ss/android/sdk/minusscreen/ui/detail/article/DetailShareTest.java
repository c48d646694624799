/*
 * Checks that the detail page's repost button starts a chooser wrapping a plain-text ACTION_SEND.
 * Its subject must be the article title from the data, and its text must start with that title and
 * hold the server's /a/<gid>/ link. The page is opened from the feed, and
 * DetailActivityTest.assertContentShown confirms it is shown before the click.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.stubserver.NewsServer;
import com.ss.android.sdk.testing.SdkTests;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The detail page's share (repost) button sends the article's title and link through the chooser. */
@RunWith(RobolectricTestRunner.class)
public class DetailShareTest {

    @Test
    public void shareButtonSendsTheServersTitleAndLink() throws Exception {
        NewsServer server = SdkTests.init();
        DetailActivity detail = DetailActivityTest.assertContentShown(DetailActivityTest.openFromFeed());
        long gid = detail.getArticle().mGroupId;
        JSONObject data = DetailActivityTest.dataArticle(gid);
        detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "repost_layout")).performClick();
        // getNextStartedActivity returns the activity intent recorded by the click, or null if the
        // click started nothing.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(data.getString("title"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // For gid 1003 the text must contain baseUrl followed by /a/1003/. The text itself is the
        // assertion message, so a failure shows what was sent.
        assertTrue(text, text.startsWith(data.getString("title")) && text.contains(server.baseUrl() + "/a/" + gid + "/"));
    }
}

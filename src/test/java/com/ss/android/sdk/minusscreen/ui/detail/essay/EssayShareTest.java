/*
 * Checks the essay page's repost action against the stub news server. The test starts the SDK with
 * its server, opens one essay and waits until its content has loaded. It then clicks the repost
 * layout and unpacks the chooser intent the activity starts. The inner send intent must be plain
 * text that begins with the essay content from the data and carries the server's share link for
 * that group id.
 */
package com.ss.android.sdk.minusscreen.ui.detail.essay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ss.android.stubserver.NewsServer;
import com.ss.android.sdk.testing.SdkTests;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The essay page's repost button shares the essay's text and link as plain text. */
@RunWith(RobolectricTestRunner.class)
public class EssayShareTest {

    @Test
    public void repostSharesTheServersEssayTextAndLink() throws Exception {
        NewsServer server = SdkTests.init();
        final EssayDetailActivity essay = EssayDetailTest.openEssay(EssayDetailTest.GID);
        // The repost text is built from the loaded essay, so a click before the content arrives
        // would have nothing to share.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return essay.getEssay().content != null;
            }
        });
        essay.findViewById(EssayDetailTest.id("repost_layout")).performClick();
        Intent chooser = shadowOf(essay).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String content = EssayDetailTest.dataContent(EssayDetailTest.GID);
        // The required space after the content means a text that is only the content, with no link
        // after it, fails here.
        assertTrue(text, text.startsWith(content + " "));
        assertTrue(text, text.contains(server.baseUrl() + "/a/" + EssayDetailTest.GID + "/?tt_from=android_share"));
    }
}

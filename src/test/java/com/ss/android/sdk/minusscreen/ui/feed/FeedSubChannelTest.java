/*
 * Checks the sub-channel chips in a channel's header. The test stores a JSON list of two chips
 * under news_techsub_channel in app_setting and starts ChannelHost with a news_tech feed of type
 * 4. It then reads the extra layout of the first pull-to-refresh header. Only the chip with a
 * non-empty name appears, and tapping it starts an activity whose URI has host feed and category
 * news_hot.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.ss.android.sdk.minusscreen.MinusScreenCore;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.testing.SdkTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A channel's sub-channel chips (stored under "<category>sub_channel") open their keys. */
@RunWith(RobolectricTestRunner.class)
public class FeedSubChannelTest {

    /**
     * ChannelHost uses the same container id that FeedTests.fragment looks up, so that helper
     * finds this feed as well.
     */
    public static class ChannelHost extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(0x00ee0001);
            setContentView(container);
            // The channel item's category news_tech is the prefix of the preference key the test
            // writes.
            getSupportFragmentManager().beginTransaction().add(0x00ee0001, MinusScreenCore.createNewsFragment(
                    null, false, new ChannelItem(4, "news_tech", "科技", "", ""))).commit();
        }
    }

    @Test
    public void theChipsOfAChannelOpenTheirChannelKeys() throws Exception {
        SdkTests.init();
        // The preferences are committed before the activity is built, so they are in place when
        // the feed is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit()
                .putString("news_techsub_channel", "[{\"name\":\"手机\",\"url\":\"sslocal://feed?category=news_hot\"},"
                        + "{\"name\":\"\",\"url\":\"sslocal://feed?category=x\"}]").commit();
        ChannelHost host = Robolectric.buildActivity(ChannelHost.class).setup().get();
        SdkTests.settle(500);
        ArticleRecentFragment feed = FeedTests.fragment(host);
        LinearLayout chips = ((LoadingLayout) feed.getPullToRefreshListView().getHeaderLayoutList().get(0)).getExtraLayout();
        // Two entries were stored, but the one with an empty name yields no chip, so one child is
        // expected.
        assertEquals(1, chips.getChildCount());
        TextView chip = (TextView) chips.getChildAt(0);
        assertEquals("手机", chip.getText().toString());
        chip.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals("feed", opened.getData().getHost());
        assertEquals("news_hot", opened.getData().getQueryParameter("category"));
    }
}

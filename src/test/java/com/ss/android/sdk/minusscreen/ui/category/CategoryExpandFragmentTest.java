package com.ss.android.sdk.minusscreen.ui.category;

import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.id;
import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ss.android.example.HostFeedActivity;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.ui.main.FeedActivity;
import com.ss.android.sdk.testing.SdkTests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryExpandFragmentTest {
    @Test
    public void addRemoveAndSwitchChannelsFromThePanel() throws Exception {
        SdkTests.init();
        CategoryActivityTest.serverChannels();
        final FeedActivity activity = Robolectric.buildActivity(HostFeedActivity.class).setup().get();
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(id("category_strip"))).getChildAt(0);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(tabs).contains("热点");
            }
        });
        List<String> before = titles(tabs);
        CategoryManager manager = CategoryManager.getInstance(activity);
        List<String> selected = new ArrayList<String>(manager.selectedCategories.keySet());
        try {
            // Add "财经" (offered by the server but not a default) and remove "视频", then close the panel.
            tapInPanel(activity, "财经", false);
            tapInPanel(activity, "视频", true);
            activity.getSupportFragmentManager().findFragmentByTag("category_expand").getView()
                    .findViewById(id("icon_collapse")).performClick();
            SdkTests.settle(1500);
            before.remove("视频");
            before.add("财经");
            assertEquals(before, titles(tabs));
            String saved = activity.getSharedPreferences("category", Context.MODE_PRIVATE).getString("subscribe_list", "");
            assertTrue(saved, saved.contains("\"news_finance\"") && saved.contains("\"news_hot\"") && !saved.contains("\"video\""));
            assertEquals("news_finance", activity.getCategory());

            // A tap on one of my channels switches to it.
            tapInPanel(activity, "热点", false);
            SdkTests.settle(1500);
            assertEquals("news_hot", activity.getCategory());
            assertFalse(activity.getSupportFragmentManager().findFragmentByTag("category_expand") != null
                    && activity.getSupportFragmentManager().findFragmentByTag("category_expand").isAdded());
        } finally {
            SdkTests.settle(1000); // lets the subscription's own sync finish first
            manager.setSelectedCategories(selected, true); // leaves the server's defaults to later tests
            SdkTests.settle(1000);
        }
    }

    /** Opens the panel if needed and taps the named channel (in edit mode when asked). */
    static void tapInPanel(FeedActivity activity, String name, boolean edit) throws Exception {
        if (activity.getSupportFragmentManager().findFragmentByTag("category_expand") == null
                || !activity.getSupportFragmentManager().findFragmentByTag("category_expand").isAdded()) {
            activity.findViewById(id("icon_category")).performClick();
            SdkTests.settle(300);
        }
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag("category_expand")
                .getView().findViewById(id("dragGridView"));
        for (int cell = 0; cell < grid.getAdapter().getCount(); cell++) {
            Object item = grid.getAdapter().getItem(cell);
            if (item instanceof ChannelItem && name.equals(((ChannelItem) item).name)) {
                if (edit) {
                    grid.getOnItemLongClickListener().onItemLongClick(grid, null, cell, cell);
                }
                grid.performItemClick(null, cell, cell);
                return;
            }
        }
        throw new AssertionError(name + " not in the panel");
    }
}

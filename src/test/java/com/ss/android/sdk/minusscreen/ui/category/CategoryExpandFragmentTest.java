/*
 * Drives the channel panel of the host feed activity from a Robolectric test, checking that adds,
 * removes, switches and drags change the tab strip, the saved subscription list and the current
 * category. openFeed starts the activity on the server's default channels and waits for the tabs
 * to appear. tapInPanel opens the panel when it is not shown and clicks a channel by name through
 * the grid adapter. Each test copies the selected channels first and restores them in finally,
 * because CategoryManager is shared through getInstance and later tests expect the server
 * defaults.
 */
package com.ss.android.sdk.minusscreen.ui.category;

import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.id;
import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ss.android.example.HostFeedActivity;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.ui.main.FeedActivity;
import com.ss.android.sdk.testing.SdkTests;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CategoryExpandFragmentTest {
    @Test
    public void addRemoveAndSwitchChannelsFromThePanel() throws Exception {
        final FeedActivity activity = openFeed();
        // The strip's first child is the ViewGroup that holds one view per tab, and titles reads
        // the tab labels from it in order.
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(id("category_strip"))).getChildAt(0);
        List<String> before = titles(tabs);
        CategoryManager manager = CategoryManager.getInstance(activity);
        // The keys are copied into a new list before any change, so finally restores the channels
        // as they were and not as the test left them.
        List<String> selected = new ArrayList<String>(manager.selectedCategories.keySet());
        try {
            // Add "财经" (offered by the server but not a default) and remove "视频", then close the panel.
            tapInPanel(activity, "财经", false);
            // With edit set, the long click puts the grid in edit mode, and the following item
            // click then removes the channel instead of switching to it.
            tapInPanel(activity, "视频", true);
            activity.getSupportFragmentManager().findFragmentByTag("category_expand").getView()
                    .findViewById(id("icon_collapse")).performClick();
            // The wait gives the collapse animation and the tab rebuild time to finish before the
            // strip is read.
            SdkTests.settle(1500);
            before.remove("视频");
            before.add("财经");
            assertEquals(before, titles(tabs));
            String saved = activity.getSharedPreferences("category", Context.MODE_PRIVATE).getString("subscribe_list", "");
            // Each key is checked with its quotes, so a key that merely contains another key's
            // text cannot satisfy the check.
            assertTrue(saved, saved.contains("\"news_finance\"") && saved.contains("\"news_hot\"") && !saved.contains("\"video\""));
            // The channel just added is expected to be the current category once the panel closes.
            assertEquals("news_finance", activity.getCategory());

            // A tap on one of my channels switches to it.
            tapInPanel(activity, "热点", false);
            SdkTests.settle(1500);
            assertEquals("news_hot", activity.getCategory());
            // The check passes when the fragment is gone or is no longer added, so a detached
            // fragment that is still tagged also counts as closed.
            assertFalse(activity.getSupportFragmentManager().findFragmentByTag("category_expand") != null
                    && activity.getSupportFragmentManager().findFragmentByTag("category_expand").isAdded());
        } finally {
            SdkTests.settle(1000); // lets the subscription's own sync finish first
            manager.setSelectedCategories(selected, true); // leaves the server's defaults to later tests
            SdkTests.settle(1000);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dragInThePanelReordersTheTabsAndTheSyncKeepsTheOrder() throws Exception {
        final FeedActivity activity = openFeed();
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(id("category_strip"))).getChildAt(0);
        CategoryManager manager = CategoryManager.getInstance(activity);
        List<String> selected = new ArrayList<String>(manager.selectedCategories.keySet());
        try {
            activity.findViewById(id("icon_category")).performClick();
            SdkTests.settle(1000); // the panel fades in
            DialogFragment panel = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("category_expand");
            View window = panel.getDialog().getWindow().getDecorView();
            // The panel's window is drawn into a bitmap and written as a PNG under target, which
            // needs native graphics mode to produce real pixels.
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            FileOutputStream out = new FileOutputStream("target/category-panel.png");
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            // Long-press "热点" (the first row's second cell, after the header row) and drag it
            // onto the fourth cell of that row.
            GridView grid = (GridView) panel.getView().findViewById(id("dragGridView"));
            // The first row of the grid is a header, so channel cells start at index columns.
            int columns = grid.getNumColumns();
            List<String> expected = titles(tabs);
            // This is the order the drag should produce: for tabs [A,B,C,D,E], remove(1) takes out
            // B and add(3, B) gives [A,C,D,B,E].
            expected.add(3, expected.remove(1));
            // Touches are sent to the dialog's decor view at the centre of each cell, so the grid
            // receives them through normal event dispatch.
            SdkTests.touch(window, MotionEvent.ACTION_DOWN, grid.getChildAt(columns + 1));
            // The main looper is advanced past the long-press delay so the grid starts the drag
            // before the move arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            SdkTests.touch(window, MotionEvent.ACTION_MOVE, grid.getChildAt(columns + 3));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            SdkTests.touch(window, MotionEvent.ACTION_UP, grid.getChildAt(columns + 3));
            // Closing the panel saves the list and syncs it with the server; its answer keeps the order.
            final SharedPreferences saved = activity.getSharedPreferences("category", Context.MODE_PRIVATE);
            // The sync time is read before closing, so the wait below ends only after the server
            // reply has been stored.
            final long synced = saved.getLong("refresh_time_v2", 0);
            panel.getView().findViewById(id("icon_collapse")).performClick();
            SdkTests.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return saved.getLong("refresh_time_v2", 0) != synced;
                }
            });
            SdkTests.settle(500);
            assertEquals(expected, titles(tabs));
        } finally {
            manager.setSelectedCategories(selected, true); // leaves the server's defaults to later tests
            SdkTests.settle(1000);
        }
    }

    /** Starts the host's FeedActivity on the server's default channels and waits for their tabs. */
    static FeedActivity openFeed() throws Exception {
        // The SDK and the server are set up before the activity is built, so the first channel
        // load already goes to the test server.
        SdkTests.init();
        CategoryActivityTest.serverChannels();
        final FeedActivity activity = Robolectric.buildActivity(HostFeedActivity.class).setup().get();
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(id("category_strip"))).getChildAt(0);
        // The wait ends once the tab strip shows one of the server's default channels, which means
        // the channel list has loaded.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(tabs).contains("热点");
            }
        });
        return activity;
    }

    /** Opens the panel if needed and taps the named channel (in edit mode when asked). */
    static void tapInPanel(FeedActivity activity, String name, boolean edit) throws Exception {
        // The panel is opened only when it is missing or detached, so several taps in a row reuse
        // one open panel.
        if (activity.getSupportFragmentManager().findFragmentByTag("category_expand") == null
                || !activity.getSupportFragmentManager().findFragmentByTag("category_expand").isAdded()) {
            activity.findViewById(id("icon_category")).performClick();
            SdkTests.settle(300);
        }
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag("category_expand")
                .getView().findViewById(id("dragGridView"));
        // The loop walks the adapter's items rather than the grid's child views, so cells that are
        // off screen are found too, and items that are not ChannelItem are skipped.
        for (int cell = 0; cell < grid.getAdapter().getCount(); cell++) {
            Object item = grid.getAdapter().getItem(cell);
            if (item instanceof ChannelItem && name.equals(((ChannelItem) item).name)) {
                if (edit) {
                    // The listener is called directly with a null view and the cell as both
                    // position and id.
                    grid.getOnItemLongClickListener().onItemLongClick(grid, null, cell, cell);
                }
                grid.performItemClick(null, cell, cell);
                return;
            }
        }
        // Reaching the end of the loop means no ChannelItem has that name, and the test fails with
        // the name in the message.
        throw new AssertionError(name + " not in the panel");
    }
}

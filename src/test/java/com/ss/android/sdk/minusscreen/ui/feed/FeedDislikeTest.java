/*
 * Tests the dislike dialog that a feed row's pop icon opens, against the stub server's action log
 * and per-item state. The helpers find the first row's visible pop icon and open the dialog. They
 * give its window focus and one drawn frame so it lays itself out, then pick whichever arrow
 * shows. The first test taps outside the body, then picks a reason and confirms, then undoes from
 * the notice. The second draws natively and checks that the arrow overlaps the icon and that the
 * title, the button and every reason fit their widths.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The pop icon's dislike dialog with a reason, the report to the server, and undo. */
@RunWith(RobolectricTestRunner.class)
public class FeedDislikeTest {

    /**
     * Resolves an id resource by name through ResourceUtils.
     */
    static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    @Test
    public void dislikeWithAReasonRemovesTheItemAndReportsItAndUndoBringsItBack() throws Exception {
        final NewsServer server = SdkTests.init();
        final ArticleRecentFragment feed = FeedTests.fragment(FeedTests.launch().get());
        CellRef cell = feed.getData().get(0);
        final long gid = cell.article.mGroupId;
        String title = cell.article.mTitle;
        // The action count before any tap is the baseline: the outside tap must leave it
        // unchanged, and the first new action is read at this index.
        final int actionsBefore = server.actions().size();

        // A finger tap beside the dialog's body (left of its arrow) closes it and sends nothing.
        View dialog = openDialog(popIcon(feed));
        View arrow = arrow(dialog);
        int[] at = new int[2];
        arrow.getLocationInWindow(at);
        // An x of 2 px is at the dialog's left edge, and y is the arrow's middle in window
        // coordinates, so the point lies level with the arrow but beside the body.
        SdkTests.touch(dialog, MotionEvent.ACTION_DOWN, 2, at[1] + arrow.getHeight() / 2f);
        SdkTests.touch(dialog, MotionEvent.ACTION_UP, 2, at[1] + arrow.getHeight() / 2f);
        SdkTests.settle(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(actionsBefore, server.actions().size());

        // Finger taps on a reason and then on the button.
        dialog = openDialog(popIcon(feed));
        GridView reasons = (GridView) dialog.findViewById(id("dislike_item_gridview"));
        SdkTests.tap(dialog, reasons.getChildAt(0));
        SdkTests.tap(dialog, dialog.findViewById(id("title_ok_btn")));
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the new action and the server's user_dislike flag are awaited, since they
                // are separate updates.
                return server.actions().size() > actionsBefore && server.itemState(gid).optInt("user_dislike") == 1;
            }
        });
        // A further second lets the row's removal finish before the titles are read.
        SdkTests.settle(1000);
        assertFalse(FeedTests.titles(feed).contains(title));
        JSONObject sent = server.actions().get(actionsBefore);
        assertEquals("dislike", sent.optString("action"));
        assertEquals(1, server.itemState(gid).optInt("user_dislike"));
        String firstWord = cell.filterWords.get(0).id;
        // The report must carry the id of the first filter word, the reason tapped at grid index
        // 0.
        assertTrue(sent.toString(), sent.toString().contains(firstWord));

        // The notice's cancel undoes it: the item is back in its place and the server is told.
        feed.getView().findViewById(id("notify_view_cancel_layout")).performClick();
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.itemState(gid).optInt("user_dislike") == 0;
            }
        });
        // Undo puts the item back at index 0, where it was before the dislike.
        assertEquals(title, FeedTests.titles(feed).get(0));
        assertEquals(0, server.itemState(gid).optInt("user_dislike"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDialogShowsItsTitleReasonsAndButtonWhole() throws Exception {
        SdkTests.init();
        View pop = popIcon(FeedTests.fragment(FeedTests.launch().get()));
        View dialog = openDialog(pop);
        SdkTests.screenshot("dislike-dialog", dialog);
        // Its arrow points at the tapped icon: on screen the two overlap across.
        View arrow = arrow(dialog);
        int[] a = new int[2], p = new int[2];
        arrow.getLocationOnScreen(a);
        pop.getLocationOnScreen(p);
        // Two horizontal ranges overlap when each starts before the other ends. For example, an
        // arrow at 300 that is 20 wide and an icon at 310 that is 40 wide overlap, since 300 < 350
        // and 310 < 320.
        assertTrue(a[0] + " vs " + p[0], a[0] < p[0] + pop.getWidth() && p[0] < a[0] + arrow.getWidth());
        assertWhole((TextView) dialog.findViewById(id("dislike_dialog_title")));
        assertWhole((TextView) dialog.findViewById(id("title_ok_btn")));
        GridView reasons = (GridView) dialog.findViewById(id("dislike_item_gridview"));
        assertTrue(reasons.getChildCount() > 0);
        for (int i = 0; i < reasons.getChildCount(); i++) {
            // Each grid child is a group whose first child holds the reason's text.
            assertWhole((TextView) ((ViewGroup) reasons.getChildAt(i)).getChildAt(0));
        }
    }

    /** The first row's pop icon, the one that opens the dislike dialog. */
    private static View popIcon(ArticleRecentFragment feed) {
        ListView list = feed.getListView();
        // The list's children start with its header views, so the first item row sits at the
        // header count.
        View row = list.getChildAt(list.getHeaderViewsCount());
        View pop = row.findViewById(id("right_popicon"));
        // The right pop icon is used when it exists and is visible; otherwise the plain popicon is
        // returned.
        return pop != null && pop.getVisibility() == View.VISIBLE ? pop : row.findViewById(id("popicon"));
    }

    /** The dialog's arrow that shows. */
    private static View arrow(View dialog) {
        // The dialog shows its arrow at the top or bottom depending on where it placed itself; the
        // bottom one is returned whenever the top one is hidden.
        return dialog.findViewById(id("top_arrow")).isShown() ? dialog.findViewById(id("top_arrow")) : dialog.findViewById(id("bottom_arrow"));
    }

    /** Taps the pop icon and returns the dislike dialog that opens. */
    private static View openDialog(View pop) throws Exception {
        pop.performClick();
        // The latest dialog's decor view is the root used for finding views and sending touches.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.dispatchWindowFocusChanged(true); // its window gets the focus, as on a device: the dialog places itself
        SdkTests.settle(200);
        // A frame is drawn, as on a device (Robolectric's windows draw nothing by themselves).
        dialog.draw(new Canvas(Bitmap.createBitmap(dialog.getWidth(), dialog.getHeight(), Bitmap.Config.ARGB_8888)));
        return dialog;
    }

    private static void assertWhole(TextView view) {
        String text = view.getText().toString();
        // The width needed is the measured text plus the total left and right padding; for
        // example, 80 px of text with 12 px of padding on each side needs 104 px.
        float needed = view.getPaint().measureText(text) + view.getTotalPaddingLeft() + view.getTotalPaddingRight();
        // Empty text fails as well, so a missing label cannot pass as fitting.
        assertTrue(text + " needs " + needed + " px, has " + view.getWidth(), !text.isEmpty() && needed <= view.getWidth());
    }
}

package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** Job 7: the pop icon's dislike dialog with a reason, the report to the server, and undo. */
@RunWith(RobolectricTestRunner.class)
public class FeedDislikeTest {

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
        final int actionsBefore = server.actions().size();

        View dialog = openDialog(popIcon(feed));
        GridView reasons = (GridView) dialog.findViewById(id("dislike_item_gridview"));
        View firstReason = reasons.getChildCount() > 0 ? reasons.getChildAt(0) : reasons.getAdapter().getView(0, null, reasons);
        ((ViewGroup) firstReason).getChildAt(0).performClick();
        dialog.findViewById(id("title_ok_btn")).performClick();
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.actions().size() > actionsBefore && server.itemState(gid).optInt("user_dislike") == 1;
            }
        });
        SdkTests.settle(1000);
        assertFalse(FeedTests.titles(feed).contains(title));
        JSONObject sent = server.actions().get(actionsBefore);
        assertEquals("dislike", sent.optString("action"));
        assertEquals(1, server.itemState(gid).optInt("user_dislike"));
        String firstWord = cell.filterWords.get(0).id;
        assertTrue(sent.toString(), sent.toString().contains(firstWord));

        // The notice's cancel undoes it: the item is back in its place and the server is told.
        feed.getView().findViewById(id("notify_view_cancel_layout")).performClick();
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.itemState(gid).optInt("user_dislike") == 0;
            }
        });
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
        View arrow = dialog.findViewById(id("top_arrow")).isShown() ? dialog.findViewById(id("top_arrow")) : dialog.findViewById(id("bottom_arrow"));
        int[] a = new int[2], p = new int[2];
        arrow.getLocationOnScreen(a);
        pop.getLocationOnScreen(p);
        assertTrue(a[0] + " vs " + p[0], a[0] < p[0] + pop.getWidth() && p[0] < a[0] + arrow.getWidth());
        assertWhole((TextView) dialog.findViewById(id("dislike_dialog_title")));
        assertWhole((TextView) dialog.findViewById(id("title_ok_btn")));
        GridView reasons = (GridView) dialog.findViewById(id("dislike_item_gridview"));
        assertTrue(reasons.getChildCount() > 0);
        for (int i = 0; i < reasons.getChildCount(); i++) {
            assertWhole((TextView) ((ViewGroup) reasons.getChildAt(i)).getChildAt(0));
        }
    }

    /** The first row's pop icon, the one that opens the dislike dialog. */
    private static View popIcon(ArticleRecentFragment feed) {
        ListView list = feed.getListView();
        View row = list.getChildAt(list.getHeaderViewsCount());
        View pop = row.findViewById(id("right_popicon"));
        return pop != null && pop.getVisibility() == View.VISIBLE ? pop : row.findViewById(id("popicon"));
    }

    /** Taps the pop icon and returns the dislike dialog that opens. */
    private static View openDialog(View pop) throws Exception {
        pop.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.dispatchWindowFocusChanged(true); // its window gets the focus, as on a device: the dialog places itself
        SdkTests.settle(200);
        return dialog;
    }

    private static void assertWhole(TextView view) {
        String text = view.getText().toString();
        float needed = view.getPaint().measureText(text) + view.getTotalPaddingLeft() + view.getTotalPaddingRight();
        assertTrue(text + " needs " + needed + " px, has " + view.getWidth(), !text.isEmpty() && needed <= view.getWidth());
    }
}

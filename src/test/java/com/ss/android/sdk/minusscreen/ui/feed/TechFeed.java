/*
 * Helpers that open a channel feed and reach its cells and rows. launch builds a
 * FeedSubChannelTest.ChannelHost and waits until its fragment has data and has stopped loading.
 * cell scans that data for a cell type, and row scrolls the fragment's list until that cell's
 * position is on screen, then returns its child view.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import android.view.View;
import android.widget.ListView;

import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.testing.SdkTests;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** The "news_tech" channel's feed (where the data file puts its card and ad cells), and its rows. */
final class TechFeed {
    private TechFeed() {
    }

    static ArticleRecentFragment launch() throws Exception {
        final FeedSubChannelTest.ChannelHost host = Robolectric.buildActivity(FeedSubChannelTest.ChannelHost.class).setup().get();
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ArticleRecentFragment f = FeedTests.fragment(host);
                // Both conditions are needed: a fragment that has some data but is still fetching
                // is not returned half filled.
                return f != null && !f.getData().isEmpty() && !f.isLoading();
            }
        });
        return FeedTests.fragment(host);
    }

    static CellRef cell(ArticleRecentFragment feed, int cellType) {
        for (CellRef c : feed.getData()) {
            // Only the first cell of the type counts; null is returned when the data has none.
            if (c.cellType == cellType) return c;
        }
        return null;
    }

    /** The list row showing the given cell (laid out first by scrolling it into view). */
    static View row(ArticleRecentFragment feed, CellRef cell) throws Exception {
        ListView list = feed.getListView();
        // List positions count the header views before the data rows, so the data index is shifted
        // by the header count; a cell not in the data gives indexOf -1, one position before the
        // first data row.
        int pos = list.getHeaderViewsCount() + feed.getData().indexOf(cell);
        // Scrolls a third of the list height toward the position, at most 40 times, settling 20 ms
        // each step so the list lays out new rows; e.g. a 900 px list moves 300 px per step.
        for (int i = 0; i < 40 && (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()); i++) {
            list.scrollListBy(pos < list.getFirstVisiblePosition() ? -list.getHeight() / 3 : list.getHeight() / 3);
            SdkTests.settle(20);
        }
        // Children are indexed from the first visible position, so a row still off screen after 40
        // steps gives an index outside the children and null.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }
}

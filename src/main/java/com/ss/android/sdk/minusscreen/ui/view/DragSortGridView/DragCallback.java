package com.ss.android.sdk.minusscreen.ui.view.DragSortGridView;

/**
 * What DragGridView asks of its adapter while an item is dragged. Positions are item indexes, the
 * grid's header and filler cells left out.
 */
public interface DragCallback {
    /** Moves the item at from to to; the adapter refreshes itself. */
    void moveItem(int from, int to);

    /** Hides the item at this position while its floating copy is dragged; -1 shows all. */
    void setHiddenPosition(int hiddenPosition);
}

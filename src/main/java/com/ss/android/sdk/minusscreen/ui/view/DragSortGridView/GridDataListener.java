/*
 * Lets StickyGridHeadersGridView's cell adapter split a flat item list into consecutive sections,
 * by asking each item's section, each section's size and the header view shown above it.
 */
package com.ss.android.sdk.minusscreen.ui.view.DragSortGridView;

import android.view.View;
import android.view.ViewGroup;

import com.ss.android.sdk.minusscreen.model.ChannelItem;

import java.util.List;

/**
 * A sectioned adapter for StickyGridHeadersGridView: each item's section (its type), the item
 * count and items of a section, and the view shown in a section's header row.
 */
public interface GridDataListener {
    /** The section id of the item at position; items of one section are consecutive. */
    long getItemType(int position);

    /**
     * The cell adapter clamps this count to between 1 and the items left.
     */
    int countOfType(long type);

    List<ChannelItem> getItemsOfType(long type);

    /** The header view of the section that the item at position belongs to. */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}

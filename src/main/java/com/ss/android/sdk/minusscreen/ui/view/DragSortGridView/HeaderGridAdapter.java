package com.ss.android.sdk.minusscreen.ui.view.DragSortGridView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A ListAdapter whose items are grouped under headers. getCountForHeader gives each header's item
 * count.
 */
public interface HeaderGridAdapter extends ListAdapter {
    /**
     * Return the number of items belonging to the given header.
     */
    int getCountForHeader(int header);

    /**
     * Return the number of headers the adapter will display.
     */
    int getHeaderCount();

    View getHeaderView(int position, View convertView, ViewGroup parent);
}

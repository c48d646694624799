/*
 * Wraps a flat adapter so that the grid shows its items in sections. Each section opens with a
 * header row and is padded with blank cells to whole rows. setAdapter puts a GridCellAdapter
 * between GridView and the adapter. That adapter counts sections from GridDataListener, maps every
 * grid cell to a section and an index, and builds item, header and filler views. Cell positions
 * from GridView are turned back into item positions for click listeners and toItemPosition. Queued
 * cell moves go to a ChildAnimationController and are played each time layoutChildren has placed
 * the children.
 */
package com.ss.android.sdk.minusscreen.ui.view.DragSortGridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView whose adapter items are shown in sections. Each section starts with a header row of
 * one column count of cells (the first cell holds the section's header view, stretched over the
 * row) and is followed by filler cells up to the end of its last row, plus one more row when the
 * items fill it exactly. Click positions given to listeners are item positions of the wrapped
 * adapter. Headers scroll with the grid.
 */
public class StickyGridHeadersGridView extends GridView {

    /** The cell adapter the grid shows; getItem gives the wrapped item, or null for other cells. */
    protected GridCellAdapter gridAdapter;
    private ListAdapter itemAdapter;
    /**
     * Last count passed to setNumColumns; columnCount prefers it and falls back to getNumColumns
     * when it is not positive.
     */
    private int columns;
    private boolean headersSticky;
    private int headerClickViewId;
    /**
     * Optional; without it, move, order and clear calls do nothing and isLayerChanged reports
     * false.
     */
    private ChildAnimationController animationController;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        itemAdapter = adapter;
        // GridView only ever sees the cell adapter, so its positions count header and filler cells
        // too; a null adapter leaves the grid empty.
        gridAdapter = adapter == null ? null : new GridCellAdapter(adapter);
        super.setAdapter(gridAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        columns = numColumns;
        if (gridAdapter != null) {
            // Cells per section depend on the column count, so the cell adapter recounts and the
            // grid lays out again.
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Column count used for all cell arithmetic; it is never below 1, so the % in locate and
     * getCount can't divide by zero.
     */
    int columnCount() {
        int n = columns > 0 ? columns : getNumColumns();
        return n > 0 ? n : 1;
    }

    public void setAreHeadersSticky(boolean sticky) {
        headersSticky = sticky;
    }

    /** The view inside a header that takes taps; the rest of the header row does not. */
    public void setHeaderClickViewId(int viewId) {
        headerClickViewId = viewId;
    }

    public void setChildAnimationController(ChildAnimationController controller) {
        animationController = controller;
    }

    /** Whether moves are played from the last one to the first (true after an item was added at the end). */
    public void setOrderDesc(boolean desc) {
        if (animationController != null) {
            animationController.setOrderDesc(desc);
        }
    }

    /** True while cells are still moving from the previous change. */
    public boolean isLayerChanged() {
        return animationController != null && animationController.isRunning();
    }

    /** Queues a cell move, from grid cell index from to index to, played after the next layout. */
    public void addMoveAnimation(int from, int to, int section) {
        if (animationController != null) {
            animationController.addMove(from, to, section);
        }
    }

    @Override
    public void clearAnimation() {
        // Besides GridView's own animation, queued moves are dropped so they are not played on the
        // next layout.
        super.clearAnimation();
        if (animationController != null) {
            animationController.clear();
        }
    }

    @Override
    protected void layoutChildren() {
        // Moves are played only after the children stand in their new cells, since each slide runs
        // from the old cell's offset back to zero.
        super.layoutChildren();
        if (animationController != null) {
            animationController.playPending();
        }
    }

    /** Number of sections. */
    public int getHeaderCounts() {
        return gridAdapter == null ? 0 : gridAdapter.sectionCounts.size();
    }

    /** Number of items in the given section. */
    public int getCountForHeader(int header) {
        // An out-of-range section gives 0 instead of throwing.
        if (gridAdapter == null || header < 0 || header >= gridAdapter.sectionCounts.size()) {
            return 0;
        }
        return gridAdapter.sectionCounts.get(header);
    }

    /** The wrapped adapter's position of the item in this grid cell, or INVALID_POSITION. */
    public int toItemPosition(int cellPosition) {
        return gridAdapter == null ? AdapterView.INVALID_POSITION : gridAdapter.itemPosition(cellPosition);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on header and filler cells are dropped. Listeners get the wrapped adapter's
                // position, and the id is already the wrapped adapter's through getItemId.
                int item = toItemPosition(position);
                if (item != AdapterView.INVALID_POSITION) {
                    listener.onItemClick(parent, view, item, id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int item = toItemPosition(position);
                // Non-item cells report the long press as not handled.
                return item != AdapterView.INVALID_POSITION && listener.onItemLongClick(parent, view, item, id);
            }
        });
    }

    /** Header view holder that takes the width of the whole grid row. */
    class HeaderFiller extends FrameLayout {
        HeaderFiller(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // getPaddingLeftOfGrid returns left plus right padding, so this is the grid's inner
            // width. Forcing it EXACTLY lets the header span the whole row, over the empty cells
            // after it.
            int width = StickyGridHeadersGridView.this.getWidth() - getPaddingLeftOfGrid();
            if (width <= 0) {
                // Before the grid has a width, the width the grid gives this cell is used.
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell as tall as the cell before it, so that its row (which GridView ends at its last
     * cell) keeps the height of the header or items it pads.
     */
    class RowFiller extends View {
        RowFiller(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // indexOfChild is -1 when this is not a child. At index 0 or -1 the height is 0;
            // otherwise the filler copies the height of the header or item just before it.
            int at = StickyGridHeadersGridView.this.indexOfChild(this);
            int height = at > 0 ? StickyGridHeadersGridView.this.getChildAt(at - 1).getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    int getPaddingLeftOfGrid() {
        return getPaddingLeft() + getPaddingRight();
    }

    /**
     * Maps grid cells to the wrapped adapter's items. Cell types: 0 item, 1 header view, 2 empty
     * header cell or filler.
     */
    class GridCellAdapter extends BaseAdapter {
        final ListAdapter items;
        /**
         * Item count of each section, in order; rebuilt by countSections before every change
         * notice goes out.
         */
        final List<Integer> sectionCounts = new ArrayList<>();

        GridCellAdapter(ListAdapter items) {
            this.items = items;
            // Changes of the wrapped adapter go through this adapter's notifyDataSetChanged, so
            // sections are recounted before GridView asks for the new cell count.
            items.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
            countSections();
        }

        @Override
        public void notifyDataSetChanged() {
            // Recount first: observers call getCount right away, and getCount is built from
            // sectionCounts.
            countSections();
            super.notifyDataSetChanged();
        }

        void countSections() {
            sectionCounts.clear();
            if (!(items instanceof GridDataListener)) {
                // Without section data everything is one section. With 0 items it still takes a
                // header row and one filler row.
                sectionCounts.add(items.getCount());
                return;
            }
            GridDataListener sections = (GridDataListener) items;
            int count = items.getCount();
            for (int i = 0; i < count; ) {
                // Each step takes the count of the item's section, clamped to between 1 and the
                // items left, so the loop always advances and ends at count. Example: 10 items
                // whose sections report 6 and then 5 give [6, 4].
                int n = Math.max(1, Math.min(sections.countOfType(sections.getItemType(i)), count - i));
                sectionCounts.add(n);
                i += n;
            }
        }

        /** [section, index in section]; index < 0 for header cells, >= count for fillers. */
        int[] locate(int cell) {
            int cols = columnCount();
            for (int s = 0; s < sectionCounts.size(); s++) {
                int n = sectionCounts.get(s);
                // Section size in cells: a header row, then the items, then fillers to the end of
                // the row, or a whole filler row when the last row is full. Example with 4 columns
                // and sections [6, 3]: 4 + 6 + 2 = 12 and 4 + 3 + 1 = 8. Cell 14 is then [1, -2],
                // a header row cell, and cell 17 is [1, 1].
                int size = cols + n + (cols - n % cols);
                if (cell < size) {
                    return new int[]{s, cell - cols};
                }
                cell -= size;
            }
            // The cell lies past the last section.
            return null;
        }

        int firstItemOf(int section) {
            // Sum of the counts of the sections before it; sections [6, 3] give 6 for section 1.
            int first = 0;
            for (int s = 0; s < section; s++) {
                first += sectionCounts.get(s);
            }
            return first;
        }

        int itemPosition(int cell) {
            int[] at = locate(cell);
            // Header cells (index < 0) and fillers (index >= count) have no item. Continuing the
            // example, cell 17 maps to 6 + 1 = 7.
            if (at == null || at[1] < 0 || at[1] >= sectionCounts.get(at[0])) {
                return AdapterView.INVALID_POSITION;
            }
            return firstItemOf(at[0]) + at[1];
        }

        @Override
        public int getCount() {
            // Must use the same per-section size as locate; otherwise GridView would ask for cells
            // that locate cannot map, or never reach the last ones.
            int cols = columnCount();
            int total = 0;
            for (int n : sectionCounts) {
                total += cols + n + (cols - n % cols);
            }
            return total;
        }

        @Override
        public Object getItem(int cell) {
            int item = itemPosition(cell);
            return item == AdapterView.INVALID_POSITION ? null : items.getItem(item);
        }

        @Override
        public long getItemId(int cell) {
            int item = itemPosition(cell);
            return item == AdapterView.INVALID_POSITION ? -1 : items.getItemId(item);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header and filler cells are disabled, so GridView has to ask isEnabled for each
            // cell.
            return false;
        }

        @Override
        public boolean isEnabled(int cell) {
            int item = itemPosition(cell);
            return item != AdapterView.INVALID_POSITION && items.isEnabled(item);
        }

        @Override
        public int getViewTypeCount() {
            // Three types, matching the values getItemViewType returns, so that item views, header
            // holders and row fillers are recycled apart.
            return 3;
        }

        @Override
        public int getItemViewType(int cell) {
            int[] at = locate(cell);
            // Only the first cell of a header row (index -columns) holds the header, and only when
            // the adapter gives sections. The rest of that row, and all fillers, are type 2.
            if (at != null && at[1] == -columnCount() && items instanceof GridDataListener) {
                return 1;
            }
            return itemPosition(cell) == AdapterView.INVALID_POSITION ? 2 : 0;
        }

        @Override
        public View getView(int cell, View convertView, ViewGroup parent) {
            switch (getItemViewType(cell)) {
                case 0:
                    return items.getView(itemPosition(cell), convertView, parent);
                case 1: {
                    int[] at = locate(cell);
                    // A recycled holder keeps its header view, which is handed back to
                    // getHeaderView as its convertView. The section's first item position picks
                    // which header is shown.
                    HeaderFiller filler = convertView instanceof HeaderFiller
                            ? (HeaderFiller) convertView : new HeaderFiller(getContext());
                    View old = filler.getChildCount() > 0 ? filler.getChildAt(0) : null;
                    View header = ((GridDataListener) items).getHeaderView(firstItemOf(at[0]), old, filler);
                    // The holder's child is swapped only when getHeaderView returned a different
                    // view.
                    if (header != old) {
                        filler.removeAllViews();
                        filler.addView(header);
                    }
                    // Header cells are never enabled grid items, so no item listener fires for
                    // them; only the header view's own clickable state is set here.
                    if (headerClickViewId != 0) {
                        View target = header.findViewById(headerClickViewId);
                        header.setClickable(target == null);
                    }
                    return filler;
                }
                default: {
                    // Type 2 cells are always built as RowFiller, so a recycled convertView is one
                    // too. INVISIBLE keeps its space in the row.
                    View empty = convertView != null ? convertView : new RowFiller(getContext());
                    empty.forceLayout(); // a reused filler takes the height of its new row
                    empty.setVisibility(View.INVISIBLE);
                    return empty;
                }
            }
        }
    }
}

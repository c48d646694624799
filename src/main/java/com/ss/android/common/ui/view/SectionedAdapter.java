/*
 * Maps a ListView's flat row positions onto sections, each shown as one header row followed by its
 * item rows, and drives a single pinned header for a SectionListView. Subclasses describe sections
 * by calling addSection from onPrepareSections, and they supply the data count, item views and
 * header views. The adapter rebuilds its section table lazily through refreshIfNeeded before
 * lookups, and again on notifyDataSetChanged. Each position lookup walks the filled sections in
 * order, putting section i's header at the running start index and its items after it, so an
 * item's list position minus i minus one is its data position. With no sections filled, positions
 * map one to one onto data.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 分段的ListAdapter
 *
 * 子类如需带段头，不要覆盖getView()方法，可以在getItemView()方法中放心调用getItem().
 *
 */
public abstract class SectionedAdapter<T> extends BaseAdapter implements
        SectionListView.PinnedHeaderAdapter {

    /**
     * Row count and header payload of one section; instances are kept in sections and reused
     * across rebuilds.
     */
    private static class Section<T> {
        public int count = 0;
        public T item = null;
    }

    protected final Context context;
    /**
     * Number of leading entries of sections that are active; entries beyond it are spare objects
     * left from an earlier, larger layout.
     */
    private int filledSections = 0;
    private ArrayList<Section<T>> sections = new ArrayList<Section<T>>();
    /**
     * When true, the section table is current and refreshIfNeeded skips rebuilding;
     * notifyDataSetChanged sets it back to false.
     */
    private boolean dirty = false;
    /**
     * Header rows plus data rows, e.g. sections of 2 and 3 items with getDataCount() of 5 give 2 +
     * 5 = 7.
     */
    private int totalCount = 0;
    /**
     * Lazily created header view shared by the pinned header; configurePinnedHeader binds into it.
     */
    private View pinnedHeader;

    protected SectionedAdapter(Context context) {
        this.context = context;
    }

    /**
     * Clears every stored section, spare ones included, so old header items are not held, then
     * marks none filled while keeping the list for reuse.
     */
    protected void resetSections() {
        for (Section<T> section : sections) {
            section.count = 0;
            section.item = null;
        }

        filledSections = 0;
    }

    /**
     * 子类需在此方法中调用addSection()来设置段数据
     */
    protected void onPrepareSections() {
    }

    /**
     * Appends the next section after the filled ones, reusing a spare Section when one exists. It
     * belongs in onPrepareSections, because resetSections runs just before that call. Zero or
     * negative counts throw.
     */
    protected void addSection(int count, T item) {
        if (count <= 0) {
            throw new IllegalArgumentException("section count must be positive: " + count);
        }

        Section<T> section = null;
        if (sections.size() > filledSections) {
            section = sections.get(filledSections);
        } else {
            section = new Section<T>();
            sections.add(section);
        }

        section.count = count;
        section.item = item;

        ++filledSections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        refreshIfNeeded();
        // Without sections every row is a data row, and isStart and isEnd mark the first and last
        // rows of the whole list.
        if (filledSections <= 0) {
            return getItemView(position, convertView, parent, position == 0, position == totalCount - 1);
        }

        int curIndex = 0;
        for (int i = 0; i < filledSections; ++i) {
            int sectionCount = sections.get(i).count + 1; // section header
            int newIndex = curIndex + sectionCount;

            // Example with sections of 2 and 3 items: position 4 falls in i = 1, which covers 3 to
            // 6, is not its header at 3, and maps to data position 4 - 1 - 1 = 2.
            if (position >= curIndex && position < newIndex) {
                int pos = position - i - 1;
                View view = null;
                if (position == curIndex) {
                    view = getHeaderView(i, convertView, parent);
                } else {
                    // isStart and isEnd flag the first and last item of this section, not of the
                    // whole list.
                    view = getItemView(pos, convertView, parent,
                            position == curIndex + 1, position == newIndex - 1);
                }

                if (view == null) {
                    throw new NullPointerException("View should not be null, section: " + i +
                            " position: " + position + " itemPos: " + pos);
                } else {
                    return view;
                }
            }

            curIndex = newIndex;
        }

        // A position beyond the rows the filled sections cover reaches here and throws.
        throw new ArrayIndexOutOfBoundsException(position);
    }

    /**
     * A recycled convertView comes from header view type 0, so it can be rebound directly; a new
     * header is created only when none is recycled.
     */
    protected View getHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createHeaderView(this.context, parent);
        }

        bindHeaderView(false, section, convertView, sections.get(section).item);
        return convertView;
    }

    protected abstract View createHeaderView(Context context, ViewGroup parent);

    protected abstract void bindHeaderView(final boolean pinnedHeader, final int section, final View view, final T item);

    protected abstract View getItemView(int position, View convertView, ViewGroup parent, boolean isStart, boolean isEnd);

    @Override
    public View getPinnedHeaderView(int position, View convertView, ViewGroup parent) {
        // Created once and made unfocusable and disabled so the floating copy takes no input;
        // later calls return the same view.
        if (pinnedHeader == null) {
            View view = createHeaderView(this.context, parent);
            view.setFocusable(false);
            view.setEnabled(false);

            pinnedHeader = view;
        }

        return pinnedHeader;
    }

    @Override
    public final int getPinnedHeaderCount() {
        return 1;
    }

    /**
     * Rebuild order matters: clear sections, let the subclass add them, then total one header per
     * filled section plus getDataCount().
     */
    private void refreshIfNeeded() {
        if (dirty) {
            return;
        }

        resetSections();
        onPrepareSections();
        totalCount = filledSections + getDataCount();
        dirty = true;
    }

    @Override
    public final int getViewTypeCount() {
        // The extra type is for section headers, which use type 0.
        return getItemViewTypeCount() + 1;
    }

    protected int getItemViewTypeCount() {
        return 1;
    }

    @Override
    public final int getItemViewType(int position) {
        refreshIfNeeded();
        final int sectionSize = filledSections;
        if (sectionSize <= 0) {
            int type = getItemType(position);
            // Item types shift up by one to leave 0 for headers, so item type 0 becomes 1; -1,
            // Android's ignored view type, passes through unchanged.
            return type == -1 ? type : type + 1; // 0 is the section header type
        }

        int curIndex = 0;
        for (int i = 0; i < sectionSize; ++i) {
            int sectionCount = sections.get(i).count + 1;
            int newIndex = curIndex + sectionCount;

            if (position >= curIndex && position < newIndex) {
                if (position == curIndex) {
                    return 0;
                } else {
                    int type = getItemType(position - i - 1);
                    return type == -1 ? type : type + 1;
                }
            }

            curIndex = newIndex;
        }

        // Positions past the filled sections get -1.
        return -1;
    }

    /**
     * Get the type of the item at the given position, invoked by getItemViewType(int)
     *
     * @param position position of the Adapter data
     *
     * @return type of this item
     */
    protected int getItemType(int position) {
        return 0;
    }

    @Override
    public final int getCount() {
        refreshIfNeeded();
        return totalCount;
    }

    protected abstract int getDataCount();

    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final boolean isEnabled(int position) {
        // Headers and out-of-range positions yield -1 and are therefore disabled.
        int pos = getDataPosition(position);
        return pos < 0 ? false : isItemEnabled(pos);
    }

    /**
     * As BaseAdapter#isEnabled(int), but not include the section header
     *
     * @param position position of the Adapter data
     *
     * @return whether this item is enabled
     */
    protected boolean isItemEnabled(int position) {
        return true;
    }

    @Override
    public final Object getItem(int position) {
        refreshIfNeeded();
        if (filledSections <= 0) {
            return getDataItem(position);
        }

        int curIndex = 0;
        for (int i = 0; i < filledSections; ++i) {
            int sectionCount = sections.get(i).count + 1;
            int newIndex = curIndex + sectionCount;

            if (position >= curIndex && position < newIndex) {
                if (position == curIndex) {
                    // Header rows have no data item.
                    return null;
                } else {
                    return getDataItem(position - i - 1);
                }
            }

            curIndex = newIndex;
        }
        // Positions past the last section, like headers, have no data item.
        return null;
    }

    /**
     * As BaseAdapter#getItem(int), but not include the section header
     *
     * @param position position of Adapter data
     *
     * @return Adapter data
     */
    public abstract Object getDataItem(int position);

    /**
     * Convert a data adapter position to a list view position
     *
     * @param adapterPosition position of adapter data
     *
     * @return position of list view
     */
    public int getListPosition(int adapterPosition) {
        refreshIfNeeded();
        if (filledSections <= 0) {
            return adapterPosition;
        }

        // Counts here exclude headers: data position d in section i maps to d + i + 1. With counts
        // 2 and 3, d = 2 lies in section 1 and maps to 4.
        int index = 0;
        for (int i = 0; i < filledSections; ++i) {
            int sectionCount = sections.get(i).count;
            int newIndex = index + sectionCount;

            if (adapterPosition >= index && adapterPosition < newIndex) {
                return adapterPosition + i + 1;
            }

            index = newIndex;
        }

        // Data positions beyond all sections give -1.
        return -1;
    }

    /**
     * Convert a list view position to the data position of adapter
     *
     * @param position position in list view
     *
     * @return adapter position
     */
    public int getDataPosition(int position) {
        refreshIfNeeded();
        int count = getCount();
        // Range check against totalCount before walking; -1 is also returned for headers and for
        // positions past the sections.
        if (position < 0 || position >= count) {
            return -1;
        }
        if (filledSections <= 0) {
            return position;
        }

        int curIndex = 0;
        for (int i = 0; i < filledSections; ++i) {
            int sectionCount = sections.get(i).count + 1;
            int newIndex = curIndex + sectionCount;

            if (position >= curIndex && position < newIndex) {
                if (position == curIndex) {
                    return -1;
                } else {
                    return position - i - 1;
                }
            }

            curIndex = newIndex;
        }

        return -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the section whose header or items cover the list position, or -1 when the position
     * is negative or past the sections.
     */
    private int getSectionIndex(int position) {
        refreshIfNeeded();
        int curIndex = 0;
        for (int i = 0; i < filledSections; ++i) {
            int sectionCount = sections.get(i).count + 1;
            int newIndex = curIndex + sectionCount;

            if (position >= curIndex && position < newIndex) {
                return i;
            }

            curIndex = newIndex;
        }

        return -1;
    }

    private int getSectionStart(int sectionIndex) {
        refreshIfNeeded();
        // Negative indexes clamp to 0 and indexes past the last section to getCount(), so section
        // + 1 is valid even for the last section.
        if (sectionIndex < 0) {
            return 0;
        } else if (sectionIndex >= filledSections) {
            return getCount();
        }

        int position = 0;
        for (int i = 0; i < filledSections; ++i) {
            if (i == sectionIndex) {
                return position;
            }
            position += sections.get(i).count + 1;
        }

        return position;
    }

    @Override
    public void configurePinnedHeader(SectionListView listView) {
        refreshIfNeeded();
        if (getCount() == 0) {
            listView.hidePinnedHeader(0, false);
            return;
        }

        // Subtracting the ListView's own header views turns the first visible row into an adapter
        // position; a negative result gets -1 from getSectionIndex and hides the pinned header.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int headerTop = firstVisiblePosition - listView.getHeaderViewsCount();
        int section = getSectionIndex(headerTop);
        if (section == -1) {
            listView.hidePinnedHeader(0, false);
            return;
        }

        // Relies on getPinnedHeaderView having created pinnedHeader before this runs.
        bindHeaderView(true, section, pinnedHeader, sections.get(section).item);
        listView.showPinnedHeader(0, 0, false);

        boolean headerAndNextViewOnBottom;
        // True when the first visible row is the last row of its section, so the next header sits
        // right below; e.g. section 0 covers 0 to 2 and section 1 starts at 3, so headerTop 2
        // gives true.
        headerAndNextViewOnBottom = headerTop == getSectionStart(section + 1) - 1;
        listView.updatePinnedHeader(0, firstVisiblePosition, headerAndNextViewOnBottom);
    }

    @Override
    public int getPinnedHeaderState(int position) {
        return -1;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing the flag forces the section table and count to be rebuilt before observers are
        // notified, so the list reads fresh counts.
        dirty = false;
        refreshIfNeeded();
        super.notifyDataSetChanged();
    }

}

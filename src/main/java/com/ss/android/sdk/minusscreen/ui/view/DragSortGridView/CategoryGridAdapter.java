package com.ss.android.sdk.minusscreen.ui.view.DragSortGridView;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.ui.view.CategoryTabStrip;
import com.ss.android.sdk.lifecycle.event.EventLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps two sections, pinned "my" channels then the "more" channels. Every position taken by
 * getView, onItemClick and getItemType indexes their concatenation, so "my" always comes first.
 */
public class CategoryGridAdapter extends BaseAdapter implements DragCallback, GridDataListener {
    /**
     * Always myCategories followed by moreCategories. notifyDataSetChanged() recopies it, so any
     * change to either section list must be followed by that call before positions are used again.
     */
    private final List<ChannelItem> displayedItems = new ArrayList<>();

    /* Channels that are pinned in the "my" section. */
    private final List<ChannelItem> myCategories = new ArrayList<>();
    /* Channels that are available but not pinned, shown in the "more" section. */
    private final List<ChannelItem> moreCategories = new ArrayList<>();
    private final List<ChannelItem> pendingCategories = new ArrayList<>();
    private final List<ChannelItem> tempCategories = new ArrayList<>();

    /* Special channel representing the aggregated "all" feed. */
    private ChannelItem allCategory;

    /* Context used to load resources and strings. */
    private Context context;

    /* The container grid used for dragging operations. */
    private DragGridView dragGridView;

    private AppData channelConfig;

    private Resources resources;

    private CategoryManager categoryCache;
    private String selectedCategoryId;
    private String selectedCategoryKey;

    private LayoutInflater inflater;
    private boolean editMode;
    private CategoryTabStrip.Style tabStyle = CategoryTabStrip.Style.Light;

    /** Special id used to render a "More" entry after the unpinned channels. */
    private static final String ID_MORE = "__more__";

    private boolean layoutPending;

    /*
     * Index of the currently hidden item during drag (used to prevent rendering an item in
     * two positions during drag/animation). The default -1 indicates no hidden position.
     */
    private int hiddenPosition = -1;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    private boolean nightMode;

    /**
     * Create a CategoryGridAdapter bound to the provided DragGridView.
     * Nothing is initialized when any of the parameters is null.
     *
     * @param context    context used to load resources
     * @param gridView   the DragGridView to which this adapter is attached
     * @param nightMode  current night mode flag
     * @param config     app data providing the currently shown category
     */
    public CategoryGridAdapter(Context context, DragGridView gridView, boolean nightMode, AppData config) {
        // With a null argument every field stays unset. reload() and the tracking helpers test
        // context for null for this reason.
        if (context == null || gridView == null || config == null) {
            return;
        }

        this.context = context;
        this.dragGridView = gridView;
        this.nightMode = nightMode;
        this.resources = context.getResources();
        this.inflater = LayoutInflater.from(context);

        channelConfig = config;
        categoryCache = CategoryManager.getInstance(context);

        // Default key; it is replaced by the host's category only when a channel state exists.
        selectedCategoryKey = "__all__";

        if (channelConfig.getHost() != null) {
            selectedCategoryKey = channelConfig.getHost().getCategory();
        }

        rebuildCategories();
    }

    @Override
    public void notifyDataSetChanged() {
        displayedItems.clear();
        displayedItems.addAll(myCategories);
        displayedItems.addAll(moreCategories);

        super.notifyDataSetChanged();
    }

    /**
     * Re-evaluates the category list from CategoryManager and re-builds local lists.
     * Called from the constructor and from reload().
     */
    private void rebuildCategories() {
        List<ChannelItem> categories = categoryCache.getCategoryList();

        // A null or empty source list keeps the previous sections as they were and only logs
        // "init_empty".
        if (categories == null || categories.size() < 1) {
            trackChannel("init_empty");
            return;
        }

        myCategories.clear();
        moreCategories.clear();

        boolean existsAll = false;

        allCategory = new ChannelItem("__all__",
                context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_all")));

        for (ChannelItem item : categories) {
            if (item != null && "__all__".equals(item.category)) {
                existsAll = true;
                break;
            }
        }

        /* Add the special "all" channel at the front when it is missing from the list. */
        if (!existsAll && allCategory != null) {
            allCategory.pinnedFlag = false;
            myCategories.add(0, allCategory);
        }

        // Source order is kept within each section. The pin flag alone decides the section, and
        // null entries are dropped.
        for (ChannelItem item : categories) {
            if (item == null) {
                continue;
            }

            if (item.pinnedFlag) {
                myCategories.add(item);
            } else {
                moreCategories.add(item);
            }
        }

        // The "more" entry is always the last real item of the "more" section, so every unpinned
        // channel comes before it.
        ChannelItem moreItem = new ChannelItem(ID_MORE,
                context.getString(ResourceUtils.getInstance().getIdentifier("string", "category_more")));
        moreCategories.add(moreItem);

        /* Empty placeholders padding the "more" section. */
        for (int i = 0; i < 8; i++) {
            ChannelItem placeholder = new ChannelItem("", "");
            moreCategories.add(placeholder);
        }

        // Same concatenation as notifyDataSetChanged(), done without notifying, since this also
        // runs from the constructor.
        displayedItems.clear();
        displayedItems.addAll(myCategories);
        displayedItems.addAll(moreCategories);
    }

    /**
     * Returns the number of items currently displayed, including the special "more" entry.
     *
     * @return count of displayed items
     */
    @Override
    public int getCount() {
        return displayedItems.size();
    }

    /**
     * Get the ChannelItem at the given displayed position.
     * Returns null for invalid positions.
     */
    public ChannelItem getItemAt(int position) {
        if (position < 0 || position >= displayedItems.size()) {
            return null;
        }

        return displayedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        /* implementation choice: returning position as id is acceptable for this adapter */
        return position;
    }

    /**
     * Provide the view for the category grid at a given position. Handles select/deselect rules
     * based on the editing mode and selected channel
     *
     * @param position    the position of the item within the adapter's data set
     * @param convertView The old view to reuse, if possible. Note: You should check
     *                    that this view is non-null and of an appropriate type before
     *                    using. If it is not possible to convert this view to display
     *                    the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     *
     * @return a View corresponding to the item at the specified position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /* ignore out of bounds request */
        if (position < 0 || position >= displayedItems.size()) {
            return null;
        }

        ChannelItem item = displayedItems.get(position);
        if (item == null) {
            return null;
        }

        ViewHolder holder;

        // Theme resources are applied only when a view is inflated. A recycled view keeps the
        // theme it was created with.
        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceUtils.getInstance().getIdentifier("layout", "subscribe_category_item"), parent, false);
            holder = new ViewHolder();
            holder.rootView = (View) convertView.findViewById(
                    ResourceUtils.getInstance().getIdentifier("id", "root_view"));
            holder.newFlag = (TextView) convertView.findViewById(
                    ResourceUtils.getInstance().getIdentifier("id", "new_flag"));
            holder.categoryDot = (ImageView) convertView.findViewById(
                    ResourceUtils.getInstance().getIdentifier("id", "category_dot"));
            holder.textItem = (TextView) convertView.findViewById(
                    ResourceUtils.getInstance().getIdentifier("id", "text_item"));
            holder.iconRemove = (ImageView) convertView.findViewById(
                    ResourceUtils.getInstance().getIdentifier("id", "icon_remove"));
            convertView.setTag(holder);
            if (nightMode) {
                applyTheme(holder, nightMode);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The new flag shows when the item is selected or listed in subNewCategories. The dot is
        // recomputed only when the flag is hidden.
        holder.newFlag.setVisibility(!item.selected
                && !categoryCache.subNewCategories.containsKey(item.category) ? View.GONE : View.VISIBLE);

        if (holder.newFlag.getVisibility() != View.VISIBLE) {
            holder.categoryDot.setVisibility(categoryCache.subscribedCategories.containsKey(item.category) ?
                    View.VISIBLE : View.GONE);
        }

        // Remove icon, visibility, enabled, selected and text color are reset on every bind
        // because convertView may come from another position.
        holder.iconRemove.setVisibility(View.GONE);

        setAdaptiveText(holder.textItem, item.name);

        convertView.setVisibility(View.VISIBLE);
        convertView.setEnabled(true);
        convertView.setSelected(false);
        holder.textItem.setTextColor(
                resources.getColorStateList(
                        NightModeManager.resolveColorId(
                                ResourceUtils.getInstance().getIdentifier("color", "ssxinzi1"), nightMode)));

        if (ID_MORE.equals(item.category)) {
            holder.textItem.setBackgroundResource(
                    NightModeManager.resolveColorId(
                            ResourceUtils.getInstance().getIdentifier("drawable", "category_edit_item_more_bg"),
                            nightMode));
        } else {
            holder.textItem.setBackgroundResource(
                    NightModeManager.resolveColorId(
                            ResourceUtils.getInstance().getIdentifier("drawable", "category_edit_item_bg"), nightMode));
        }

        // In edit mode, the "more" entry and "all" are disabled with dimmed colors. Pinned items
        // are marked selected and show the remove icon. Flag and dot become INVISIBLE so the cell
        // layout keeps its size.
        if (editMode) {
            if (ID_MORE.equals(item.category)) {
                convertView.setEnabled(false);
                holder.textItem.setTextColor(
                        resources.getColorStateList(
                                NightModeManager.resolveColorId(
                                        ResourceUtils.getInstance().getIdentifier("color", "ssxinzi4"), nightMode)));
            } else if ("__all__".equals(item.category)) {
                convertView.setEnabled(false);
                holder.textItem.setTextColor(resources.getColorStateList(
                        NightModeManager.resolveColorId(
                                ResourceUtils.getInstance().getIdentifier("color", "ssxinzi1_disable"), nightMode)));
            } else if (item.pinnedFlag) {
                convertView.setSelected(true);
                holder.categoryDot.setVisibility(View.INVISIBLE);
                holder.newFlag.setVisibility(View.INVISIBLE);
                holder.iconRemove.setVisibility(View.VISIBLE);
            }
        } else {
            convertView.setSelected(false);

            // Outside edit mode, the highlight color goes to the "more" entry and to whichever of
            // "all" or a pinned item matches selectedCategoryKey.
            if ("__all__".equals(item.category) || item.pinnedFlag || ID_MORE.equals(item.category)) {
                if (TextUtils.equals(item.category, selectedCategoryKey) || ID_MORE.equals(item.category)) {
                    holder.textItem.setTextColor(
                            resources.getColorStateList(
                                    NightModeManager.resolveColorId(
                                            ResourceUtils.getInstance().getIdentifier("color", "ssxinzi4"), nightMode)));
                }
            }
        }

        // INVISIBLE rather than GONE keeps the cell's space while it is dragged.
        if (position == hiddenPosition) {
            convertView.setVisibility(View.INVISIBLE);
        }

        // Hides the empty placeholders added after the "more" entry.
        if (item.category.equals("")) {
            holder.rootView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Move an item within the "my" section from one position to another.
     *
     * @param from source position of the given item
     * @param to   to target position of the given item
     */
    @Override
    public void moveItem(int from, int to) {
        // Only moves inside the "my" section are applied; out-of-range indices just refresh.
        // Positions match displayed ones because "my" comes first. Example: [A,B,C,D] with from=1,
        // to=3 gives [A,C,D,B].
        if (from < 0 || to < 0 || from >= myCategories.size() || to >= myCategories.size()) {
            notifyDataSetChanged();
            return;
        }

        myCategories.add(to, myCategories.remove(from));
        notifyDataSetChanged();
    }

    /**
     * Set the hidden position index for visual suppression during drag/move animations.
     *
     * @param hiddenPosition index to hide, or -1 for none
     */
    public void setHiddenPosition(int hiddenPosition) {
        // Refreshes so the hidden cell is redrawn right away; pass -1 to show all.
        this.hiddenPosition = hiddenPosition;
        notifyDataSetChanged();
    }

    /**
     * Returns false, since some items (like the "more" entry in edit mode) are disabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtils.getInstance().getIdentifier(
                    "layout", "category_grid_header"), parent, false);
        }

        TextView headerText = (TextView) convertView.findViewById(
                ResourceUtils.getInstance().getIdentifier("id", "category_header_text"));

        headerText.setTextColor(resources.getColorStateList(
                NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getIdentifier("color", "ssxinzi1"), nightMode)));

        TextView hint = (TextView) convertView.findViewById(
                ResourceUtils.getInstance().getIdentifier("id", "my_category_hint"));

        TextView editBtn = (TextView) convertView.findViewById(
                ResourceUtils.getInstance().getIdentifier("id", "edit_btn"));

        // Anything at or past the end of the "my" section, including the "more" entry and
        // placeholders, reports header 2.
        long headerId = getItemType(position);

        if (headerId == 1L) {
            headerText.setText(ResourceUtils.getInstance().getIdentifier("string", "subscribe_my_category"));
            editBtn.setVisibility(View.VISIBLE);
            hint.setVisibility(View.VISIBLE);

            /* Toggles the edit mode. */
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (editMode) {
                        trackChannel("finish");
                    } else {
                        trackChannel("edit");
                    }

                    editMode = !editMode;
                    setEditMode(editMode);
                }
            });

            // Day mode relies on the layout's own colors; only night mode overrides them here.
            if (nightMode) {
                hint.setTextColor(context.getResources().getColor(NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getIdentifier("color", "category_hint_text"), nightMode)));

                ToastUtils.setViewBackground(editBtn, NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getIdentifier("drawable", "btn_order"), nightMode));

                editBtn.setTextColor(context.getResources().getColorStateList(NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getIdentifier("color", "ssxinzi4"), nightMode)));
            }

            // The hint is shown only in edit mode, overriding the VISIBLE set above.
            if (editMode) {
                editBtn.setText(ResourceUtils.getInstance().getIdentifier("string", "complete"));
                hint.setVisibility(View.VISIBLE);
            } else {
                editBtn.setText(ResourceUtils.getInstance().getIdentifier("string", "edit_order"));
                hint.setVisibility(View.INVISIBLE);
            }
        } else if (headerId == 2L) {
            /* More header shows a simple title and hides the edit controls. */
            headerText.setText(ResourceUtils.getInstance().getIdentifier("string", "subscribe_more_category"));

            editBtn.setVisibility(View.INVISIBLE);
            hint.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /* 1 for the "my" section, 2 for the "more" section. */
    @Override
    public long getItemType(int position) {
        // Position counts across displayedItems, so the split point is the size of the "my"
        // section.
        return position < myCategories.size() ? 1L : 2L;
    }

    @Override
    public int countOfType(long headerId) {
        if (headerId == 1L) {
            return myCategories.size();
        }

        if (headerId == 2L) {
            return moreCategories.size();
        }

        // Unknown header ids count as empty.
        return 0;
    }

    @Override
    public List<ChannelItem> getItemsOfType(long type) {
        // Returns a copy of the section, or null for a type other than 1 or 2.
        List<ChannelItem> items = null;

        if (type == 1L) {
            items = new ArrayList<>(myCategories);
        } else if (type == 2L) {
            items = new ArrayList<>(moreCategories);
        }

        return items;
    }

    public ChannelItem getSelectedCategory() {
        // selectedCategoryId is set only by pinning from the "more" section and cleared when that
        // channel is removed.
        return StringUtils.isEmpty(selectedCategoryId) ? null : categoryCache.getCategory(selectedCategoryId);
    }

    public void onItemClick(int position) {
        if (position < 0 || position >= displayedItems.size()) {
            return;
        }

        boolean fireChangeEvent = false;
        // Snapshots of both sections before the change, used to compute move animations.
        List<ChannelItem> beforeFullCategories = new ArrayList<>(myCategories);
        List<ChannelItem> beforeMoreCategories = new ArrayList<>(moreCategories);

        ChannelItem item = displayedItems.get(position);

        if (item == null || ID_MORE.equals(item.category) || StringUtils.isEmpty(item.category)) {
            return;
        }

        // Clicking the "more" section pins the item and appends it to the end of "my". Clicking
        // "my" does something only in edit mode.
        if (position >= myCategories.size()) {
            /* Click on "more" grid: pin the item and move it to my grid. */
            item.pinnedFlag = true;
            // Index within the "more" section. Example: 6 pinned items and position 8 give
            // moreCategories index 2.
            moreCategories.remove(position - myCategories.size());
            myCategories.add(item);
            dragGridView.setOrderDesc(true);
            trackChannelItem("click_more", item.category);
            fireChangeEvent = true;
            selectedCategoryId = item.category;
        } else {
            if (editMode) {
                /* In editing mode remove from "my" grid and add to "more" grid. */
                item.pinnedFlag = false;
                myCategories.remove(position);
                // A removed channel goes to the front of the "more" section.
                moreCategories.add(0, item);
                dragGridView.setOrderDesc(false);
                trackChannelItem("remove", item.category);
                fireChangeEvent = true;
                if (!StringUtils.isEmpty(item.category) && item.category.equals(selectedCategoryId)) {
                    selectedCategoryId = null;
                }
            }
        }

        if (fireChangeEvent) {
            layoutPending = false;
            // The padded lists mirror the grid cells, header row included, before and after the
            // change.
            List<ChannelItem> oldFullChannels = buildPadded(beforeFullCategories, 1);
            oldFullChannels.addAll(buildPadded(beforeMoreCategories, 2));
            List<ChannelItem> allChannelItems = buildPadded(myCategories, 1);
            int otherChannelStartIndex = allChannelItems.size();
            allChannelItems.addAll(buildPadded(moreCategories, 2));
            // Index of the first "more" item in the new layout. Example: 6 pinned items pad to 4 +
            // 6 + 2 = 12 cells, so the "more" items start at 12 + 4 = 16.
            animateMove(oldFullChannels, allChannelItems, otherChannelStartIndex + 4);
            notifyDataSetChanged();
        }
    }

    /*
     * Copies the section's items, prefixed with one header row of placeholders; the "my"
     * section is also padded with placeholders ("-3") to fill its last row.
     */
    private List<ChannelItem> buildPadded(List<ChannelItem> before, int header) {
        List<ChannelItem> all = new ArrayList<>();

        if (before == null || before.size() < 1) {
            return all;
        }

        all.addAll(before);
        int columnCount = 4;

        if (header == 1) {
            for (int i = 0; i < columnCount; i++) {
                // Header cells get distinct ids, -10 to -13 for "my" and -20 to -23 for "more".
                all.add(0, new ChannelItem(String.valueOf(-10 - i), ""));
            }
            
            // Pads the last "my" row to 4 cells. Example: 6 items get 2 fillers with id "-3".
            if (before.size() % columnCount > 0){
                int len = columnCount - before.size() % columnCount;
                for (int i=0; i < len; i++){
                    all.add(new ChannelItem(String.valueOf(-3), ""));
                }
            }
        } else if (header == 2) {
            for (int i = 0; i < columnCount; i++) {
                all.add(0, new ChannelItem(String.valueOf(-20 - i), ""));
            }
        }

        return all;
    }

    private void animateMove(List<ChannelItem> old, List<ChannelItem> now, int startIndex) {
        if (old == null || now == null || dragGridView == null) {
            return;
        }

        boolean bLayerChanged = dragGridView.isLayerChanged();

        if (!bLayerChanged) {
            dragGridView.clearAnimation();
        }

        for (int i = 0; i < now.size(); i++) {
            ChannelItem item = now.get(i);

            // Row fillers are never animated.
            if (item == null || String.valueOf(-3).equals(item.category)) {
                continue;
            }

            int fromIndex = old.indexOf(item);

            // Only cells whose index changed get a move. The section argument is 1 for
            // destinations before startIndex, which includes the "more" header row, and 2
            // otherwise.
            if (fromIndex > -1 && fromIndex != i && dragGridView != null) {
                dragGridView.addMoveAnimation(fromIndex, i, i < startIndex ? 1 : 2);
            }
        }
    }

    /**
     * Font size follows character count: up to 4 chars is 14sp, 5 is 12sp, 6 or more is 10sp. Null
     * or empty text leaves the view's text and size as they were.
     */
    private void setAdaptiveText(TextView textView, String text) {
        if (textView == null || StringUtils.isEmpty(text)) {
            return;
        }

        String adaptiveText = text;
        int length = text.length();

        if (length <= 4) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (length == 5) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (length >= 6) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        textView.setText(adaptiveText, TextView.BufferType.SPANNABLE);
    }

    private void applyTheme(ViewHolder holder, boolean night) {
        if (holder == null) {
            return;
        }

        holder.textItem.setBackgroundResource(
                NightModeManager.resolveColorId(
                        (ResourceUtils.getInstance().getIdentifier("drawable", "category_edit_item_bg")), night));

        holder.textItem.setTextColor(resources.getColorStateList(
                NightModeManager.resolveColorId(
                        ResourceUtils.getInstance().getIdentifier("color", "ssxinzi1"), night)));

        holder.iconRemove.setImageResource(NightModeManager.resolveColorId(
                (ResourceUtils.getInstance().getIdentifier("drawable", "add_channels_close_small")), night));

        ToastUtils.setViewBackground((View) holder.newFlag,
                NightModeManager.resolveColorId(
                        (ResourceUtils.getInstance().getIdentifier("drawable", "add_channels_new")), night));

        holder.categoryDot.setImageResource(NightModeManager.resolveColorId(
                (tabStyle == CategoryTabStrip.Style.Light ?
                        ResourceUtils.getInstance().getIdentifier("drawable", "ic_new_category_tip") :
                        ResourceUtils.getInstance().getIdentifier("drawable", "ic_new_category_tip_dark")), night));
    }

    private void trackChannel(String label) {
        if (context == null || StringUtils.isEmpty(label)) {
            return;
        }

        EventLogger.onEvent(context, "channel_manage", label);
    }

    private void trackChannelItem(String label, String name) {
        if (context == null || StringUtils.isEmpty(label)) {
            return;
        }

        // Logged only when a channel name is present. A failure while building the JSON drops the
        // event silently.
        if (!StringUtils.isEmpty(name)) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("channel_name", name);
                EventLogger.onEvent(context, "channel_manage", label, 0L, 0L, obj);
            } catch (Exception e) {
            }
        }
    }

    /*
     * Reload the latest data from the CategoryManager when the adapter is needed
     * to re-initialize category data and refresh the grid view.
     */
    public void reload() {
        // Does nothing when the constructor received a null argument.
        if (context != null) {
            rebuildCategories();
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        View rootView;
        TextView newFlag;
        ImageView categoryDot;
        TextView textItem;
        ImageView iconRemove;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }
}

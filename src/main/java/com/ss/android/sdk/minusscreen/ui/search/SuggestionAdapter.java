/*
 * Backs a search drop-down that shows either stored search history or live suggestions from
 * SearchSuggestions, depending on the filter text. The Filter reads the data in performFiltering
 * and swaps it in through publishResults. An empty text loads up to five history words from
 * DbHelper and appends an empty-string sentinel for a clear-history row; other text queries the
 * network. getView draws ordinary rows and the sentinel row as two view types. A row's delete
 * button shrinks it with a height animation before its word leaves the list, and clicks and
 * tracking tags go out through SuggestionCallback.
 */
package com.ss.android.sdk.minusscreen.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;

import java.util.Arrays;
import java.util.List;

public class SuggestionAdapter extends BaseAdapter implements Filterable {

    /**
     * Receives row clicks, the clear-history action, tracking tags and the notice that the last
     * history word was removed; each call site checks the listener for null first.
     */
    public interface SuggestionCallback {
        void onSuggestionClick(String keyword);
        void onClearHistory();
        void onTrackEvent(String tag);
        void onHistoryEmpty();
    }

    /**
     * Limit passed to DbHelper when loading history, so a history list holds at most six entries
     * counting the sentinel.
     */
    private static final int MAX_HISTORY_COUNT = 5;

    private static final int ITEM_ANIMATION_DURATION = 200;

    private LayoutInflater inflater;
    private List<String> suggestions;
    private SuggestionFilter filter;
    private SuggestionCallback listener;
    /**
     * Set by the filter: true after a non-empty history load, false after non-empty network
     * results, unchanged after an empty result. It decides whether delete buttons show and which
     * tracking tag a row click sends.
     */
    private boolean showingHistory = true;

    private boolean nightMode = false;
    /**
     * Stays null until setThemeResources is called; getView reads it only when a holder's stored
     * mode differs from nightMode.
     */
    private Resources resources = null;

    private Context context = null;
    private int searchType = 0;

    public SuggestionAdapter(Context context, int searchType, SuggestionCallback listener) {
        this.context = context;
        this.searchType = searchType;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (Logger.debug()) {
            Logger.d("suggestion", "getCount = " + (suggestions == null ? String.valueOf(0) : String.valueOf(suggestions.size())));
        }
        if (null != suggestions && suggestions.size() > 0) {
            return suggestions.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position can be type 1, and only when it holds the empty string. For [a,
        // b, ""] positions 0 and 1 are type 0 and position 2 is type 1.
        if (position < (suggestions.size() - 1)) {
            return 0;
        }
        if ("".equals(getItem(position))) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            SuggestionAdapter.ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(ResourceUtils.getInstance().getResId("layout", "suggestion_item"), null);
                holder.layout = convertView.findViewById(ResourceUtils.getInstance().getResId("id", "suggestion_layout"));
                holder.textView = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResId("id", "suggestion"));
                holder.deleteButton = (ImageView) convertView.findViewById(ResourceUtils.getInstance().getResId("id", "delete"));
                holder.divider = convertView.findViewById(ResourceUtils.getInstance().getResId("id", "divider"));

                // The delete button carries its row's root view so its click handler can animate
                // the height of the whole row.
                holder.deleteButton.setTag(convertView);

                convertView.setTag(holder);
            } else {
                holder = (SuggestionAdapter.ViewHolder) convertView.getTag();
                // A recycled row may still have the zero height that the removal animation's end
                // listener gave it, so its height is put back to wrap content before reuse.
                final ViewGroup.LayoutParams recycledLp = convertView.getLayoutParams();
                if (recycledLp != null && recycledLp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    recycledLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    convertView.setLayoutParams(recycledLp);
                }
            }
            if (Logger.debug()) {
                Logger.d("suggestion", "getView position = " + String.valueOf(position) + " suggestion = " + String.valueOf(suggestions.get(position)));
            }
            // Listeners are replaced on every bind because they capture this position; after a
            // removal the data change rebinds rows with their new positions. Clicking the third
            // suggestion sends the tag clicksug_2.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        if (showingHistory) {
                            listener.onTrackEvent("click_history");
                        } else {
                            listener.onTrackEvent("clicksug_" + String.valueOf((position)));
                        }
                        listener.onSuggestionClick(suggestions.get(position));
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != v.getTag()) {
                        if (listener != null) {
                            listener.onTrackEvent("delete_history");
                        }
                        View view = (View) v.getTag();
                        //根据position删除对应item
                        animateRemove(view, position);
                    }
                }
            });
            if (!showingHistory) {
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            holder.textView.setText(suggestions.get(position));
            holder.divider.setVisibility(View.VISIBLE);

            // Colors are reapplied only when this holder was last styled for the other mode. A new
            // holder starts at false, so in day mode it keeps the layout's own colors, and
            // resources must be set before night mode reaches this branch.
            if (holder.boundNightMode != nightMode) {
                ToastUtils.setViewBackground(holder.layout,
                        NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "suggestion_item_bg"), nightMode));
                holder.textView.setTextColor(resources.getColor(
                        NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "suggestion_text"), nightMode)));
                holder.deleteButton.setImageResource(
                        NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "ic_close_history"), nightMode));
                holder.divider.setBackgroundColor(resources.getColor(
                        NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "suggestion_divider"), nightMode)));
            }
            holder.boundNightMode = nightMode;
        } else {
            // The sentinel row uses its own layout and has no delete button.
            SuggestionAdapter.ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(ResourceUtils.getInstance().getResId("layout", "suggestion_clear_item"), null);
                holder.layout = convertView.findViewById(ResourceUtils.getInstance().getResId("id", "clear_history_layout"));
                holder.textView = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResId("id", "content"));
                holder.divider = convertView.findViewById(ResourceUtils.getInstance().getResId("id", "bottom_divider"));

                convertView.setTag(holder);
            } else {
                holder = (SuggestionAdapter.ViewHolder) convertView.getTag();
            }
            // Tapping anywhere on the sentinel row sends clear_history and asks the listener to
            // clear history.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTrackEvent("clear_history");
                        listener.onClearHistory();
                    }
                }
            });
            if (holder.boundNightMode != nightMode) {
                ToastUtils.setViewBackground(holder.layout,
                        NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "suggestion_clear_history_bg"), nightMode));
                holder.textView.setTextColor(resources.getColor(
                        NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "suggestion_clear_history_text"), nightMode)));
                holder.divider.setBackgroundColor(resources.getColor(
                        NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "suggestion_divider"), nightMode)));
            }
            holder.boundNightMode = nightMode;
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (null == filter) {
            filter = new SuggestionFilter();
        }
        return filter;
    }

    private class SuggestionFilter extends Filter {

        /**
         * Runs on the Filter's worker thread, so the database read and the network call stay off
         * the UI thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            List<String> suggestionItems = null;
            if (Logger.debug()) {
                Logger.d("suggestion", "prefix = " + (prefix == null ? "null" : prefix.toString()));
            }
            if (prefix == null || prefix.length() == 0) {
                // The appended empty string becomes the clear-history row; an empty or null
                // history gets no sentinel.
                suggestionItems = DbHelper.getInstance(context).getSearchWords(searchType, MAX_HISTORY_COUNT);
                if (suggestionItems != null && suggestionItems.size() > 0) {
                    suggestionItems.add("");
                }
                if (null != suggestionItems && suggestionItems.size() > 0) {
                    showingHistory = true;
                }
            } else {
                String prefixString = prefix.toString();
                suggestionItems = SearchSuggestions.fetchSuggestions(prefixString, searchType);
                if (suggestionItems != null && suggestionItems.size() > 0) {
                    showingHistory = false;
                }
            }
            if (Logger.debug()) {
                Logger.d("suggestion", "suggestionList = " + (suggestionItems == null ? "null" : Arrays.toString(suggestionItems.toArray())));
            }
            // A null list is passed on with a count of 0.
            results.values = suggestionItems;
            results.count = suggestionItems == null ? 0 : suggestionItems.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is replaced even when null or empty, and the view is notified either way.
            suggestions = (List<String>) results.values;
            if (Logger.debug()) {
                Logger.d("suggestion", "publishResults");
            }
            // history_explore is sent only when a non-empty list arrives while in history mode.
            if (suggestions != null && suggestions.size() > 0) {
                if (Logger.debug()) {
                    Logger.d("suggestion", "notifyDataSetChanged");
                }
                if (showingHistory && listener != null) {
                    listener.onTrackEvent("history_explore");
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * boundNightMode records the mode the row was last styled for, letting getView skip restyling
     * when it has not changed.
     */
    private class ViewHolder {
        View layout;
        TextView textView;
        ImageView deleteButton;
        View divider;
        boolean boundNightMode = false;
    }

    /**
     * Shrinks the row from its current height to 1 pixel over 200 ms; the end listener then sets
     * it to 0 and removes the word at itemPosition, the position captured when the row was bound.
     */
    public void animateRemove(final View view, final int itemPosition) {
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1)
                .setDuration(ITEM_ANIMATION_DURATION);

        animator.addListener(new ItemRemoveAnimatorListener(view, itemPosition));
        animator.addUpdateListener(new HeightUpdateListener(view));

        animator.start();
    }

    private class ItemRemoveAnimatorListener implements Animator.AnimatorListener {

        private final View itemView;

        private final int position;

        public ItemRemoveAnimatorListener(View itemView, int position) {
            this.itemView = itemView;
            this.position = position;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            // Do Nothing

        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // Do Nothing

        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Do Nothing

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Height 0 hides the row at once, before the list redraws; getView restores wrap
            // content when the view is recycled.
            final ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.height = 0;
            itemView.setLayoutParams(lp);

            // The bounds check covers a list replaced or shortened by a newer filter result while
            // the animation ran, and an empty entry such as the sentinel is never removed here.
            if (suggestions != null && suggestions.size() > position) {
                String s = suggestions.get(position);
                if (!StringUtils.isEmpty(s)) {
                    DbHelper.getInstance(context).saveSearchWord(searchType, s);
                    // Trace: [a, b, ""] with a deleted gives [b, ""]; deleting b next leaves only
                    // the sentinel, which the following step clears as well.
                    suggestions.remove(position);
                    // only the trailing "clear history" entry is left
                    if (suggestions.size() == 1) {
                        suggestions.remove(0);
                        if (listener != null) {
                            listener.onHistoryEmpty();
                        }
                    }
                    // The list is redrawn only when a word was actually removed.
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches the row's LayoutParams once and writes each animated height into that same object on
     * every frame.
     */
    private class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private final View view;

        private final ViewGroup.LayoutParams params;

        public HeightUpdateListener(View view) {
            this.view = view;
            this.params = view.getLayoutParams();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            params.height = (Integer) valueAnimator.getAnimatedValue();
            view.setLayoutParams(params);
        }
    }

    /**
     * Takes effect on the next getView call and does not redraw by itself, so visible rows change
     * only when they are rebound.
     */
    public void setThemeResources(Resources resources, boolean nightMode) {
        this.resources = resources;
        this.nightMode = nightMode;
    }
}

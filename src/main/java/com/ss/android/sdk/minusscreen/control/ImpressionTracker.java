/*
 * Tracks which list positions are on screen and turns each change into resume and pause calls on
 * per-position Impression records. The records belong to the recorder that ImpressionManager hands
 * out for this list. ensureItems grows the record list, and onPositionChanged works out which
 * indexes came into view and which left. The report methods then resume or pause the matching
 * records. The active flag is cleared by onPause, clear and deactivate, and set by onResume; it
 * gates the reporting and is what isImpressionEnabled returns to the recorder.
 */
package com.ss.android.sdk.minusscreen.control;

import com.ss.android.common.app.LifecycleMonitor;
import com.ss.android.common.util.Logger;
import com.ss.android.sdk.article.base.app.impression.Impression;
import com.ss.android.sdk.article.base.app.impression.ImpressionHost;
import com.ss.android.sdk.article.base.app.impression.ImpressionListener;
import com.ss.android.sdk.article.base.app.impression.ImpressionManager;

import java.util.ArrayList;
import java.util.List;

public class ImpressionTracker implements LifecycleMonitor, ImpressionHost {
    private static final String TAG = "ImpressionListAdapter";
    public String name;
    public int listId;
    public final List<Impression> items;
    /**
     * lastFirst and lastLast are the two positions counted as visible after the last change; the
     * tracker treats exactly two items, first and first plus one, as on screen.
     */
    public int lastFirst;
    public int lastLast;
    /**
     * Set after onPause has paused everything, so a second onPause does not pause again; onResume
     * resets it.
     */
    public boolean registered;
    public final ImpressionListener impressionHelper;
    /**
     * Read by shouldRecord. It holds the indexes that became visible in the last position change.
     */
    final List<Integer> visibleIndexes;
    /**
     * Indexes that left the screen in the last change; emptied once they are reported.
     */
    final List<Integer> removedIndexes;
    //当前ImpressionListAdapter是否处于活动状态
    boolean active;

    public ImpressionTracker(String listName, int listId) {
        if (Logger.debug()) {
            Logger.d(TAG, "ImpressionListAdapter :" + listName);
        }
        this.name = listName;
        this.listId = listId;
        this.items = new ArrayList<Impression>();
        this.impressionHelper = ImpressionManager.getInstance().getRecorder(listId, listName);
        this.registered = false;
        this.lastFirst = 0;
        this.lastLast = 0;
        visibleIndexes = new ArrayList<Integer>();
        removedIndexes = new ArrayList<Integer>();
        active = true;
    }

    @Override
    public boolean shouldRecord(int index, Impression item) {
        return visibleIndexes.contains(index);
    }

    @Override
    public boolean isImpressionEnabled() {
        return active;
    }

    /** The items at the indexes seen in the last position change. */
    @Override
    public List<Impression> getVisibleImpressions() {
        List<Impression> visible = new ArrayList<Impression>();
        for (int index : visibleIndexes) {
            if (index >= 0 && index < items.size()) {
                visible.add(items.get(index));
            }
        }
        return visible;
    }

    public List<Impression> getItems() {
        return items;
    }

    /**
     * Adds records for the indexes from the current size up to counts minus one, each identified
     * by the type and its index text; a count at or below the current size changes nothing.
     */
    public void ensureItems(int counts, int type) {
        if (counts <= 0) {
            return;
        }
        int current = items.size();
        if (current >= counts) {
            return;
        }
        for (int i = current; i < counts; i++) {
            Impression item = new Impression();
            item.setIdentity(type, String.valueOf(i));
            items.add(item);
        }
        //如果是第一次初始化列表, 手动标记一下
        if (current == 0) {
            // Index 0 stays in visibleIndexes until the next position change replaces the list.
            visibleIndexes.add(0);
            reportVisibleItems();
        }
    }

    public void onPositionChanged(int firstVisibleItem) {
        // A repeat of the same first position is ignored, except on the very first call, when
        // lastFirst and lastLast are both 0.
        if (firstVisibleItem < 0 || (firstVisibleItem == lastFirst && lastLast != lastFirst)) {
            return;
        }
        visibleIndexes.clear();
        removedIndexes.clear();
        int lastVisibleItem = firstVisibleItem + 1;
        // Scrolling up: with lastFirst 5 and lastLast 6, a new first of 4 shows 4 and removes 6; a
        // jump to 2 shows 2 and 3 and removes 6 and 5.
        if (firstVisibleItem < lastFirst) {
            visibleIndexes.add(firstVisibleItem);
            removedIndexes.add(lastLast);
            if (lastVisibleItem < lastFirst) {
                visibleIndexes.add(lastVisibleItem);
                removedIndexes.add(lastFirst);
            }
        } else if (firstVisibleItem > lastFirst) {
            visibleIndexes.add(lastVisibleItem);
            removedIndexes.add(lastFirst);
            if (firstVisibleItem > lastLast) {
                visibleIndexes.add(firstVisibleItem);
                removedIndexes.add(lastLast);
            }
        } else {
            visibleIndexes.add(firstVisibleItem);
            visibleIndexes.add(firstVisibleItem + 1);
        }

        reportVisibleItems();
        reportRemovedItems();

        // The stored range always becomes first and first plus one, whatever the size of the jump.
        lastFirst = firstVisibleItem;
        lastLast = firstVisibleItem + 1;
    }

    private void reportVisibleItems() {
        if (!active) {
            return;
        }
        if (Logger.debug()) {
            Logger.d(TAG, "getView : " + visibleIndexes.toString());
        }
        if (visibleIndexes.isEmpty()) {
            return;
        }
        for (int i = 0; i < visibleIndexes.size(); i++) {
            int index = visibleIndexes.get(i);
            if (index < 0 || index >= items.size()) {
                continue;
            }
            Impression item = items.get(index);
            // Records already resumed are skipped, so an item that stays on screen is not resumed
            // twice.
            if (item != null && !item.isResumed()) {
                impressionHelper.resumeImpression(item);
            }
        }
    }

    //简单处理，就上报所有需要removae的item
    private void reportRemovedItems() {
        if (!active) {
            return;
        }

        if (Logger.debug()) {
            Logger.d(TAG, "onMovedToScrapHeap : " + removedIndexes.toString());
        }
        if (removedIndexes.isEmpty()) {
            return;
        }
        for (int i = 0; i < removedIndexes.size(); i++) {
            int removeIndex = removedIndexes.get(i);
            if (removeIndex < 0 || removeIndex >= items.size()) {
                continue;
            }
            Impression item = items.get(removeIndex);
            // Only resumed records are paused, matching the resume check in reportVisibleItems.
            if (item != null && item.isResumed()) {
                impressionHelper.pauseImpression(item);
            }
        }
        // Only removed indexes are cleared. Visible ones stay for shouldRecord.
        removedIndexes.clear();
    }

    public void onResume() {
        if (Logger.debug()) {
            Logger.d(TAG, "onResume :" + name);
        }
        active = true;
        if (impressionHelper != null) {
            // The recorder resumes every record of this host, and registered is cleared so the
            // next onPause pauses again.
            impressionHelper.resumeAllImpressions(this);
            registered = false;
        }
    }

    public void onPause() {
        if (Logger.debug()) {
            Logger.d(TAG, "onPause :" + name);
        }
        active = false;
        if (registered) {
            return;
        }
        if (impressionHelper != null) {
            impressionHelper.pauseAllImpressions(this);
            registered = true;
        }
    }

    public void clear() {
        // Clearing also deactivates the tracker, so nothing is reported until onResume.
        active = false;
        visibleIndexes.clear();
        removedIndexes.clear();
        items.clear();
    }

    public void deactivate(){
        active = false;
    }
}

/*
 * Holds the paging and refresh state of a list of CellRef panels. copyFrom(null) and clear() put
 * the fields back to their start values: load-more and refresh allowed, state 0, counters and
 * times zero. copyFrom(other) copies every field, and puts the panel contents into this object's
 * own list. updateState moves the numeric state forward, and needsLoad reads it to decide whether
 * to fetch.
 */
package com.ss.android.sdk.minusscreen.model.comment;

import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.minusscreen.model.CellRef;

import java.util.ArrayList;
import java.util.List;

public class ListState {
    public List<CellRef> panels;
    public int offset;
    public boolean canLoadMore;
    public boolean canRefresh;
    public boolean isBusy;
    public int state;
    public long lastLoadTime;
    public long lastRequestTime;
    public int size;
    public int page;

    /**
     * copyFrom(null) sets -1 again, but clear() leaves lastCursor as it is.
     */
    public long lastCursor = -1;

    // Newest and oldest behot times fetched for the feed; topTime bounds refreshes, bottomTime
    // load-more pages.
    public long topTime;
    public long bottomTime;
    public boolean canLoadLocalMore = true;
    public boolean ignoreTopTime;

    public ListState() {
        this(null);
    }

    /**
     * A null argument gives a fresh default state, because copyFrom creates the panel list and
     * then resets every field.
     */
    public ListState(ListState other) {
        this.copyFrom(other);
    }

    public void copyFrom(ListState other) {
        // The early return keeps a self copy from clearing the panels it is about to copy.
        if (other == this){
            return;
        }

        // The panel list object is created once and then only refilled, so anyone holding a
        // reference to it sees the new contents.
        if (panels == null) {
            panels = new ArrayList<>();
        }

        if (other == null) {
            panels.clear();
            offset = 0;
            canLoadMore = true;
            canRefresh = true;
            isBusy = false;
            state = 0;
            lastLoadTime = 0;
            lastRequestTime = 0;
            size = 0;
            page = 0;

            lastCursor = -1;
            resetTimes();

        } else {
            // When both states share one list, clearing it before addAll would empty the source as
            // well, so the copy is skipped.
            if (other.panels != this.panels) {
                panels.clear();
                if (other.panels != null) {
                    panels.addAll(other.panels);
                }
            }
            offset = other.offset;
            canLoadMore = other.canLoadMore;
            canRefresh = other.canRefresh;
            isBusy = other.isBusy;
            state = other.state;
            lastLoadTime = other.lastLoadTime;
            lastRequestTime = other.lastRequestTime;
            size = other.size;
            page = other.page;

            lastCursor = other.lastCursor;
            topTime = other.topTime;
            bottomTime = other.bottomTime;
            canLoadLocalMore = other.canLoadLocalMore;
            ignoreTopTime = other.ignoreTopTime;
        }
    }

    /**
     * Used by copyFrom(null) and clear(), so both reset the time window and the local-load flags
     * in the same way.
     */
    private void resetTimes() {
        topTime = 0;
        bottomTime = 0;
        canLoadLocalMore = true;
        ignoreTopTime = false;
    }

    public void clear() {
        if (panels == null) {
            panels = new ArrayList<>();
        }

        panels.clear();
        offset = 0;
        canLoadMore = true;
        canRefresh = true;
        isBusy = false;
        state = 0;
        lastLoadTime = 0;
        lastRequestTime = 0;
        size = 0;
        page = 0;
        resetTimes();
    }

    // Moves state 1 (when loadMore) or state 0 (otherwise) to state 2
    public void updateState(boolean loadMore){
        if (loadMore){
            if (state == 1){
                state = 2;
            }
        } else{
            if (state == 0){
                state = 2;
            }
        }
    }

    /**
     * Returns true when there is no network data. Otherwise it depends on the login state: logged
     * in needs state 0, logged out needs state 1. Example: a logged-out user with state 2 and a
     * non-empty list gives false. spipeData must not be null.
     */
    public boolean needsLoad(List<CellRef> networkData, SpipeData spipeData){
        boolean isEmpty = (networkData == null || networkData.isEmpty());
        boolean ret;
        // 已经登陆
        if (spipeData.isLogin()){
            ret = (isEmpty || state == 0);
        // 未登录
        } else{
            ret = (isEmpty || state == 1);
        }

        return ret;
    }

}

/*
 * Sorts CellRef lists newest first by one of two timestamps.
 */
package com.ss.android.sdk.minusscreen.app.db;

import com.ss.android.sdk.minusscreen.model.CellRef;

import java.util.Comparator;

/**
 * Newest first. Mode 0 orders feed cells by behot time, mode 1 (favourites) by repin time.
 */
public class ItemComparator implements Comparator<CellRef> {
    private final int mode;

    public ItemComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(CellRef lhs, CellRef rhs) {
        long l = mode == 1 ? lhs.userRepinTime : lhs.behotTime;
        long r = mode == 1 ? rhs.userRepinTime : rhs.behotTime;
        // Explicit comparison avoids the overflow that subtracting two far-apart longs could
        // cause. The larger time sorts first, so 200 comes before 100. Any mode other than 1
        // compares behotTime.
        return l == r ? 0 : (l > r ? -1 : 1);
    }
}

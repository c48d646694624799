package com.ss.android.sdk.minusscreen.ui.feed.card2;

/**
 * A cell that CardViewHolder places in its container and hands back to the CardViewPool: the pool
 * type it is kept under, its night-mode painting, and the clean-up before it is reused.
 */
public interface CardContract {

    /** The CardViewPool type the cell's view is released under (0 article/image cell, 1 large cell). */
    int getViewType();

    /** Paints the cell for the given mode; returns false when nothing had to change. */
    boolean applyNightMode(boolean nightMode);

    /** Drops listeners and the bound data so the pooled view does not act for the previous card. */
    void unbind();
}

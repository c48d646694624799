/*
 * Replays item moves in a grid as slides. Moves are queued by cell index. Once the grid has laid
 * out its children in their new cells, playPending starts a TranslateAnimation on each moved view,
 * running from its old cell's offset back to zero. Offsets come from the column count and from the
 * first visible child's size plus the grid spacing. running keeps the started slides so isRunning
 * can tell whether cells still move, and clear drops both lists.
 */
package com.ss.android.sdk.minusscreen.ui.view.DragSortGridView;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the moves of grid cells after the grid's items changed: each queued move slides the moved
 * cell's view (or its text view) from the place of its old cell to its new one.
 */
public class ChildAnimationController {

    private final int columnCount;
    private final long duration;
    private final int animationType;
    private final int textViewId;
    private final Resources resources;
    private final Animation.AnimationListener listener;
    private final GridView gridView;
    /**
     * Queued moves as {from cell, to cell, section}; emptied when played or cleared.
     */
    private final List<int[]> pending = new ArrayList<>();
    private final List<Animation> running = new ArrayList<>();
    /**
     * When true, moves are started from the last queued one back to the first.
     */
    private boolean orderDesc;

    ChildAnimationController(Builder b) {
        // A count of 0 or less becomes 1, so the % and / in playPending can't divide by zero.
        columnCount = b.columnCount > 0 ? b.columnCount : 1;
        duration = b.duration;
        animationType = b.animationType;
        textViewId = b.textViewId;
        resources = b.resources;
        listener = b.listener;
        gridView = b.gridView;
    }

    void setOrderDesc(boolean desc) {
        orderDesc = desc;
    }

    void addMove(int from, int to, int section) {
        pending.add(new int[]{from, to, section});
    }

    boolean isRunning() {
        for (Animation a : running) {
            // A slide counts from its first frame until it ends; one started but not yet drawn, or
            // already finished, does not.
            if (a.hasStarted() && !a.hasEnded()) {
                return true;
            }
        }
        return false;
    }

    void clear() {
        pending.clear();
        running.clear();
    }

    /** Called after the grid laid out its children in their new places. */
    void playPending() {
        // With no moves or no visible children nothing is played, and queued moves stay queued for
        // a later layout.
        if (pending.isEmpty() || gridView == null || gridView.getChildCount() == 0) {
            return;
        }
        // Copied and cleared before playing, so the next layout pass doesn't replay these moves.
        List<int[]> moves = new ArrayList<>(pending);
        pending.clear();
        running.clear();
        View first = gridView.getChildAt(0);
        // Cell pitch: the first child's size plus the grid spacing (in px).
        int pitchX = first.getWidth() + gridView.getHorizontalSpacing();
        int pitchY = first.getHeight() + gridView.getVerticalSpacing();
        int firstVisible = gridView.getFirstVisiblePosition();
        for (int i = 0; i < moves.size(); i++) {
            int[] move = moves.get(orderDesc ? moves.size() - 1 - i : i);
            // The moved view already sits at its new cell, found among the visible children; a
            // move to a cell scrolled out of view is skipped.
            View cell = gridView.getChildAt(move[1] - firstVisible);
            if (cell == null) {
                continue;
            }
            // Type 1 with a text view id slides only that view; if the cell has no such view, the
            // whole cell slides.
            View target = textViewId != 0 && animationType == 1 ? cell.findViewById(textViewId) : null;
            if (target == null) {
                target = cell;
            }
            // Offsets run from the new cell back to the old one. Example with 4 columns, moving
            // cell 5 to 2: dx = (1 - 2) * pitchX = -pitchX and dy = (1 - 0) * pitchY = pitchY. The
            // view starts one cell left and one row down, then slides into place.
            float dx = (move[0] % columnCount - move[1] % columnCount) * pitchX;
            float dy = (move[0] / columnCount - move[1] / columnCount) * pitchY;
            // Offsets are pixels relative to the view's laid-out position, ending at 0 so the view
            // finishes where layout put it.
            Animation slide = new TranslateAnimation(dx, 0, dy, 0);
            slide.setDuration(duration);
            if (listener != null) {
                slide.setAnimationListener(listener);
            }
            running.add(slide);
            target.startAnimation(slide);
        }
    }

    public static class Builder {
        /**
         * Defaults: 4 columns, 300 ms slides, type 0 (whole cell) and no text view id.
         */
        int columnCount = 4;
        long duration = 300;
        int animationType;
        int textViewId;
        Resources resources;
        Animation.AnimationListener listener;
        GridView gridView;

        public Builder setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /** 1 slides the cell's text view (setTextViewId); other types slide the whole cell. */
        public Builder setAnimationType(int animationType) {
            this.animationType = animationType;
            return this;
        }

        public Builder setTextViewId(int textViewId) {
            this.textViewId = textViewId;
            return this;
        }

        public Builder setResources(Resources resources) {
            this.resources = resources;
            return this;
        }

        public Builder setAnimationListener(Animation.AnimationListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setGridView(GridView gridView) {
            this.gridView = gridView;
            return this;
        }

        public ChildAnimationController build() {
            return new ChildAnimationController(this);
        }
    }
}

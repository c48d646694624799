/*
 * Extends a sectioned grid so items in the first section can be reordered by dragging a floating
 * label. A press starts a long-press timer, or in the adapter's edit mode starts the drag at once
 * after the finger moves past touch slop. When the timer fires, the pressed cell is hidden and a
 * text view is added to the window manager above the grid. Later moves reposition that view, ask
 * the DragCallback adapter to move the item when the finger enters another eligible cell, animate
 * neighbouring cells into place and auto-scroll near the top and bottom edges. Release or cancel
 * restores the cell, clears the hidden slot and removes the floating view.
 */
package com.ss.android.sdk.minusscreen.ui.view.DragSortGridView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.ChannelItem;

import java.util.LinkedList;
import java.util.List;

/**
 * 可以拖动的GridView
 */
public class DragGridView extends StickyGridHeadersGridView {

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);
        // 未设置列数时，在onMeasure中计算
        if (!numColumnsSet) {
            // -1 is the value onMeasure checks. numColumnsSet has no initializer, so a
            // setNumColumns call made during super construction is still seen here.
            numColumns = -1;
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Delay before a press becomes a drag. It defaults to the system long-press timeout and can be
     * changed with setDragResponseMS.
     */
    private long dragResponseMs = ViewConfiguration.getLongPressTimeout();

    /**
     * Set by longPressRunnable and cleared in onTouchEvent on release or cancel. While it is true,
     * onTouchEvent moves the floating view.
     */
    private boolean isDragging = false;

    /**
     * downX/downY hold the press point in view coordinates. The moveX/moveY fields hold the latest
     * drag point, which autoScrollRunnable reads.
     */
    private int downX, downY, moveX, moveY;

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private int statusBarHeight;

    /**
     * 按下的点到所在item的边缘的x,y距离
     */
    private int touchOffsetX, touchOffsetY;
    /**
     * 触摸点的屏幕坐标与控件内坐标的差值
     **/
    private int windowOffsetX, windowOffsetY;

    // 拖动项的position
    private int dragPosition;

    // 正在拖拽的项的View
    private View dragItemView = null;
    /**
     * Snapshot of the pressed cell taken on ACTION_DOWN. startDrag checks it is usable and sizes
     * the floating view from it. It is recycled before being replaced and again on detach.
     */
    private Bitmap dragBitmap;

    /**
     * Floating label shown during a drag. It is non-null only between startDrag and
     * removeFloatView, and onTouchEvent ignores drag moves while it is null.
     */
    private TextView floatText;


    private boolean numColumnsSet;
    /**
     * Copies of the values passed to the setters below, used by onMeasure to compute an automatic
     * column count.
     */
    private int horizontalSpacing;
    private int columnWidth;


    /**
     * Auto-scroll thresholds, set on each press to one fifth and four fifths of the grid height.
     * For a 1000 px grid, drag points above y 200 scroll up and points below 800 scroll down.
     */
    private int scrollUpBound;
    private int scrollDownBound;


    /**
     * 拖拽的适配器回调接口
     */
    private DragCallback dragAdapter;

    /**
     * Any adapter that does not implement DragCallback is rejected after the superclass has
     * already received it. Drag moves and finishDrag call into dragAdapter.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DragCallback) {
            this.dragAdapter = (DragCallback) adapter;
        } else {
            throw new IllegalStateException("the adapter must be implements DragGridAdapter");
        }
    }

    /**
     * An explicit column count turns off the automatic count in onMeasure.
     */
    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        numColumnsSet = true;
        this.numColumns = numColumns;
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.columnWidth = columnWidth;
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.horizontalSpacing = horizontalSpacing;
    }

    /**
     * Column count used by toFlatPosition and animateReorder. It stays -1 until onMeasure computes
     * it, unless a count was set.
     */
    private int numColumns;

    /**
     * Computes the automatic column count once. It fits as many columns of columnWidth as the
     * padded width allows, then drops columns until cells plus spacing fit, keeping at least one;
     * with no column width it uses two. With 1000 px, width 300 and spacing 60, 1000/300 gives 3,
     * and 900+120 exceeds 1000, so 2 columns remain. Once set, numColumns is no longer -1 and is
     * not recomputed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = 0;
        if (numColumns == -1) {
            if (columnWidth > 0) {
                parentWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
                numColumns = parentWidth / columnWidth;
                if (numColumns > 0) {
                    while (numColumns != 1 && (numColumns * columnWidth) + ((numColumns - 1) * horizontalSpacing) > parentWidth) {
                        numColumns--;
                    }
                } else {
                    numColumns = 1;
                }
            } else {
                numColumns = 2;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDragResponseMS(long dragResponseMS) {
        this.dragResponseMs = dragResponseMS;
    }

    /**
     * Handler on the constructing thread's looper that runs the long-press and auto-scroll
     * runnables.
     */
    private Handler handler = new Handler();

    /**
     * Fires after dragResponseMs, or at once in edit mode. It marks the drag as active, hides the
     * pressed cell so its slot looks empty, and shows the floating view at the press point.
     */
    private Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            isDragging = true;

            if (dragItemView != null) {
                dragItemView.setVisibility(View.INVISIBLE);
            }


            // 创建并显示拖拽的镜像
            startDrag(dragBitmap, downX, downY);
        }
    };

    /**
     * System touch slop. Movement within it neither starts an edit-mode drag nor cancels the long
     * press.
     */
    private int touchSlop;


    /**
     * Runs before the event reaches onTouchEvent, so it can arm or cancel the drag. Every path
     * still passes the event on to the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();

                // pointToPosition returns a grid cell index that counts header and filler cells,
                // so it is converted to the adapter's flat item index.
                dragPosition = pointToPosition(downX, downY);
                dragFlatPosition = toFlatPosition(dragPosition);
                // Only flat positions from 1 up to, but not including, getCountForHeader(0) can be dragged.
                // Everything else gets normal grid handling, and the null dragItemView makes
                // ACTION_MOVE ignore it.
                if (dragFlatPosition == AdapterView.INVALID_POSITION || dragFlatPosition >= getCountForHeader(0) || dragFlatPosition < 1) {
                    dragItemView = null;
                    return super.dispatchTouchEvent(event);
                }

                // 使用Handler延迟dragResponseMs长度，判断为拖拽操作
                handler.postDelayed(longPressRunnable, dragResponseMs);

                // 获取当前选中项
                dragItemView = getChildAt(dragPosition - getFirstVisiblePosition());
                // getChildAt above indexes only visible children, so the position is made relative
                // to the first visible one.
                if (dragItemView == null) {
                    return super.dispatchTouchEvent(event);
                }
                // Offsets from the press to the cell's top-left corner keep the floating view
                // under the finger at the same relative spot.
                touchOffsetX = downX - dragItemView.getLeft();
                touchOffsetY = downY - dragItemView.getTop();
                // Raw minus local coordinates gives the shift from grid coordinates to screen
                // coordinates for the window manager.
                windowOffsetX = (int) (event.getRawX() - downX);
                windowOffsetY = (int) (event.getRawY() - downY);
                scrollUpBound = getHeight() / 5;
                scrollDownBound = getHeight() * 4 / 5;


                // 获取可拖动View的图像，用于创建拖动镜像
                dragItemView.setDrawingCacheEnabled(true);
                // Recycle the previous drag snapshot before taking a new one.
                if (dragBitmap != null && !dragBitmap.isRecycled()) {
                    dragBitmap.recycle();
                }
                // Copies the drawing cache so the snapshot survives destroyDrawingCache.
                dragBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache());
                dragItemView.destroyDrawingCache();
                break;

            case MotionEvent.ACTION_MOVE:
                // These locals shadow the moveX/moveY fields, so this path does not update the
                // values that auto-scroll reads.
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();

                // Null when the press was on a header, filler or non-draggable cell, or after
                // release.
                if (dragItemView == null) {
                    break;
                }
                // In edit mode, any movement past touch slop starts the drag immediately instead
                // of waiting for the long press.
                if (!isDragging
                        && (Math.abs(moveX - downX) > touchSlop || Math.abs(moveY - downY) > touchSlop)
                        && dragAdapter instanceof CategoryGridAdapter
                        && ((CategoryGridAdapter) dragAdapter).isEditMode()) {
                    handler.removeCallbacks(longPressRunnable);
                    handler.post(longPressRunnable);
                    break;
                }
                // Outside edit mode, vertical movement past slop counts as scrolling and cancels
                // the pending drag. Horizontal movement does not cancel it.
                if (Math.abs(moveY - downY) > touchSlop) {
                    handler.removeCallbacks(longPressRunnable);
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancels the pending drag start and auto-scroll. Ending an active drag is left to
                // onTouchEvent.
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(autoScrollRunnable);
                dragItemView = null;

                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Acts only while a drag is active with a floating view. Moves update the fields that
     * autoScrollRunnable reads, and release or cancel ends the drag. The superclass still receives
     * every event.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        if (isDragging && floatText != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    onDragMove(moveX, moveY); // 拖动item
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    finishDrag();
                    isDragging = false;
                    break;

                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }


    /**
     * Places the floating view at the cell's screen origin for press point (x, y) and makes it 10%
     * larger than the snapshot, so 200x100 becomes 220x110. The window is neither focusable nor
     * touchable, so touches keep reaching the grid. The label is styled and added to the window
     * only when the dragged item is a ChannelItem.
     */
    private void startDrag(Bitmap bm, int x, int y) {
        if (bm == null || bm.isRecycled()) {
            return;
        }
        int overHeight = (int) (bm.getHeight() * 1.1);
        int overWidth = (int) (bm.getWidth() * 1.1);

        windowParams = new WindowManager.LayoutParams();
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = x - touchOffsetX + windowOffsetX;
        windowParams.y = y - touchOffsetY + windowOffsetY - statusBarHeight;
        windowParams.alpha = 1;
        windowParams.width = overWidth;
        windowParams.height = overHeight;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        floatText = new TextView(getContext());
        if (gridAdapter.getItem(dragPosition) instanceof ChannelItem) {
            boolean isNightMode = AppData.getInstance().isNightMode();
            floatText.setText(((ChannelItem) gridAdapter.getItem(dragPosition)).name);
            floatText.setTextColor(NightModeManager.getThemedColor(getContext(), ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), isNightMode));
            floatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            floatText.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "category_edit_float_bg"), isNightMode));
            floatText.setGravity(Gravity.CENTER);
            windowManager.addView(floatText, windowParams);
        }
    }


    /**
     * Removes the view only if it is attached to a window, then drops the reference.
     */
    private void removeFloatView() {
        if (floatText != null && floatText.getParent() != null) {
            windowManager.removeView(floatText);
            floatText = null;
        }
    }


    /**
     * Keeps the floating view under the finger using the same offsets as startDrag, checks for a
     * new drop cell, and restarts auto-scroll with a single fresh post.
     */
    private void onDragMove(int x, int y) {
        if (floatText != null) {
            windowParams.x = x - touchOffsetX + windowOffsetX;
            windowParams.y = y - touchOffsetY + windowOffsetY - statusBarHeight;
            windowManager.updateViewLayout(floatText, windowParams); // 更新位置
        }
        updateDropTarget(x, y);

        handler.removeCallbacks(autoScrollRunnable);
        handler.post(autoScrollRunnable);
    }

    /**
     * Scrolls 20 px every 25 ms while the last drag y is in the top or bottom fifth. It stops
     * reposting once the drag is back in the middle band.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int amount = 0;
            if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 1) {
                handler.removeCallbacks(autoScrollRunnable);
            }
            if (moveY > scrollDownBound) {
                // 向下滚动
                amount = 20;
                handler.postDelayed(autoScrollRunnable, 25);
            } else if (moveY < scrollUpBound) {
                // 向上滚动
                amount = -20;
                handler.postDelayed(autoScrollRunnable, 25);
            } else {
                handler.removeCallbacks(autoScrollRunnable);
            }
            smoothScrollBy(amount, 10);
        }
    };


    // 拖动item在新停留位置
    int dropFlatPosition;
    // 拖动item起始位置
    int dragFlatPosition;

    /**
     * 更新拖动位置
     */
    private void updateDropTarget(final int x, final int y) {

        final int pos = pointToPosition(x, y);

        dropFlatPosition = toFlatPosition(pos);

        // A move happens only when the finger is over a different cell holding an eligible
        // first-section item and no reorder animation is running.
        if (pos != dragPosition && dragAdapter != null && canReorder
                && dropFlatPosition != AdapterView.INVALID_POSITION && dropFlatPosition < getCountForHeader(0) && dropFlatPosition > 0) {
            // The adapter moves the data and hides the new slot, where the dragged item now sits,
            // while the floating view stands in for it.
            dragAdapter.moveItem(dragFlatPosition, dropFlatPosition);
            dragAdapter.setHiddenPosition(dropFlatPosition);
            // Waits for the next pre-draw so the grid has rebound its children to the new order
            // before animating and adopting the new positions. The listener removes itself, so it
            // runs once.
            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    animateReorder(dragPosition, pos);
                    dragPosition = pos;
                    dragFlatPosition = dropFlatPosition;
                    return true;
                }
            });
        }
    }

    /**
     * Builds a combined X/Y translation from a start offset to a target. Every caller passes 0 as
     * the target, the cell's resting place.
     */
    private AnimatorSet createSwapAnimator(View view, float transX, float targetTransX, float transY, float targetTransY) {
        ObjectAnimator transXAnimator = ObjectAnimator.ofFloat(view, "translationX", transX, targetTransX);
        ObjectAnimator transYAnimator = ObjectAnimator.ofFloat(view, "translationY", transY, targetTransY);
        AnimatorSet transAnimator = new AnimatorSet();
        transAnimator.playTogether(transXAnimator, transYAnimator);
        return transAnimator;
    }

    /**
     * Cleared for the length of a reorder animation so that updateDropTarget ignores further moves
     * until the cells settle.
     */
    private boolean canReorder = true;

    /**
     * After the data moves, each visible cell between the old and new positions shows the item
     * from its neighbour. Each cell starts offset where that item used to be and slides to rest.
     * Moving forward, cells slide in from the right; the last column slides in from the first
     * column of the next row, so with 4 columns, position 3 starts 3 widths left and 1 height
     * down. Moving backward mirrors this. Cells that are not visible are skipped.
     */
    private void animateReorder(final int oldPosition, final int newPosition) {
        boolean isForward = newPosition > oldPosition;
        List<Animator> resultList = new LinkedList<>();
        if (isForward) {
            for (int pos = oldPosition; pos < newPosition; pos++) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if (view != null) {
                    if ((pos + 1) % numColumns == 0) {
                        int transX = -view.getWidth() * (numColumns - 1);
                        int transY = view.getHeight();
                        resultList.add(createSwapAnimator(view, transX, 0, transY, 0));
                    } else {
                        resultList.add(createSwapAnimator(view, view.getWidth(), 0, 0, 0));
                    }
                }
            }

        } else {
            for (int pos = oldPosition; pos > newPosition; pos--) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if (view != null) {
                    // For non-negative positions this equals pos % numColumns, so it picks cells
                    // in the first column.
                    if ((pos + numColumns) % numColumns == 0) {
                        int transX = view.getWidth() * (numColumns - 1);
                        int transY = -view.getHeight();
                        resultList.add(createSwapAnimator(view, transX, 0, transY, 0));
                    } else {
                        resultList.add(createSwapAnimator(view, -view.getWidth(), 0, 0, 0));
                    }
                }
            }
        }

        AnimatorSet resultSet = new AnimatorSet();
        resultSet.playTogether(resultList);
        // All cell animations run together for 200 ms.
        resultSet.setDuration(200);
        resultSet.setInterpolator(new AccelerateDecelerateInterpolator());
        resultSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                canReorder = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                canReorder = true;
            }
        });
        resultSet.start();
    }

    /**
     * 停止拖拽我们将之前隐藏的item显示出来，并将镜像移除
     */
    private void finishDrag() {
        // Shows the cell at the latest drag position, which holds the dragged item after any
        // moves.
        View view = getChildAt(dragPosition - getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        // -1 tells the adapter that no slot is hidden.
        dragAdapter.setHiddenPosition(-1);
        removeFloatView();
        // Logged for every drag that ends, even when no move happened.
        EventLogger.onEvent(getContext(), "channel_manage", "subscribe_drag");
    }


    /**
     * 获取状态栏高度
     *
     * @param context context
     * @return 状态栏高度的像素值
     */
    private static int getStatusBarHeight(Context context) {
        return ToastUtils.getStatusBarHeight(context);
    }


    /**
     * Converts a grid cell index into an index that counts only items across sections. Each
     * section takes one row of numColumns header cells, then its items, then filler cells to the
     * end of the row. Header and filler cells give INVALID_POSITION, as does a grid with no
     * sections. With 4 columns and 6 items in section 0, cell 5 maps to 5-4=1, cell 10 is filler,
     * and cell 16 maps to section 1's first item, flat index 6.
     */
    private int toFlatPosition(int position) {

        int flatPosition = 0;

        int headerCounts = getHeaderCounts();

        if (headerCounts == 0) {
            return AdapterView.INVALID_POSITION;
        }

        for (int index = 0; index < headerCounts; index++) {
            int itemsCountInSection = getCountForHeader(index);

            if (position < numColumns) { // header part
                return AdapterView.INVALID_POSITION;
            }

            position -= numColumns;

            if (position < itemsCountInSection) {
                flatPosition += position;
                break;
            }

            position -= itemsCountInSection;
            // When itemsCountInSection is a multiple of numColumns, this filler spans a whole row:
            // 8 items in 4 columns give 4 filler cells.
            if (position < numColumns - (itemsCountInSection % numColumns)) { // footer part
                return AdapterView.INVALID_POSITION;
            }
            position -= numColumns - (itemsCountInSection % numColumns);

            flatPosition += itemsCountInSection;
        }
        return flatPosition;
    }

    /**
     * Drops all pending runnables so nothing runs against the detached view, and frees the
     * snapshot bitmap.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
        dragItemView = null;
        if (dragBitmap != null && !dragBitmap.isRecycled()) {
            dragBitmap.recycle();
        }
    }

}

package com.ss.android.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that pins the header of the section at the top over the rows, pushed up by the next
 * section's header as it arrives. The adapter (a PinnedHeaderAdapter) decides, on each scroll and
 * layout, which header shows and where, through show/hide/updatePinnedHeader.
 */
public class SectionListView extends ListView {

    public interface PinnedHeaderAdapter {
        View getPinnedHeaderView(int index, View convertView, ViewGroup parent);

        int getPinnedHeaderCount();

        /** Called on each scroll and layout to show, move or hide the pinned headers. */
        void configurePinnedHeader(SectionListView listView);

        int getPinnedHeaderState(int position);
    }

    private PinnedHeaderAdapter pinnedAdapter;
    private View[] headers = new View[0];
    private final int[] headerY = new int[8];
    private final boolean[] headerVisible = new boolean[8];
    private boolean drawPinnedHeader = true;
    private OnScrollListener userScrollListener;

    public SectionListView(Context context) {
        this(context, null);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                configureHeaders();
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, first, visible, total);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        pinnedAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
        int count = pinnedAdapter != null ? Math.min(pinnedAdapter.getPinnedHeaderCount(), headerY.length) : 0;
        headers = new View[count];
    }

    public void setDrawPinnedHeader(boolean draw) {
        drawPinnedHeader = draw;
        invalidate();
    }

    private void configureHeaders() {
        if (pinnedAdapter != null && drawPinnedHeader) {
            pinnedAdapter.configurePinnedHeader(this);
        }
    }

    private View header(int index) {
        if (index < 0 || index >= headers.length) {
            return null;
        }
        View view = pinnedAdapter.getPinnedHeaderView(index, headers[index], this);
        if (view != headers[index] || view.isLayoutRequested()) {
            headers[index] = view;
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            view.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return view;
    }

    public void showPinnedHeader(int index, int y, boolean animate) {
        if (header(index) != null) {
            headerVisible[index] = true;
            headerY[index] = y;
            invalidate();
        }
    }

    public void hidePinnedHeader(int index, boolean animate) {
        if (index >= 0 && index < headers.length) {
            headerVisible[index] = false;
            invalidate();
        }
    }

    /**
     * Places header index at the top; when the first visible row is the last of its section
     * (headerAndNextViewOnBottom), the header moves up with that row's bottom edge.
     */
    public void updatePinnedHeader(int index, int firstVisiblePosition, boolean headerAndNextViewOnBottom) {
        View view = header(index);
        if (view == null) {
            return;
        }
        int y = 0;
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (headerAndNextViewOnBottom && first != null) {
            y = Math.min(0, first.getBottom() - view.getHeight());
        }
        headerY[index] = y;
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        configureHeaders();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!drawPinnedHeader || pinnedAdapter == null) {
            return;
        }
        for (int i = 0; i < headers.length; i++) {
            View view = headers[i];
            if (view != null && headerVisible[i]) {
                int save = canvas.save();
                canvas.translate(getPaddingLeft(), getPaddingTop() + headerY[i]);
                canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
                view.draw(canvas);
                canvas.restoreToCount(save);
            }
        }
    }
}

/*
 * Stand-in for the pull-to-refresh library that the SDK bundled in
 * com.ss.android.handmark.pulltorefresh.library (a fork of the Android-PullToRefresh library); no
 * package registry serves it. This file: the pullable ListView, with the optional search bar that
 * the feed shows as its first list header.
 */
package com.ss.android.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private View mSearchHeader;
    private OnDayNightThemeChangeListener mThemeListener;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView();
        Adapter adapter = list.getAdapter();
        // A non-empty list with no laid-out children counts as ready here. In
        // Android-PullToRefresh that case is not ready, because no first child can be checked.
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        return list.getFirstVisiblePosition() <= 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /**
     * Adds (or removes) a search bar as the list's first header: a tap calls clickListener, and
     * each theme change (getLoadingLayoutProxy().setTheme) calls themeListener with the bar. The
     * bar's label has the id search_hint.
     */
    public void setSearchEnabled(boolean enabled, View.OnClickListener clickListener,
            OnDayNightThemeChangeListener themeListener) {
        ListView list = getRefreshableView();
        if (mSearchHeader != null) {
            list.removeHeaderView(mSearchHeader);
            mSearchHeader = null;
        }
        mThemeListener = enabled ? themeListener : null;
        if (!enabled) {
            return;
        }
        Context context = getContext();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        FrameLayout bar = new FrameLayout(context);
        bar.setPadding(pad, pad, pad, pad);
        TextView hint = new TextView(context);
        hint.setId(getResources().getIdentifier("search_hint", "id", context.getPackageName()));
        int textId = getResources().getIdentifier("search_hint", "string", context.getPackageName());
        if (textId != 0) {
            hint.setText(textId);
        }
        hint.setGravity(Gravity.CENTER_VERTICAL);
        hint.setCompoundDrawablePadding(pad);
        hint.setPadding(pad, pad, pad, pad);
        bar.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        bar.setOnClickListener(clickListener);
        mSearchHeader = bar;
        list.addHeaderView(bar);
    }

    @Override
    protected void onThemeChanged(boolean isNightMode) {
        if (mSearchHeader != null && mThemeListener != null) {
            mThemeListener.onDayNightThemeChange(mSearchHeader, isNightMode);
        }
    }
}

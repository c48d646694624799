/*
 * Both onMeasure and onLayout walk the children in the same order with the same wrapping test:
 * onMeasure adds up line heights and tracks the widest line, while onLayout places each child at a
 * moving pen position. Both skip GONE children and count margins into each child's footprint. The
 * layout-params overrides make every child carry MarginLayoutParams, which both passes cast to
 * without a check. A child wider than the line still gets a line of its own, because a wrap only
 * happens once something is already on the line.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right like words, starting a new line when the next child would
 * not fit the width. Children keep their margins (MarginLayoutParams); lines are as tall as their
 * tallest child.
 */
public class WrapLineFlowLayout extends ViewGroup {

    public WrapLineFlowLayout(Context context) {
        super(context);
    }

    public WrapLineFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapLineFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Under an UNSPECIFIED width nothing wraps during measuring, so all children count as one
        // line.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        // The space for content inside the horizontal padding.
        int lineLimit = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, lineHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // With used space 0, each child is measured against the full specs as if it were
            // alone, so a single child may take the whole width.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Example: lineLimit 300, pen at x 250 and a child 80 wide gives 330 > 300, so it
            // wraps; x > 0 keeps the first child of a line in place however wide it is.
            if (!unbounded && x > 0 && x + w > lineLimit) {
                height += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            x += w;
            // Taken after placing, so widest is the longest line's footprint including margins.
            widest = Math.max(widest, x);
            lineHeight = Math.max(lineHeight, h);
        }
        // The loop adds a line's height only when it wraps, so the last line is added here; with
        // no visible children the height is just the padding.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // EXACTLY uses the spec size and UNSPECIFIED uses the content; AT_MOST takes the smaller
        // of the two below, e.g. a limit of 400 with widest 250 and padding 20 gives 270.
        int width = unbounded ? widest + getPaddingLeft() + getPaddingRight() : maxWidth;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            width = Math.min(maxWidth, widest + getPaddingLeft() + getPaddingRight());
        }
        // resolveSize lets the height spec fix or cap the summed height.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content's right edge in the frame's own coordinates, since r - l is its width.
        int right = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The same wrap rule as onMeasure, but against the laid-out width and with the pen
            // starting at the left padding instead of 0.
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            // Margins offset the child inside its footprint; the next child starts after this
            // one's right margin.
            int left = x + lp.leftMargin, top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other params makes the framework convert them through
        // generateLayoutParams(p), which keeps the casts in measure and layout valid.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are copied when present; plain params keep their width and height and get zero
        // margins.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}

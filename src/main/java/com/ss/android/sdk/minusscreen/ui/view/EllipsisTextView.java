/*
 * A TextView that tells a listener whenever its last line changes between ellipsized and not. The
 * check runs after each draw. The listener fires only on a change; since the field starts false, a
 * first draw without ellipsis reports nothing.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

public class EllipsisTextView extends TextView {

    private int maxLines;
    private boolean ellipsized;

    private OnEllipsisStatusChangeListener ellipsisListener;


    public EllipsisTextView(Context context) {
        super(context);
    }

    public EllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsisTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // The limit is recorded here because non-StaticLayout layouts are judged by comparing line
        // count with it.
        this.maxLines = maxLines;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        Layout layout = getLayout();

        if (layout == null) {
            return;
        }
        int lineCount = layout.getLineCount();
        if (lineCount <= 0) {
            return;
        }

        boolean isEllipsized;
        if (layout instanceof StaticLayout) {
            // StaticLayout reports ellipsized characters directly; other layouts fall back to the
            // line count check below.
            int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
            isEllipsized = (ellipsisCount > 0);
        } else {
            isEllipsized = lineCount > maxLines;
        }

        if (isEllipsized != ellipsized) {

            ellipsized = isEllipsized;
            if (ellipsisListener != null) {
                ellipsisListener.onEllipsisStatusChanged(this, ellipsized);
            }

        }
    }

    public interface OnEllipsisStatusChangeListener {
        /**
         * @param view       view
         * @param ellipsized 文本最后一行是否被省略
         */
        void onEllipsisStatusChanged(TextView view, boolean ellipsized);
    }

    public void setOnEllipsisStatusChangeListener(OnEllipsisStatusChangeListener listener) {
        this.ellipsisListener = listener;
    }
}

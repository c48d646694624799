/*
 * A TextView that, when its last line is ellipsized, rebuilds its text as the kept prefix plus an
 * ellipsis plus a suffix set through setAppendSuffix. The check runs after each draw and only for
 * StaticLayout.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class EllipsisAppendSuffixTextView extends TextView {

    private CharSequence appendSuffix;

    public EllipsisAppendSuffixTextView(Context context) {
        super(context);
    }

    public EllipsisAppendSuffixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsisAppendSuffixTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Layout layout = getLayout();
        if (layout == null ||
                appendSuffix == null || appendSuffix.length() <= 0) {
            return;
        }
        int lineCount = layout.getLineCount();
        if (lineCount <= 0) {
            return;
        }
        if (layout instanceof StaticLayout) {
            // If the last line is not ellipsized, the suffix is cleared, so it applies only while
            // the text overflows. setAppendSuffix must be called again for later text.
            int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
            boolean isEllipsized = ellipsisCount > 0;
            if(!isEllipsized){
                appendSuffix = null;
                return;
            }
            // Drops as many characters as the suffix is long, on top of the ellipsized span, to
            // make room. Example: line end 50, suffix length 4, ellipsis count 3 keep the first 43
            // characters. Out-of-range results clear the suffix instead.
            int realLastLineEnd = layout.getLineEnd(lineCount - 1) - appendSuffix.length() - ellipsisCount;//去掉尾后自定义的和...
            CharSequence text = layout.getText();
            if (TextUtils.isEmpty(text) || realLastLineEnd > text.length()
                    || realLastLineEnd < 0) {
                appendSuffix = null;
                return;
            }
            CharSequence subCharSequence = text.subSequence(0, realLastLineEnd);
            if (subCharSequence == null) {
                subCharSequence = "";
            }

            // 截断后的文本 + 省略号 + 自定义后缀
            SpannableStringBuilder b = new SpannableStringBuilder(subCharSequence);
            b.append('\u2026');
            b.append(appendSuffix);
            // setText lays the view out again. If the new text still overflows, the next draw
            // trims it again; this repeats until it fits, and then the suffix is cleared.
            this.setText(b);

        }
    }

    public void setAppendSuffix(CharSequence appendSuffix) {
        this.appendSuffix = appendSuffix;
    }

}

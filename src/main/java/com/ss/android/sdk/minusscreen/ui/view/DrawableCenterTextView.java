/*
 * A TextView that centres a left compound drawable and its text together as one block. Before the
 * normal drawing, it shifts the canvas by half the free space.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 图标居左  文字居中的TextView
 */
public class DrawableCenterTextView extends TextView {


    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable[] drawables = getCompoundDrawables();

        //左边有Drawable
        if (drawables != null && drawables.length > 0 && drawables[0] != null) {

            // Example: width 300, text 100, drawable 40, padding 10 give a body of 150, so
            // everything shifts right by 75. Without a left drawable nothing moves.
            float textWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();

            int drawableWidth = drawables[0].getIntrinsicWidth();

            float bodyWidth = textWidth + drawableWidth + drawablePadding;

            canvas.translate((getWidth() - bodyWidth) / 2, 0);
        }

        super.onDraw(canvas);
    }

}

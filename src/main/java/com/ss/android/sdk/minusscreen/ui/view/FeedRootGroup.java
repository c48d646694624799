/*
 * A RelativeLayout that passes its own pressed state on to every view registered with
 * addPressedView. Those views need not be its children. The set ignores duplicate registrations.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashSet;

/**
 * Feed的最外层容器，主要作用是维护Pressed状态
 */
public class FeedRootGroup extends RelativeLayout{
    public FeedRootGroup(Context context) {
        super(context);
    }

    public FeedRootGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FeedRootGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private HashSet<View> pressedViews = new HashSet<>();

    // 在此处处理Pressed状态
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // The registered views are updated after the normal dispatch to the children, each getting
        // the same pressed value.
        super.dispatchSetPressed(pressed);

        for (View v : pressedViews){
            if (v != null)
                v.setPressed(pressed);
        }
    }

    public void addPressedView(View view){
        pressedViews.add(view);
    }


}

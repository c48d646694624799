/*
 * Shows a full-screen guide that points at an icon at a given screen position and closes on the
 * first touch. onCreate clamps the vertical offset to the screen and sizes a spacer view to push
 * the content down to that height. It then sets right margins on the handle and label views so
 * they line up with the anchor's x position.
 */
package com.ss.android.sdk.minusscreen.ui.feed.dislike;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ss.android.sdk.minusscreen.app.DisplayUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;

/**
 * 不匹配反馈操作引导
 */
public class DislikeTipDialog extends Dialog {

    /**
     * Horizontal anchor position in pixels, used to compute the right margins.
     */
    private int anchorX;
    /**
     * Starts as the given anchorY and is clamped in onCreate.
     */
    private int offsetY;
    private Context context;

    /**
     * The style is resolved by name; the positions are used only when onCreate runs.
     */
    public DislikeTipDialog(Context context, int anchorX, int anchorY) {
        super(context, ResourceUtils.getInstance().getIdentifier("style", "dislike_tip_dialog"));
        this.anchorX = anchorX;
        this.offsetY = anchorY;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getInstance().getIdentifier("layout", "dislike_tip_dlg"));
        // The window fills the screen, so the spacer height measures directly from the top.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // move it if top or bottom space is not enough.
        if (offsetY < 0) {
            // A negative offset is raised to 0.
            offsetY = 0;
        }
        Point point = new Point();
        DisplayUtils.getScreenSize(getContext(), point);
        // Keeps 120dp below the content. For example, on a 1920px screen at density 3, maxY is
        // 1920−360 = 1560, and an offset of 1700 becomes 1560.
        int maxY = point.y - (int) ToastUtils.dip2Px(context, 120.0f);
        if (offsetY > maxY) {
            offsetY = maxY;
        }

        View dump = findViewById(ResourceUtils.getInstance().getIdentifier("id", "dump"));
        LinearLayout.LayoutParams dumpLp = (LinearLayout.LayoutParams)dump.getLayoutParams();
        // The spacer is 9dp shorter than the offset; at density 3 an offset of 600 gives 573px.
        dumpLp.height = offsetY - (int) ToastUtils.dip2Px(context, 9.0f);
        dump.setLayoutParams(dumpLp);

        // For example, with a 1080px-wide screen, anchorX 900 and density 3: 900+45 = 945, then
        // 1080−945−36+9 = 108px of right margin for the handle.
        int rightMargin = anchorX + (int) ToastUtils.dip2Px(context, 15.0f);
        rightMargin = (point.x - rightMargin)
                      - (int) ToastUtils.dip2Px(context, 12.0f)
                      + (int) ToastUtils.dip2Px(context, 3.0f);
        View handleView = findViewById(ResourceUtils.getInstance().getIdentifier("id", "handle_view"));
        LinearLayout.LayoutParams handleViewLp = (LinearLayout.LayoutParams) handleView.getLayoutParams();
        handleViewLp.rightMargin = rightMargin;
        handleView.setLayoutParams(handleViewLp);

        View typeView = findViewById(ResourceUtils.getInstance().getIdentifier("id", "type_view"));
        LinearLayout.LayoutParams typeViewLp = (LinearLayout.LayoutParams) typeView.getLayoutParams();
        // The type view sits another 48dp further from the right; in the same example 108+144 =
        // 252px.
        typeViewLp.rightMargin = rightMargin + (int) ToastUtils.dip2Px(context, 48.0f);
        typeView.setLayoutParams(typeViewLp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down anywhere in the dialog closes it, and the event is still passed to the
        // default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }
}

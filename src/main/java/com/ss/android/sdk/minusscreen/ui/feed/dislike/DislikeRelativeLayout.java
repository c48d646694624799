/*
 * Root of the reason dialog that closes it when a touch lands outside the main content block. Each
 * draw looks up the child dislike_dialog_main_layout and caches its rectangle in this layout's
 * coordinates. onInterceptTouchEvent compares each touch with that rectangle; if the touch is
 * outside, it fires DismissCallback and consumes the event.
 */
package com.ss.android.sdk.minusscreen.ui.feed.dislike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ss.android.common.util.ResourceUtils;

/**
 * 反馈主界面容器
 */
public class DislikeRelativeLayout extends RelativeLayout {

    // 主界面容器
    View mainLayout;

    /**
     * 主界面容器的位置信息
     */
    int[] location = new int[2];

    /**
     * 主界面容器的矩形
     */
    Rect bounds = new Rect();

    /**
     * 回调接口，用于点击反馈容器外部空白区域时，收起反馈界面
     */
    DismissCallback callback;

    /**
     * DislikeDialog sets this to dismiss itself.
     */
    public void setCallback(DismissCallback callback) {
        this.callback = callback;
    }

    public DislikeRelativeLayout(Context context) {
        super(context);
    }

    public DislikeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DislikeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are read again after every draw, so a layout change such as moving the arrows
        // shows up in the touch check.
        super.onDraw(canvas);

        // 每次绘制时刷新容器的实际位置
        refreshBounds();
    }

    /**
     * 刷新主界面容器的区域信息
     */
    private void refreshBounds() {
        // Looked up by id on each refresh; the screen location is stored, but the hit test uses
        // bounds.
        mainLayout = findViewById(ResourceUtils.getInstance().getIdentifier("id", "dislike_dialog_main_layout"));
        mainLayout.getLocationOnScreen(location);
        // Left, top, right and bottom are relative to the parent, which matches event.getX/getY
        // here when the main layout is a direct child.
        bounds = getViewRect(mainLayout);
    }

    /**
     * 获取指定View的矩形区域
     */
    private Rect getViewRect(View view) {
        // A null view gives null bounds, and then no touch is intercepted.
        if (view == null) {
            return null;
        }

        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * 如果触摸事件不在弹窗内，就通过回调告诉宿主隐藏弹窗，并拦截该事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Before the first draw, bounds is an empty Rect, whose contains is false for every point,
        // so any touch counts as outside.
        boolean handled = false;

        int x = (int) event.getX();
        int y = (int) event.getY();
        if (bounds != null && !bounds.contains(x, y)) {
            if (callback != null) {
                callback.onDismiss();
            }

            // Returning true takes the gesture away from the children, so an outside touch never
            // reaches them.
            handled = true;
        }

        return handled;
    }

    /**
     * Lets the host react to an outside touch; a null callback still consumes the touch.
     */
    public interface DismissCallback {
        void onDismiss();
    }
}

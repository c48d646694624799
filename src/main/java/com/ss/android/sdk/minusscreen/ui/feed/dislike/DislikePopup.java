/*
 * Shows a one-button "dislike" popup with no reasons. The constructor inflates the layout, styles
 * the text from the app's night-mode flag, wraps it in a focusable PopupWindow, and measures it
 * with unspecified specs. That measurement lets getContentWidth and getContentHeight report its
 * natural size before it is shown, for example to place it. Callers register a listener with
 * setConfirmClickListener, which logs an event before delegating, then call showAt to animate,
 * show and log; hide dismisses it.
 */
package com.ss.android.sdk.minusscreen.ui.feed.dislike;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.app.AppData;

/**
 * 不匹配反馈操作弹窗
 */
public class DislikePopup {
    /**
     * 浮窗管理器
     */
    PopupWindow popupWindow;

    /**
     * 根视图
     */
    View contentView;

    /**
     * 标题文字
     */
    TextView dislikeText;

    /**
     * Kept for animation loading and event logging; it stays null if the constructor got null.
     */
    Context context;

    public DislikePopup(Context context) {
        // With a null context every field stays null, so showAt returns at once and both size
        // getters return 0.
        if (context == null) {
            return;
        }

        this.context = context;

        // 布局加载器
        LayoutInflater inflater = LayoutInflater.from(context);
        // 是否夜间模式
        boolean isNightMode = AppData.getInstance().isNightMode();
        contentView = inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "dislike_dialog_layout_no_items"), null);
        // Without a content view no PopupWindow is created, which gives the same inert state as a
        // null context.
        if (contentView == null) {
            return;
        }

        // The window wraps its content, so its size is the measured size computed at the end of
        // the constructor.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dislikeText = (TextView) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "dislike_tv"));
        dislikeText.setTextColor(context.getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color","ssxinzi7"), isNightMode)));
        ToastUtils.setBackgroundDrawable(dislikeText, context.getResources().getDrawable(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable","dislike_title_btn_background_selector"), isNightMode)));

        // Gives the window a non-null background that is fully transparent (ARGB 0), so only the
        // content's own drawables show.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Focusable lets the popup take key and touch focus while it is shown.
        popupWindow.setFocusable(true);

        // measure content view.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Unspecified specs let the view take its natural size, which the getters below report
        // before any show.
        contentView.measure(widthSpec, heightSpec);
    }

    /**
     * In pixels; 0 when no view was inflated.
     */
    public int getContentWidth() {
        return (contentView == null) ? 0 : contentView.getMeasuredWidth();
    }

    // 获取浮窗高度，单位：px
    public int getContentHeight() {
        return (contentView == null) ? 0 : contentView.getMeasuredHeight();
    }

    /**
     * A null listener or a missing text view leaves the click unset. Otherwise the confirm event
     * is logged before the caller's listener runs.
     */
    public void setConfirmClickListener(final View.OnClickListener l) {
        if (l != null && dislikeText != null) {
            dislikeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.onEvent(context, "dislike", "confirm_no_reason");
                    l.onClick(v);
                }
            });
        }
    }

    /**
     * 展示 PopWindow
     *
     * @param parent  浮窗的父布局
     * @param gravity 浮窗位置
     * @param x       浮窗的横向位置
     * @param y       浮窗的纵向位置
     */
    public void showAt(View parent, int gravity, int x, int y) {
        // Does nothing if construction stopped early.
        if (popupWindow == null) {
            return;
        }

        // animation
        Animation anim = AnimationUtils.loadAnimation(context, ResourceUtils.getInstance().getIdentifier("anim", "dislike_pop_slide_in"));
        // The slide-in animation is started on the content view just before the window appears.
        if (anim != null && contentView != null) {
            contentView.startAnimation(anim);
        }
        // x and y are interpreted by PopupWindow relative to the gravity given.
        popupWindow.showAtLocation(parent, gravity, x, y);

        // Logged on every show, so showing twice logs two events.
        EventLogger.onEvent(context, "dislike", "menu_no_reason");
    }

    /**
     * Closes the popup window.
     */
    public void hide() {
        popupWindow.dismiss();
    }
}

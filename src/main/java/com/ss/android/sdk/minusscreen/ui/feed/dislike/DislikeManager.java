/*
 * Keeps one shared manager that opens the reason dialog for a feed cell and places it next to the
 * tapped icon. showDislike dismisses any dialog still held through the weak reference, builds a
 * new DislikeDialog from the CellRef, styles it, wires its listeners and shows it. positionDialog
 * is called separately with that dialog and the anchor. It chooses between below the anchor with
 * the top arrow and above it with the bottom arrow, then sets the arrow margin and window offset
 * and shows the dialog again. destroy drops the singleton and what it holds.
 */
package com.ss.android.sdk.minusscreen.ui.feed.dislike;

import android.content.Context;
import android.view.View;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.minusscreen.app.DimenValues;
import com.ss.android.sdk.minusscreen.model.CellRef;

import java.lang.ref.WeakReference;

/**
 * 用于管理反馈弹窗的展示与定位
 */
public class DislikeManager {

    /**
     * manager实例
     */
    public static DislikeManager instance;

    /**
     * 弹窗实例，做单例处理
     */
    WeakReference<DislikeDialog> dialogRef;

    /**
     * 弹窗焦点操作监听器
     */
    DislikeDialog.OnFocusListener focusListener;

    /**
     * 弹窗选中数据点击监听器
     */
    DislikeDialog.OnConfirmListener confirmListener;

    /**
     * 弹窗是否使用夜间模式样式
     */
    boolean isFromTop;

    /**
     * Private so that instances come only from getInstance.
     */
    private DislikeManager() {
    }

    /**
     * Created lazily on the first call, with no locking. After destroy, the next call creates a
     * fresh manager.
     */
    public static DislikeManager getInstance() {
        if (instance == null) {
            instance = new DislikeManager();
        }

        return instance;
    }

    /**
     * 展示弹窗之前，必须先把没用的弹窗给关闭，之后初始化一个新的弹窗
     *
     * @param context         上下文
     * @param anchor          锚点视图
     * @param cellRef         反馈item相关的数据模型
     * @param isFromTop       弹窗是否使用夜间模式样式
     * @param focusListener   弹窗焦点操作监听器
     * @param confirmListener 弹窗选中数据点击监听器
     */
    public void showDislike(Context context,
                            View anchor,
                            CellRef cellRef,
                            boolean isFromTop,
                            DislikeDialog.OnFocusListener focusListener,
                            DislikeDialog.OnConfirmListener confirmListener) {
        // A null value for any argument makes the call do nothing.
        if (anchor == null || cellRef == null || context == null || focusListener == null || confirmListener == null) {
            return;
        }

        // Closes the previous dialog so only one is on screen. The weak reference may already be
        // cleared if that dialog was collected.
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().dismiss();
        }

        // Stored, then passed to applyNightMode on the new dialog.
        this.isFromTop = isFromTop;

        // 弹窗实例化
        DislikeDialog dialog = new DislikeDialog(context,
                cellRef.filterWords,
                cellRef.cellKey,
                // 锚点视图id
                anchor.getId(),
                cellRef.showDislike);
        // 切换日夜间模式
        dialog.applyNightMode(isFromTop);
        // 添加焦点弹窗监听
        dialog.setFocusListener(focusListener);
        // 设置点击监听
        dialog.setConfirmListener(confirmListener);

        // A weak reference, so the manager does not keep a closed dialog in memory.
        dialogRef = new WeakReference<DislikeDialog>(dialog);
        dialog.show();
    }

    /**
     * 根据用户点击的位置调整弹窗的位置，以弹出最优区域
     *
     * @param context    上下文
     * @param dialog     传入的反馈弹窗实例
     * @param anchorView 用户点击的反馈图标view
     */
    public void positionDialog(final Context context, final DislikeDialog dialog, View anchorView) {

        // Any null argument leaves the dialog unchanged.
        if (dialog == null || anchorView == null || context == null) {
            return;
        }

        // 清除弹窗焦点监听
        dialog.setFocusListener(null);

        // 锚点视图的高度包含内边距，计算弹窗位置时需减去相应的内边距
        // 拿到anchor视图在屏幕中的坐标
        int[] anchorLocation = new int[2];
        // The anchor's position in full-screen coordinates, with index 1 as its top y.
        anchorView.getLocationOnScreen(anchorLocation);

        int yOffset;

        // 屏幕宽度
        int screenWidth = ToastUtils.getScreenWidth(context);
        // 屏幕高度
        int screenHeight = ToastUtils.getScreenHeight(context);
        // 屏幕的状态栏高度
        int statusHeight = ToastUtils.getStatusBarHeight(context);
        // 箭头的右边距，默认为feed item的水平边距
        int rightMargin = DimenValues.feedItemHorizontalMargin;

        // Only the right_popicon anchor gets a computed margin. For example, with screenWidth
        // 1080, anchor right 1040, paddingRight 10, feed margin 30 and arrow shift 5, the margin
        // is 1080−1040+10−30+5 = 25.
        if (anchorView.getId() == ResourceUtils.getInstance().getIdentifier("id", "right_popicon")) {
            rightMargin = screenWidth - anchorView.getRight() + anchorView.getPaddingRight() - DimenValues.feedItemHorizontalMargin + DimenValues.dislikeDialogArrowShift;
        }
        // 弹窗锚点高度
        int anchorHeight = anchorView.getHeight();
        // 弹窗锚点到屏幕底部的距离
        int distanceToScreenBottom = screenHeight - anchorLocation[1] - anchorHeight
                // 下边的反馈弹窗与锚点（点击的反馈icon）间距
                - DimenValues.dislikeDialogToPopIconSpace;
        // 弹窗全部展开时的大小
        int expectedDialogContentHeight = dialog.getContentHeight();
        // Adds a quarter as headroom once the dialog is measured, so 400 becomes 500. An
        // unmeasured dialog counts as 0 high, so any positive space below picks the lower
        // placement.
        if (dialog.isMeasured()) {
            expectedDialogContentHeight = expectedDialogContentHeight + expectedDialogContentHeight / 4;
        }

        // Requires strictly more room below than needed. For example, on a 1920px screen, with the
        // anchor top at 1500, height 60 and spacing 20, there are 340px below; that is less than
        // 500, so the dialog goes above. Below the anchor, yOffset is the anchor bottom minus its
        // bottom padding plus the spacing, shifted up by the status bar height.
        if (distanceToScreenBottom > expectedDialogContentHeight) {
            // Able to show in full
            dialog.setArrowVisible(true);

            // 弹窗显示在锚点下方，展示顶部箭头
            yOffset = anchorLocation[1] - statusHeight + anchorHeight - anchorView.getPaddingBottom() + DimenValues.dislikeDialogToPopIconSpace;
            dialog.setTopArrowMargin(rightMargin);
        } else {
            // Above the anchor, yOffset is the anchor top plus its top padding, minus the unscaled
            // content height, the spacing and the status bar height, so the bottom arrow ends just
            // above the icon.
            dialog.setArrowVisible(false);

            // 弹窗显示在锚点上方，展示底部箭头
            yOffset = anchorLocation[1] - dialog.getContentHeight() - statusHeight + anchorView.getPaddingTop() - DimenValues.dislikeDialogToPopIconSpace;
            dialog.setBottomArrowMargin(rightMargin);
        }

        // 布局更新
        dialog.updateLayout(anchorView.getId());
        // 视图位置更新
        dialog.setPosition(0, yOffset);

        // 反馈视图展示
        dialog.show();
    }

    public void release() {

    }

    /**
     * Clears the static instance and the held references without dismissing a dialog that is still
     * showing.
     */
    public void destroy() {
        instance = null;
        focusListener = null;
        confirmListener = null;

        dialogRef = null;
    }

    /**
     * Returns null when no dialog was shown yet or the last one has been collected.
     */
    public DislikeDialog getDialog() {
        return dialogRef != null ? dialogRef.get() : null;
    }

}

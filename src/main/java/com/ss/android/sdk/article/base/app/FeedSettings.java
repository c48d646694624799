/*
 * Shows at most one popup at a time: every show path ends in showPopup, which first dismisses the
 * current popup. It then builds a dark bar with an optional icon and text, shows it on the root
 * view's window and schedules dismiss after SHOW_MILLIS on the main looper. dismiss cancels that
 * timer and does nothing more once the dismissed flag is set; release also drops the popup.
 * scrollTo holds no state and only positions a list.
 */
package com.ss.android.sdk.article.base.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Floating hints of the feed and detail screens: an icon toast shown in a popup window over the
 * screen or next to a view, closed after a while. Also moves a list to a given row.
 */
public class FeedSettings {
    private static final long SHOW_MILLIS = 2000L;

    private final Context context;
    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread whichever thread
     * built this object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private PopupWindow popup;
    /**
     * Reset for each new popup; isDismissed also reports true when no popup was ever shown.
     */
    private boolean dismissed;

    public FeedSettings(Context context) {
        this.context = context;
    }

    public void show(String text) {
        show(0, text, 0, 0);
    }

    public void show(String text, int offsetX, int offsetY) {
        show(0, text, offsetX, offsetY);
    }

    public void show(int iconRes, String text) {
        show(iconRes, text, 0, 0);
    }

    /** Centred over the activity's window, moved by the offsets. */
    public void show(int iconRes, String text, int offsetX, int offsetY) {
        // With a non-activity context, nothing is shown.
        if (context instanceof Activity) {
            View root = ((Activity) context).getWindow().getDecorView();
            showPopup(root, iconRes, text, Gravity.CENTER, offsetX, offsetY, 0);
        }
    }

    /** Next to anchor, with a string resource as text. */
    public void show(View anchor, int iconRes, int textRes) {
        // A text resource of 0 gives an icon-only toast.
        showToast(anchor, iconRes, textRes != 0 ? context.getString(textRes) : null);
    }

    /** Over the window that holds root. */
    public void showToast(View root, int iconRes, String text) {
        int[] loc = new int[2];
        root.getLocationInWindow(loc);
        // Places the toast's top at the vertical middle of root; for example, root at y 100 with
        // height 400 gives offset 300.
        showPopup(root, iconRes, text, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                loc[1] + root.getHeight() / 2, 0);
    }

    /** A bar of the given height, marginTop below the top of root. */
    public void showAt(View root, int marginTop, int size) {
        showPopup(root, 0, null, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, marginTop, size);
    }

    public boolean isDismissed() {
        return popup == null || dismissed;
    }

    public void dismiss() {
        // Cancelling first keeps an older timer from closing a newer popup early.
        handler.removeCallbacks(dismissRunnable);
        if (popup != null && !dismissed) {
            dismissed = true;
            // Dismissing a popup whose window has already gone can throw; the error is ignored.
            try {
                popup.dismiss();
            } catch (Exception e) {
                // the window is already gone
            }
        }
    }

    /** Closes the popup for good; call when the screen goes away. */
    public void release() {
        dismiss();
        popup = null;
    }

    /** Puts row position of the list y pixels below its top. */
    public void scrollTo(ListView listView, int position, int y) {
        listView.setSelectionFromTop(position, y);
    }

    private void showPopup(View root, int iconRes, String text, int gravity, int x, int y, int height) {
        // A view not attached to a window has no token, and showing on it would fail, so such
        // calls are ignored.
        if (root == null || root.getWindowToken() == null) {
            return;
        }
        dismiss();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        // 12dp of padding; at density 2.0 this gives 24px horizontally and 12px vertically.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, pad / 2);
        content.setBackgroundColor(0xcc000000);
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            content.addView(icon);
        }
        if (text != null) {
            TextView tv = new TextView(context);
            tv.setTextColor(Color.WHITE);
            tv.setText(text);
            tv.setPadding(pad / 2, 0, 0, 0);
            content.addView(tv);
        }
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dismissed = false;
        popup.showAtLocation(root, gravity, x, y);
        // Each show restarts the SHOW_MILLIS countdown.
        handler.postDelayed(dismissRunnable, SHOW_MILLIS);
    }
}

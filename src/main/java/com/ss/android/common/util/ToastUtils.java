/*
 * Gathers null-checked helpers for toasts, display metrics, view positions and view properties.
 * Toasts are built on the application context when one exists. Text toasts skip empty text, and
 * resource-based toasts skip a zero id. The layout helpers change only the fields not marked KEEP
 * and set the params back so the change takes effect.
 */
package com.ss.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts and small view helpers. Setters skip null views and leave a view alone when the value
 * already holds; in layout sizes -3 means "keep the current value".
 */
public class ToastUtils {
    /**
     * A sentinel rather than a size: -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so -3 does not
     * clash with them.
     */
    public static final int KEEP = -3;

    // ------------------------------------------------------------------ toasts

    public static void showToast(Context context, String text) {
        showToast(context, text, 0);
    }

    /** A toast placed by gravity; 0 keeps the system's position. */
    public static void showToast(Context context, String text, int gravity) {
        if (context == null || StringUtils.isEmpty(text)) {
            return;
        }
        // Using the application context avoids holding on to the caller's activity.
        Toast toast = Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                text, Toast.LENGTH_SHORT);
        // The x and y offsets are always 0, so only the gravity moves the toast.
        if (gravity != 0) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }

    public static void showToast(Context context, int textRes) {
        // A zero resource id counts as no text, and nothing is shown.
        if (context != null && textRes != 0) {
            showToast(context, context.getString(textRes));
        }
    }

    public static void showToastWithGravity(Context context, int textRes, int gravity) {
        if (context != null && textRes != 0) {
            showToast(context, context.getString(textRes), gravity);
        }
    }

    /** A centred toast with an icon above the text. */
    public static void showToast(Context context, int iconRes, int textRes) {
        if (context == null || textRes == 0) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 dp of padding; on a density-2 screen that is 32 px.
        int pad = (int) dip2Px(context, 16);
        layout.setPadding(pad, pad, pad, pad);
        // Black at alpha 0xcc, roughly 80% opaque, behind white text.
        layout.setBackgroundColor(0xcc000000);
        // Unlike the text id, a zero iconRes is allowed and just leaves the icon out.
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            layout.addView(icon);
        }
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(textRes);
        layout.addView(text);
        // Built with new Toast and setView because makeText only takes text.
        Toast toast = new Toast(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    // ------------------------------------------------------------------ metrics

    public static float dip2Px(Context context, float dip) {
        // On a density-3 screen 16 dp gives 48.0 px; the float is not rounded here.
        return dip * context.getResources().getDisplayMetrics().density;
    }

    public static int pxToDip(Context context, int px) {
        // Adding 0.5 before the cast rounds non-negative values to the nearest dip: 50 px at
        // density 3 is 16.67, which becomes 17.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The status bar's height from the platform dimension, 0 when unknown. */
    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimension by name, so no compile-time id is needed.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The color with its alpha replaced (0-255). */
    public static int adjustAlpha(int color, int alpha) {
        // The low 24 bits keep the RGB, and the alpha is masked to 8 bits and shifted in, so
        // 0xff112233 with 128 gives 0x80112233.
        return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
    }

    /** The child's top-left relative to the ancestor, or null when it is not inside it. */
    public static int[] getLocationInAncestor(View child, ViewGroup ancestor) {
        int[] out = new int[2];
        // Passes ancestor before child to the four-argument overload, asking for the top-left
        // corner.
        return getLocationInAncestor(ancestor, child, out, false) ? out : null;
    }

    /** Puts the child's position (its centre when asked) relative to the ancestor into out. */
    public static boolean getLocationInAncestor(View ancestor, View child, int[] out, boolean center) {
        if (ancestor == null || child == null || out == null || out.length < 2) {
            return false;
        }
        // With center set, the walk starts from half the child's size, so the result is its
        // midpoint.
        int x = center ? child.getWidth() / 2 : 0;
        int y = center ? child.getHeight() / 2 : 0;
        View v = child;
        // Climbs one parent per step, adding each view's offset in its parent and subtracting the
        // parent's scroll, until the ancestor is reached.
        while (v != ancestor) {
            x += v.getLeft();
            y += v.getTop();
            ViewParent parent = v.getParent();
            // Reaching the root without meeting the ancestor means the child is not inside it.
            if (!(parent instanceof View)) {
                return false;
            }
            v = (View) parent;
            x -= v.getScrollX();
            y -= v.getScrollY();
        }
        // out is written only on success; on false it keeps whatever it held.
        out[0] = x;
        out[1] = y;
        return true;
    }

    // ------------------------------------------------------------------ views

    public static void setViewVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public static void setImageResource(ImageView view, int resId) {
        if (view != null) {
            view.setImageResource(resId);
        }
    }

    /** Sets a background resource keeping the view's padding, which a nine-patch would reset. */
    public static void setViewBackground(View view, int resId) {
        if (view == null) {
            return;
        }
        // The padding is read first because setBackgroundResource can replace it with the
        // drawable's own.
        int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(l, t, r, b);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        // Applies the same padding save and restore as setViewBackground around BackgroundCompat's
        // setter.
        BackgroundCompat.setBackground(view, drawable);
        view.setPadding(l, t, r, b);
    }

    public static void setBackgroundColor(View view, Resources res, int colorRes) {
        if (view != null && res != null) {
            // An unknown colorRes makes getColor throw.
            view.setBackgroundColor(res.getColor(colorRes));
        }
    }

    /** Sets the layout width and height; -3 keeps a dimension as it is. */
    public static void updateLayout(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view that has not yet been given params has none, and the call does nothing.
        if (lp == null) {
            return;
        }
        if (width != KEEP) {
            lp.width = width;
        }
        if (height != KEEP) {
            lp.height = height;
        }
        // Setting the params back is what requests a new layout; editing the fields alone would
        // not.
        view.setLayoutParams(lp);
    }

    /** Sets the layout margins; -3 keeps a margin as it is. */
    public static void updateLayoutMargin(View view, int left, int top, int right, int bottom) {
        // Only margin-capable params can be changed; with other params, or none, nothing happens.
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // With (8, KEEP, 8, KEEP), only the left and right margins change.
        if (left != KEEP) lp.leftMargin = left;
        if (top != KEEP) lp.topMargin = top;
        if (right != KEEP) lp.rightMargin = right;
        if (bottom != KEEP) lp.bottomMargin = bottom;
        view.setLayoutParams(lp);
    }

    public static void setMinHeight(View view, int minHeight) {
        if (view != null) {
            view.setMinimumHeight(minHeight);
        }
    }

    public static void setMaxLines(TextView view, int maxLines) {
        if (view != null) {
            view.setMaxLines(maxLines);
        }
    }

    /** Hides or shows the status bar of the activity's window. */
    public static void setFullscreen(Activity activity, boolean fullscreen) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        if (fullscreen) {
            // Adds or clears only this flag and leaves the window's other flags as they are.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}

/*
 * Reads and writes the window's screenBrightness attribute; a negative value there means no
 * override, so the system setting is read instead.
 */
package com.ss.android.common.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/** Screen brightness of one activity's window, which overrides the system setting while it shows. */
public class BrightnessUtils {
    /** The window's brightness on a 0-1 scale; without an override, the system setting's. */
    public static float getBrightness(Activity activity) {
        float value = activity.getWindow().getAttributes().screenBrightness;
        if (value >= 0) {
            return value;
        }
        try {
            // The system value is 0-255 and is scaled to the same 0-1 range; if it cannot be read,
            // 0.5 is returned.
            return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Exception e) {
            return 0.5f;
        }
    }

    /** Sets the window's brightness from a 0-255 value. */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Clamped to 1-255 before scaling, so the override never reaches 0 or goes above 1: 0
        // becomes 1/255 and 300 becomes 1.0; setAttributes applies the change.
        lp.screenBrightness = Math.max(1, Math.min(255, brightness)) / 255f;
        activity.getWindow().setAttributes(lp);
    }
}

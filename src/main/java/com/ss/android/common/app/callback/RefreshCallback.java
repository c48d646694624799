/*
 * Two callbacks that receive the activity that resumed or paused, letting an implementation pair
 * them to know when a screen is in front.
 */
package com.ss.android.common.app.callback;

import android.app.Activity;

/**
 * Told by the application's activities as they come and go, so that app-wide data can refresh
 * itself while the app is in use.
 */
public interface RefreshCallback {
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}

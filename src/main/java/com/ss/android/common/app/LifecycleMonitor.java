/*
 * Four lifecycle callbacks for one screen; only resume and pause are abstract.
 */
package com.ss.android.common.app;

/**
 * An object registered with a screen (registerLifeCycleMonitor) that follows its lifecycle: the
 * screen forwards its onResume, onPause, onStop and onDestroy. A monitor with nothing to release
 * on stop or destroy need not implement those two.
 */
public interface LifecycleMonitor {
    void onResume();

    void onPause();

    default void onStop() {
    }

    default void onDestroy() {
    }
}

/*
 * FragmentActivity that tracks whether it is in the foreground and whether it has been destroyed.
 * It forwards resume, pause, stop and destroy to the registered LifecycleMonitor objects. Each
 * flag is set after the super call and before the monitors run, so a monitor that checks isActive
 * during its callback already sees the new state. After onDestroy the monitor list is empty.
 */
package com.ss.android.sdk.lifecycle.base;

import android.support.v4.app.FragmentActivity;

import com.ss.android.common.app.LifecycleMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that keeps its own lifecycle state (active between onResume and onPause, destroyed
 * after onDestroy) and passes each step on to the registered monitors.
 */
public class LifecycleActivity extends FragmentActivity {
    private boolean active;
    private boolean destroyed;
    private final List<LifecycleMonitor> monitors = new ArrayList<LifecycleMonitor>();

    public boolean isActive() {
        return active;
    }

    /** Activity.isDestroyed needs API 17; this one works everywhere. */
    public boolean isDestroyedCompat() {
        return destroyed;
    }

    public void registerLifeCycleMonitor(LifecycleMonitor monitor) {
        // Null monitors and monitors that are already registered are ignored, so each monitor gets
        // each callback only once.
        if (monitor != null && !monitors.contains(monitor)) {
            monitors.add(monitor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // The loop iterates over a copy, so a monitor that registers another monitor inside its
        // callback does not cause a ConcurrentModificationException.
        for (LifecycleMonitor monitor : new ArrayList<LifecycleMonitor>(monitors)) {
            monitor.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        for (LifecycleMonitor monitor : new ArrayList<LifecycleMonitor>(monitors)) {
            monitor.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        for (LifecycleMonitor monitor : new ArrayList<LifecycleMonitor>(monitors)) {
            monitor.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        active = false;
        for (LifecycleMonitor monitor : new ArrayList<LifecycleMonitor>(monitors)) {
            monitor.onDestroy();
        }
        // Clearing the list drops the activity's references to its monitors once it is gone. A
        // monitor registered after this point is added but receives nothing from this class.
        monitors.clear();
    }
}

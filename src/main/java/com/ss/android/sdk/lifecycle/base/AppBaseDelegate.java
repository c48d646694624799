package com.ss.android.sdk.lifecycle.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.app.LifecycleMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's fragments (the short-named com.ss.android.common.app.b): its lifecycle state
 * (active between onResume and onPause, destroyed after onDestroy), the registered monitors that
 * follow it, and a toast helper.
 */
public class AppBaseDelegate extends Fragment implements ActiveStateHolder {
    private boolean active;
    private boolean destroyed;
    private final List<LifecycleMonitor> monitors = new ArrayList<LifecycleMonitor>();

    @Override
    public boolean isActive() {
        return active;
    }

    /** False once the view is gone, the fragment is detached, or its activity is finishing. */
    @Override
    public boolean isViewValid() {
        return !destroyed && getView() != null && getActivity() != null && !getActivity().isFinishing();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void registerLifeCycleMonitor(LifecycleMonitor monitor) {
        if (monitor != null && !monitors.contains(monitor)) {
            monitors.add(monitor);
        }
    }

    public void unregisterLifeCycleMonitor(LifecycleMonitor monitor) {
        monitors.remove(monitor);
    }

    protected void showToast(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onViewStateRestored(savedInstanceState);
    }

    /** The support-v4 r7 Fragment has no such step: called at the end of onActivityCreated, once the view exists. */
    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        for (LifecycleMonitor monitor : new ArrayList<LifecycleMonitor>(monitors)) {
            monitor.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        for (LifecycleMonitor monitor : new ArrayList<LifecycleMonitor>(monitors)) {
            monitor.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (LifecycleMonitor monitor : new ArrayList<LifecycleMonitor>(monitors)) {
            monitor.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        for (LifecycleMonitor monitor : new ArrayList<LifecycleMonitor>(monitors)) {
            monitor.onDestroy();
        }
        monitors.clear();
    }
}

/*
 * Lets code that needs a CommonDependency run with no reporting. No state is kept, so one instance
 * can serve any number of callers, and URL filtering leaves every host as given.
 */
package com.ss.android.sdk.lifecycle;

import com.ss.android.common.app.CommonDependency;

/**
 * Every callback does nothing; filterUrl hands the host back unchanged.
 */
public class NoOpAppListener implements CommonDependency {
    @Override
    public void reportImageLoadTime(String networkType, int totalFlow, long wifiFlow) {
    }

    @Override
    public void monitorImageLoad(String domain, long totalFlow, long wifiFlow,
            int retCode, String errMsg, Throwable throwable) {
        // nothing
    }

    @Override
    public String filterUrl(String host) {
        // Returns the argument itself, null included.
        return host;
    }

    @Override
    public void reportImageLoadError(String errMsg, int retCode, int netstate) {
        // nothing
    }

    @Override
    public void onImageLoadSuccess() {
        // nothing
    }

    @Override
    public void onImageLoadFailure() {
        // nothing
    }
}

package com.ss.android.sdk.lifecycle;

import com.ss.android.common.app.e;

/**
 * Every callback does nothing; a(String) hands the host back unchanged.
 */
public class NoOpAppListener implements e {
    @Override
    public void a(String networkType, int totalFlow, long wifiFlow) {
    }

    @Override
    public void a(String domain, long totalFlow, long wifiFlow,
            int retCode, String errMsg, Throwable throwable) {
        // nothing
    }

    @Override
    public String a(String host) {
        return host;
    }

    @Override
    public void a(String errMsg, int retCode, int netstate) {
        // nothing
    }

    @Override
    public void a() {
        // nothing
    }

    @Override
    public void b() {
        // nothing
    }
}

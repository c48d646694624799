/*
 * Lazily creates one LogStore for the process from the application context under a lock. It
 * reports the same header key array as AppLogManager, so both classes describe the header with one
 * list.
 */
package com.ss.android.sdk.applog;

import android.content.Context;

public class AppLogSingleton extends com.ss.android.common.applog.LogStore {
    private static final Object lock = new Object();
    private static com.ss.android.common.applog.LogStore instance;

    private AppLogSingleton(Context context) {
        super(context);
    }

    public static com.ss.android.common.applog.LogStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppLogSingleton(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    protected String[] getHeaderKeys() {
        return AppLogManager.paramKeys;
    }
}

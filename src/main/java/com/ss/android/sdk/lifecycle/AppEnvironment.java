/*
 * Gives SDK code the host's Android Context through a single getter.
 */
package com.ss.android.sdk.lifecycle;

import android.content.Context;

/**
 * What the SDK's data layer needs from its host: the application context.
 */
public interface AppEnvironment {
    Context getContext();
}

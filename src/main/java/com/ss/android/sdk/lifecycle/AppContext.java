/*
 * Adds the app's display name, version string and numeric version code to the Context that
 * AppEnvironment supplies.
 */
package com.ss.android.sdk.lifecycle;

/**
 * The host environment with the app's name and version, as web pages are told them.
 */
public interface AppContext extends AppEnvironment {
    String getAppName();

    String getVersion();

    int getVersionCode();
}

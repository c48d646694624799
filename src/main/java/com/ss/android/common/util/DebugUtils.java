/*
 * A process-wide singleton whose only check defers to Logger.debug(), so it follows the log level.
 */
package com.ss.android.common.util;

public class DebugUtils {
    private static final DebugUtils sInstance = new DebugUtils();

    public static DebugUtils getInstance() {
        return sInstance;
    }

    /** Debug-only work (extra logging of web history and the like) runs when debug logging is on. */
    public boolean isDebugEnabled() {
        return Logger.debug();
    }
}

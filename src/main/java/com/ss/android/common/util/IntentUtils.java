/*
 * Static helpers over the PackageManager for finding, checking and launching components. The
 * lookups return null or false for a missing context or empty package name instead of throwing.
 */
package com.ss.android.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

public class IntentUtils {
    public static Intent getLaunchIntent(Context context, String packageName) {
        if (context == null || StringUtils.isEmpty(packageName)) {
            return null;
        }
        // Null when the package is absent or has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || StringUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 asks only for basic package info; an unknown package shows up as
            // NameNotFoundException and is mapped to false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when some activity can handle the intent. */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        // MATCH_DEFAULT_ONLY counts only activities accepting the DEFAULT category, which
        // startActivity requires for implicit intents.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Opens the dialer with the number filled in. */
    public static void dial(Context context, String phoneNumber) {
        // Unlike the lookups, this makes no null checks; NEW_TASK lets a non-activity context
        // start the dialer.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The authority under which this app declares the given ContentProvider class, or null. */
    public static String getProviderAuthority(Context context, String providerClassName) {
        try {
            ProviderInfo info = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, providerClassName), 0);
            return info != null ? info.authority : null;
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Keeps one process-wide instance bound to the application context, and getInstance creates it
 * lazily from the running application when init has not run. Every lookup goes through
 * getIdentifier, which sends styleable names to reflection and all other types to the resource
 * table. The getResId, getResourceId and getId variants give the same answer.
 */
package com.ss.android.common.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Looks resources up by type and name in the running app's package, so that code can name its
 * resources without a compile-time R class. Styleables (int[] groups and their int indexes) are
 * not in the resource table, so they are read from the generated R$styleable by reflection.
 */
public class ResourceUtils {
    static final String R_CLASS = "com.ss.android.sdk.minusscreen.R";

    private static ResourceUtils sInstance;

    private final Context context;

    private ResourceUtils(Context context) {
        // Holding the application context, when there is one, keeps the static instance from
        // holding on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Called once by the SDK's start; later calls with another context replace the instance. */
    public static synchronized void init(Context context) {
        if (context != null) {
            sInstance = new ResourceUtils(context);
        }
    }

    public static ResourceUtils getInstance() {
        if (sInstance == null) {
            // Before the SDK's start (e.g. a view inflated first) the running application answers.
            try {
                // Reads the running application through the platform's ActivityThread by
                // reflection. Any failure, or a null application, leaves the instance unset and
                // leads to the exception below.
                init((Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null));
            } catch (Exception ignored) {
            }
            if (sInstance == null) {
                throw new IllegalStateException("ResourceUtils.init(Context) has not been called");
            }
        }
        return sInstance;
    }

    /** Returns the id of the resource of the given type and name, or 0 when there is none. */
    public int getIdentifier(String type, String name) {
        if ("styleable".equals(type)) {
            // For styleables this returns only the int index; the attribute array comes from
            // getStyleableInts.
            return getStyleableInt(type, name);
        }
        // The platform lookup returns 0 when no resource of that name and type exists in the app's
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int getResId(String type, String name) {
        return getIdentifier(type, name);
    }

    public int getResourceId(String type, String name) {
        return getIdentifier(type, name);
    }

    public int getId(String type, String name) {
        return getIdentifier(type, name);
    }

    /** The attribute array of a declare-styleable, e.g. ("styleable", "MySwitch"); null if absent. */
    public int[] getStyleableInts(String type, String name) {
        Object value = readStyleable(name);
        return value instanceof int[] ? (int[]) value : null;
    }

    /** The index of an attribute in its styleable array, e.g. ("styleable", "MySwitch_thumb"); 0 if absent. */
    public int getStyleableInt(String type, String name) {
        Object value = readStyleable(name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static Object readStyleable(String name) {
        try {
            // Reads a public static field of the nested styleable class; get(null) works because
            // the field is static.
            Field field = Class.forName(R_CLASS + "$styleable").getField(name);
            return field.get(null);
        } catch (Exception e) {
            Logger.w("ResourceUtils", "no styleable " + name);
            return null;
        }
    }
}

/*
 * Picks one of two implementations once, in the static initializer, by the running SDK level, and
 * the public static methods forward to it, so callers never check versions themselves. On API 16
 * and up the newer View setter and MemoryInfo.totalMem are used; below that the older background
 * setter is used and total memory is reported as 0.
 */
package com.ss.android.common.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.graphics.drawable.Drawable;
import android.view.View;

public class BackgroundCompat {
    /**
     * Chosen once when the class loads, then shared by every call and never reassigned.
     */
    static final BackgroundCompatBase sImpl;

    static {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            sImpl = new BackgroundCompatJellyBean();
        } else {
            sImpl = new BackgroundCompatBase();
        }
    }

    private static class BackgroundCompatBase {
        public void setBackground(View view, Drawable drawable) {
            view.setBackgroundDrawable(drawable);
        }
        
        /**
         * Returns 0 because MemoryInfo.totalMem only exists from API 16, so 0 here means the value
         * is not available.
         */
        public long getTotalMemory(ActivityManager.MemoryInfo memoryInfo) {
        	return 0;
        }
    }

    @TargetApi(16)
    private static class BackgroundCompatJellyBean extends BackgroundCompatBase {

        @Override
        public void setBackground(View view, Drawable drawable) {
            // Any Throwable from the newer setter falls back to the older one, so the drawable is
            // still applied.
            try {
                view.setBackground(drawable);
            } catch (Throwable t) {
                // fallback to old behaviour
                view.setBackgroundDrawable(drawable);
            }
        }
        
        @Override
        public long getTotalMemory(ActivityManager.MemoryInfo memoryInfo) { 
        	return memoryInfo.totalMem; 
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        sImpl.setBackground(view, drawable);
    }
    
    public static long getTotalMemory(ActivityManager.MemoryInfo memoryInfo) { 
    	return sImpl.getTotalMemory(memoryInfo);
    }
}

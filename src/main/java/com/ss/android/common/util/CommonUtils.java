/*
 * Small static helpers with no shared state: null-aware equality, closing without exceptions, and
 * number parsing that returns a caller-supplied default instead of throwing.
 */
package com.ss.android.common.util;

import java.io.Closeable;

public class CommonUtils {
    public static boolean isEqual(Object o1, Object o2) {
        // Two nulls are equal; a null first argument with a non-null second is not; otherwise
        // o1.equals decides, including when o2 is null.
        boolean isEqual = (o1 == null && o2 == null)
           || (o1 != null && o1.equals(o2));

        return isEqual;
    }
    
    /**
     * A null argument is ignored and any exception from close is swallowed, so it can be called
     * from finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Null, empty, non-numeric or out-of-range text gives the default: "42" gives 42, while "4x"
     * or "9223372036854775808" gives defaultValue.
     */
    public static long parseLongOrDefault(String string, long defaultValue) {
        try {
            if (string == null || string.length() == 0) {
                return defaultValue;
            } else {
                long longValue = Long.parseLong(string);
                return longValue;
            }
        } catch (Exception e) {
        }
        
        return defaultValue;
    }
    
    /**
     * Same rules as parseLongOrDefault but for the int range, so "2147483648" gives defaultValue.
     */
    public static int parseIntOrDefault(String string, int defaultValue) {
        try {
            if (string == null || string.length() == 0) {
                return defaultValue;
            } else {
                int intValue = Integer.parseInt(string);
                return intValue;
            }
        } catch (Exception e) {
        }
        
        return defaultValue;
    }
}

/*
 * Small media helpers: Base64-to-UTF-8 text decoding and integer percentages.
 */
package com.ss.android.sdk.minusscreen.control.video;

import android.util.Base64;

import com.ss.android.common.util.StringUtils;

public class MediaUtils {
    public static String decodeBase64(String encoded) {
        String result = "";
        if (!StringUtils.isEmpty(encoded)) {
            byte[] bytes = Base64.decode(encoded, 0);
            try {
                result = new String(bytes, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int percentOf(int value, int total) {
        // Truncates toward zero: 3 of 8 gives 37.5, returned as 37; a total of 0 or less yields 0.
        return total > 0 ? (int) ((1.0d * ((double) value)) / ((double) total) * 100.0d) : 0;
    }
}

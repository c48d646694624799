/*
 * Does nothing without a context or text, or when the clipboard service is unavailable; the label
 * goes into the ClipData as given, which replaces the current primary clip.
 */
package com.ss.android.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
    /** Puts plain text on the system clipboard under the given label. */
    public static void copyText(Context context, String label, CharSequence text) {
        if (context == null || text == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }
}

/*
 * Saves preference edits asynchronously through apply(), ignoring a null editor.
 */
package com.ss.android.common.util;

import android.content.SharedPreferences;

public class SharedPrefsEditorCompat {
    /** Saves the editor's changes without waiting for the disk write. */
    public static void apply(SharedPreferences.Editor editor) {
        if (editor != null) {
            editor.apply();
        }
    }
}

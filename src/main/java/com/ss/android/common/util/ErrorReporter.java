/*
 * Reports go only to the error log, as "tag: detail" with the cause's stack trace.
 */
package com.ss.android.common.util;

public class ErrorReporter {
    /** Records a handled error with what it concerned and a tag for its kind. */
    public static void report(Throwable cause, String detail, String tag) {
        Logger.e("ErrorReporter", tag + ": " + detail, cause);
    }
}

/*
 * AsyncTask itself still allows each task instance to be executed only once, throwing
 * IllegalStateException on a second call.
 */
package com.ss.android.common.util;

import android.os.AsyncTask;

public class AsyncTaskUtils {
    /** Runs the task on the thread pool, so it does not queue behind other serial tasks. */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}

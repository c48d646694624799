/*
 * Thread that runs the given Runnable through Thread.run, after first lowering its own priority
 * when asked to.
 */
package com.ss.android.common.util;

import android.os.Process;

/** A named thread for one background task; a low-priority one runs at background priority. */
public class WorkerThread extends Thread {
    private final boolean lowPriority;

    public WorkerThread(Runnable task, String name, boolean lowPriority) {
        super(task, name);
        this.lowPriority = lowPriority;
    }

    @Override
    public void run() {
        if (lowPriority) {
            // Set here in run, not in the constructor, because setThreadPriority changes the
            // calling thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        super.run();
    }
}

/*
 * start() creates the main-thread Handler and four daemon workers that block on one
 * PriorityBlockingQueue. enqueue() either adds a thread to that queue or, for IMMEDIATE priority,
 * runs it at once on a new thread of its own. Every path ends in dispatch, which skips cancelled
 * threads, posts UI-thread ones to the main looper and runs the rest in place, logging any
 * failure. start() has to run before a UI-thread ApiThread is dispatched, because the handler is
 * created there.
 */
package com.ss.android.common.util;

import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.ApiThread;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * The shared queue that runs ApiThreads: a few worker threads take them in priority order (then
 * in execute order). An IMMEDIATE one gets its own thread at once; cancelled ones are skipped,
 * and those that ask for it run on the main thread.
 */
public class ArticleManager {
    static final int WORKERS = 4;

    /**
     * The order comes from ApiThread's own comparison; threads added before start() wait here
     * until workers exist.
     */
    private final PriorityBlockingQueue<ApiThread> queue = new PriorityBlockingQueue<ApiThread>();
    private Handler mainHandler;

    public synchronized void start() {
        // Makes start idempotent; synchronized so two callers cannot spawn two sets of workers.
        if (mainHandler != null) {
            return;
        }
        mainHandler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < WORKERS; i++) {
            Thread worker = new Thread("ApiThread-worker-" + i) {
                @Override
                public void run() {
                    while (true) {
                        try {
                            dispatch(queue.take());
                        } catch (InterruptedException e) {
                            // Interruption is the only way out of the loop, and nothing in this
                            // class interrupts the workers.
                            return;
                        }
                    }
                }
            };
            // Daemon threads let the process exit even while idle workers block on take().
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void enqueue(final ApiThread thread) {
        if (thread == null) {
            return;
        }
        if (thread.getPriority() == ApiThread.Priority.IMMEDIATE) {
            new Thread(thread.getName()) {
                @Override
                public void run() {
                    dispatch(thread);
                }
            }.start();
        } else {
            queue.add(thread);
        }
    }

    private void dispatch(ApiThread thread) {
        if (thread.isCancelled()) {
            return;
        }
        if (thread.isRunOnUiThread()) {
            mainHandler.post(thread);
            return;
        }
        try {
            thread.run();
        } catch (Throwable t) {
            Logger.e("ArticleManager", "ApiThread " + thread.getName() + " failed", t);
        }
    }
}

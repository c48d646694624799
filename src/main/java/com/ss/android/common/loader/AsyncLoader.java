package com.ss.android.common.loader;

import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads keyed items on worker threads and hands the results back on the main thread.
 * <p>
 * Requests wait in a queue of at most maxQueue entries (the oldest waiting request is dropped when
 * it is full) and at most maxWorkers of them run at once. By default the newest request runs
 * first, which suits lists that scroll; a loader made with fifo = true runs them in order.
 * Requests for a key that is already waiting or running are merged: the work runs once and
 * {@link Callback#onLoaded} is called once for each distinct param that asked for it.
 * <p>
 * Type parameters: K key, T item, E extra argument for the worker, P per-request param handed
 * back with the result, R result.
 */
public class AsyncLoader<K, T, E, P, R> {
    private static final String TAG = "AsyncLoader";

    public interface Callback<K, T, E, P, R> {
        /** Runs on a worker thread. */
        R doInBackground(K key, T item, E extra);

        /** Runs on the main thread, once per param of the request. */
        void onLoaded(K key, T item, E extra, P param, R result);
    }

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    final class Request {
        final K key;
        final T item;
        final E extra;
        final List<P> params = new ArrayList<P>(1);

        Request(K key, T item, E extra) {
            this.key = key;
            this.item = item;
            this.extra = extra;
        }

        void addParam(P param) {
            if (!params.contains(param)) {
                params.add(param);
            }
        }
    }

    private final int maxQueue;
    private final int maxWorkers;
    private final boolean fifo;
    private final Callback<K, T, E, P, R> callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<K, Request> pending = new LinkedHashMap<K, Request>();
    private final HashMap<K, Request> running = new HashMap<K, Request>();
    private int activeWorkers;
    private boolean paused;

    public AsyncLoader(Callback<K, T, E, P, R> callback) {
        this(16, 2, callback);
    }

    public AsyncLoader(int maxQueue, int maxWorkers, Callback<K, T, E, P, R> callback) {
        this(maxQueue, maxWorkers, callback, false);
    }

    public AsyncLoader(int maxQueue, int maxWorkers, Callback<K, T, E, P, R> callback, boolean fifo) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        this.maxQueue = Math.max(1, maxQueue);
        this.maxWorkers = Math.max(1, maxWorkers);
        this.callback = callback;
        this.fifo = fifo;
    }

    /** Queues a request; a null key is ignored. */
    public void loadData(K key, T item, E extra, P param) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            Request request = running.get(key);
            if (request == null) {
                request = pending.remove(key);
                if (request == null) {
                    request = new Request(key, item, extra);
                }
                // (re)inserted last: the newest request
                pending.put(key, request);
                if (pending.size() > maxQueue) {
                    Iterator<K> it = pending.keySet().iterator();
                    it.next();
                    it.remove();
                }
            }
            request.addParam(param);
        }
        schedule();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void loadDataList(List<? extends LoadTask> tasks) {
        if (tasks == null) {
            return;
        }
        for (LoadTask task : tasks) {
            if (task != null) {
                loadData((K) task.key, (T) task.item, (E) task.extra, (P) task.param);
            }
        }
    }

    /**
     * Withdraws the param from the request for key. A waiting request left with no param is
     * dropped; a running one finishes but reports only to its remaining params.
     */
    public synchronized void cancel(K key, P param) {
        if (key == null) {
            return;
        }
        Request request = pending.get(key);
        if (request != null) {
            request.params.remove(param);
            if (request.params.isEmpty()) {
                pending.remove(key);
            }
        }
        request = running.get(key);
        if (request != null) {
            request.params.remove(param);
        }
    }

    /** Drops every waiting request; running ones still report. */
    public synchronized void clearQueue() {
        pending.clear();
    }

    /** Running requests finish, but no waiting one starts until resume. */
    public synchronized void pause() {
        paused = true;
    }

    public void resume() {
        synchronized (this) {
            paused = false;
        }
        schedule();
    }

    /**
     * Drops every waiting request and every result still to come, and holds new requests until
     * resume (as pause does).
     */
    public synchronized void stop() {
        paused = true;
        pending.clear();
        running.clear();
    }

    /** Starts workers while requests wait and fewer than maxWorkers run. */
    private void schedule() {
        while (true) {
            synchronized (this) {
                if (paused || activeWorkers >= maxWorkers || pending.size() <= activeWorkers - running.size()) {
                    return;
                }
                activeWorkers++;
            }
            startWorker();
        }
    }

    private void startWorker() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Request request;
                while ((request = next()) != null) {
                    R result = null;
                    try {
                        result = callback.doInBackground(request.key, request.item, request.extra);
                    } catch (Throwable t) {
                        Logger.w(TAG, "load exception for " + request.key + ": " + t);
                    }
                    deliver(request, result);
                }
            }
        });
    }

    /** Takes the next request to run, or ends this worker (returns null). */
    private synchronized Request next() {
        if (paused || pending.isEmpty()) {
            activeWorkers--;
            return null;
        }
        K key = null;
        for (K k : pending.keySet()) {
            key = k;
            if (fifo) {
                break;
            }
        }
        Request request = pending.remove(key);
        running.put(key, request);
        return request;
    }

    private void deliver(final Request request, final R result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<P> params;
                synchronized (AsyncLoader.this) {
                    if (running.get(request.key) != request) {
                        return; // stopped meanwhile
                    }
                    running.remove(request.key);
                    params = new ArrayList<P>(request.params);
                }
                for (P param : params) {
                    callback.onLoaded(request.key, request.item, request.extra, param, result);
                }
            }
        });
    }
}

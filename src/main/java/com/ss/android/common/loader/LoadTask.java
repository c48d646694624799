package com.ss.android.common.loader;

/**
 * One request for {@link AsyncLoader#loadDataList}: the key, the item to load, an extra argument
 * for the worker, and the per-request param handed back with the result.
 */
public class LoadTask<K, T, E, P> {
    public final K key;
    public final T item;
    public final E extra;
    public final P param;

    public LoadTask(K key, T item, E extra, P param) {
        this.key = key;
        this.item = item;
        this.extra = extra;
        this.param = param;
    }
}

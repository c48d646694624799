/*
 * A HashMap from key to WeakReference, with get, put, remove and isEmpty sharing the instance
 * lock. Entries whose value was collected are pruned lazily: get drops its own key's stale entry
 * and isEmpty sweeps them all.
 */
package com.ss.android.common.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one shared instance per key while something still uses it: values are held weakly, so an
 * object no list refers to any more drops out. Thread-safe.
 */
public class KeyedCache<K, V> {
    private final Map<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();

    public synchronized V get(K key) {
        if (key == null) {
            return null;
        }
        WeakReference<V> ref = map.get(key);
        V value = ref != null ? ref.get() : null;
        // A collected value reads as a miss and its entry is removed, so the map does not fill
        // with dead keys.
        if (ref != null && value == null) {
            map.remove(key);
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        // Null keys or values are ignored; a put on an existing key replaces its reference.
        if (key != null && value != null) {
            map.put(key, new WeakReference<V>(value));
        }
    }

    public synchronized V remove(K key) {
        WeakReference<V> ref = key != null ? map.remove(key) : null;
        // May return null even for a present key if its value was already collected.
        return ref != null ? ref.get() : null;
    }

    public synchronized boolean isEmpty() {
        // Removes every cleared reference first, so only live values keep the cache non-empty.
        for (Iterator<WeakReference<V>> it = map.values().iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        return map.isEmpty();
    }
}

package com.ss.android.common.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most maxSize entries; a put past the limit drops the least recently used entry.
 * Thread-safe.
 */
public class LruCache<K, V> implements Cache<K, V> {
    private final LinkedHashMap<K, V> map;
    private final int maxSize;

    public LruCache() {
        this(16);
    }

    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    public synchronized V get(K key) {
        return key == null ? null : map.get(key);
    }

    public synchronized void put(K key, V value) {
        if (key == null || value == null) {
            return;
        }
        map.put(key, value);
        trimToSize(maxSize);
    }

    /** Drops least recently used entries until at most size remain. */
    public synchronized void trimToSize(int size) {
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (map.size() > Math.max(size, 0) && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public synchronized void clear() {
        map.clear();
    }

}

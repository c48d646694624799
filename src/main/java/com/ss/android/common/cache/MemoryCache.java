package com.ss.android.common.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Unbounded cache holding its values through soft references, so the VM may reclaim them when
 * memory runs low. Cleared entries read as null. Thread-safe.
 */
public class MemoryCache<K, V> implements Cache<K, V> {
    private final HashMap<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

    public synchronized V get(K key) {
        SoftReference<V> ref = key == null ? null : map.get(key);
        V value = ref != null ? ref.get() : null;
        if (ref != null && value == null) {
            map.remove(key);
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, new SoftReference<V>(value));
        }
        // drop entries whose values were already reclaimed
        for (Iterator<Map.Entry<K, SoftReference<V>>> it = map.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().get() == null) {
                it.remove();
            }
        }
    }

}

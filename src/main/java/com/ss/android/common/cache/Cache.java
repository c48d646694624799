package com.ss.android.common.cache;

/**
 * A key-value cache kept in memory. Implementations decide when entries go away.
 */
public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);
}

/*
 * LinkedHashMap calls removeEldestEntry after each insertion and keeps insertion order here, so a
 * put past maxSize evicts the first-inserted key: maxSize 2 with puts a, b, c leaves b and c.
 * Updating an existing key does not change its place.
 */
package com.ss.android.common.util;

import java.util.LinkedHashMap;

/** A LinkedHashMap that drops its oldest entry once it holds more than maxSize. */
public class MaxSizeLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public MaxSizeLinkedHashMap(int initialCapacity, int maxSize) {
        super(initialCapacity);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}

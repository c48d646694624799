package com.ss.android.common.util;

public class MemoryCache<K, V> {
}


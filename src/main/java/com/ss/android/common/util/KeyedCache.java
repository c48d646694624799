package com.ss.android.common.util;

public class KeyedCache<K, V> {
}


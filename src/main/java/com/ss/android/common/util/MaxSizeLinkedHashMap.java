package com.ss.android.common.util;

public class MaxSizeLinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> {
}


package com.ss.android.common.util;

public class ObjectPools {
    public interface Pool<T> {}
    public static class SimplePool<T> implements Pool<T> {}
}


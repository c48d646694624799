package com.ss.android.common.util;

public class ListenerList<E> implements Iterable<E> {
    public java.util.Iterator<E> iterator() { return null; }
}


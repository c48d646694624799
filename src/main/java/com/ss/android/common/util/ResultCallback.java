/*
 * Reports an integer progress value together with a key of the caller's type.
 */
package com.ss.android.common.util;

public interface ResultCallback<T> {
    void postProgress(int progress, T key);
}


/*
 * The volatile flag makes a cancel() on one thread visible to the next isCanceled() on any other,
 * and once set it never clears.
 */
package com.ss.android.common.util;

/**
 * A cancel flag shared between a screen and the loads it starts: the screen cancels it when it
 * goes away, and running downloads stop at their next check.
 */
public class CancelSignal {
    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}

/*
 * add, remove and iteration all work on one list of WeakReferences under the instance lock.
 * snapshot() copies the live listeners into a new list and prunes cleared references as it goes;
 * size, isEmpty and iterator all rely on it.
 */
package com.ss.android.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered set of listeners held weakly: registering does not keep a listener alive, and a
 * collected one drops out. Iteration walks a snapshot, so listeners may add or remove themselves
 * while being notified.
 */
public class ListenerList<E> implements Iterable<E> {
    private final List<WeakReference<E>> items = new ArrayList<WeakReference<E>>();

    public synchronized void add(E e) {
        // Duplicates are found by identity, not equals, so an equal but distinct listener is added
        // again.
        if (e != null && indexOf(e) < 0) {
            items.add(new WeakReference<E>(e));
        }
    }

    public synchronized void remove(E e) {
        int i = indexOf(e);
        if (i >= 0) {
            items.remove(i);
        }
    }

    public synchronized int size() {
        return snapshot().size();
    }

    public synchronized boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public synchronized Iterator<E> iterator() {
        // The iterator runs over a copy, so its remove() does not touch this list, and a listener
        // collected after the copy is still visited.
        return snapshot().iterator();
    }

    private int indexOf(Object e) {
        for (int i = 0; i < items.size(); i++) {
            // Identity comparison; a null argument matches the first cleared reference.
            if (items.get(i).get() == e) {
                return i;
            }
        }
        return -1;
    }

    private List<E> snapshot() {
        List<E> live = new ArrayList<E>(items.size());
        for (Iterator<WeakReference<E>> it = items.iterator(); it.hasNext(); ) {
            E e = it.next().get();
            if (e == null) {
                it.remove();
            } else {
                live.add(e);
            }
        }
        return live;
    }
}

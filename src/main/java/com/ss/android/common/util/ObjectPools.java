/*
 * Holds a fixed-capacity stack of reusable objects. acquire pops the most recently released one.
 * release pushes an object back unless it is null, already pooled or the pool is full.
 */
package com.ss.android.common.util;

public class ObjectPools {
    public interface Pool<T> {
        /** A pooled object, or null when the pool is empty. */
        T acquire();

        /** Returns an object to the pool; false when the pool is full or already holds it. */
        boolean release(T obj);
    }

    public static class SimplePool<T> implements Pool<T> {
        private final Object[] items;
        private int size;

        public SimplePool(int maxSize) {
            if (maxSize <= 0) {
                throw new IllegalArgumentException("maxSize <= 0");
            }
            items = new Object[maxSize];
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            if (size == 0) {
                return null;
            }
            T obj = (T) items[--size];
            // Clears the slot so the pool keeps no reference to an object it has handed out.
            items[size] = null;
            return obj;
        }

        @Override
        public boolean release(T obj) {
            // Compares by identity (==), so an equal but distinct object is still accepted.
            for (int i = 0; i < size; i++) {
                if (items[i] == obj) {
                    return false;
                }
            }
            if (obj == null || size == items.length) {
                return false;
            }
            items[size++] = obj;
            return true;
        }
    }
}

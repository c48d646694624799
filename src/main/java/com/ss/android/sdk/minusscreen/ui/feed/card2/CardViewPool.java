/*
 * Keeps one ObjectPools pool of views per integer type, each created on the first release for that
 * type with the capacity given to the constructor. acquire returns null for a type never released
 * or a pool that is empty.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card2;

import android.util.SparseArray;
import android.view.ViewGroup;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ObjectPools;

public class CardViewPool<T extends ViewGroup> {
    private SparseArray<ObjectPools.Pool<T>> pools = new SparseArray<>();
    private int capacity;

    /**
     * The capacity must be positive; zero or less throws IllegalArgumentException.
     */
    public CardViewPool(int capacity) {
        this.capacity = capacity;
        if (this.capacity <= 0) {
            throw new IllegalArgumentException("The ViewPool capacity must more than 0.");
        }
    }

    public T acquire(int type) {
        ObjectPools.Pool<T> cacheArray = this.pools.get(type);
        T cachedObject = cacheArray == null ? null : (T) cacheArray.acquire();
        if (Logger.debug()) {
            Logger.d("CardViewPools", "CardViewPools.acquire: type = " + type
                    + ", result = " + cachedObject);
        }

        return cachedObject;
    }

    /**
     * Creates the pool for this type on first use and returns whatever the pool's release reports.
     */
    public boolean release(int type, T view) {
        ObjectPools.Pool<T> cacheArray = this.pools.get(type);
        if (cacheArray == null) {
            cacheArray = new ObjectPools.SimplePool<>(this.capacity);
            this.pools.put(type, cacheArray);
        }
        boolean result = cacheArray.release(view);

        if (Logger.debug()) {
            Logger.d("CardViewPools", "CardViewPools.release: type = " + type + ", result = "
                    + result);
        }
        return result;
    }
}

/*
 * Process-wide registry mapping item keys to weak references of SpipeItem objects, created lazily
 * under the class lock.
 */
package com.ss.android.sdk.article.base.account;

import com.ss.android.sdk.article.base.account.model.SpipeItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the live copy of each item by its key, so that screens showing the same item share its
 * counts and flags. Items are held weakly.
 */
public class SpipeItemManager {
    private static SpipeItemManager sInstance;

    private final Map<String, WeakReference<SpipeItem>> items = new HashMap<String, WeakReference<SpipeItem>>();

    public static synchronized SpipeItemManager getInstance() {
        if (sInstance == null) {
            sInstance = new SpipeItemManager();
        }
        return sInstance;
    }

    public synchronized void register(SpipeItem item) {
        if (item != null) {
            // Registering an item whose key is already present replaces the earlier reference;
            // entries whose item was collected stay in the map.
            items.put(item.getItemKey(), new WeakReference<SpipeItem>(item));
        }
    }

}

package com.ss.android.sdk.article.base.account;

import com.ss.android.sdk.article.base.account.model.SpipeItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the live copy of each item by its key; a later copy under the same key replaces it.
 * Items are held weakly.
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
            items.put(item.getItemKey(), new WeakReference<SpipeItem>(item));
        }
    }

}

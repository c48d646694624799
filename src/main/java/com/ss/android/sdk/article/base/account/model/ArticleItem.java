/*
 * Mutable value object naming an article by its server ids, with a cache key derived from them.
 */
package com.ss.android.sdk.article.base.account.model;

/**
 * The ids that name an article on the server: group, item and aggregation type.
 */
public class ArticleItem {
    public long mGroupId;
    public long mItemId;
    public int mAggrType;

    public ArticleItem(long groupId) {
        this(groupId, 0L, 0);
    }

    public ArticleItem(long groupId, long itemId, int aggrType) {
        mGroupId = groupId;
        mItemId = itemId;
        mAggrType = aggrType;
    }

    /** Key under which the item is cached; the item id, or the group id without one. */
    public String getItemKey() {
        // Example: item id 7 gives "7"; item id 0 with group id 42 gives "42".
        return String.valueOf(mItemId > 0 ? mItemId : mGroupId);
    }

    /** Whether lists may hold this item twice. */
    public boolean skipDedup() {
        return false;
    }
}

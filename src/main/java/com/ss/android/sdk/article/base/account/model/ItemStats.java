/*
 * Mutable holder of four social counters, all zero until filled.
 */
package com.ss.android.sdk.article.base.account.model;

/** Social counts of an item as a stats refresh returns them (SpipeItem.applyStatsRefresh). */
public class ItemStats {
    public int diggCount;
    public int buryCount;
    public int likeCount;
    public int commentCount;
}

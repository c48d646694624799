/*
 * A list that reports whether tracking is on, which entries are visible and whether each should be
 * recorded.
 */
package com.ss.android.sdk.article.base.app.impression;

import java.util.List;

/** A list whose visible entries are timed as impressions. */
public interface ImpressionHost {
    boolean isImpressionEnabled();

    List<Impression> getVisibleImpressions();

    boolean shouldRecord(int position, Impression imp);
}

/*
 * Takes impression batches collected from lists and stores them, one batch per list and session
 * time.
 */
package com.ss.android.sdk.article.base.app.action;

import com.ss.android.sdk.article.base.app.impression.ImpressionBatch;

import java.util.List;

/** Stores what the user did with items; here, the impressions of a list. */
public interface IBaseActionHandler {
    void saveImpressions(List<ImpressionBatch> batches);
}

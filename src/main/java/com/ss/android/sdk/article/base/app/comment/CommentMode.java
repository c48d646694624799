/*
 * Layout choice passed to the comment adapter; the comment detail base uses DUAL_SECTION.
 */
package com.ss.android.sdk.article.base.app.comment;

/** How the comment list is split: one list, hot + recent, or friends + hot + recent. */
public enum CommentMode {
    NORMAL, DUAL_SECTION, TRIPLE_SECTION
}

/*
 * Mutable holder shared between a loader, which fills the sections, and an adapter, which renders
 * them. Only groupId and the section objects are fixed; their contents, counts and flags change
 * over time.
 */
package com.ss.android.sdk.article.base.app.comment;

/**
 * The comments held for one item: friends', hot and recent sections, which of them are loading
 * (index 0 friends, 1 hot, 2 recent), the total count (-1 until known) and when they were fetched.
 */
public class CommentData {
    public final long groupId;
    public final CommentState friendSection = new CommentState();
    public final CommentState hotSection = new CommentState();
    public final CommentState recentSection = new CommentState();
    public final boolean[] sectionLoading = new boolean[3];
    public int totalCount = -1;
    /**
     * Milliseconds since the epoch, as BaseCommentDetailActivity sets it after each successful
     * load.
     */
    public long fetchTime;
    public boolean banComment;
    /** The server asked for no comment list on the detail page, only the hint to write one. */
    public boolean hintOnly;

    public CommentData(long groupId) {
        this.groupId = groupId;
    }
}

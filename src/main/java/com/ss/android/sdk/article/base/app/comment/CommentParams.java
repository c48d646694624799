/*
 * Carries one comment-list request and its results. The final fields (item, ids, type, offset,
 * limit, enabled) are fixed in the constructor, while the public mutable fields record load
 * progress and what came back.
 */
package com.ss.android.sdk.article.base.app.comment;

import com.ss.android.sdk.article.base.account.model.SpipeItem;

public class CommentParams
{
    public final long groupId;
    public final long itemId;
    public final SpipeItem item;
    public final int type;
    public final int aggrType;
    public final int offset;
    public final int limit;
    public final boolean enabled;

    /**
     * Mutable state for the caller to fill and read; nothing in this class changes it after
     * construction.
     */
    public CommentState primaryState;
    public CommentState secondaryState;
    public CommentState extraState;
    public int primaryCount;
    public int secondaryCount;
    public boolean loading = false;
    public boolean loaded = false;
    public boolean pending;

    /** What the comments request brought back; the lists stay null when not part of the answer. */
    public CommentState friendState;
    public CommentState hotState;
    public CommentState recentState;
    /**
     * Stays -1 until a response sets it.
     */
    public int totalCount = -1;
    public int fetchedCount;
    public int errorCode;
    public boolean banComment;
    public boolean detailNoComment;
    public boolean goTopicDetail;
    public boolean selectable = true;
    
    public CommentParams(int type, SpipeItem item, int aggrType,
            int offset, int limit, long itemId, boolean enabled) {
        this.type = type;
        this.offset = offset;
        this.limit = limit;
        // The group id is read from item, so a null item throws here.
        this.groupId = item.mGroupId;
        this.item = item;
        this.aggrType = aggrType;
        this.itemId = itemId;
        this.enabled = enabled;
    }
}

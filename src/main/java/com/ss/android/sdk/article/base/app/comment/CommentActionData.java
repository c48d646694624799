/*
 * Result record for one comment action run by CommentActionThread: the request fields are fixed at
 * construction and the response fields are filled in by the thread afterwards.
 */
package com.ss.android.sdk.article.base.app.comment;

import com.ss.android.sdk.article.base.data.CommentItem;

import java.lang.ref.WeakReference;

public class CommentActionData
{
    public final String action;
    public final long commentId;
    /**
     * Weak reference, so keeping this record around does not keep the comment item alive.
     */
    public final WeakReference<CommentItem> itemRef;
    
    public boolean success;
    public String actionExist;
    /**
     * These counts stay -1 when the response lacks them, because the thread reads them with optInt
     * and a default of -1.
     */
    public int diggCount = -1;
    public int buryCount = -1;
    public int userDigg = -1;
    public int userBury = -1;
    public int resultCode;

    CommentActionData(String action, long commentId, WeakReference<CommentItem> itemRef)
    {
        this.action = action;
        this.commentId = commentId;
        this.itemRef = itemRef;
    }
}

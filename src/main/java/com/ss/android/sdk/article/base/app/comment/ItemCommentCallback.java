/*
 * Lets a holder store and look up a CommentData for each SpipeItem.
 */
package com.ss.android.sdk.article.base.app.comment;

import com.ss.android.sdk.article.base.account.model.SpipeItem;

public interface ItemCommentCallback
{
    public void setItemState(SpipeItem spipeItem, CommentData state);
    
    public CommentData getItemState(SpipeItem spipeItem);
}

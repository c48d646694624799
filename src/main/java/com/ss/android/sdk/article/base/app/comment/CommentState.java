/*
 * One list of comments with its count and a hasMore flag.
 */
package com.ss.android.sdk.article.base.app.comment;

import com.ss.android.sdk.article.base.data.CommentItem;

import java.util.ArrayList;
import java.util.List;

public class CommentState
{
    public final List<CommentItem> articles;
    public boolean hasMore;
    public int count;

    public CommentState() {
        this(null);
    }

    /**
     * Copies the source's items into a new list, so adding to the copy leaves the source
     * unchanged; a null source gives an empty list with hasMore true.
     */
    public CommentState(CommentState source) {
        articles = new ArrayList<CommentItem>();
        hasMore = true;

        if (source != null) {
            articles.addAll(source.articles);
            this.count = source.count;
            this.hasMore = source.hasMore;
        }
    }
}

/*
 * Serves only as a home for the Listener interface; the private constructor stops instances from
 * being made.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.view.View;

import com.ss.android.sdk.article.base.data.CommentItem;

/**
 * A comment row of a detail page's comment list; the page listens to its taps.
 */
public final class CommentViewHolder {

    private CommentViewHolder() {
    }

    /** Taps on a comment row: the row itself (with its anchor and position), reply, and the user name. */
    public interface Listener {
        /**
         * A row tap also passes the tapped view and the list position, while the reply and user
         * callbacks get only the comment.
         */
        void onCommentClick(CommentItem comment, View anchorView, int position);

        void onReplyClick(CommentItem comment);

        void onCommentUserClick(CommentItem comment);
    }
}

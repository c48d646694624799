/*
 * Adapts CommentSectionView to the comment detail activity's FooterHelper interface; all behaviour
 * comes from the superclass, and the constructor passes the lite flag and the empty view through
 * unchanged.
 */
package com.ss.android.sdk.minusscreen.ui.detail;

import android.view.View;

import com.ss.android.sdk.article.base.activity.BaseCommentDetailActivity;

/**
 * The comment footer of a comment detail page (EssayDetailActivity): the comment section as
 * CommentSectionView builds and themes it, here in lite mode around the page's sofa header.
 */
public class DetailFooterHelper extends CommentSectionView implements BaseCommentDetailActivity.FooterHelper {

    public DetailFooterHelper(boolean lite, View emptyView) {
        super(lite, emptyView);
    }
}

/*
 * Reuses ArticleDiggBuryHelper's digg and bury handling with the shared SdkAppData instance and
 * adds a visual cue. When the base class reports that a vote view changed, the matching
 * ActionAnimView plays its exit animation.
 */
package com.ss.android.sdk.minusscreen.control;

import android.content.Context;
import android.widget.TextView;

import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.ui.ActionAnimView;

/**
 * Digg and bury buttons of an essay in the feed: ArticleDiggBuryHelper plus the "+1" animation
 * over the button that was pressed.
 */
public class DiggBuryHelper extends ArticleDiggBuryHelper {
    private final ActionAnimView diggAnimView;
    private final ActionAnimView buryAnimView;

    public DiggBuryHelper(Context context, TextView diggView, TextView buryView, ActionAnimView diggAnimView,
                          ActionAnimView buryAnimView, FeedItemActions actions) {
        super(context, SdkAppData.getInstance(), diggView, buryView);
        this.diggAnimView = diggAnimView;
        this.buryAnimView = buryAnimView;
    }

    @Override
    protected void onVoteViewChanged(TextView v, boolean isDigg) {
        // isDigg chooses the view to animate: digg votes animate diggAnimView and bury votes
        // animate buryAnimView.
        ActionAnimView anim = isDigg ? diggAnimView : buryAnimView;
        // Either animation view may be null. In that case the vote still goes through but nothing
        // animates.
        if (anim != null) {
            anim.playExitAnimation();
        }
    }
}

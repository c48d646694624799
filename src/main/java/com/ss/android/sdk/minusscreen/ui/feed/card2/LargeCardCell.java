/*
 * Lets FeedItemViewHolder2 serve as a card by adding CardContract, and passes every constructor
 * argument straight to the parent. getViewType returns 1, unlike the 0 of ArticleCardCell and
 * ImageCardCell, so a caller can tell the two kinds apart. applyNightMode repaints through
 * applyThemeState only when an item is bound and the theme differs, and unbind hands off to
 * release.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card2;

import android.content.Context;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter;
import com.ss.android.sdk.minusscreen.ui.feed.card.FeedItemViewHolder2;

import java.util.concurrent.atomic.AtomicBoolean;

public class LargeCardCell extends FeedItemViewHolder2 implements CardContract {

    public LargeCardCell(Context context, ItemBinder itemBinder, ArticleListAdapter.ArticleActionListener listener,
            ArticleDiggBuryHelper diggBuryHelper, ImageLoader bigImageLoader, ImageLoader mediumImageLoader,
            ImageLoader smallImageLoader, AvatarLoader avatarLoader, int wideMargin,
            RelativeTimeFormatter formatter, int imageWidth,
            int imageHeightMap, int smallImageSize,
            int avatarSize, AtomicBoolean cancelDrawImage,
            FeedSettings feedSettings, final int viewType) {
        super(context, itemBinder, listener, diggBuryHelper, bigImageLoader, mediumImageLoader,
            smallImageLoader,
            avatarLoader, wideMargin, formatter, imageWidth, imageHeightMap, smallImageSize,
            avatarSize, cancelDrawImage, feedSettings, viewType);
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public boolean applyNightMode(boolean nightMode) {
        // The theme is read from the settings when an item is bound; nothing to paint before that.
        if (item == null || this.nightMode == nightMode) {
            // Returning false tells the caller nothing was repainted.
            return false;
        }
        // applyThemeState takes no argument, so the repaint follows the state it reads itself
        // rather than the nightMode passed in.
        applyThemeState();
        return true;
    }

    @Override
    public void unbind() {
        // Releasing the parent's resources is the whole of unbinding for this card.
        release();
    }
}

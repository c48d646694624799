/*
 * Base for feed article cards: the constructor stores the two loaders, the category, the mode and
 * an avatar size read from dimension resources, then records the card id and position in a small
 * JSON object. unbind first lets the base class detach listeners, then releases the avatar and
 * right-side images held by the shared view holder and resets their background levels, so a reused
 * holder starts blank.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.minusscreen.app.AppData;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ArticleCardCell extends BaseCardCell {
    protected int avatarSize;
    /**
     * Holds the ImageLoader passed in as bigImageLoader; unbind cancels and releases the
     * right-side image through it, and ImageCardCell loads that image with it.
     */
    protected ImageLoader avatarLoader;
    /**
     * Holds the AvatarLoader; unbind clears the avatar view through it.
     */
    protected AvatarLoader imageLoader;
    protected long cardId;
    protected AppData appSettings;
    protected JSONObject extraJson = null;
    protected String category;
    protected int mode;
    public static boolean sDebug;

    public ArticleCardCell(Context context, String category, int mode, ImageLoader bigImageLoader,
                           AvatarLoader imageLoader, long cardId, int position, AtomicBoolean cancel) {
        super(context, cancel);
        avatarLoader = bigImageLoader;
        this.imageLoader = imageLoader;
        this.category = category;
        this.mode = mode;
        appSettings = AppData.getInstance();
        // Runs after super, which sets resources; ImageCardCell also uses this size as both the
        // width and the height of the right image.
        avatarSize = resources.getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_user_avatar_size"));
        // Nulled before setCardInfo so the constructor always builds a fresh JSON object.
        extraJson = null;
        setCardInfo(cardId, position);
    }

    public void setCardInfo(long cardId, int position) {
        this.cardId = cardId;
        this.position = position;
        try {
            if (null == extraJson) {
                extraJson = new JSONObject();
            }
            extraJson.put("card_id", cardId);
            // Stored one-based, so position 0 becomes card_position 1. If either put throws,
            // extraJson is dropped to null.
            extraJson.put("card_position", position + 1);
        } catch (Exception e) {
            extraJson = null;
        }
    }

    @Override
    public void unbind() {
        super.unbind();

        if (imageLoader != null && holder.avatarView != null) {
            imageLoader.clearImage(holder.avatarView);
            Drawable background = holder.avatarView.getBackground();
            if (background != null) {
                // Level 0 resets any level-based background state left over from an earlier bind.
                background.setLevel(0);
            }
        }

        if (avatarLoader != null && holder.rightImage != null) {
            avatarLoader.cancelRequest(holder.rightImage);
            avatarLoader.releaseView(holder.rightImage);
            holder.rightImage.setImageDrawable(null);
            holder.rightImage.setTag(null);

            Drawable background = holder.rightImage.getBackground();
            if (background != null) {
                background.setLevel(0);
            }
        }
    }

    public int getViewType() {
        return 0;
    }

    /**
     * Empty hook; ImageCardCell overrides it to load its image.
     */
    public void reloadImage() {
    }
}

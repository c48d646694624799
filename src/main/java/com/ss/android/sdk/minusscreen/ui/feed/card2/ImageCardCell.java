/*
 * Card showing three text rows from a CardModel plus a right-side image. bindCard must follow
 * bindHolder because it uses the holder: it stores the model, shows the right image, marks the
 * image as pending and calls reloadImage, then fills the text and click listener. reloadImage
 * requests the image at most once per bind, and a click opens the model's openUrl.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card2;

import android.content.Context;
import android.view.View;

import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.model.comment.CardModel;

import java.util.concurrent.atomic.AtomicBoolean;

public class ImageCardCell extends ArticleCardCell {

    private CardModel cardModel;

    public ImageCardCell(Context context, String category, int mode, ImageLoader bigImageLoader,
            AvatarLoader imageLoader, long cardId, int position, AtomicBoolean cancel) {
        super(context, category, mode, bigImageLoader, imageLoader, cardId, position, cancel);
    }

    public void bindCard(int position, CardModel baseModel) {
        // A negative position or a null model leaves the previous binding untouched.
        if (position < 0 || baseModel == null) {
            return;
        }
        cardModel = baseModel;
        this.position = position;
        holder.inflateRightImage();
        pendingBind = true;
        reloadImage();
        ToastUtils.setText(holder.contentLine1, this.cardModel.line1);
        ToastUtils.setText(holder.contentLine2, this.cardModel.line2);
        ToastUtils.setText(holder.contentLine3, this.cardModel.line3);
        holder.root.setOnClickListener(clickListener);
    }

    @Override
    public void unbind() {
        super.unbind();
        cardModel = null;
    }

    @Override
    public void reloadImage() {
        // When cancelled, pendingBind stays true, so a later call can still load once the shared
        // flag is cleared; otherwise it is cleared before the request, so repeat calls do nothing.
        if (!pendingBind || cancelled.get()) {
            return;
        }
        super.reloadImage();
        pendingBind = false;
        if (avatarLoader != null && cardModel != null) {
            // The request uses avatarSize for both width and height.
            ImageInfo info = new ImageInfo(cardModel.imageUrl, null, avatarSize,
                    avatarSize);
            avatarLoader.bindImage(holder.rightImage, info, false);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener reads cardModel at click time, so it does nothing once unbind has
            // cleared the model.
            if (cardModel == null) {
                return;
            }

            AppUtil.canStartActivity(context, cardModel.openUrl);
        }
    };

    @Override
    public int getViewType() {
        return 0;
    }
}

/*
 * Abstract feed card base that shows one image, either in a small right-hand slot or in a large
 * image slot, chosen by the subclass's applyDiggTheme value (1 small, 2 large). showImage reads
 * the loading flag passed in. When the flag is false the image loads at once. When it is true, the
 * ImageInfo is parked in the view's tag_image_info tag behind a placeholder background and
 * imageAttached is set, so reloadImage can load it later. applyStyle points the shared ad view
 * fields at the matching layout's holder. release removes listeners, cancels or clears the image
 * and hides the image layouts.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.app.LabelHelper;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FeedImageCard extends BaseItemViewHolder implements ArticleListAdapter.PlayableHolder {

    protected AvatarLoader imageLoader;
    protected AvatarLoader fallbackImageLoader;
    protected ImageLoader largeImageLoader;
    protected int layoutType;
    /**
     * Supplied by the caller and read in showImage; null counts as not loading.
     */
    AtomicBoolean loadingFlag;
    /**
     * True when showImage deferred the image into a tag instead of loading it, and false after a
     * direct load. isImageLoaded and setImageLoaded expose it.
     */
    boolean imageAttached;

    public FeedImageCard(Context context, ItemBinder displayMode, ArticleListAdapter.ArticleActionListener FeedListener
            , ArticleDiggBuryHelper diggBuryHelper, ImageLoader largeImageLoader, AvatarLoader imageLoader,
                         AvatarLoader fallbackImageLoader, int titleLines, RelativeTimeFormatter relativeTimeFormatter,
                         int largeImageMinWidth, int largeImageMinHeight, int rightImageWidth, int rightImageHeight,
                         int layoutType, AtomicBoolean atomicBoolean) {
        // Delegates with multiImageStyle 0.
        this(context, displayMode, FeedListener, diggBuryHelper, largeImageLoader, imageLoader, fallbackImageLoader,
                titleLines, relativeTimeFormatter, largeImageMinWidth, largeImageMinHeight, rightImageWidth,
                rightImageHeight, layoutType, atomicBoolean, 0);
    }

    public FeedImageCard(Context context, ItemBinder displayMode, ArticleListAdapter
            .ArticleActionListener FeedListener
            , ArticleDiggBuryHelper diggBuryHelper,
                         ImageLoader largeImageLoader,
                         AvatarLoader imageLoader, AvatarLoader fallbackImageLoader, int titleLines,
                         RelativeTimeFormatter relativeTimeFormatter, int largeImageMinWidth, int largeImageMinHeight,
                         int rightImageWidth, int rightImageHeight, int layoutType, AtomicBoolean atomicBoolean,
                         int multiImageStyle) {
        super(context, displayMode, FeedListener, diggBuryHelper, titleLines, relativeTimeFormatter,
                largeImageMinWidth, largeImageMinHeight, rightImageWidth, rightImageHeight, multiImageStyle);
        this.layoutType = layoutType;
        this.largeImageLoader = largeImageLoader;
        this.imageLoader = imageLoader;
        this.fallbackImageLoader = fallbackImageLoader;
        this.loadingFlag = atomicBoolean;
    }

    protected abstract void onItemClick(View view);

    @Override
    protected void applyThemeState() {
        super.applyThemeState();
        ToastUtils.setViewVisibility(infoLayout, View.VISIBLE);
    }

    /**
     * Shows either the large image and its info layout or the right-image layout. Both info
     * containers are made visible either way.
     */
    protected void setDisplayMode(boolean largeImageMode) {
        ToastUtils.setViewVisibility(largeImageAdInfoLayout, largeImageMode ? View.VISIBLE : View.GONE);
        ToastUtils.setViewVisibility(largeImageLayout, largeImageMode ? View.VISIBLE : View.GONE);
        ToastUtils.setViewVisibility(rightImageAdLayout, largeImageMode ? View.GONE : View.VISIBLE);
        ToastUtils.setViewVisibility(rightImageAdInfoContainer, View.VISIBLE);
        ToastUtils.setViewVisibility(largeImageAdInfoContainer, View.VISIBLE);
    }

    protected abstract void applyThemeColors();

    protected abstract void applyVideoThemeColors();

    protected abstract String applyNoDiggTheme();

    protected abstract int applyInfoLayoutTheme();

    protected abstract int applyDiggTheme();

    protected void showImage(ImageInfo imageInfo) {
        if (imageInfo == null) {
            return;
        }

        boolean mIsLoading = false;
        // A null flag leaves mIsLoading false, so the image loads at once.
        if (loadingFlag != null) {
            mIsLoading = loadingFlag.get();
        }

        // 1 selects the small right image and 2 the large image; any other value, or a missing
        // view, does nothing.
        switch (applyDiggTheme()) {
            case 1:
                if (rightImageAdImage == null) {
                    break;
                }
                applyThemeColors();
                if (!mIsLoading) {
                    imageAttached = false;
                    showSmallImage(imageInfo);
                } else {
                    // While loading, the image is not fetched. Its info is stored under
                    // tag_image_info and a night-aware placeholder background is shown until
                    // reloadImage runs.
                    imageAttached = true;
                    rightImageAdImage.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"),
                            imageInfo);
                    rightImageAdImage.setBackgroundResource(NightModeManager.resolveColorId(
                            ResourceUtils.getInstance().getResourceId("drawable",
                                    "simple_image_holder_listpage"), nightMode));
                }
                break;
            case 2:
                if (largeImageView == null) {
                    break;
                }
                applyVideoThemeColors();
                if (!mIsLoading) {
                    imageAttached = false;
                    showLargeImage(imageInfo);
                } else {
                    // Same deferral as the small-image branch, applied to the large view.
                    imageAttached = true;
                    //show place hold
                    largeImageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), imageInfo);
                    largeImageView.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "simple_image_holder_listpage"), nightMode));
                }
                break;
            default:
                break;
        }
    }

    protected void showLargeImage(ImageInfo imageInfo) {
        // Missing or invalid info, or a missing view, returns before the tag is touched, so a
        // deferred tag stays in place.
        if  (imageInfo == null || !imageInfo.isValid() || largeImageView == null) {
            return ;
        }
        if (largeImageLoader != null) {
            largeImageLoader.bindImage(largeImageView, imageInfo, false);
            // Clears the parked info once the loader has the image; with a null loader the tag is
            // kept.
            largeImageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
        }
    }

    protected void showSmallImage(ImageInfo imageInfo) {
        if  (imageInfo == null || !imageInfo.isValid() || rightImageAdImage == null) {
            return ;
        }
        // The tag icon is hidden whenever valid small-image info arrives, even if the loader is
        // null.
        ToastUtils.setViewVisibility(rightImageAdTagIcon, View.GONE);
        if (imageLoader != null) {
            imageLoader.loadImage(rightImageAdImage, imageInfo);
            rightImageAdImage.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"),null);
        }
    }

    /**
     * Slot 1 writes the right-image title and hides the main title; slot 2 writes the main title.
     * Other slots and empty text leave the views untouched.
     */
    protected void showText(String text, int contentSlot) {
        if (StringUtils.isEmpty(text)) {
            return;
        }

        TextView target = null;
        switch (contentSlot) {
            case 1:
                target = rightImageAdTitle;
                ToastUtils.setViewVisibility(titleView, View.GONE);
                break;
            case 2:
                target = titleView;
                break;
            default:
                break;
        }

        if (target == null) {
            return;
        }

        ToastUtils.setViewVisibility(target, View.VISIBLE);
        target.setText(text);
        // The title is enabled only while the item's read timestamp is zero or less.
        if (item != null) {
            target.setEnabled(item.readTimestamp <= 0);
        }
    }

    @Override
    protected void bindSource(TextView sourceView) {
        // The subclass supplies the source text. Empty text or a null view hides the view.
        String source = applyNoDiggTheme();

        if (StringUtils.isEmpty(source) || sourceView == null) {
            ToastUtils.setViewVisibility(sourceView, View.GONE);
            return;
        }
        ToastUtils.setViewVisibility(sourceView, View.VISIBLE);
        // Label style 3 is used when there is no item.
        int labelStyle = item == null ? 3 : item.labelStyle;
        LabelHelper.setLabel(context, sourceView, labelStyle, source);
    }

    protected void setRightMargin(View view, int layoutType) {
        if (view == null) {
            return;
        }

        // Requires the view to carry MarginLayoutParams. The margin is changed on the existing
        // params object without calling setLayoutParams.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.rightMargin = resources.getDimensionPixelOffset(
                ResourceUtils.getInstance().getResourceId("dimen", "right_image_ad_info_layout_right_margin"));
        // Layout type 2 replaces the right-image margin with the large-image margin.
        if (layoutType == 2) {
            lp.rightMargin = resources.getDimensionPixelOffset(ResourceUtils.getInstance().getResourceId("dimen", "large_image_ad_info_layout_right_margin"));
        }
    }

    protected void hideView(TextView commentCountView) {
        ToastUtils.setViewVisibility(commentCountView, View.GONE);
    }

    protected void applyRightTitleTheme() {
        ToastUtils.setViewVisibility(commentCountView, View.GONE);
    }

    protected void applyRightInfoTheme() {
        ToastUtils.setViewVisibility(altMarkView, View.GONE);
    }

    protected void applyMultiImageTheme() {
        // Routes root taps to sourceClickListener and pop icon taps to popIconClickListener.
        setClickListenerIfNonNull(rootGroup, sourceClickListener);
        setClickListenerIfNonNull(popIconView, popIconClickListener);
    }

    final View.OnClickListener popIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the adapter position, the tapped view and the subclass's applyInfoLayoutTheme
            // value to the feed listener.
            feedListener.handlePopIconClick(position, v, applyInfoLayoutTheme());
        }
    };
    final View.OnClickListener sourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item is recorded as read before the subclass click handler runs.
            recordRead(context, item);
            onItemClick(v);
        }
    };

    /**
     * Requires item to be non-null, since publishTime is read directly. Multiplying by 1000L keeps
     * the product a long: 1,600,000,000 s becomes 1,600,000,000,000 ms, far past the int range.
     */
    protected void applyAbstractTheme() {
        bindSourceImageOrText(sourceIconView, labelView);
        hideView(sourceView);
        applyRightTitleTheme();
        // publish time is stored in seconds
        bindTextOrHide(timeView, helpers.formatTime(item.publishTime * 1000L));
        setVisibilityByType(popIconView);
        applyRightInfoTheme();
    }

    @Override
    protected void bindImageSize(ImageInfo info, ImageView iv) {
        // Any missing argument or a null fallback loader skips both the base sizing and the load.
        if (info == null || iv == null || fallbackImageLoader == null) {
            return;
        }
        super.bindImageSize(info, iv);
        // Loads through the fallback avatar loader after the base class has handled the view's
        // size.
        fallbackImageLoader.loadImage(iv, info);
    }

    /**
     * Style 1 copies the right-image ad holder's views into the shared ad fields, and style 2
     * copies the large-image holder's. Other values, or a null holder, leave the fields unchanged.
     */
    protected void applyStyle(int digg_style) {
        BaseItemViewHolder.AdViewHolder holder = null;
        switch (digg_style) {
            case 1:
                holder = rightImageAdHolder;
                break;
            case 2:
                holder = largeImageAdHolder;
                break;
            default:
                break;
        }
        if (holder == null) {
            return;
        }
        adActionButtonLayout = holder.actionButtonLayout;
        adActionIconView = holder.actionIcon;
        adActionTextView = holder.actionText;
        adInfoTextView = holder.infoText;
        appAdInfoLayout = holder.appInfoLayout;
        appAdNameView = holder.appNameView;
        appAdDetailView = holder.appDetailView;
        adDownloadLayout = holder.downloadLayout;
        adDownloadSizeView = holder.downloadSizeView;
        adDownloadStatusView = holder.downloadStatusView;
        adDownloadProgressBar = holder.downloadProgressBar;
        lbsAdInfoLayout = holder.lbsInfoLayout;
        lbsAddressView = holder.lbsAddressView;
        lbsCurrentPriceView = holder.lbsCurrentPriceView;
        lbsOriginPriceView = holder.lbsOriginPriceView;
        lbsSoldNumberView = holder.lbsSoldNumberView;
    }

    /**
     * Returns imageAttached, which showImage sets to true when it deferred the load.
     */
    public boolean isImageLoaded() {
        return imageAttached;
    }

    public void setImageLoaded(boolean attached) {
        imageAttached = attached;
    }


    /**
     * Undoes the current slot's image. The small image is cleared through its loader; the large
     * one has its request cancelled and its view released. In both cases the parked tag is
     * cleared.
     */
    protected void applyVideoCoverTheme() {
        switch (applyDiggTheme()) {
            case 1:
                // small icon
                if (imageLoader != null && rightImageAdImage != null) {
                    imageLoader.clearImage(rightImageAdImage);
                    rightImageAdImage.setTag(ResourceUtils.getInstance().getResourceId("id",
                            "tag_image_info"), null);
                }
                break;
            case 2:
                if (largeImageLoader != null && largeImageView != null) {
                    largeImageLoader.cancelRequest(largeImageView);
                    largeImageLoader.releaseView(largeImageView);
                    largeImageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void release() {
        super.release();
        // Removes the root and pop icon listeners set in applyMultiImageTheme, plus any listener
        // on the large image layout.
        setClickListenerIfNonNull(rootGroup, null);
        setClickListenerIfNonNull(popIconView, (View.OnClickListener) null);
        setClickListenerIfNonNull(largeImageLayout, null);
        applyVideoCoverTheme();
        // Restores the default visibilities: the title is shown, and the info layout and the image
        // layouts are hidden.
        ToastUtils.setViewVisibility(titleView, View.VISIBLE);
        ToastUtils.setViewVisibility(infoLayout, View.GONE);
        ToastUtils.setViewVisibility(largeImageLayout, View.GONE);
        ToastUtils.setViewVisibility(largeImageAdInfoLayout, View.GONE);
        ToastUtils.setViewVisibility(rightImageAdLayout, View.GONE);
    }

    /**
     * Loads a deferred image. What getImageTag returns for the active slot's view goes to
     * showSmallImage or showLargeImage, which ignore null or invalid info.
     */
    public void reloadImage() {
        ImageInfo imageInfo = null;
        switch (applyDiggTheme()) {
            case 1:
                imageInfo = getImageTag(rightImageAdImage);
                showSmallImage(imageInfo);
                break;
            case 2:
                imageInfo = getImageTag(largeImageView);
                showLargeImage(imageInfo);
                break;
            default:
                break;
        }
    }

}

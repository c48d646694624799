/*
 * Binds an essay card's text and image into a header view; bindHeader must run first to find the
 * views and install the tap handler, then bindEssay fills them. The image view is sized from the
 * image's aspect ratio at a width computed once from the screen width minus a padding resource,
 * and is cut down to maxImageHeight with a crop mark shown. A tap asks the ImageViewerHost to show
 * the image large, and when that viewer closes onImageClosed rebinds the image if the small view
 * is still empty. release hands the view back to the loader and clears the bound data.
 */
package com.ss.android.sdk.minusscreen.ui.feed.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.app.ImageViewCallback;
import com.ss.android.sdk.minusscreen.app.ImageViewerHost;
import com.ss.android.sdk.minusscreen.control.EssayImageLoader;
import com.ss.android.sdk.minusscreen.control.FeedItemActions;
import com.ss.android.sdk.minusscreen.model.ArticleCard;

/**
 * The essay body at the top of the essay detail page: its text and its image, fitted to the screen
 * width. A tap on the image asks the host to show it large.
 */
public class EssayViewHolder implements ImageViewCallback {

    public View rootView;
    public TextView contentView;
    public View imageLayout;
    public ImageView imageView;
    public View cropMark;

    final Context context;
    final ItemBinder networkMonitor;
    final ImageViewerHost host;
    final FeedItemActions shareHelper;
    final EssayImageLoader imageLoader;
    final EssayImageLoader gifLoader;
    /** Cap on the image height; 0 or less shows the whole image. */
    final int maxImageHeight;
    /**
     * Fixed at construction as the screen width in pixels minus the total padding resource; if
     * that is 0 or less, bindImage never shows an image.
     */
    final int imageWidth;

    /**
     * The last card and image passed in; image is what a tap opens and what onImageClosed compares
     * against.
     */
    ArticleCard essay;
    ImageInfo image;

    public EssayViewHolder(Context context, ItemBinder networkMonitor, ImageViewerHost host,
                           FeedItemActions shareHelper, EssayImageLoader imageLoader, EssayImageLoader gifLoader,
                           int maxImageHeight) {
        this.context = context;
        this.networkMonitor = networkMonitor;
        this.host = host;
        this.shareHelper = shareHelper;
        this.imageLoader = imageLoader;
        this.gifLoader = gifLoader;
        this.maxImageHeight = maxImageHeight;
        Resources res = context.getResources();
        this.imageWidth = res.getDisplayMetrics().widthPixels - res.getDimensionPixelOffset(
                ResourceUtils.getInstance().getResId("dimen", "essay_image_item_total_padding"));
    }

    public void bindHeader(View header) {
        rootView = header;
        contentView = (TextView) header.findViewById(ResourceUtils.getInstance().getResId("id", "content"));
        imageLayout = header.findViewById(ResourceUtils.getInstance().getResId("id", "image_layout"));
        imageView = (ImageView) header.findViewById(ResourceUtils.getInstance().getResId("id", "content_image"));
        cropMark = header.findViewById(ResourceUtils.getInstance().getResId("id", "crop_mark"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any image is bound, or when no host was given, are ignored.
                if (image != null && host != null) {
                    host.showLargeImage(image, EssayViewHolder.this);
                }
            }
        });
    }

    public void bindEssay(ArticleCard essay) {
        this.essay = essay;
        // The card is remembered even when the views are not found yet, but nothing is shown until
        // bindHeader has run.
        if (essay == null || contentView == null) {
            return;
        }
        if (StringUtils.isEmpty(essay.content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(essay.content);
        }
        bindImage(essay.largeImage);
    }

    /** Sizes the image view to the image's aspect ratio at full width, capped by maxImageHeight. */
    void bindImage(ImageInfo info) {
        image = info;
        // A missing image or a zero width would divide by zero below, so the whole image area is
        // hidden instead.
        if (info == null || info.mWidth <= 0 || imageWidth <= 0) {
            imageLayout.setVisibility(View.GONE);
            return;
        }
        // Example: imageWidth 1000 and a 600x900 image give 1000*900/600 = 1500; with
        // maxImageHeight 800 the height becomes 800 and the crop mark shows. The integer division
        // truncates.
        int height = imageWidth * info.mHeight / info.mWidth;
        boolean crop = maxImageHeight > 0 && height > maxImageHeight;
        if (crop) {
            height = maxImageHeight;
        }
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null) {
            params.width = imageWidth;
            params.height = height;
            imageView.setLayoutParams(params);
        }
        // INVISIBLE rather than GONE keeps the mark's space in the layout.
        cropMark.setVisibility(crop ? View.VISIBLE : View.INVISIBLE);
        imageLayout.setVisibility(View.VISIBLE);
        // GIFs use gifLoader when one was given and otherwise the regular loader; GIFs go through
        // displayImage and other images through bindImage, each with its own flag.
        EssayImageLoader loader = info.mIsGif && gifLoader != null ? gifLoader : imageLoader;
        if (info.mIsGif) {
            loader.displayImage(imageView, info, true);
        } else {
            loader.bindImage(imageView, info, false);
        }
    }

    /** The large viewer closed: the image may have been downloaded there, so bind it again. */
    @Override
    public void onImageClosed(ImageInfo closed) {
        // Only the very instance still bound counts, and only when the small view has no drawable,
        // so an image already on screen is not loaded again.
        if (closed != null && closed == image && imageView.getDrawable() == null) {
            bindImage(closed);
        }
    }

    public void release() {
        // Guarded because release can come before bindHeader has set the views.
        if (imageView != null) {
            imageLoader.releaseView(imageView);
            imageView.setImageDrawable(null);
        }
        essay = null;
        image = null;
    }
}

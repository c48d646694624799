/*
 * Binds one image-style essay feed item into looked-up views and drives GIF playback on it.
 * bindViews must run first; bindItem then fills the title, sizes and loads the image, and sets the
 * font size. A GIF item shows its medium image as a cover and plays the large image at once when
 * the binder reports Wi-Fi, or on tap via togglePlayback, which the playing flag steers. A tap on
 * a static item asks the ImageInfoLoader for info, and onImageInfo rebinds the large image only if
 * it still belongs to the bound item. recycle drops item references and releases the view from the
 * loader.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.impression.Impression;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ImageInfoCallback;
import com.ss.android.sdk.minusscreen.app.ImageInfoLoader;
import com.ss.android.sdk.minusscreen.control.FeedItemActions;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 文章item是图片布局时使用的ViewHolder.
 */

public class EssayImageHolder extends Impression implements ImageInfoCallback {

    /**
     * Last night-mode state applied to the views. applyNightMode compares against it, so repeated
     * calls restyle only on a change. Because it starts at false, a first call in day mode changes
     * nothing.
     */
    public boolean nightMode = false;
    public View rootView;
    // title
    public TextView contentText;
    // 图片
    public ImageView contentImage;
    /**
     * Holds the image, play button, progress and crop mark. bindImage shows it only after sizing
     * succeeds, and onImageInfo ignores results while it is hidden.
     */
    public View imageLayout;
    public ImageView playButton;
    public ImageView gifProgress;
    public View cropMark;
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClicked();
        }
    };
    private final View.OnClickListener playToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayback();
        }
    };
    public CellRef itemInfo;
    public ArticleCard itemData;
    /**
     * Image currently bound into contentImage, which is the cover for GIFs. onImageInfo compares
     * against it by identity.
     */
    public ImageInfo currentImage;
    /**
     * Large GIF image to play, or null for static items. onImageInfo does nothing while it is set.
     */
    public ImageInfo gifImage;
    protected final Context context;
    protected final AppData appSettings;
    final ImageInfoLoader clickListener;
    protected final FeedItemActions playController;
    final ImageLoader imageLoader;
    final ImageLoader fallbackLoader;
    /**
     * Target image width in pixels: the screen width minus the total horizontal padding, fixed at
     * construction.
     */
    final int imageWidth;
    /**
     * Height cap for the image; zero or less disables cropping.
     */
    final int maxImageHeight;
    final ItemBinder displayMode;
    protected boolean clickable;
    /**
     * Set to true by startGif and to false only by a stopGif that actually paused a GifDrawable;
     * togglePlayback reads it to pick the action.
     */
    private boolean playing = false;

    /**
     * 构造方法.
     */
    public EssayImageHolder(Context context, ItemBinder binder, ImageInfoLoader callback,
                            FeedItemActions controller, ImageLoader loader, ImageLoader fallback,
                            int maxImageHeight) {
        this.context = context;
        this.appSettings = AppData.getInstance();
        this.clickListener = callback;
        this.playController = controller;
        this.imageLoader = loader;
        this.fallbackLoader = fallback;
        this.displayMode = binder;
        this.clickable = true;
        Resources resources = this.context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: a 1080 px wide screen with 60 px of total padding gives imageWidth 1020.
        this.imageWidth = metrics.widthPixels - resources.getDimensionPixelOffset(ResourceUtils.getInstance()
                .getResourceId("dimen", "essay_image_item_total_padding"));
        this.maxImageHeight = maxImageHeight;
    }

    /**
     * Looks up every view by resource name from itemView. All other methods read these fields, so
     * this must run before them.
     */
    public void bindViews(View itemView) {
        rootView = itemView.findViewById(ResourceUtils.getInstance().getResourceId("id", "root"));
        contentText = itemView.findViewById(ResourceUtils.getInstance().getResourceId("id", "content"));
        imageLayout = (View) itemView.findViewById(ResourceUtils.getInstance().getResourceId("id", "image_layout"));


        contentImage = (ImageView) itemView.findViewById(ResourceUtils.getInstance().getResourceId("id", "content_image"));

        // Starts the image on the progress placeholder drawable until a real image is bound.
        contentImage.setImageResource(ResourceUtils.getInstance().getResourceId("drawable",
        "clip_progress_listpage"));


        playButton = itemView.findViewById(ResourceUtils.getInstance().getResourceId("id", "btn_play"));
        gifProgress = (ImageView) itemView.findViewById(ResourceUtils.getInstance().getResourceId("id", "gif_progress_clip"));
        cropMark = itemView.findViewById(ResourceUtils.getInstance().getResourceId("id", "crop_mark"));
    }

    public void applyNightMode() {
        boolean nightModeToggled = appSettings.isNightMode();
        // Returning early when nothing changed avoids reapplying the filter and backgrounds on
        // every bind.
        if (nightMode == nightModeToggled) {
            return;
        }
        nightMode = nightModeToggled;
        Resources res = context.getResources();
        ColorFilter filter = AppData.getNightColorFilter();
        // The night filter is applied to the image; null removes it for day mode.
        contentImage.setColorFilter(nightModeToggled ? filter : null);

        ToastUtils.setViewBackground(rootView, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("drawable", "newsbg_listpage"), nightModeToggled));
        contentText.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(
               ResourceUtils.getInstance().getResourceId("color", "essay_content"), nightModeToggled)));

        ToastUtils.setViewBackground(cropMark, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("drawable",
                        "crop_mark"), nightModeToggled));

        ToastUtils.setViewBackground(contentImage, NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("drawable",
        "simple_image_holder_listpage"), nightModeToggled));

        // nightMode already holds the new value here, so it matches nightModeToggled.
        playButton.setImageResource((NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("drawable", "btn_play_gif"), nightMode)));
    }

    public void bindItem(ArticleCard item) {
        this.itemData = item;

        // A null item stores null and returns without touching the views, so whatever was shown
        // before stays.
        if (itemData == null) {
            return;
        }

        // Title, image and font size are applied in this order.
        bindTitle();
        bindImage();
        applyTextSize();
    }

    /**
     * 若有数据，标题view显示标题的内容
     */
    private void bindTitle() {
        // Hidden first so an item without content never shows a previous item's title.
        contentText.setVisibility(View.GONE);
        ArticleCard item = this.itemData;
        if (item == null || StringUtils.isEmpty(item.content)) {
            return;
        }
        contentText.setVisibility(View.VISIBLE);
        contentText.setText(item.content);
        // 设置已读灰显
        contentText.setEnabled(item.mReadTimestamp <= 0);
    }

    /*
    在contentImage上填充GIF资源的信息
    ArticleCard 为item的实体
    imageWidth: 动图的布局宽高
     */
    public void bindImage() {
        // Hidden up front so each early return below leaves no image layout visible.
        this.imageLayout.setVisibility(View.GONE);

        ArticleCard item = this.itemData;
        if (item == null || imageWidth <= 0) {
            return;
        }

        // Without a large or medium image there is nothing to show; the current, GIF and playing
        // fields are reset only after this check.
        if (item.largeImage == null && item.middleImage == null) {
            return;
        }

        // Reset before choosing the image so a holder reused from a GIF item carries no old
        // playback state.
        this.currentImage = null;
        this.gifImage = null;
        this.playing = false;

        // The item counts as a GIF only if its large image is flagged as one.
        boolean isGIF = item.largeImage != null && item.largeImage.mIsGif;
        boolean autoPlay = displayMode.isWifi();

        // GIF先显示中图作为封面，静态图显示大图
        ImageInfo image = isGIF ? item.middleImage : item.largeImage;

        // 计算图片宽高
        ViewGroup.LayoutParams params = contentImage.getLayoutParams();
        // A GIF item without a medium image, or a static item without a large one, stops here with
        // the layout hidden.
        if (params == null || image == null) {
            return;
        }
        boolean needCrop = false;
        int width = imageWidth;
        // Scales the height to the target width with integer division, so mWidth must be nonzero.
        // Example: imageWidth 1020 and a 600×900 image give 1530; with maxImageHeight 1200 the
        // height becomes 1200 and the crop mark is shown.
        int height = width * image.mHeight / image.mWidth;
        if (maxImageHeight > 0 && height > maxImageHeight) {
            needCrop = true;
            height = maxImageHeight;
        }

        params.width = width;
        params.height = height;
        contentImage.setLayoutParams(params);

        if (needCrop) {
            cropMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the crop mark's space in the layout.
            cropMark.setVisibility(View.INVISIBLE);
        }
        gifProgress.setVisibility(View.INVISIBLE);
        this.imageLayout.setVisibility(View.VISIBLE);

        if (isGIF) {
            this.playButton.setVisibility(View.VISIBLE);
            this.gifImage = item.largeImage;
            // Tagging the view with this holder lets code that has only the view reach the GIF
            // holder. Static items clear the tag, so a reused view does not point at an earlier
            // holder.
            contentImage.setTag(ResourceUtils.getInstance().getResourceId("id",
                    "tag_image_holder"), this);
        } else {
            this.playButton.setVisibility(View.GONE);
            contentImage.setTag(ResourceUtils.getInstance().getResourceId("id",
                    "tag_image_holder"), null);
        }

        // 载入缩略图，若自动播放且是GIF则继续再播放GIF
        this.currentImage = image;
        // Clearing the drawable first keeps the previous item's image from showing while the new
        // one loads.
        contentImage.setImageDrawable(null);

        this.imageLoader.bindImage(contentImage, image, false);
        // Auto-play starts without a tap, and playing stays false on this path, so a later tap
        // goes through startGif.
        if (autoPlay && isGIF) {
            this.gifProgress.setVisibility(View.VISIBLE);
            Drawable drawable = gifProgress.getDrawable();
            if (drawable != null) {
                // Level 0 resets the progress drawable to its start.
                drawable.setLevel(0);
            }

            // 播放GIF
            this.imageLoader.displayImage(contentImage, this.gifImage, false);
        }

        // 可点击时：GIF切换播放，静态图请求图片信息；不可点击时禁用点击
        if (clickable) {
            contentImage.setClickable(true);
            // The play button gets the same listener, so a tap on either view has the same effect.
            contentImage.setOnClickListener(isGIF ? playToggleListener : itemClickListener);
            playButton.setOnClickListener(isGIF ? playToggleListener : itemClickListener);
        } else {
            // cannot handle view click
            contentImage.setOnClickListener(null);
            contentImage.setClickable(false);
        }
    }

    /**
     * 子类可按字体档位调整.
     */
    protected void onTextSizeChanged(int size) {
    }

    /**
     * Reads the font-size setting, maps it to an sp size from ESSAY_IMAGE_TEXT_SIZES, then passes
     * the same index to the onTextSizeChanged hook.
     */
    private void applyTextSize() {
        int fontSize = appSettings.getFontSize();
        // Out-of-range font sizes fall back to 0, so the index into ESSAY_IMAGE_TEXT_SIZES stays within 0..3.
        if (fontSize < 0 || fontSize > 3) {
            fontSize = 0;
        }
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ApiUrls.ESSAY_IMAGE_TEXT_SIZES[fontSize]);
        onTextSizeChanged(fontSize);
    }

    /**
     * Picks startGif or stopGif from the playing flag. For GIF items both the image and the play
     * button route here.
     */
    private void togglePlayback() {
        if (playing) {
            stopGif();
        } else {
            startGif();
        }
    }

    /**
     * 开始播放.
     */

    /*
    start gif 的过程经历了以下几步：
    1、更换按钮的资源
    2、重置进度条的资源
    3、imageloader 异步显示图片，成功后渲染
     */
    void startGif() {
        // Swapped to the stop icon before the button is hidden at the end of this method.
        this.playButton.setImageResource(ResourceUtils.getInstance().getResourceId("drawable", "btn_stop"));
        playing = true;

        // progress bar
        Drawable drawable = gifProgress.getDrawable();
        if (drawable != null) {
            drawable.setLevel(0);
        }

        // 开始播放
        this.imageLoader.displayImage(contentImage, gifImage, true);
        // Hidden during playback; stopGif makes it visible again with the play icon.
        this.playButton.setVisibility(View.INVISIBLE);
        if (playController != null) {
            // Reports 1 when playback starts; stopGif reports 0.
            playController.reportPlayAction(1);
        }
    }

    /**
     * 停止播放.
     */
    void stopGif() {
        // Any Throwable from pausing or from the report is swallowed, so stopping never propagates
        // an error to the click handler.
        try {
            Drawable drawable = contentImage.getDrawable();
            // Only a GifDrawable can be paused. If the view shows something else, playing stays
            // true and the button stays hidden, but the stop is still reported.
            if (drawable instanceof GifDrawable) {
                GifDrawable gifDrawable = (GifDrawable) drawable;
                gifDrawable.pause();
                playing = false;
                // The play icon follows the current night mode.
                playButton.setImageResource(NightModeManager.resolveColorId(ResourceUtils
                        .getInstance().getResourceId("drawable", "btn_play_gif"), nightMode));
                playButton.setVisibility(View.VISIBLE);
            }

            if (playController != null) {
                playController.reportPlayAction(0);
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Drops the item and image references so a recycled holder keeps no old data, and releases the
     * view from the image loader last.
     */
    public void recycle() {
        itemData = null;
        currentImage = null;
        gifImage = null;
        contentImage.setImageDrawable(null);
        contentImage.setTag(null);
        // Clears the holder tag that bindImage sets for GIF items.
        contentImage.setTag(ResourceUtils.getInstance().getResourceId("id","tag_image_holder"), null);
        // The plain tag cleared above is set again, to the resource id of tag_gif_key boxed as an
        // Integer.
        contentImage.setTag((Integer) ResourceUtils.getInstance().getResourceId("id", "tag_gif_key"));
        imageLoader.releaseView(contentImage);
    }

    /**
     * 点击图片时请求图片信息.
     */
    protected void onItemClicked() {
        // Passes this holder as the callback, so the loaded info comes back through onImageInfo.
        ArticleCard item = this.itemData;
        if (item == null || clickListener == null) {
            return;
        }

        // The lookup prefers largeImage, then smallImage, then middleImage. If all are null,
        // nothing is requested.
        ImageInfo image = item.largeImage != null ? item.largeImage : item.smallImage;

        if (image == null) {
            image = item.middleImage;
        }
        if  (image != null) {
            clickListener.requestImageInfo(image, this);
    }
    }

    @Override
    public void onImageInfo(ImageInfo imageInfo) {
        // Ignores missing info, info not yet downloaded and GIF info; only downloaded static
        // images are bound here.
        if (imageInfo == null || !imageInfo.mDownloaded || imageInfo.mIsGif) {
            return;
        }
        // The identity check against the bound item's large image drops results that arrive after
        // the holder was rebound to another item.
        if (itemData == null || itemData.largeImage != imageInfo) {
            return;
        }

        if (imageLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        // Rebinds only when another image is bound or the view has no drawable. A holder with a
        // GIF set never takes this path.
        if (currentImage != imageInfo || contentImage.getDrawable() == null) {
            if (gifImage != null) {
                return;
            }

            ViewGroup.LayoutParams params = contentImage.getLayoutParams();
            if (params == null) {
                return;
            }

            boolean resized = false;
            boolean needCrop = false;
            int width = imageWidth;
            // Uses the same sizing rule as bindImage, so the crop decision matches; mWidth must be
            // nonzero.
            int height = width * imageInfo.mHeight / imageInfo.mWidth;
            if (this.maxImageHeight > 0 && height > maxImageHeight) {
                needCrop = true;
                height = maxImageHeight;
            }
            if (params.width != width || params.height != height) {
                params.width = width;
                params.height = height;
                resized = true;
            }

            // only re-layout when the size changed
            if (resized) {
                contentImage.setLayoutParams(params);
            }

            if (needCrop) {
                cropMark.setVisibility(View.VISIBLE);
            } else {
                cropMark.setVisibility(View.INVISIBLE);
            }

            // 绑定图片
            imageLoader.bindImage(contentImage, imageInfo, false);
        }
    }

    /**
     * Returns true only for type values 1 and 3.
     */
    public static boolean isGifType(int type) {
        return (1 == type) || (3 == type);
    }

    /** Category type 3 (text essays) lists its items with their comments (list_essay_item). */
    public static boolean isListEssayType(int essayType) {
        return essayType == 3;
    }
}

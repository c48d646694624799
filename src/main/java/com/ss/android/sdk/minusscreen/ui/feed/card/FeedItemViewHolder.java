/*
 * Binds a plain feed entry, taken from item.feedItem, in one of three image modes and undoes that
 * binding on release. applyThemeState calls applyLayoutMode, which picks imageMode from the
 * display flags and the item type and then inflates and sizes the matching image layout.
 * bindModeViews then fills the title, info row, label and subtitle in the views that belong to
 * that mode. In right-image mode a pre-draw listener moves to the full-width info row when the
 * title wraps past two lines. release resets only what the last imageMode touched, and the shared
 * loadingFlag decides whether a new bind calls reloadImage at once.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.app.DimenValues;
import com.ss.android.sdk.minusscreen.app.DisplayUtils;
import com.ss.android.sdk.minusscreen.app.LabelHelper;
import com.ss.android.sdk.minusscreen.model.FeedItemType;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.ArticleActionListener;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.PlayableHolder;

import java.util.concurrent.atomic.AtomicBoolean;

public class FeedItemViewHolder extends BaseItemViewHolder implements PlayableHolder{

  private ImageLoader imageLoader;
  private ImageLoader secondaryImageLoader;
  private AvatarLoader imagePreloader;
  /**
   * Set on each bind; the bind helpers dereference it without checks, so they only run after
   * applyThemeState has found it non-null.
   */
  private FeedItemType feedItem;
  /**
   * Shared with the holder's creator. While it is false each bind calls reloadImage at once; while
   * it is true the tagged image is left for a later reloadImage call.
   */
  private AtomicBoolean loadingFlag;
  /*
    imageMode: 0-不显示图片模式, 1-中图模式（右边一列小图）, 2-大图模式
  */
  private int imageMode;
  /**
   * Set to false after an immediate reload or on release, and to true when a bind happened while
   * loadingFlag was set; readable and writable through isImageLoaded and setImageLoaded.
   */
  private boolean imageLoaded;

  /**
   * 处理标题的行数
   **/
  private ViewTreeObserver.OnPreDrawListener titleLinesPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
    // The listener removes itself first, so it runs once per registration. If the right-column
    // title wraps past two lines, the compact right info row is swapped for the full-width
    // infoLayout, bound the same way, and the title's bottom margin is zeroed. Returning false
    // cancels this draw pass, so the new layout is measured before anything is drawn.
    public boolean onPreDraw() {
      rightTitleView.getViewTreeObserver().removeOnPreDrawListener(this);
      if (rightTitleView.getLineCount() > 2) {
        Logger.i("BaseItemViewHolder", "onPreDraw(); title:" + feedItem.title);
        rightInfoLayout.setVisibility(View.GONE);
        inflateInfoLayout();
        infoLayout.setVisibility(View.VISIBLE);
        // bind pop icon view
        popIconView.setOnClickListener(popIconClickListener);
        bindPopIcon(popIconView);
        // behotTime is multiplied by the long literal 1000L, so the product is computed as a long
        // before it is formatted.
        bindTextOrHide(timeView, helpers.formatTime(item.behotTime * 1000L));
        bindSourceImageOrText(sourceIconView, labelView);
        ToastUtils.setViewVisibility(commentCountView, View.GONE);
        bindSubtitle(sourceView);
        ((ViewGroup.MarginLayoutParams) rightTitleLayout.getLayoutParams()).bottomMargin = 0;
        return false;
      }
      return true;
    }
  };

  public FeedItemViewHolder(Context context, ItemBinder binder,
      ArticleActionListener feedListener, ArticleDiggBuryHelper diggBuryHelper,
      ImageLoader imageLoader, ImageLoader secondaryImageLoader, AvatarLoader imagePreloader,
      int imageMode, RelativeTimeFormatter formatter,
      int textSizeIndex, int intentionImageHeight,
      int statusLineNum, int spinnerHeight, AtomicBoolean loadingFlag) {
    // Same as the full constructor with fontTextWidth set to 0.
    this(context, binder, feedListener, diggBuryHelper, imageLoader, secondaryImageLoader,
        imagePreloader,
        imageMode, formatter, textSizeIndex, intentionImageHeight, statusLineNum,
        spinnerHeight, 0, loadingFlag);
  }

  public FeedItemViewHolder(Context context, ItemBinder binder,
      ArticleActionListener feedListener, ArticleDiggBuryHelper diggBuryHelper,
      ImageLoader imageLoader, ImageLoader secondaryImageLoader, AvatarLoader imagePreloader,
      int imageMode, RelativeTimeFormatter formatter,
      int textSizeIndex, int intentionImageHeight, int statusLineNum,
      int spinnerHeight, int fontTextWidth, AtomicBoolean loadingFlag) {
    super(context, binder, feedListener, diggBuryHelper, imageMode, formatter, textSizeIndex,
        intentionImageHeight, statusLineNum, spinnerHeight, fontTextWidth);
    this.imageLoader = imageLoader;
    this.secondaryImageLoader = secondaryImageLoader;
    this.imagePreloader = imagePreloader;
    this.loadingFlag = loadingFlag;
  }

  @Override
  protected void applyThemeState() {
    // The superclass runs first so that item is current. Without a feedItem the method returns and
    // leaves the views as they were.
    super.applyThemeState();
    feedItem = item.feedItem;
    if (feedItem == null) {
      return;
    }
    rootGroup.setOnClickListener(itemClickListener);
    // Must come before bindModeViews, because it sets imageMode and inflates the layouts that
    // bindModeViews writes into.
    applyLayoutMode();
    bindModeViews();
  }

  private void bindModeViews() {
    // Mode 1 shows the title and info row in the right column beside the image; modes 0 and 2 use
    // the full-width titleView and infoLayout.
    if (imageMode == 1) {
      // inflateRightTitleLayout
      titleView.setVisibility(View.GONE);
      bindTitle(rightTitleView);

      // inflateRightInfoLayout
      inflateRightInfoLayout();
      rightInfoLayout.setVisibility(View.VISIBLE);
      // bind pop icon view
      rightPopIconView.setOnClickListener(popIconClickListener);
      bindPopIcon(rightPopIconView);
      bindSourceImageOrText(rightSourceIconView, rightLabelView);
      ToastUtils.setViewVisibility(rightCommentCountView, View.GONE);
      bindSubtitle(rightSourceView);
      // Removing before adding keeps repeated binds from registering the pre-draw listener twice.
      rightTitleView.getViewTreeObserver().removeOnPreDrawListener(titleLinesPreDrawListener);
      rightTitleView.getViewTreeObserver().addOnPreDrawListener(titleLinesPreDrawListener);
    } else {
      bindTitle(titleView);
      inflateInfoLayout();
      infoLayout.setVisibility(View.VISIBLE);
      // bind pop icon view
      popIconView.setOnClickListener(popIconClickListener);
      bindPopIcon(popIconView);
      bindTextOrHide(timeView, helpers.formatTime(item.behotTime * 1000L));
      bindSourceImageOrText(sourceIconView, labelView);
      ToastUtils.setViewVisibility(rightCommentCountView, View.GONE);
      bindSubtitle(sourceView);
      // Text-only mode tightens the info row's top margin to 5dp; resetModeViews restores it to
      // 6dp on release.
      if (imageMode == 0) {
        ((ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams()).topMargin =
            (int) ToastUtils.dip2Px(context, 5.0F);
      }
    }
  }

  @Override
  protected void bindImageSize(ImageInfo imageInfo, ImageView imageView) {
    // When any argument or imagePreloader is null, even the superclass sizing is skipped.
    if (imageInfo == null || imageView == null || imagePreloader == null) {
      return;
    }
    super.bindImageSize(imageInfo, imageView);
    imagePreloader.loadImage(imageView, imageInfo);
  }

  @Override
  protected void bindSource(TextView textView) {
    // Shows feedItem.label styled by item.labelStyle through LabelHelper, or hides the view when
    // there is no label.
    if (feedItem != null && !StringUtils.isEmpty(feedItem.label)) {
      ToastUtils.setViewVisibility(textView, View.VISIBLE);
      LabelHelper
          .setLabel(context, textView, item.labelStyle, feedItem.label);
    } else {
      ToastUtils.setViewVisibility(textView, View.GONE);
    }
  }


  @Override
  public void release() {
    // Clears the click listener and the loaded flag, then resets the mode views and cancels image
    // loading. imageMode still holds the last bind's value here, because only applyLayoutMode
    // resets it.
    super.release();
    rootGroup.setOnClickListener(null);
    imageLoaded = false;
    resetModeViews();
    releaseImageBinding();
  }

  private void resetModeViews() {
    if (imageMode == 0) {
      infoLayout.setVisibility(View.GONE);
      popIconView.setOnClickListener(null);
      ((ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams()).topMargin =
          (int) ToastUtils.dip2Px(context, 6.0F);
    } else if (imageMode == 1) {
      titleView.setVisibility(View.VISIBLE);
      rightTitleLayout.setVisibility(View.GONE);
      rightInfoLayout.setVisibility(View.GONE);
      rightTitleView.getViewTreeObserver().removeOnPreDrawListener(titleLinesPreDrawListener);
      rightPopIconView.setOnClickListener(null);
      //判断有无重新inflate过布局
      if (rightTitleView.getLineCount() > 2 && infoLayout != null) {
        infoLayout.setVisibility(View.GONE);
        ((ViewGroup.MarginLayoutParams) rightTitleLayout.getLayoutParams()).bottomMargin =
            context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "feed_item_vertical_margin"));
        popIconView.setOnClickListener(null);
      }
    } else if (imageMode == 2) {
      largeImageLayout.setVisibility(View.GONE);
      infoLayout.setVisibility(View.GONE);
      popIconView.setOnClickListener(null);
    }
  }

  // 释放image
  private void releaseImageBinding() {
    // Cancels any pending request, releases the view and clears its tag_image_info tag, so a later
    // reloadImage cannot bind this item's image into the recycled view.
    if (imageMode == 1) {
      if (imageLoader != null && rightPicView != null) {
        imageLoader.cancelRequest(rightPicView);
        imageLoader.releaseView(rightPicView);
        rightPicView.setTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_info"), null);
      }
    } else if (imageMode == 2) {
      if (secondaryImageLoader != null) {
        secondaryImageLoader.cancelRequest(largeImageView);
        secondaryImageLoader.releaseView(largeImageView);
        largeImageView.setTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_info"), null);
      }
    }
  }

  public boolean isImageLoaded() {
    return imageLoaded;
  }

  public void setImageLoaded(boolean loaded) {
    imageLoaded = loaded;
  }

  /**
   * Reads the ImageInfo stored in the view's tag_image_info tag, binds it, then clears the tag, so
   * a second call does nothing until a new bind sets the tag again. In mode 0 it does nothing.
   */
  public void reloadImage() {
    if (imageMode == 1) {
      if (imageLoader != null) {
        ImageInfo imageInfo = getImageTag(rightPicView);
        if (imageInfo != null) {
          imageLoader.bindImage(rightPicView, imageInfo, false);
          rightPicView.setTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_info"), null);
        }
      }
    } else if (imageMode == 2) {
      ImageInfo imageInfo = getImageTag(largeImageView);
      if (imageInfo != null && secondaryImageLoader != null) {
        secondaryImageLoader.bindImage(largeImageView, imageInfo, false);
        largeImageView.setTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_info"), null);
      }
    }
  }

  /**
   * Starts from mode 0 on every bind. computeDisplayFlags fills flags[0] (multi-image) and
   * flags[1] (image). Mode 1 needs the image flag, TYPE_IMAGE and an image URL; mode 2 needs the
   * multi-image flag, TYPE_VIDEO and usable dimensions.
   */
  private void applyLayoutMode() {
    imageMode = 0;

    boolean[] flags = new boolean[2];
    settings.computeDisplayFlags(styleHelper, flags);
    boolean showMultiImage = flags[0];
    boolean showImage = flags[1];
    boolean required = showImage && feedItem.type == FeedItemType.TYPE_IMAGE;
    if (required && !StringUtils.isEmpty(feedItem.imageUrl)) {
      imageMode = 1;
      inflateRightTitleLayout();
      rightTitleLayout.setVisibility(View.VISIBLE);
      ViewGroup.LayoutParams imgLayoutParams = rightPicView.getLayoutParams();
      // Large screens use the fixed DimenValues size, and other screens use itemImageWidthLarge
      // and itemImageHeightLarge.
      if (DisplayUtils.isLargeScreen(context)) {
        imgLayoutParams.width = DimenValues.itemImageWidth;
        imgLayoutParams.height = DimenValues.itemImageHeight;
      } else {
        imgLayoutParams.width = itemImageWidthLarge;
        imgLayoutParams.height = itemImageHeightLarge;
      }
      rightPicView.setLayoutParams(imgLayoutParams);
      ImageInfo rightImageInfo = new ImageInfo(feedItem.imageUrl, null);
      bindImage(rightPicView, rightImageInfo);
      // When loadingFlag is clear the image is bound now and imageLoaded is set to false;
      // otherwise imageLoaded becomes true and the image stays tagged for a later reloadImage.
      if (!loadingFlag.get()) {
        reloadImage();
        imageLoaded = false;
      } else {
        imageLoaded = true;
      }
    } else if (showMultiImage && feedItem.type == FeedItemType.TYPE_VIDEO) {
      // 大图模式
      boolean validSize =
          itemImageHeightSmall > 0 && !StringUtils.isEmpty(feedItem.imageUrl) &&
              feedItem.imageWidth > 0 && feedItem.imageHeight > 0;
      int height = 0;
      if (validSize) {
        // The height keeps the source ratio against itemImageHeightSmall, e.g. 300 and a 640x360
        // image give 300*360/640 = 168, capped at 3000.
        int imageLayoutHeight = itemImageHeightSmall * feedItem.imageHeight / feedItem.imageWidth;
        if (imageLayoutHeight > 3000) {
          imageLayoutHeight = 3000;
        }
        height = imageLayoutHeight;
      }

      // Even with valid dimensions, an itemImageHeightSmall below 40 leaves the item in mode 0
      // with no image.
      validSize = validSize && itemImageHeightSmall >= 40;

      if (validSize) {
        imageMode = 2;
        inflateLargeImageLayout();
        largeImageLayout.setVisibility(View.VISIBLE);
        ToastUtils.updateLayout(largeImageView, ToastUtils.KEEP, height);
        ImageInfo largeImageInfo = new ImageInfo(feedItem.imageUrl, null);
        // A progress drawable is shown as a placeholder, and the ImageInfo is stored in
        // tag_image_info so that reloadImage can bind the real image later.
        largeImageView.setImageResource(
            NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "clip_progress_listpage"), settings.isNightMode()));
        largeImageView.setTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_info"), largeImageInfo);
        Drawable d = largeImageView.getBackground();
        if (d != null) {
          // Resets the background drawable's level to 0 for the new bind.
          d.setLevel(0);
        }
        if (!loadingFlag.get()) {
          reloadImage();
          imageLoaded = false;
        } else {
          imageLoaded = true;
        }
      }
    }
  }

  private void bindTitle(TextView titleView) {
    titleView.setText(feedItem.title);

    // The title is enabled only while readTimestamp is 0 or negative, so items with a read time
    // render in the disabled text state.
    titleView.setEnabled(item.readTimestamp <= 0L);
  }

  private void bindSubtitle(TextView textView) {
    // The subtitle is shown only when the cell's flag bit 8 is set and the text is non-blank; it
    // is shown trimmed.
    if (!item.hasCellFlagBit8()) {
      ToastUtils.setViewVisibility(textView, View.GONE);
      return;
    }
    String s = feedItem.subtitle;
    if (!StringUtils.isEmpty(s) && !StringUtils.isEmpty(s.trim())) {
      ToastUtils.setViewVisibility(textView, View.VISIBLE);
      textView.setText(s.trim());
    } else {
      ToastUtils.setViewVisibility(textView, View.GONE);
    }
  }

  final View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // position is read at click time, so the listener follows the holder's current position
      // after recycling.
      feedListener.handleItemClick(position, view);
    }
  };

  final View.OnClickListener popIconClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Passes the fixed value 9 to the listener along with the position and the clicked view.
      feedListener.handlePopIconClick(position, view, 9);
    }
  };
}

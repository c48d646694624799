/*
 * Binds an app-download ad card, taken from item.appAd, onto the image-card views that
 * FeedImageCard provides. applyThemeState picks a right-image or large-image layout from cardType,
 * fills the image, name, description and size/download text, and sets which ad sub-layouts are
 * visible. The overridden size hooks scale the image views to the ad image's height/width ratio. A
 * click on the whole item reports click type 1 and a click on the action button reports type 2,
 * both through the ad model's onClick.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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
import com.ss.android.sdk.minusscreen.app.DimenValues;
import com.ss.android.sdk.minusscreen.model.AppDownloadCard;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.ArticleActionListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdViewHolder extends FeedImageCard {

  /**
   * Refreshed at the start of every applyThemeState from item.appAd; every other method here
   * treats null as nothing bound and returns or hides its view.
   */
  public AppDownloadCard itemData;

  public AdViewHolder(Context context, ItemBinder viewBinder, ArticleActionListener listener,
      ArticleDiggBuryHelper diggBuryHelper, ImageLoader imageLoader,
      AvatarLoader imagePreloader, AvatarLoader secondaryImageLoader, int imageMode,
      RelativeTimeFormatter relativeTimeFormatter,
      int textSizeIndex, int titleMaxLines, int statusLineNum, int spinnerHeight,
      int fontTextWidth, AtomicBoolean loadingFlag) {
    super(context, viewBinder, listener, diggBuryHelper, imageLoader, imagePreloader,
        secondaryImageLoader, imageMode, relativeTimeFormatter,
        textSizeIndex, titleMaxLines, statusLineNum, spinnerHeight, fontTextWidth, loadingFlag);
  }

  @Override
  protected void applyThemeState() {
    // make sure itemData not be null
    if (item == null) {
      return;
    }
    // If the item carries no ad, the method returns before touching any view, so the views keep
    // whatever the previous bind left in them.
    itemData = item.appAd;
    if (itemData == null) {
      return;
    }
    super.applyThemeState();

    // cardType 1 gives the right-image layout in the non-large display mode and 2 the large-image
    // layout; any other value inflates neither, but every shared step below still runs.
    switch (itemData.cardType) {
      case 1:
        inflateRightImageAdLayout();
        setDisplayMode(false);
        break;
      case 2:
        inflateLargeImageAdLayout();
        setDisplayMode(true);
        break;
    }
    showImage(itemData.image);
    inflateAppAdLayout(true, itemData.cardType);
    inflateInfoLayout();
    inflateAdActionButton(itemData.cardType);
    applyStyle(itemData.cardType);
    showText(itemData.description, itemData.cardType);


    // The applyMultiImageTheme override further down also attaches clickListener to
    // adActionButtonLayout, which is how action-button clicks get click type 2.
    applyAbstractTheme();
    applyMultiImageTheme();

    bindTitle();
    hideExtra();
    setRightMargin(appAdInfoLayout, itemData.cardType);
    // Of the three ad info layouts only appAdInfoLayout stays visible for this card; the location
    // and plain-text variants are hidden.
    ToastUtils.setViewVisibility(lbsAdInfoLayout, View.GONE);
    ToastUtils.setViewVisibility(adInfoTextView, View.GONE);
    ToastUtils.setViewVisibility(appAdInfoLayout, View.VISIBLE);

    ToastUtils.setViewVisibility(adActionButtonLayout, View.VISIBLE);
    bindSourceText();
    ToastUtils.setViewVisibility(adDownloadLayout, View.GONE);
    // The drawable id is looked up by name and then mapped to its day or night variant for the
    // current nightMode.
    ToastUtils.setViewBackground(adActionButtonLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "appadv18_action_bg"),
        nightMode));
  }

  @Override
  protected void applyThemeColors() {
    // Only the right-image container is resized: its width becomes DimenValues.adImageWidth and
    // its height keeps the image ratio, e.g. width 200 and a 600x400 image give 200*400/600 = 133
    // with integer division.
    if (rightImageAdImageLayout != null && itemData != null && itemData.image != null && itemData.image.isValid()) {
      ViewGroup.LayoutParams lp = rightImageAdImageLayout.getLayoutParams();
      lp.width = DimenValues.adImageWidth;
      lp.height = DimenValues.adImageWidth * itemData.image.mHeight / itemData.image.mWidth;
    }
  }

  @Override
  protected void applyVideoThemeColors() {
    if (largeImageView != null && itemData != null && itemData.image != null && itemData.image.isValid()) {
      // layoutType acts as the width in the ratio, e.g. layoutType 720 and a 1280x720 image give
      // 720*720/1280 = 405 as the height passed to setViewSize.
      int height = layoutType * itemData.image.mHeight / itemData.image.mWidth;
      setViewSize(largeImageView, 0, height);
    }
  }

  /**
   * Builds "size, two spaces, download count", e.g. "12MB" and "10000" give "12MB  10000". Either
   * part may be missing, and the view is hidden when both are empty or nothing is bound.
   */
  private void bindSourceText() {
    if (itemData == null || appAdDetailView == null) {
      ToastUtils.setViewVisibility(appAdDetailView, View.GONE);
      return;
    }
    if (StringUtils.isEmpty(itemData.downloadCount)
        && StringUtils.isEmpty(itemData.appSize)) {
      ToastUtils.setViewVisibility(appAdDetailView, View.GONE);
      return;
    }
    ToastUtils.setViewVisibility(appAdDetailView, View.VISIBLE);
    String output = "";
    if (!StringUtils.isEmpty(itemData.appSize)) {
      output = itemData.appSize + "  ";
    }
    if (!StringUtils.isEmpty(itemData.downloadCount)) {
      output += itemData.downloadCount;
    }
    appAdDetailView.setText(output);
  }

  @Override
  protected int applyDiggTheme() {
    // Returns the ad's card type, or 0 when no ad is bound.
    return itemData != null ? itemData.cardType : 0;
  }

  @Override
  protected String applyNoDiggTheme() {
    // Returns the ad's label3, or null when no ad is bound.
    return itemData == null ? null : itemData.label3;
  }

  @Override
  protected int applyInfoLayoutTheme() {
    // Always returns 10, whatever the card type.
    return 10;
  }

  private void hideExtra() {
    ToastUtils.setViewVisibility(adActionIconView, View.GONE);
  }

  private void bindTitle() {
    if (itemData != null && appAdNameView != null && !StringUtils.isEmpty(itemData.appName)) {
      appAdNameView.setText(itemData.appName);
    }
  }

  @Override
  public void onItemClick(View v) {
    reportClick(1);
  }

  final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      reportClick(2);
    }
  };

  /**
   * Forwards the click type with the context, true and 1 to the ad model; nothing happens when no
   * ad is bound.
   */
  private void reportClick(int clickType) {
    if (itemData == null) {
      return;
    }
    itemData.onClick(context, true, clickType, 1);
  }

  /**
   * Shows source, falling back to appName when source is empty. For example, an empty source with
   * appName "Foo" shows "Foo", and the view is hidden if both are empty.
   */
  @Override
  protected void hideView(TextView view) {
    if (itemData == null || view == null) {
      ToastUtils.setViewVisibility(view, View.GONE);
      return;
    }
    String label =
        StringUtils.isEmpty(itemData.source) ? itemData.appName : itemData.source;
    if (!StringUtils.isEmpty(label)) {
      view.setText(label);
      ToastUtils.setViewVisibility(view, View.VISIBLE);
    } else {
      ToastUtils.setViewVisibility(view, View.GONE);
    }

  }

  @Override
  protected void applyMultiImageTheme() {
    super.applyMultiImageTheme();
    setClickListenerIfNonNull(adActionButtonLayout, clickListener);
  }

  @Override
  protected void applyAdActionTheme() {
    if (adActionButtonLayout == null) {
      return;
    }
    // Sets the begin-state background drawable and text colour list, each resolved for the current
    // nightMode.
    ToastUtils.setViewBackground(adActionButtonLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "ad_action_btn_begin_bg"),
        nightMode));
    adActionTextView.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "ad_action_btn_begin_text_color"),
        nightMode)));
  }
}

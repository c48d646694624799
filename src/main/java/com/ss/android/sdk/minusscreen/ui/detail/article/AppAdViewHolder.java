/*
 * Shows one app-download ad card and keeps its look in step with the app's day/night mode. The
 * caller runs bindView once to find the child views and attach click handlers, then runs bindData
 * for each card. bindData stores the model and re-themes only if the night flag has changed. It
 * then sizes and loads the icon and calls refreshViews, which resets the action area and chooses
 * between a download count, a star rating or the hot label. Both click handlers read adModel when
 * clicked, so they always act on the card bound most recently.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.AppDownloadCard;
import com.ss.android.sdk.minusscreen.model.BaseAdCard;
import com.ss.android.sdk.minusscreen.ui.view.DrawableCenterTextView;

public class AppAdViewHolder {
    protected Context context;
    public LinearLayout adLayout;
    public ImageView iconView;
    public TextView nameView;
    public TextView appLabelView;
    public RatingBar ratingBar;
    public TextView hotView;
    public DrawableCenterTextView actionButton;
    public ProgressBar progressBar;
    public View downloadSuccessView;
    public TextView downloadSuccessSize;
    public View downloadTextView;
    public TextView downloadSizeView;
    /**
     * The night mode last applied by applyTheme, compared against AppData by checkNightMode.
     */
    public boolean nightMode = false;
    /**
     * Set by bindData and read by the click listeners and refreshViews; until a card is bound the
     * listeners do nothing.
     */
    public AppDownloadCard adModel;
    protected final Resources resources;
    protected SpipeData accountManager;
    protected final ItemBinder imageLoader;
    /**
     * Width the icon is scaled to, 62% of the screen width; calculateImageHeight keeps the image's
     * aspect ratio against it.
     */
    private int maxImageWidth;
    public View root;
    ColorFilter nightFilter;
    private ImageLoader bitmapLoader;
    protected AppData appConfig;

    public AppAdViewHolder(Context context, ItemBinder imageLoader2, ImageLoader bitmapLoader2) {
        this.context = context;
        this.imageLoader = imageLoader2;
        this.accountManager = SpipeData.getInstance();
        this.appConfig = AppData.getInstance();
        this.resources = this.context.getResources();
        this.nightFilter = AppData.getNightColorFilter();
        this.bitmapLoader = bitmapLoader2;
        // For example, a 1080 px wide screen gives (int) 669.6 = 669.
        this.maxImageWidth = (int) (((double) this.resources.getDisplayMetrics().widthPixels) * 0.62d);
    }

    /**
     * findViews must run first, because bindClickListeners attaches listeners to root and
     * actionButton, which findViews assigns.
     */
    public void bindView(View contentView) {
        findViews(contentView);
        bindClickListeners();
    }

    protected void findViews(View contentView) {
        this.root = contentView;
        this.adLayout = (LinearLayout) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "appad_layout"));
        this.iconView = (ImageView) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "appicon"));
        this.nameView = (TextView) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "appname"));
        this.appLabelView = (TextView) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "appicon_lable_info"));
        this.ratingBar = (RatingBar) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "star"));
        this.hotView = (TextView) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "hot"));
        this.actionButton = (DrawableCenterTextView) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ad_action_btn"));
        this.progressBar = (ProgressBar) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "download_progress"));
        this.downloadSuccessView = contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "download_success"));
        this.downloadSuccessSize = (TextView) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "download_success_size"));
        this.downloadTextView = contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "download_text"));
        this.downloadSizeView = (TextView) contentView.findViewById(ResourceUtils.getInstance().getIdentifier("id", "download_size"));
    }

    /**
     * Themes are only reapplied when the mode changes. The field starts false, so a holder first
     * bound in day mode keeps the layout's own colors.
     */
    private void checkNightMode() {
        if (this.nightMode != this.appConfig.isNightMode()) {
            this.nightMode = this.appConfig.isNightMode();
            applyTheme();
        }
    }

    /**
     * Views are looked up by name through ResourceUtils, and NightModeManager.resolveColorId picks
     * the day or night variant of each resource id.
     */
    public void applyTheme() {
        boolean nightMode = this.nightMode;
        ToastUtils.setViewBackground(this.root, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "newsbg_listpage"), nightMode));
        ToastUtils.setViewBackground(this.adLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "feed_hint_normal"), nightMode));
        // The rating bar's progress drawable is treated as a layer list of at least three layers.
        // Layer 0 gets the star background tint, and layers 1 and 2 get the progress tint.
        LayerDrawable ld = (LayerDrawable) this.ratingBar.getProgressDrawable();
        if (nightMode) {
            ld.getDrawable(0).setColorFilter(this.resources.getColor(ResourceUtils.getInstance().getIdentifier("color", "appad_v18_star_background_night_filter")), PorterDuff.Mode.SRC_IN);
            ld.getDrawable(1).setColorFilter(this.resources.getColor(ResourceUtils.getInstance().getIdentifier("color", "appad_v18_star_progress_night_filter")), PorterDuff.Mode.SRC_IN);
            ld.getDrawable(2).setColorFilter(this.resources.getColor(ResourceUtils.getInstance().getIdentifier("color", "appad_v18_star_progress_night_filter")), PorterDuff.Mode.SRC_IN);
        } else {
            // Day mode drops the tint so the stars use the drawable's own colors.
            ld.getDrawable(0).clearColorFilter();
            ld.getDrawable(1).clearColorFilter();
            ld.getDrawable(2).clearColorFilter();
        }
        this.hotView.setTextColor(this.resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "appad_v18_hot_text"), nightMode)));
        this.hotView.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "hoticon_textpage_ad"), nightMode), 0, 0, 0);
        this.downloadSizeView.setTextColor(this.resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "appad_v18_download_text"), this.nightMode)));
        this.downloadSuccessSize.setTextColor(this.resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "appad_v18_download_text"), this.nightMode)));

        // Sets a fresh progress drawable for the current mode, then writes the drawable's bounds
        // back onto it.
        Drawable progressDrawable = this.resources.getDrawable(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "ad_download_progress_bar_horizontal"), this.nightMode));
        this.progressBar.setProgressDrawable(progressDrawable);
        Rect bounds = this.progressBar.getProgressDrawable().getBounds();
        this.progressBar.getProgressDrawable().setBounds(bounds);
        ToastUtils.setViewBackground((View) this.actionButton, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "appadv18_action_bg"), this.nightMode));
        this.actionButton.setTextColor(this.resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "appad_v18_action_text"), this.nightMode)));
        this.nameView.setTextColor(this.resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "appad_v18_desc"), this.nightMode)));
    }

    /**
     * A null item leaves the previous card and its views unchanged.
     */
    public void bindData(AppDownloadCard item) {
        if (item == null) {
            return;
        }
        this.adModel = item;
        checkNightMode();
        if (this.adModel == null) {
            return;
        }
        // A height of 0 (no image, or an image width of 0 or less) makes resizeImage keep the
        // current height.
        int ht = calculateImageHeight(this.adModel);
        resizeImage(this.iconView, 0, ht);
        // The icon bitmap is only requested when a loader was passed in and the card has an image.
        if (!(bitmapLoader == null || this.adModel.image == null)) {
            bitmapLoader.bindImage(iconView, this.adModel.image, false);
        }
        refreshViews();
    }

    /**
     * A width or height of 0 or less keeps that layout dimension unchanged. A view with no layout
     * params is left alone.
     */
    protected void resizeImage(ImageView imageView, int width, int height) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null) {
            if (width > 0) {
                params.width = width;
            }
            if (height > 0) {
                params.height = height;
            }
            imageView.setLayoutParams(params);
        }
    }

    /**
     * Clicks anywhere on the card root go here. It differs from actionClickListener only in the
     * third argument passed to adModel.onClick.
     */
    final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (adModel != null) {
                adModel.onClick(context, true, 1, 2);
            }
        }
    };

    final View.OnClickListener actionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (adModel != null) {
                adModel.onClick(context, true, 2, 2);
            }
        }
    };

    protected void bindClickListeners() {
        root.setOnClickListener(this.downloadClickListener);
        this.actionButton.setOnClickListener(this.actionClickListener);
    }

    /**
     * The ad layout is hidden first and only shown again when a model is bound, so an empty holder
     * shows nothing.
     */
    public void refreshViews() {
        ToastUtils.setViewVisibility(this.adLayout, View.GONE);
        if (this.adModel == null) {
            return;
        }
        ToastUtils.setViewVisibility(this.adLayout, View.VISIBLE);
        this.nameView.setText(adModel.appName);

        String label = adModel.label3;
        if (!StringUtils.isEmpty(label)) {
            this.appLabelView.setText(label);
        }
        // Resets the action button and hides the progress, download-text and success views, so
        // state left by a previous card does not carry over. updateRating may show the success
        // view again.
        this.actionButton.setCompoundDrawables(null, null, null, null);
        // 17 is Gravity.CENTER, which is CENTER_HORIZONTAL 1 combined with CENTER_VERTICAL 16.
        this.actionButton.setGravity(17);
        this.downloadSuccessView.setVisibility(View.GONE);
        this.downloadTextView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
        updateRating();
        ToastUtils.setViewBackground((View) this.actionButton, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "appadv18_action_bg"), this.nightMode));
    }

    /** The page went to the background: no download progress stays running on the card. */
    public void onPause() {
        ToastUtils.setViewVisibility(this.progressBar, View.GONE);
    }

    /**
     * The model's rating is capped at 10 and halved to the bar's star scale. For example, 8
     * becomes 4.0 stars and 14 becomes 10, then 5.0. A negative rating such as -1 becomes -0.5 and
     * shows the hot label instead of the bar.
     */
    private void updateRating() {
        float rating;
        if (this.adModel.rating > 10) {
            rating = 10f;
        } else {
            rating = (float) this.adModel.rating;
        }
        rating /= 2.0f;
        if (Logger.debug()) {
            Logger.d("ratingBar", "rating = " + rating + " appName = " + this.adModel.appName);
        }
        String downloadCountStr = this.adModel.downloadCount;
        // A non-empty download count wins over the rating: it shows the success views with the
        // count and hides both the rating bar and the hot label.
        if (!StringUtils.isEmpty(downloadCountStr)) {
            ToastUtils.setViewVisibility(this.downloadSuccessView, View.VISIBLE);
            ToastUtils.setViewVisibility(this.downloadSuccessSize, View.VISIBLE);

            ToastUtils.setViewVisibility(this.ratingBar, View.GONE);
            ToastUtils.setViewVisibility(this.hotView, View.GONE);
            this.downloadSuccessSize.setText(downloadCountStr);
        } else {
            ToastUtils.setViewVisibility(this.downloadSuccessView, View.GONE);
            if (rating < 0.0f) {
                this.ratingBar.setVisibility(View.GONE);
                this.hotView.setVisibility(View.VISIBLE);
            } else {
                this.ratingBar.setVisibility(View.VISIBLE);
                this.ratingBar.setRating(rating);
                this.hotView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scales the image height by maxImageWidth over the image width. For example, with
     * maxImageWidth 669 and a 300x200 image the height is 669*200/300 = 446 (integer division).
     */
    private int calculateImageHeight(BaseAdCard ad) {
        int height = 0;
        if (!(ad == null || ad.image == null)) {
            if (!(ad.image == null || ad.image.mWidth <= 0)) {
                height = (this.maxImageWidth * ad.image.mHeight) / ad.image.mWidth;
            }
        }
        return height;
    }

}

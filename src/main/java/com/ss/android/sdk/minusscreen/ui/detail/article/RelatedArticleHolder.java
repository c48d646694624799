/*
 * Binds one related-article row in a detail page. bindViews looks up and sizes the child views
 * once, and bindArticle then fills the title and chooses a large image, a three-image strip or a
 * right-side image. It loads those images, then applies font size, padding and theme. The image
 * choice in layoutImages depends on wifi or mobile state and the load-image policy. bindImages
 * stores each ImageInfo in a keyed view tag, which loadImages reads and then clears. A click marks
 * the article read, logs events, and opens an app scheme, an open URL or DetailActivity.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.ui.feed.card.FeedItemViewHolder2;

import org.json.JSONException;
import org.json.JSONObject;

public class RelatedArticleHolder {
    public Article article;
    public View    rootView;
    public AppData appConfig;
    public SpipeData accountManager;
    /**
     * Written by bindImages and read by updatePadding, so padding must be updated after images are
     * bound.
     */
    private boolean middleImageShown = false;
    public final Resources resources;
    /**
     * The last theme applied; because it starts false, the first updateTheme call in day mode
     * returns without styling.
     */
    public boolean         nightMode = false;
    /**
     * The width the large image is drawn at; layoutImages scales the image height from it.
     */
    public final int displayWidth;
    /**
     * Upper bound on the computed large image height in the list layout path.
     */
    public final int maxImageHeight;
    public TextView titleView;

    public ImageView   dividerView;
    public Context     context;
    public ImageView   largeImage;
    public ImageLoader largeImageLoader;
    /**
     * Queried for wifi and mobile state when images are chosen.
     */
    public ItemBinder  networkStatus;
    public ImageLoader primaryImageLoader;
    /**
     * itemWidth and itemHeight are applied to the three strip images and the right image in
     * bindViews.
     */
    public final int itemWidth;
    public final int itemHeight;

    public ViewGroup largeImageLayout;
    public View multiImageLayout;
    public ImageView itemImage0;
    public ImageView itemImage1;
    public ImageView itemImage2;
    public ImageView rightImage;

    public TextView largeVideoTime;
    public TextView rightVideoTime;

    /**
     * Holds the three strip views in order; loadImages loops over exactly three entries.
     */
    public ImageView[] itemImages;

    public RelatedArticleHolder(Context context, ItemBinder networkUtils, ImageLoader primaryImageLoader,
                                ImageLoader secondImageLoader, int itemWidth, int itemHeight, int listWidth,
                                int maxImageHeight) {
        this.context = context;
        this.networkStatus = networkUtils;
        this.accountManager = SpipeData.getInstance();
        this.appConfig = AppData.getInstance();
        this.resources = context.getResources();
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        displayWidth = listWidth;
        this.maxImageHeight = maxImageHeight;

        this.primaryImageLoader = primaryImageLoader;
        this.largeImageLoader = secondImageLoader;
    }

    public void bindViews(View rootView) {
        // The field holds the child with id root, not the view passed in; the click listener is
        // attached to this child.
        this.rootView = rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "root"));

        dividerView = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "divider"));

        titleView = (TextView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "title"));

        largeImageLayout = (ViewGroup) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "large_image_layout"));
        largeImage = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "large_image"));
        rightImage = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_image"));

        rightVideoTime = (TextView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_video_time"));
        largeVideoTime = (TextView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "large_video_time"));

        multiImageLayout = rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "multi_image_layout"));
        itemImage0 = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "item_image_0"));
        itemImage1 = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "item_image_1"));
        itemImage2 = (ImageView) rootView.findViewById(ResourceUtils.getInstance().getResourceId("id", "item_image_2"));

        // setImageSize ignores non-positive sizes, so a zero width or height keeps the value from
        // the layout.
        setImageSize(itemImage0, itemWidth, itemHeight);
        setImageSize(itemImage1, itemWidth, itemHeight);
        setImageSize(itemImage2, itemWidth, itemHeight);
        setImageSize(rightImage, itemWidth, itemHeight);

        itemImages = new ImageView[]{itemImage0, itemImage1, itemImage2};
        setClickListener();
    }

    public void bindArticle(Article article) {
        // Null articles and articles with a non-positive group id are ignored, and whatever was
        // bound before stays on screen.
        if (article == null || article.mGroupId <= 0) {
            return;
        }
        this.article = article;
        bindTitle();
        bindImages();
        updateTextSize();
        // updatePadding runs after bindImages because it reads middleImageShown.
        updatePadding();
        updateTheme();
    }

    private void bindTitle() {
        titleView.setText(article.mTitle);
        // The title is enabled only while the article is unread; onItemClick sets the read
        // timestamp.
        titleView.setEnabled(article.mReadTimestamp <= 0);
    }

    private void bindImages() {

        // Every image area is hidden first, so a reused row never keeps the previous article's
        // layout.
        ToastUtils.setViewVisibility(largeImageLayout, View.GONE);
        ToastUtils.setViewVisibility(multiImageLayout, View.GONE);
        ToastUtils.setViewVisibility(rightImage, View.GONE);
        ToastUtils.setViewVisibility(rightVideoTime, View.GONE);
        ToastUtils.setViewVisibility(largeVideoTime, View.GONE);

        // When related images are off, all image areas stay hidden and nothing is loaded.
        if (article == null || !article.showRelatedImage()) {
            return;
        }

        final boolean nightMode = appConfig.isNightMode();

        ImageInfo li = null;  // large image
        ImageInfo mi = null;  // middle (right) image
        ImageInfo i0 = null, i1 = null, i2 = null; // multi image

        boolean[] needs = new boolean[3];
        // Passing false caps the height at maxImageHeight; the needs array returns the three
        // layout flags.
        final int largeImageHeight = layoutImages(article, false, needs);
        final boolean needLargeImg = needs[0];
        final boolean needMultiImages = needs[1];
        final boolean needMiddleImage = needs[2];

        if (needLargeImg) {

            ToastUtils.setViewVisibility(largeImageLayout, View.VISIBLE);

            li = article.mLargeImage;
            // A width of 0 leaves the layout width as it is and sets only the scaled height.
            setImageSize(largeImage, 0, largeImageHeight);
            largeImage.setImageResource(NightModeManager
                    .resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "clip_progress_listpage"), nightMode));

            // The ImageInfo is parked in a keyed tag for loadImages to pick up.
            largeImage.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), li);
            Drawable d = largeImage.getBackground();
            if (d != null) {
                d.setLevel(0);
            }
        }
        
        if (needMultiImages && article.mImageInfoList != null && !article.mImageInfoList.isEmpty()) {

            ToastUtils.setViewVisibility(multiImageLayout, View.VISIBLE);

            int size = article.mImageInfoList.size();
            // bind images
            i0 = article.mImageInfoList.get(0);
            // Each later image is read only if the previous one exists: a list of two binds slots
            // 0 and 1, and bindImage makes slot 2 invisible.
            if (i0 != null && size > 1) {
                i1 = article.mImageInfoList.get(1);
            }
            if (i1 != null && size > 2) {
                i2 = article.mImageInfoList.get(2);
            }
            bindImage(itemImage0, i0);
            bindImage(itemImage1, i1);
            bindImage(itemImage2, i2);
        }

        // layoutImages can ask for the middle image with no mMiddleImage (the mobile case with
        // only list images); the first list image then fills it.
        mi = article.mMiddleImage;
        // if no middle image, check image list and get the first image
        if (mi == null && article.mImageInfoList != null && !article.mImageInfoList.isEmpty()) {
            mi = article.mImageInfoList.get(0);
        }

        if (needMiddleImage && mi != null) {
            ToastUtils.setViewVisibility(rightImage, View.VISIBLE);

            if (article.hasVideo()) {
                ToastUtils.setViewVisibility(rightVideoTime, View.VISIBLE);

                // show video time icon and text
                String duration = "";
                // A zero or negative duration leaves the label empty while the label itself stays
                // visible.
                if (article.mVideoDuration > 0) {
                    duration = FeedItemViewHolder2.formatDuration(article.mVideoDuration);
                }
                rightVideoTime.setText(duration);
            }

            bindImage(rightImage, mi);

            middleImageShown = true;
        } else {
            // The large layout's time label is used only when no right image is shown; otherwise
            // the right image carries it.
            if (article.hasVideo() && needLargeImg) {
                // if the item has a middle image, the time view is in the middle image layout
                ToastUtils.setViewVisibility(largeVideoTime, View.VISIBLE);

                String duration = "";
                if (article.mVideoDuration > 0) {
                    duration = FeedItemViewHolder2.formatDuration(article.mVideoDuration);
                }
                largeVideoTime.setText(duration);
            }
            middleImageShown = false;
        }
        
        loadImages();
    }

    private ImageInfo getImageInfo(ImageView imageView) {
        // Hidden and INVISIBLE views give null, so the loaders skip slots that bindImage left
        // empty.
        if (imageView == null || imageView.getVisibility() != View.VISIBLE) {
            return null;
        }
        Object obj = imageView.getTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"));
        if (obj instanceof ImageInfo) {
            return (ImageInfo) obj;
        }
        return null;
    }

    private void loadImages() {

        ImageInfo li = getImageInfo(largeImage);
        // The large image uses the second loader; the strip and right image use the primary
        // loader.
        if (li != null && largeImageLoader != null) {
            largeImageLoader.bindImage(largeImage, li, false);
        }

        if (primaryImageLoader != null && multiImageLayout.getVisibility() == View.VISIBLE && itemImages != null) {
            for (int i = 0; i < 3; i++) {
                ImageInfo ii = getImageInfo(itemImages[i]);
                if (ii != null) {
                    primaryImageLoader.bindImage(itemImages[i], ii, false);
                }
            }
        }

        if (primaryImageLoader != null) {
            ImageInfo mi = getImageInfo(rightImage);
            if (mi != null) {
                primaryImageLoader.bindImage(rightImage, mi, false);
            }
        }

        // The tags are cleared after loading, so an ImageInfo left from this bind cannot be picked
        // up by a later loadImages for a view that was not bound again.
        itemImage0.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
        itemImage1.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
        itemImage2.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
        rightImage.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
        largeImage.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
    }

    private void updateTextSize() {
        int index = appConfig.getFontSize();
        // Font size index must be 0..3 to index TITLE_TEXT_SIZES; anything else falls back to 0.
        if (index < 0 || index > 3) {
            index = 0;
        }
        titleView.setTextSize(ApiUrls.TITLE_TEXT_SIZES[index]);
    }

    private void setImageSize(ImageView imageView, int width, int height) {
        // Views without layout params are left unchanged.
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (lp != null) {
            if (width > 0) {
                lp.width = width;
            }
            if (height > 0) {
                lp.height = height;
            }
            imageView.setLayoutParams(lp);
        }
    }

    private void bindImage(ImageView imageView, ImageInfo imageInfo) {
        // The old drawable is cleared first, so the previous image never shows while the new one
        // loads.
        imageView.setImageDrawable(null);
        if (imageInfo == null || imageInfo.mKey == null) {
            imageView.setTag(null);
            // INVISIBLE rather than GONE keeps the slot's space, so the remaining strip images
            // keep their positions.
            ToastUtils.setViewVisibility(imageView, View.INVISIBLE);
            return;
        }

        ToastUtils.setViewVisibility(imageView, View.VISIBLE);
        imageView.setEnabled(true);
        imageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), imageInfo);

        Drawable d = imageView.getBackground();
        if (d != null) {
            d.setLevel(0);
        }
    }

    private void setClickListener() {
        rootView.setOnClickListener(clickListener);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            onItemClick(view);
        }
    };

    private void onItemClick(View view) {
        // The whole handler is wrapped in a catch of Throwable; any failure only prints a stack
        // trace.
        if (view == null) {
            return;
        }
        try {
            RelatedArticleHolder holder = null;
            // The holder comes from the clicked view's tag, not from this instance; without such a
            // tag the click does nothing.
            Object obj = view.getTag();
            if (obj instanceof RelatedArticleHolder) {
                holder = (RelatedArticleHolder) obj;
            }
            if (holder == null || holder.article == null || holder.article.mGroupId <= 0) {
                return;
            }
            long groupId = holder.article.mGroupId;
            long itemId = holder.article.mItemId;
            int aggrType = holder.article.mAggrType;

            // Only the model is marked read here; the title's enabled state changes the next time
            // bindTitle runs.
            holder.article.mReadTimestamp = System.currentTimeMillis();
            holder.titleView.setSelected(false);

            // from_gid is the clicked article's own group id; it goes into the log extras and the
            // detail intent.
            long fromGid = (holder.article != null ? holder.article.mGroupId : 0);

            JSONObject extraJson = null;
            if (fromGid > 0) {
                try {
                    extraJson = new JSONObject();
                    extraJson.put("from_gid", fromGid);
                } catch (JSONException e) {
                    //ignore json exception
                }
            }

            if (holder.article != null && holder.article.hasVideo()) {
                // A video item logs click_small_video first; if the scheme branch below then
                // returns, click_related is never logged.
                reportClick("click_small_video", holder.article, extraJson);
            }

            if (holder.article != null) {
                String scheme = holder.article.mAppSchema;
                if (!StringUtils.isEmpty(scheme)) {
                    // The app scheme is launched only when the named external package can handle
                    // it; the method then logs and returns.
                    if (AppUtil.canHandleUrl(context, "com.youku.phone", scheme)) {
                        AppUtil.canStartActivity(context, scheme);
                        EventLogger.onEvent(context, "detail", "enter_youku");
                        return;
                    }
                }
            }

            // reportClick adds item_id and aggr_type to the shared extras object; a second call
            // finds them present and leaves them as they are.
            reportClick("click_related", holder.article, extraJson);

            // Targets are tried in order: the open-page URL, then the open URL, then the in-app
            // detail screen.
            if (!StringUtils.isEmpty(article.mOpenPageUrl)) {
                String scheme = AdsAppBaseActivity.normalizeScheme(holder.article.mOpenPageUrl);
                AppUtil.canStartActivity(context, scheme);
                return;
            }

            if (!StringUtils.isEmpty(article.mOpenUrl)) {
                String schema = AdsAppBaseActivity.normalizeScheme(holder.article.mOpenUrl);
                AppUtil.canStartActivity(context, schema);
            } else {
                // The detail screen gets the ids and aggregation type of the clicked article, with
                // detail_source set to click_related.
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("view_single_id", true);
                intent.putExtra("group_id", groupId);
                intent.putExtra("item_id", itemId);
                intent.putExtra("aggr_type", aggrType);
                intent.putExtra("detail_source", "click_related");
                if (fromGid > 0) {
                    intent.putExtra("from_gid", fromGid);
                }
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(ResourceUtils.getInstance().getResourceId("anim", "slide_in_right"),
                        ResourceUtils.getInstance().getResourceId("anim", "slide_out_left"));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void updateTheme() {

        // A call with an unchanged theme is a no-op, so repeated binds do not restyle views.
        if (nightMode == appConfig.isNightMode()) {
            return;
        }
        nightMode = appConfig.isNightMode();
        // The local copy shadows the field, so the remaining calls use the value just stored.
        final boolean nightMode = this.nightMode;


        titleView.setTextColor(resources.getColorStateList(
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "item_text"), nightMode)));

        // Sets the related background
        ToastUtils.setViewBackground(rootView, NightModeManager
                .resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "newsbg_listpage"), nightMode));
        dividerView.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "divider"),
                nightMode));

        ToastUtils.setViewBackground(largeImage, NightModeManager
                .resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "simple_image_holder_listpage"), nightMode));

        // The strip images and the right image share one placeholder background resource.
        int imgResId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "simple_image_holder_listpage"), nightMode);
        ToastUtils.setViewBackground(itemImage0, imgResId);
        ToastUtils.setViewBackground(itemImage1, imgResId);
        ToastUtils.setViewBackground(itemImage2, imgResId);
        ToastUtils.setViewBackground(rightImage, imgResId);

        rightVideoTime.setTextColor(NightModeManager.getThemedColor(context,
                ResourceUtils.getInstance().getResourceId("color", "ssxinzi8"), this.nightMode));
        rightVideoTime.setCompoundDrawablesWithIntrinsicBounds(
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "videoicon_textpage"), this.nightMode), 0, 0, 0);
        largeVideoTime.setTextColor(NightModeManager.getThemedColor(context,
                ResourceUtils.getInstance().getResourceId("color", "ssxinzi8"), this.nightMode));
        largeVideoTime.setCompoundDrawablesWithIntrinsicBounds(
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "videoicon_textpage"), this.nightMode), 0, 0, 0);

        // In day mode the filter is null, which removes any night filter set earlier.
        ColorFilter filter = null;
        if (nightMode) {
            filter = AppData.getNightColorFilter();
        }
        largeImage.setColorFilter(filter);
        rightImage.setColorFilter(filter);
        itemImage0.setColorFilter(filter);
        itemImage1.setColorFilter(filter);
        itemImage2.setColorFilter(filter);
    }

    // decides which of the large, multi and middle image layouts to show,
    // from the network state and the load image policy
    private int layoutImages(Article article, boolean checkHeightRes, boolean[] needs) {

        // All three layouts start as wanted, and the checks below remove the ones that do not
        // apply.
        boolean needLargeImage = true, needMultiImages = true, needMiddleImage = true;
        int loadImagePolicy = appConfig.getLoadImagePolicy();
        boolean wifi = networkStatus.isWifi();
        boolean mobile = networkStatus.isMobile();

        // check large image
        int largeImageHeight = 0;
        // Height scales by aspect ratio: displayWidth 720 with a 600×400 image gives 720×400/600 =
        // 480. It is then capped at maxImageHeight, or at 3000 when checkHeightRes is true. A
        // width of 0 or less skips this and leaves the height at 0.
        if (article.mLargeImage != null && article.mLargeImage.mWidth > 0) {
            largeImageHeight = displayWidth * article.mLargeImage.mHeight / article.mLargeImage.mWidth;
            if (!checkHeightRes && largeImageHeight > maxImageHeight) {
                largeImageHeight = maxImageHeight;
            }
            if (checkHeightRes && largeImageHeight > 3000) {
                largeImageHeight = 3000;
            }
        }
        if (largeImageHeight <= 0) {
            needLargeImage = false;
        }

        if (article.mImageInfoList == null || article.mImageInfoList.isEmpty()) {
            needMultiImages = false;
        }

        if (article.mMiddleImage == null) {
            needMiddleImage = false;
        }

        // With wifi, with mobile and policy 1, or with checkHeightRes and any policy but 2, the
        // priority is large, then multi, then middle, and only one of them is kept.
        if (wifi || (mobile && loadImagePolicy == 1) || (checkHeightRes && loadImagePolicy != 2)) {
            if (needLargeImage) {
                needMultiImages = false;
                needMiddleImage = false;
            } else if (needMultiImages) {
                needMiddleImage = false;
            }
        } else {
            // With neither wifi nor mobile, the large image is dropped and multi beats middle.
            if (!mobile) {
                needLargeImage = false;
                if (needMultiImages) {
                    needMiddleImage = false;
                }
            } else {
                // On mobile with another policy, the large image is dropped and middle is
                // preferred. With only list images, multi switches to middle, e.g. policy 0 with
                // only a list gives large false, multi false, middle true.
                needLargeImage = false;
                if (needMiddleImage) {
                    needMultiImages = false;
                } else if (needMultiImages) {
                    needMultiImages = false;
                    needMiddleImage = true;
                }
            }
        }

        // The flags are returned in the order large, multi, middle; the height is returned even
        // when no large image is needed.
        needs[0] = needLargeImage;
        needs[1] = needMultiImages;
        needs[2] = needMiddleImage;

        return largeImageHeight;
    }

    protected void updatePadding() {
        int paddingEnd = 0;
        if (middleImageShown) {
            // The right padding is the list_item_left_popicon_padding dimension while a right
            // image is shown, and 0 otherwise.
            paddingEnd = (int) resources
                    .getDimension(
                            ResourceUtils.getInstance().getResourceId("dimen", "list_item_left_popicon_padding"));
        }
        titleView.setPadding(0, 0, paddingEnd, 0);
    }

    void reportClick(String label, ArticleItem article, JSONObject extraData) {
        // Invalid articles are not logged. Missing item_id and aggr_type are filled in, but
        // existing values are never overwritten.
        if (article == null || article.mGroupId <= 0) {
            return;
        }
        if (extraData == null) {
            extraData = new JSONObject();
        }
        try {
            if (!extraData.has("item_id")) {
                extraData.put("item_id", article.mItemId);
            }

            if (!extraData.has("aggr_type")) {
                extraData.put("aggr_type", article.mAggrType);
            }
        } catch (JSONException e) {
            // ignore json exception
        }
        // The event is logged under the detail category with the label, the group id and 0 as the
        // second value.
        EventLogger.onEvent(context, "detail", label, article.mGroupId, 0L, extraData);
    }
}

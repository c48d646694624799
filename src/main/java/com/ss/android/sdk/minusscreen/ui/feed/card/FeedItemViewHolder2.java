/*
 * Binds one article cell of a feed list into one of four image layouts: large image, three images,
 * image on the right, or no image. The choice comes from computeLayoutMode, and a large-image cell
 * may also carry a video cover with its own bottom bar. applyThemeState runs the binding steps in
 * a fixed order: title and info rows, then images, then abstract, then comment, then spacing.
 * release undoes those steps using the mode fields captured during binding, so each release must
 * follow a bind of the same item. Image loading is deferred while the shared imageLoadingFlag is
 * set; reloadImage performs the pending loads later.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.FavoriteShareHelper;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.ui.ActionAnimView;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.DimenValues;
import com.ss.android.sdk.minusscreen.app.DisplayUtils;
import com.ss.android.sdk.minusscreen.app.LabelHelper;
import com.ss.android.sdk.minusscreen.control.ShareHelper;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter;
import com.ss.android.sdk.minusscreen.ui.view.ApplicationImageSpan;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every field it reads without declaring (item, settings, rootGroup, the inflated layouts and
 * their child views) comes from BaseItemViewHolder, and the inflate* calls create the optional
 * layouts before they are touched.
 */
public class FeedItemViewHolder2 extends BaseItemViewHolder implements ArticleListAdapter.PlayableHolder {
    /** The tags row; no layout holds one, so it stays null and tags are not shown. */
    public View tagsView;

    /**
     * Shared by every instance of this class and reused on each computeLayoutMode call. Index 0
     * means large image, 1 means three images and 2 means right image. The result must be read
     * before the next computeLayoutMode call overwrites it.
     */
    private static boolean[] resultFlags = new boolean[3];
    /**
     * Forwards a tap on the comment preview to the list listener, together with the holder's
     * current position.
     */
    private final View.OnClickListener commentClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedListener.handleCommentClick(position, v);
                }
            };
    /**
     * Copied from item.article at the start of each bind. Click handlers and release read this
     * copy rather than the item.
     */
    public Article article;
    /**
     * True when the cell has no source icon. bindSourceImageOrText then shows a built-in drawable,
     * and release applies the night color filter to it only in this case.
     */
    private boolean missingLoveIcon;

    /**
     * Set false when images were requested during binding and true when loading was deferred.
     * release resets it to false.
     */
    private boolean imageLoaded = false;
    /**
     * Captured at bind time so that release knows whether the cover shadows and margins need
     * undoing.
     */
    private boolean isVideoCard;
    // 0 展示普通信息栏, 1 展示点赞/踩栏, 2 展示来源与时长栏(无点赞)
    private int videoLayoutMode;
    /**
     * Marks the article as read before forwarding the click, so that a rebind shows the title in
     * its disabled (read) color. setItemClickListener can replace this listener.
     */
    private View.OnClickListener itemClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 标记已阅读
                    recordRead(context, item);
                    feedListener.handleItemClick(position, v);
                }
            };
    /**
     * Opens the item's pop menu through the listener, always passing 0 as the third argument.
     */
    private final View.OnClickListener popIconClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedListener.handlePopIconClick(position, v, 0);
                }
            };
    /**
     * Attached to the favorites delete button. applyVideoThemeColors removes the favorite and
     * notifies the listener.
     */
    private final View.OnClickListener favorDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            applyVideoThemeColors();
        }
    };
    /**
     * Held softly and set only once. applyNoDiggTheme reads it when binding a large image, but
     * nothing uses the adapter it gets back.
     */
    private SoftReference<ArticleListAdapter> feedCallbackRef;
    // 2 大图, 1 三图, 0 右侧图, 3 无图, -1 不适用
    private int layoutMode;
    /**
     * Copied from item.videoStyle. Style 2 is the list-play large image; styles 3 and 4 use the
     * video cover.
     */
    private int videoStyle;
    private boolean hasVideo;
    /**
     * Together with videoStyle 2, tells release to restore the large image's play icon and
     * duration label.
     */
    private boolean isListPlay;
    /**
     * Copied at bind time. release uses it to decide whether the comment-count view's margin and
     * the source icon's filter were changed.
     */
    private boolean showRecommendReason;
    /**
     * True for cells with a positive itemId. release uses it to pick the same loader, tertiary or
     * secondary, that reloadImage used for the large image.
     */
    private boolean hasRepin;
    /**
     * Handles taps on the digg bar (mode 1) and the no-digg bar (mode 2) of a video cover.
     * Resource ids are looked up by name on every click, and views with other ids are ignored.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == null) {
                return;
            }
            int id = view.getId();
            if (id == ResourceUtils.getInstance().getResourceId("id", "cover_action_bury")) {
                // A bury: defaultLike is false, so diggOrBury counts a bury.
                diggOrBury(coverBuryView, false);
            } else if (id == ResourceUtils.getInstance().getResourceId("id", "cover_action_digg")) {
                // A like: defaultLike is true, so the digg counters are incremented.
                diggOrBury(coverBuryView, true);
            } else if (id == ResourceUtils.getInstance().getResourceId("id", "cover_action_comment_count") ||
                    id == ResourceUtils.getInstance().getResourceId("id", "video_comment_in_no_digg")) {
                // Both comment buttons only log an event here, and only when the article is found
                // by itemKey.
                applyThemeColors();
            } else if (id == ResourceUtils.getInstance().getResourceId("id", "cover_action_repost") || id == ResourceUtils.getInstance().getResourceId("id", "video_repost_in_no_digg")) {
                // Sharing needs a listener and an article on the item. The holder's cached article
                // is what gets shared.
                if (repostListener != null && item != null && item.article != null) {
                    long adId = 0;
                    if (item != null) {
                        adId = item.itemId;
                    }
                    repostListener.share(article, adId, false);
                }
            }
        }
    };
    /**
     * Read from settings once, at construction. For video style 3 it picks the digg bar (true) or
     * the source and duration bar (false).
     */
    private boolean commentEnabled;
    /**
     * Loads the three small images and the right-side image.
     */
    private ImageLoader primaryLoader;
    private ShareHelper repostListener;
    /**
     * Loads the large image for cells whose itemId is not positive.
     */
    private ImageLoader secondaryLoader;
    /**
     * Loads the large image for cells with a positive itemId.
     */
    private ImageLoader tertiaryLoader;
    /**
     * Shared with the list. While it reads true, binding skips image requests, and reloadImage
     * must be called later to fetch them.
     */
    private AtomicBoolean imageLoadingFlag;
    /**
     * Loads the source icon after bindImageSize has sized the view.
     */
    private AvatarLoader avatarLoader;
    /**
     * Shows the already-digg and already-bury hints. showPopupHint creates it on first use when
     * the constructor got null.
     */
    private FeedSettings popupMenu;
    /**
     * Null when the holder was built with the constructor that omits it. sendDiggAction then
     * returns without sending anything or changing any count.
     */
    private FavoriteShareHelper repinController;
    private AsyncLoader<Long, Article, Void, Void, Boolean> preloadTask;
    /**
     * Runs once after the right-image layout measures its title. A title of up to two lines keeps
     * the compact info row beside the image. For a longer title, say three lines, that row is
     * hidden and the full-width info row under the image is bound instead.
     */
    private ViewTreeObserver.OnPreDrawListener titleLinesPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            // Removed first so that it fires only once per bind. applyMultiImageTheme registers it
            // again on the next bind.
            rightTitleView.getViewTreeObserver().removeOnPreDrawListener(this);
            // Two lines or fewer fit beside the image, so the frame is drawn unchanged.
            if (rightTitleView.getLineCount() <= 2) {
                return true;
            }

            Logger.i("BaseItemViewHolder", "onPreDraw(); title:" + article.mTitle);
            rightInfoLayout.setVisibility(View.GONE);

            inflateInfoLayout();
            infoLayout.setVisibility(View.VISIBLE);

            popIconView.setOnClickListener(popIconClickListener);
            bindPopIcon(popIconView);
            bindTextOrHide(timeView, helpers.formatTime(item.behotTime * 1000L));
            bindSourceImageOrText(sourceIconView, labelView);
            bindCommentCount(commentCountView);
            bindArticleSource(sourceView);
            showRecommendLabel(commentCountView);

            ((ViewGroup.MarginLayoutParams) rightTitleLayout.getLayoutParams()).bottomMargin = 0;
            // Cancels drawing this frame, because visibility and margins just changed. The next
            // pass draws the new layout.
            return false;
        }
    };

    /**
     * Same as the full constructor with totalShift 0.
     */
    public FeedItemViewHolder2(Context context, ItemBinder binder, ArticleListAdapter.ArticleActionListener feedListener, ArticleDiggBuryHelper buryHelper, FavoriteShareHelper favoriteHelper, ImageLoader itemImageLoader,
                               ImageLoader secondaryLoader, ImageLoader thirdImageLoader, AvatarLoader imageLoader,
                               int displayType, RelativeTimeFormatter timeFormatter, int width, int height,
                               int height2, int width2, AtomicBoolean loadingFlag, FeedSettings menuSettings) {
        this(context, binder, feedListener, buryHelper, favoriteHelper, itemImageLoader, secondaryLoader, thirdImageLoader,
                imageLoader, displayType, timeFormatter, width, height, height2, width2, loadingFlag, menuSettings, 0);
    }

    /**
     * Passes a null FavoriteShareHelper. Holders built this way never send digg or bury actions,
     * because sendDiggAction checks for it.
     */
    public FeedItemViewHolder2(Context context, ItemBinder binder, ArticleListAdapter.ArticleActionListener feedListener, ArticleDiggBuryHelper buryHelper,
                               ImageLoader itemImageLoader, ImageLoader secondaryLoader, ImageLoader thirdImageLoader, AvatarLoader imageLoader,
                               int displayType, RelativeTimeFormatter timeFormatter, int width, int heightS,
                               int heightL, int width2, AtomicBoolean loadingFlag, FeedSettings menuSettings,
                               int totalShift) {
        this(context, binder, feedListener, buryHelper, null, itemImageLoader, secondaryLoader,
                thirdImageLoader, imageLoader, displayType, timeFormatter, width, heightS, heightL, width2, loadingFlag, menuSettings, totalShift);
    }

    /**
     * Stores the loaders and helpers. All view binding happens later, in applyThemeState.
     */
    public FeedItemViewHolder2(Context context, ItemBinder binder, ArticleListAdapter.ArticleActionListener feedListener, ArticleDiggBuryHelper buryHelper, FavoriteShareHelper favoriteHelper, ImageLoader itemImageLoader,
                               ImageLoader secondaryLoader, ImageLoader thirdImageLoader, AvatarLoader imageLoader,
                               int displayType, RelativeTimeFormatter timeFormatter, int width, int heightS,
                               int heightL, int sizeL, AtomicBoolean loadingFlag, FeedSettings menuSettings,
                               int totalShift) {
        super(context, binder, feedListener, buryHelper, displayType, timeFormatter, width, heightS, heightL, sizeL, totalShift);

        // 初始化
        this.primaryLoader = itemImageLoader;
        this.secondaryLoader = secondaryLoader;
        this.tertiaryLoader = thirdImageLoader;
        this.imageLoadingFlag = loadingFlag;
        this.popupMenu = menuSettings;
        this.repinController = favoriteHelper;
        // settings comes from the superclass constructor. When it is null, commentEnabled stays
        // false and style-3 video cards get the source and duration bar.
        if (settings != null){
            this.commentEnabled = settings.isInteractiveEnabled();
        }
        this.avatarLoader= imageLoader;
    }

    /**
     * A null listener is ignored and the current one kept. rootGroup must already exist when this
     * is called.
     */
    public void setItemClickListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        itemClickListener = listener;
        rootGroup.setOnClickListener(itemClickListener);
    }

    /**
     * Only the first call takes effect. Later callbacks are dropped while a reference is held.
     */
    public void setFeedCallback(ArticleListAdapter callback) {
        if (feedCallbackRef == null) {
            feedCallbackRef = new SoftReference<>(callback);
        }
    }

    public void setRepostListener(ShareHelper repostListener) {
        this.repostListener = repostListener;
    }

    @Override
    protected void applyThemeState() {
        super.applyThemeState();

        // A cell without an article only gets the base binding. The mode fields keep their earlier
        // values.
        this.article = item.article;
        if (article == null) {
            return;
        }

        // Must be computed first, because each later step branches on layoutMode.
        layoutMode = computeLayoutMode(item, itemImageHeightSmall, itemImageWidth, styleHelper);
        // 收藏删除按钮
        deleteView.setOnClickListener(favorDeleteListener);

        rootGroup.setOnClickListener(itemClickListener);
        this.isVideoCard = item.hasVideoCover();
        this.videoStyle = item.videoStyle;
        this.hasVideo = article.hasVideo();
        this.isListPlay = article.isListPlay();
        this.showRecommendReason = item.hasRecommendReason();
        // Uses the same test as the ad check (itemId > 0) so that release picks the loader
        // reloadImage used.
        this.hasRepin = item.itemId > 0;
        this.missingLoveIcon = item.sourceIcon == null;
        // Order matters. applyMultiImageTheme sets videoLayoutMode, which bindComment later uses
        // for padding. applyRightInfoThemeTail runs last because it reads the visibility that the
        // abstract and comment steps set.
        applyMultiImageTheme();
        applyNoDiggTheme();
        applyVideoCoverTheme();
        bindComment();
        applyRightInfoThemeTail();
    }

    /**
     * Binds the title and the info row for the chosen layout. For a large image it also picks the
     * bottom bar through videoLayoutMode.
     */
    private void applyMultiImageTheme() {
        if (layoutMode == 2) {
            // A video cover shows its title over the image in coverTitleView, so the normal title
            // is hidden.
            if (item.hasVideoCover()) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                bindTitle(titleView);
            }

            // Examples: style 3 with comments enabled gives 1 (digg bar); style 3 with comments
            // disabled, or style 4, gives 2 (source and duration bar); no cover or any other style
            // gives 0 (the normal info row).
            videoLayoutMode = 0;
            if (item.hasVideoCover()) {
                if (item.videoStyle == 3 && commentEnabled) {
                    videoLayoutMode = 1;
                } else if (item.videoStyle == 3 && !commentEnabled || item.videoStyle == 4) {
                    videoLayoutMode = 2;
                }
            }
            // Inflates and binds the bar chosen above. This must run after videoLayoutMode is set.
            inflateRightImageAdLayoutPlaceholder();

            // 最底部分割线
            dividerView.setVisibility(!item.pendingFlag && !item.hasVideoCover() ? View.VISIBLE :
                    View.GONE);
        } else if (layoutMode == 0) {
            // The title moves beside the image, into rightTitleView, and the shared title is
            // hidden.
            titleView.setVisibility(View.GONE);
            inflateRightInfoLayout();
            inflateRightTitleLayout();
            rightTitleLayout.setVisibility(View.VISIBLE);
            rightInfoLayout.setVisibility(View.VISIBLE);
            bindTitle(rightTitleView);
            rightPopIconView.setOnClickListener(popIconClickListener);
            bindPopIcon(rightPopIconView);
            bindSourceImageOrText(rightSourceIconView, rightLabelView);
            bindCommentCount(rightCommentCountView);
            bindArticleSource(rightSourceView);
            // Removing first keeps a reused holder from registering the same listener twice across
            // binds.
            rightTitleView.getViewTreeObserver().removeOnPreDrawListener(titleLinesPreDrawListener);
            rightTitleView.getViewTreeObserver().addOnPreDrawListener(titleLinesPreDrawListener);
            showRecommendLabel(rightCommentCountView);
        } else {
            // Three-image, no-image and the unsupported mode (-1) all use the normal info row
            // under the content.
            inflateInfoLayout();
            infoLayout.setVisibility(View.VISIBLE);
            popIconView.setOnClickListener(popIconClickListener);
            bindTitle(titleView);
            bindPopIcon(popIconView);
            bindTextOrHide(timeView, helpers.formatTime(item.behotTime * 1000L));
            bindSourceImageOrText(sourceIconView, labelView);
            bindCommentCount(commentCountView);
            bindArticleSource(sourceView);
            showRecommendLabel(commentCountView);

            // The no-image layout gets 5dp above its info row. release sets this margin to 6dp.
            if (layoutMode == 3) {
                ((ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams()).topMargin = (int) ToastUtils.dip2Px(context, 5.0f);
            }
        }
    }

    /**
     * Called after bindCommentCount, so a recommend reason replaces the comment count text in the
     * same view.
     */
    private void showRecommendLabel(TextView commentCountView) {
        if (item.hasRecommendReason() && commentCountView != null) {
            commentCountView.setVisibility(View.VISIBLE);
            ((ViewGroup.MarginLayoutParams) commentCountView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "list_item_horizontal_outside_padding"));
            commentCountView.setText(item.article.mRecommendReason);
        }
    }

    /**
     * With a recommend reason, the icon replaces the text label. Cells without a reason use the
     * base behaviour.
     */
    @Override
    protected void bindSourceImageOrText(ImageView sourceIconView, TextView labelView) {
        if (item == null) {
            return;
        }
        if (item.hasRecommendReason()) {
            ToastUtils.setViewVisibility(labelView, View.GONE);
            ToastUtils.setViewVisibility(sourceIconView, View.VISIBLE);
            // A provided icon is sized and loaded through bindImageSize. Without one, a built-in
            // drawable is chosen for the current night mode.
            ImageInfo icon = item.sourceIcon;
            if (icon != null) {
                bindImageSize(icon, sourceIconView);
            } else {
                // Clears any filter left from an earlier bind. release applies the night filter
                // again when this fallback icon is in use.
                sourceIconView.setColorFilter(null);
                sourceIconView.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "loveicon_textpage"), settings.isNightMode()));
            }
        } else {
            super.bindSourceImageOrText(sourceIconView, labelView);
        }
    }

    /**
     * Called only from release. It undoes what the bind steps did for the current layoutMode: it
     * hides the large-image, cover and bar layouts, detaches their click listeners, and restores
     * margins and paddings changed for video cards.
     */
    private void applyDiggTheme() {
        // 普通大图主题
        if (layoutMode == 2) {
            ToastUtils.setViewVisibility(titleView, View.VISIBLE);
            if (videoCoverLayout != null && videoCoverLayout.getVisibility() == View.VISIBLE) {
                videoCoverLayout.setVisibility(View.GONE);
            }
            // Puts back the side and top margins that applyNoDiggTheme set to zero for a video
            // cover.
            if (isVideoCard) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) largeImageLayout.getLayoutParams();
                lp.leftMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_item_horizontal_margin"));
                lp.rightMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_item_horizontal_margin"));
                lp.topMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_large_image_margin_top"));
            }
            largeImageLayout.setVisibility(View.GONE);
            largeImageLayout.setOnClickListener(null);
            largeImageLayout.setClickable(false);
            relatedVideoContainer.setVisibility(View.GONE);

            // Each branch hides the bar that inflateRightImageAdLayoutPlaceholder showed for the
            // same videoLayoutMode, and detaches its listeners.
            if (videoLayoutMode == 0) {
                infoLayout.setVisibility(View.GONE);
                popIconView.setOnClickListener(null);
                if (showRecommendReason && commentCountView != null && commentCountView.getVisibility() == View.VISIBLE) {
                    ((ViewGroup.MarginLayoutParams) commentCountView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_info_layout_padding"));
                }

                if (showRecommendReason && missingLoveIcon && sourceIconView != null) {
                    ColorFilter colorFilter = null;
                    if (settings.isNightMode()) {
                        colorFilter = nightColorFilter;
                    }
                    sourceIconView.setColorFilter(colorFilter);
                }
            } else if (videoLayoutMode == 1) {
                diggInfoLayout.setVisibility(View.GONE);
                coverBuryView.setOnClickListener(null);
                coverDiggView.setOnClickListener(null);
                coverCommentCountView.setOnClickListener(null);
                coverRepostIcon.setOnClickListener(null);
            } else if (videoLayoutMode == 2) {
                noDiggInfoLayout.setVisibility(View.GONE);
                // Mode 2 hid the cover's source and duration during binding, because its bar shows
                // them. They are made visible again here.
                ToastUtils.setViewVisibility(coverSourceView, View.VISIBLE);
                ToastUtils.setViewVisibility(coverDurationView, View.VISIBLE);
                noDiggCommentView.setOnClickListener(null);
                noDiggRepostButton.setOnClickListener(null);
            }

            // 大图主题上的播放按钮
            if (isListPlay && videoStyle == 2) {
                if (largeVideoTimeView != null && largeVideoTimeView.getVisibility() == View.VISIBLE) {
                    ToastUtils.setViewVisibility(largeVideoTimeView, View.GONE);
                    largeVideoTimeView.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "videoicon_textpage"), settings.isNightMode()), 0, 0, 0);
                }
                ToastUtils.setViewVisibility(largeImageVideoPlay, View.GONE);
            } else {
                ToastUtils.setViewVisibility(largeVideoTimeView, View.GONE);
            }

            // Goes back to the normal bar padding and comment styling, which bindComment removed
            // for video cards.
            if (isVideoCard) {
                setActionPadding(videoLayoutMode, false);
                if (abstractCommentLayout != null && abstractCommentLayout.getVisibility() == View.VISIBLE) {
                    ((ViewGroup.MarginLayoutParams) abstractCommentLayout.getLayoutParams()).bottomMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_item_vertical_margin"));
                }
                if (commentContentView != null && commentContentView.getVisibility() == View.VISIBLE) {
                    int padding = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_comment_padding"));
                    int paddingBottom = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_comment_padding_bottom"));
                    commentContentView.setPadding(padding, padding, padding, paddingBottom);
                    commentContentView.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "comment_content_bg"), settings.isNightMode()));
                }
            }
        }
        else if (layoutMode == 0) {
            titleView.setVisibility(View.VISIBLE);
            rightTitleLayout.setVisibility(View.GONE);
            rightInfoLayout.setVisibility(View.GONE);
            // Also detaches the one-shot listener in case it has not fired yet.
            rightTitleView.getViewTreeObserver().removeOnPreDrawListener(titleLinesPreDrawListener);
            rightPopIconView.setOnClickListener(null);
            // 如果重用的时候需要多一层判断
            if (rightTitleView.getLineCount() > 2 && infoLayout != null) {
                infoLayout.setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams) rightTitleLayout.getLayoutParams()).bottomMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_item_vertical_margin"));

                if (showRecommendReason && missingLoveIcon && sourceIconView != null) {
                    ColorFilter colorFilter = null;
                    if (settings.isNightMode()) {
                        colorFilter = nightColorFilter;
                    }
                    sourceIconView.setColorFilter(colorFilter);
                }
                ((ViewGroup.MarginLayoutParams) commentCountView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_info_layout_padding"));
                popIconView.setOnClickListener(null);
            }

            if (showRecommendReason && missingLoveIcon && rightSourceIconView != null) {
                ColorFilter colorFilter = null;
                if (settings.isNightMode()) {
                    colorFilter = nightColorFilter;
                }
                rightSourceIconView.setColorFilter(colorFilter);
            }

            if (showRecommendReason && commentCountView != null) {
                ((ViewGroup.MarginLayoutParams) commentCountView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_info_layout_padding"));
            }
        } else {
            // Hides the info row used by the three-image, no-image and unsupported modes.
            infoLayout.setVisibility(View.GONE);
            if (showRecommendReason && missingLoveIcon && sourceIconView != null) {
                ColorFilter colorFilter = null;
                if (settings.isNightMode()) {
                    colorFilter = nightColorFilter;
                }
                sourceIconView.setColorFilter(colorFilter);
            }
            popIconView.setOnClickListener(null);
            if (showRecommendReason && commentCountView != null) {
                ((ViewGroup.MarginLayoutParams) commentCountView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_info_layout_padding"));
            }
            // 6dp, where binding set 5dp for the no-image layout.
            if (layoutMode == 3) {
                ((ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams()).topMargin = (int) ToastUtils.dip2Px(context, 6.0f);
            }
        }
    }

    /**
     * Binds the images for the current layoutMode. Each branch either requests the images now or,
     * when imageLoadingFlag is set, leaves them to a later reloadImage call.
     */
    private void applyNoDiggTheme() {
        if (layoutMode == 1) {
            // 三图主题
            List<ImageInfo> list = article.mImageInfoList;
            if (list != null && !list.isEmpty()) {
                inflateMultiImageLayout();
                ToastUtils.setViewVisibility(multiImageLayout, View.VISIBLE);

                int size = list.size();
                ImageInfo one = list.get(0);
                ImageInfo two = null;
                // Each slot is filled only if the one before it is filled. For a list of two, the
                // third slot gets null.
                if (one != null && size > 1) {
                    two = list.get(1);
                }
                ImageInfo three = null;
                if (two != null && size > 2) {
                    three = list.get(2);
                }

                bindImage(itemImage0, one);
                bindImage(itemImage1, two);
                bindImage(itemImage2, three);
                // The flag is false, so images are requested now and imageLoaded is false. When
                // the flag is true, nothing is requested and imageLoaded becomes true.
                if (!imageLoadingFlag.get()) {
                    reloadImage();
                    imageLoaded = false;
                } else {
                    imageLoaded = true;
                }
            }
        } else if (layoutMode == 0) {

            boolean isFeedLoading = imageLoadingFlag.get();
            // 图片
            ViewGroup.LayoutParams params = rightPicView.getLayoutParams();
            // Large screens use fixed dimensions from DimenValues. Other screens use the holder's
            // large item size.
            if (DisplayUtils.isLargeScreen(context)) {
                params.width = DimenValues.itemImageWidth;
                params.height = DimenValues.itemImageHeight;
            } else {
                params.width = itemImageWidthLarge;
                params.height = itemImageHeightLarge;
            }
            rightPicView.setLayoutParams(params);
            // Falls back to the first list image. computeDisplayFlags can choose this mode for a
            // cell that only has a list.
            ImageInfo mainImage = article.mMiddleImage;
            if (mainImage == null && article.mImageInfoList != null && !article.mImageInfoList.isEmpty()) {
                mainImage = article.mImageInfoList.get(0);
            }
            if (article.hasVideo()) {
                ToastUtils.setViewVisibility(rightVideoTimeView, View.VISIBLE);
                // Example: a duration of 125 seconds shows as "02:05". A duration that is zero or
                // negative shows empty text.
                if (article.mVideoDuration > 0) {
                    rightVideoTimeView.setText(formatDuration(article.mVideoDuration));
                } else {
                    rightVideoTimeView.setText("");
                }
            } else {
                ToastUtils.setViewVisibility(rightVideoTimeView, View.GONE);
            }

            if (mainImage != null) {
                bindImage(rightPicView, mainImage);
            }
            if (!isFeedLoading) {
                reloadImage();
                imageLoaded = false;
            } else {
                imageLoaded = true;
            }
        } else if (layoutMode == 2) {
            boolean isFeedLoading = imageLoadingFlag.get();
            // Selects the ad rules in computeImageHeight: a cap of 3000 pixels instead of the
            // width cap.
            boolean hasAdId = item.itemId > 0;

            inflateLargeImageLayout();
            largeImageLayout.setVisibility(View.VISIBLE);
            largeImageLayout.setClickable(false);

            // -1 means no height yet. Only cover styles 3 and 4 compute a height here. Every other
            // case falls back to the small item height below.
            int cdHeight = -1;
            // 普通大图主题上的数据展示
            if (item.isPlayableVideo()) {
                switch (item.videoStyle) {
                    case 2:
                        // 大图
                        ToastUtils.setViewVisibility(largeImageVideoPlay, View.VISIBLE);
                        if (article.mVideoDuration > 0) {
                            ToastUtils.setViewVisibility(largeVideoTimeView, View.VISIBLE);
                            largeVideoTimeView.setText(formatDuration(article.mVideoDuration));
                            largeVideoTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                        break;
                    case 3:
                    case 4:
                        inflateVideoCoverLayout();
                        ToastUtils.setViewVisibility(videoCoverLayout, View.VISIBLE);
                        ToastUtils.setText(coverTitleView, article.mTitle);
                        if (item.videoStyle == 3) {
                            ToastUtils.setText(coverDurationView, formatDuration(article.mVideoDuration));
                            ToastUtils.setText(coverSourceView, article.mSource);
                        }
                        // Scales by screen width. Example: on a 1080-pixel screen, a 640x360 image
                        // gives 1080*360/640 = 607. Non-ads are then capped at itemImageWidth.
                        cdHeight = computeImageHeight(article, ToastUtils.getScreenWidth(context), hasAdId, itemImageWidth);
                        break;
                    default:
                        break;
                }
            } else if (article.hasVideo()) {
                ToastUtils.setViewVisibility(largeVideoTimeView, View.VISIBLE);
                String duration = "";
                if (article.mVideoDuration > 0) {
                    duration = formatDuration(article.mVideoDuration);
                }
                largeVideoTimeView.setText(duration);
            }

            if (cdHeight < 0) {
                // Example: an itemImageHeightSmall of 600 and a 640x360 image give 600*360/640 =
                // 337.
                cdHeight = computeImageHeight(article, itemImageHeightSmall, hasAdId, itemImageWidth);
            }

            // 展示大图
            ToastUtils.updateLayout(largeImageView, ToastUtils.KEEP, cdHeight);
            ToastUtils.updateLayout(videoCoverLayout, ToastUtils.KEEP, cdHeight);

            ArticleListAdapter adapter = null;
            if (feedCallbackRef != null) {
                adapter = feedCallbackRef.get();
            }
            ImageInfo imageInfo = article.mLargeImage;

            // Shows a placeholder drawable and stores mLargeImage on the view. reloadImage reads
            // it from there when the real image is fetched.
            largeImageView.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "clip_progress_listpage"), settings.isNightMode()));
            largeImageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), imageInfo);
            //触发Drawable.onLevelChange
            Drawable drawable = largeImageView.getBackground();
            // Forces the background drawable's level back to 0 for the reused view.
            if (drawable != null) {
                drawable.setLevel(0);
            }
            // The cover spans edge to edge. release restores these margins when isVideoCard is
            // true.
            if (item.hasVideoCover()) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) largeImageLayout.getLayoutParams();
                margin.leftMargin = 0;
                margin.rightMargin = 0;
                margin.topMargin = 0;
            }

            if (!isFeedLoading) {
                reloadImage();
                imageLoaded = false;
            } else {
                imageLoaded = true;
            }
        }
    }

    /**
     * Starts image loads for the current layout. It only handles views for which getImageTag
     * returns info, and clears each view's tag_image_info tag after handing it to a loader, so a
     * second call with no new bind loads nothing.
     */
    public void reloadImage() {
        // 三图主题
        if (layoutMode == 1) {
            // The three-image layout must exist and be visible. Cells whose image list was empty
            // never inflated it.
            if (primaryLoader == null || multiImageLayout == null
                    || multiImageLayout.getVisibility() != View.VISIBLE || itemImages == null) {
                return;
            }
            // Assumes itemImages holds exactly three views.
            for (int i = 0; i < 3; i++) {
                ImageInfo info = getImageTag(itemImages[i]);
                if (info != null) {
                    primaryLoader.bindImage(itemImages[i], info, false);
                    itemImages[i].setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
                }
            }
        } else if (layoutMode == 0) {
            if (primaryLoader == null) {
                return;
            }
            ImageInfo info = getImageTag(rightPicView);
            if (info != null) {
                primaryLoader.bindImage(rightPicView, info, false);
                rightPicView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
            }
        } else if (layoutMode == 2) { // 普通大图主题
            // 是否广告
            boolean isAd = (item != null) && (item.itemId > 0);
            // 大图
            ImageInfo info = getImageTag(largeImageView);
            if (info != null) {
                // The cover's shadows appear only once its image is being loaded.
                // releaseImagesForRecycle hides them again.
                if (item.hasVideoCover()) {
                    coverTopShadow.setVisibility(View.VISIBLE);
                    coverBottomShadow.setVisibility(View.VISIBLE);
                }
                if (isAd) {
                    // 广告
                    if (tertiaryLoader == null) {
                        return;
                    }
                    tertiaryLoader.bindImage(largeImageView, info, false);
                    largeImageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
                } else {
                    // 非广告
                    if (secondaryLoader == null) {
                        return;
                    }
                    secondaryLoader.bindImage(largeImageView, info, false);
                    largeImageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
                }
            }
        }
    }

    private void releaseImagesForRecycle() {
        // 三图主题
        if (layoutMode == 1) {
            ToastUtils.setViewVisibility(multiImageLayout, View.GONE);
            if (primaryLoader == null || multiImageLayout == null
                    || multiImageLayout.getVisibility() != View.VISIBLE || itemImages == null) {
                return;
            }
            for (int i = 0; i < 3; i++) {
                ImageInfo info = getImageTag(itemImages[i]);
                if (info != null) {
                    primaryLoader.cancelRequest(itemImages[i]);
                    primaryLoader.releaseView(itemImages[i]);
                    itemImages[i].setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
                }
            }
        } else if (layoutMode == 0) {
            // Cancels any pending request and releases the view, so a recycled holder does not
            // show the old image.
            if (primaryLoader == null || rightPicView == null) {
                return;
            }
            primaryLoader.cancelRequest(rightPicView);
            primaryLoader.releaseView(rightPicView);
            rightPicView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
        } else if (layoutMode == 2) { // 普通大图主题
            if (isVideoCard) {
                coverTopShadow.setVisibility(View.GONE);
                coverBottomShadow.setVisibility(View.GONE);
            }
            // hasRepin was computed at bind time with the same itemId test as isAd, so the same
            // loader that started the request is the one that cancels it.
            if (hasRepin) {
                // 广告
                if (tertiaryLoader == null) {
                    return;
                }
                tertiaryLoader.cancelRequest(largeImageView);
                tertiaryLoader.releaseView(largeImageView);
                largeImageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
            } else {
                // 非广告
                if (secondaryLoader == null) {
                    return;
                }
                secondaryLoader.cancelRequest(largeImageView);
                secondaryLoader.releaseView(largeImageView);
                largeImageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), null);
            }
        }
    }

    /**
     * Shows a comment preview only on large-image cells. Other cells hide the comment view and
     * return.
     */
    private void bindComment() {
        if (!isLargeImageType()) {
            ToastUtils.setViewVisibility(commentContentView, View.GONE);
            return;
        }
        boolean nightMode = settings.isNightMode();
        boolean valid = (article.mComment != null);
        if (valid) {
            int commentType = settings.getListCommentPrefValue();
            // && binds tighter than ||, so the comment is hidden when the preference is 2, or when
            // it is 1 and the user is logged in and the comment is not from a friend. Example:
            // preference 1, logged in, non-friend comment: hidden.
            if (commentType == 2 || commentType == 1 && accountManager.isLogin()
                    && !article.mComment.fromFriend) {
                valid = false;
            }
        }
        if (!valid) {
            ToastUtils.setViewVisibility(commentContentView, View.GONE);
        } else {
            inflateAbstractComment();
            // The inflated layout and comment view are made visible every time, because release
            // hides the layout and detaches this listener.
            commentContentView.setOnClickListener(commentClickListener);

            abstractCommentLayout.setVisibility(View.VISIBLE);

            ToastUtils.setViewVisibility(commentContentView, View.VISIBLE);
            commentContentView.setOnClickListener(commentClickListener);

            CommentItem comment = article.mComment;
            // Builds "name", then a "v" placeholder for verified users, then ": " and the text.
            // Example: user "Ann", verified, text "hi" gives "Annv: hi". The color span covers
            // 0..3 and the image span replaces the "v" at 3..4.
            StringBuilder sb = new StringBuilder();
            int userStart = 0, userEnd = 0;
            if (!StringUtils.isEmpty(comment.userName)) {
                userStart = sb.length();
                sb.append(comment.userName);
                userEnd = sb.length();
                if (comment.userVerified) {
                    sb.append("v");
                }
                sb.append(": ");
            }
            if (comment.text != null) {
                sb.append(comment.text);
            }

            // userEnd is positive only when a user name was appended, so anonymous comments get
            // plain text.
            if (userEnd > 0) {
                SpannableString commentText = new SpannableString(sb.toString());
                commentText.setSpan(new ForegroundColorSpan(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "ssxinzi5"), nightMode))),
                        userStart,
                        userEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (comment.userVerified) {
                    commentText.setSpan(new ApplicationImageSpan(context, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "vicon_review_textpage"), nightMode), ImageSpan.ALIGN_BASELINE), userEnd, userEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                commentContentView.setText(commentText);
            } else {
                commentContentView.setText(sb.toString());
            }

            // Unread articles (read timestamp of zero or less) use the normal color. Read articles
            // use the disabled color.
            boolean enable = false;
            if (article.mReadTimestamp <= 0) {
                enable = true;
            }
            commentContentView.setTextColor(context.getResources().getColor(enable?NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "ssxinzi1"), nightMode) : NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "ssxinzi1_disable"), nightMode)));
            // 大图视频主题最新评论,去掉底色和侧边距
            if (layoutMode == 2 && item.hasVideoCover()) {
                setActionPadding(videoLayoutMode, true);
                int paddingBottom = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_comment_video_padding_bottom"));
                commentContentView.setPadding(0, 0, 0, paddingBottom);
                commentContentView.setBackgroundResource(0);
                ((ViewGroup.MarginLayoutParams) abstractCommentLayout.getLayoutParams()).bottomMargin = 0;
            }
        }
    }

    /**
     * Changes only the bottom padding of the four buttons in the bar for the given mode. Left,
     * right and top padding stay. Other modes have no bar, so nothing is changed.
     */
    private void setActionPadding(int videoLayoutMode, boolean hasCommentContent) {
        View[] v = null;
        if (videoLayoutMode == 1) {
            v = new View[]{coverDiggView, coverBuryView, coverCommentCountView, coverRepostIcon};
        } else if (videoLayoutMode == 2) {
            v = new View[]{noDiggSourceView, noDiggDurationView, noDiggCommentView, noDiggRepostButton};
        }
        if (v == null || v.length == 0 ) {
            return;
        }

        int paddingBottom = 0;
        if (hasCommentContent) {
            paddingBottom = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "video_digg_padding_bottom_with_comment"));
        } else {
            paddingBottom = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "video_digg_padding_bottom_normal"));
        }
        for (View view : v) {
            if (view != null) {
                int start = view.getPaddingLeft();
                int end = view.getPaddingRight();
                view.setPadding(start, view.getPaddingTop(), end, paddingBottom);
            }
        }
    }

    @Override
    protected void bindImageSize(ImageInfo image, ImageView imageView) {
        // Video cover cards skip the source icon entirely. The base class sizes the view first,
        // then the avatar loader fetches the image.
        if (image == null || imageView == null || avatarLoader == null || item.hasVideoCover()) {
            return;
        }
        super.bindImageSize(image, imageView);
        avatarLoader.loadImage(imageView, image);
    }

    /**
     * An article the user has collected shows a collected label with style 12. Otherwise the base
     * class decides first, and its result stands if it left the view visible.
     */
    @Override
    protected void bindSource(TextView viewSource) {
        String text = null;
        int labelStyle = 0;
        if (article != null && article.mUserRepin) {
            labelStyle = 12;
            text = context.getResources().getString(ResourceUtils.getInstance().getResourceId("string", "collected_article"));
        } else {
            super.bindSource(viewSource);
            if (viewSource != null && viewSource.getVisibility() == View.VISIBLE) {
                return;
            }
            // 非高亮，不显示来源
            if (!isHighlightType()) {
                ToastUtils.setViewVisibility(viewSource, View.GONE);
                return;
            }

            // For highlighted cells, recommend tip flag two is checked before tip flag one, giving
            // label styles 11 and 10. A cell with neither flag ends with no text and a hidden
            // view.
            if (item.hasTipFlagTwo()) {
                text = context.getResources().getString(ResourceUtils.getInstance().getResourceId("string", "recommend_article"));
                labelStyle = 11;
            } else if (item.hasTipFlagOne()) {
                text = context.getResources().getString(ResourceUtils.getInstance().getResourceId("string", "hot_article"));
                labelStyle = 10;
            }
        }

        if (!StringUtils.isEmpty(text)) {
            ToastUtils.setViewVisibility(viewSource, View.VISIBLE);
            LabelHelper.setLabel(context, viewSource, labelStyle, text);
        } else {
            ToastUtils.setViewVisibility(viewSource, View.GONE);
        }
    }

    /**
     * Binds the abstract for single-image, non-cover cells. Every other cell hides it.
     */
    private void applyVideoCoverTheme() {
        if (article == null || !isSingleImageType() || item.hasVideoCover()) {
            ToastUtils.setViewVisibility(itemAbstractView, View.GONE);
            return;
        }

        // 标题无关键词而摘要有关键词时展示摘要
        boolean addComment = (item.extraTypes == null || item.extraTypes.length == 0)
                && item.extraIds != null && item.extraIds.length > 0;
        boolean googleAbs = settings.isShowAbstract();
        String content = null;
        if (googleAbs || addComment) {
            content = article.mAbstract;
        }
        if (!StringUtils.isEmpty(content)) {
            inflateAbstractComment();
            abstractCommentLayout.setVisibility(View.VISIBLE);
            // Highlights the abstract with extraIds, while bindTitle uses extraTypes. The abstract
            // is enabled only while the article is unread.
            itemAbstractView.setText(highlightKeywords(context, content, item.extraIds, settings.isNightMode()));
            itemAbstractView.setEnabled(article.mReadTimestamp <= 0);
            ToastUtils.setViewVisibility(itemAbstractView, View.VISIBLE);
        } else {
            ToastUtils.setViewVisibility(itemAbstractView, View.GONE);
        }
    }

    /**
     * Hidden for video covers and for cells without flag bit 8. Display type 4 replaces the source
     * with a prefix followed by item.sortTime. A source made only of whitespace is hidden.
     */
    private void bindArticleSource(TextView sourceView) {
        if (item.hasVideoCover() || !item.hasCellFlagBit8()) {
            ToastUtils.setViewVisibility(sourceView, View.GONE);
            return;
        }
        String source = article.mSource;
        if (displayType == 4) {
            source = context.getString(ResourceUtils.getInstance().getResourceId("string", "pgc_detail_count_prefix")) + String.valueOf(item.sortTime);
        }
        if (source == null || StringUtils.isEmpty(source.trim())) {
            ToastUtils.setViewVisibility(sourceView, View.GONE);
        } else {
            ToastUtils.setViewVisibility(sourceView, View.VISIBLE);
            sourceView.setText(source);
        }
    }

    /**
     * Hidden unless flag bit 1 is set. A non-empty infoDesc wins over both counts.
     */
    private void bindCommentCount(TextView view) {
        if (!item.hasCellFlagBit1()) {
            ToastUtils.setViewVisibility(view, View.GONE);
            return;
        }
        String commentInfo = item.infoDesc;
        if (!StringUtils.isEmpty(commentInfo)) {
            view.setText(commentInfo);
            ToastUtils.setViewVisibility(view, View.VISIBLE);
            return;
        }
        int commentCount = article.mCommentCount;
        // Display type 4 shows the repin count after the pgc_repin string. Other types show the
        // formatted comment count followed by the string named comment_prefix.
        if (displayType == 4) {
            int repinCount = article.mRepinCount;
            String prefix = context.getString(ResourceUtils.getInstance().getResourceId("string", "pgc_repin"));
            view.setText(prefix + DisplayUtils.formatCount(repinCount));
        } else {
            String suffix = context.getString(ResourceUtils.getInstance().getResourceId("string", "comment_prefix"));
            view.setText(DisplayUtils.formatCount(commentCount) + suffix);
        }
        ToastUtils.setViewVisibility(view, View.VISIBLE);
    }

    /**
     * Highlights the title with the cell's extraTypes. A read article gets a disabled title.
     */
    private void bindTitle(TextView view) {
        String title = article.mTitle;
        view.setText(highlightKeywords(context, title, item.extraTypes, settings.isNightMode()));
        int paintFlags = view.getPaintFlags();
        // 不感兴趣的文章加删除线
        if (article.mUserDislike) {
            // The strike-through is only ever added here. release clears it from the same title
            // view.
            view.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        view.setEnabled(article.mReadTimestamp <= 0L);
    }

    /**
     * Allows one vote per article. If the article was already dug or buried, the matching hint is
     * shown and nothing is sent. Otherwise the event is logged, the model and server are updated,
     * and the bar is refreshed.
     */
    private void diggOrBury(View diggInCoverView, boolean defaultLike) {
        if (context == null || diggInCoverView == null) {
            return;
        }
        if (article == null){
            return;
        }
        if (article.mUserDigg) {
            showPopupHint(diggInCoverView, 0, ResourceUtils.getInstance().getResourceId("string", "ss_hint_digg"));
            return;
        } else if (article.mUserBury) {
            showPopupHint(diggInCoverView, 0, ResourceUtils.getInstance().getResourceId("string", "ss_hint_bury"));
            return;
        }
        if (defaultLike) {
            trackEvent("video_list_digg");
        } else {
            trackEvent("video_list_bury");
        }

        long adId = 0;
        // The item's id is used only while the item still holds the same article. Otherwise 0 is
        // sent.
        if (item != null && item.article == article) {
            adId = item.itemId;
        }
        sendDiggAction(article, adId, defaultLike);
        refreshDiggState(defaultLike);
    }

    /**
     * Updates the article model before sending: the vote flag and its count. Action type 1 means
     * digg and 2 means bury. If any required helper is missing, nothing changes.
     */
    private void sendDiggAction(Article itemData, long adId, boolean diggAction) {
        if (actionHandler == null || repinController == null || settings == null || itemData == null) {
            return;
        }
        int actionType = 2;
        if (diggAction) {
            actionType = 1;
            itemData.mUserDigg = true;
            itemData.mDiggCount++;
        } else {
            itemData.mUserBury = true;
            itemData.mBuryCount++;
        }

        List urls = accountManager.getLoggedInPlatforms();
        // With share-on-vote enabled and at least one logged-in platform, the platform list is
        // sent with the action. Otherwise the plain action is sent, and for a digg the digg state
        // is also checked.
        if (settings.isShareWhenDiggBury() && urls != null && !urls.isEmpty()) {
            actionHandler.sendAction(actionType, itemData, adId, urls);
        } else {
            actionHandler.sendAction(actionType, itemData, adId);
            if (diggAction) {
                repinController.checkDiggState(itemData, adId);
            }
        }
    }

    /**
     * Despite its name, this only logs the enter-comment event, and only when itemKey is non-empty
     * and settings can find the article by that key.
     */
    private void applyThemeColors() {
        if (context == null || settings == null || item == null || StringUtils.isEmpty(item.itemKey)) {
            return;
        }

        if (settings.getArticle(item.itemKey) == null) {
            return;
        }

        trackEvent("video_list_enter_comment");
    }

    /**
     * Creates the hint popup on first use when none was injected, then reuses it.
     */
    private void showPopupHint(View view, int opType, int msgId) {
        if (view == null || context == null) {
            return;
        }
        if (popupMenu == null) {
            popupMenu = new FeedSettings(context);
        }

        popupMenu.show(view, opType, msgId);
    }

    /**
     * Every event is logged under the same fixed label. An empty event name is dropped.
     */
    private void trackEvent(String event) {
        if (context == null || StringUtils.isEmpty(event)) {
            return;
        }
        EventLogger.onEvent(context, "xiangping", event);
    }

    /**
     * Rewrites both counts and both selected states from the model, then plays the exit animation
     * on the view matching the action just taken.
     */
    private void refreshDiggState(boolean diggAction) {
        // 点赞和踩数量更新
        ActionAnimView actionView = diggAction ? coverDiggAnimView : coverBuryAnimView;
        if (article == null || coverBuryView == null || coverDiggView == null || actionView == null) {
            return;
        }
        LabelHelper.setLabelText(coverDiggView, article.mDiggCount);
        LabelHelper.setLabelText(coverBuryView, article.mBuryCount);
        coverDiggView.setSelected(article.mUserDigg);
        coverBuryView.setSelected(article.mUserBury);

        actionView.playExitAnimation();
    }

//====================================================================================================
//                     items view
//====================================================================================================

    private void applyRightInfoThemeTail() {
        // Runs last in binding. It only acts when the abstract/comment block is showing.
        if (abstractCommentLayout == null || abstractCommentLayout.getVisibility() == View.GONE) {
            return;
        }
        // With no abstract above it, the comment loses its top gap. applyAbstractTheme restores
        // this gap on release.
        if (itemAbstractView.getVisibility() == View.GONE && commentContentView.getVisibility() == View.VISIBLE) {
            ((ViewGroup.MarginLayoutParams)commentContentView.getLayoutParams()).topMargin = 0;
        }
    }

    /**
     * Release counterpart of applyRightInfoThemeTail. It restores the comment's top gap, hides the
     * block and detaches the comment listener.
     */
    private void applyAbstractTheme() {
        if (abstractCommentLayout == null || abstractCommentLayout.getVisibility() == View.GONE) {
            return;
        }
        if (itemAbstractView.getVisibility() == View.GONE && commentContentView.getVisibility() == View.VISIBLE) {
            ((ViewGroup.MarginLayoutParams)commentContentView.getLayoutParams()).topMargin = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "feed_item_abstract_comment_gap"));
        }
        abstractCommentLayout.setVisibility(View.GONE);
        commentContentView.setOnClickListener(null);
    }

    /**
     * Binds the bottom bar chosen by videoLayoutMode: 0 the normal info row, 1 the digg bar with
     * counts and vote state, 2 the source and duration bar. Every button goes to
     * actionClickListener.
     */
    private void inflateRightImageAdLayoutPlaceholder(){
        if (videoLayoutMode == 0) {
            inflateInfoLayout();
            infoLayout.setVisibility(View.VISIBLE);
            popIconView.setOnClickListener(popIconClickListener);
            bindPopIcon(popIconView);
            bindTextOrHide(timeView, helpers.formatTime(item.behotTime * 1000L));
            bindSourceImageOrText(sourceIconView, labelView);
            bindCommentCount(commentCountView);
            bindArticleSource(sourceView);
            showRecommendLabel(commentCountView);
        } else if (videoLayoutMode == 1) {
            inflateDiggLayout();
            diggInfoLayout.setVisibility(View.VISIBLE);

            LabelHelper.setLabelText(coverDiggView, article.mDiggCount);
            LabelHelper.setLabelText(coverBuryView, article.mBuryCount);
            LabelHelper.setLabelText(coverCommentCountView, article.mCommentCount);
            coverDiggView.setSelected(article.mUserDigg);
            coverBuryView.setSelected(article.mUserBury);
            coverBuryView.setOnClickListener(actionClickListener);
            coverDiggView.setOnClickListener(actionClickListener);
            coverCommentCountView.setOnClickListener(actionClickListener);
            coverRepostIcon.setOnClickListener(actionClickListener);
        } else if (videoLayoutMode == 2) {
            inflateNoDiggLayout();
            noDiggInfoLayout.setVisibility(View.VISIBLE);
            noDiggSourceView.setText(article.mSource);
            noDiggDurationView.setText(formatDuration(article.mVideoDuration));
            // The bar now shows the source and duration, so the copies on the cover are hidden.
            // release shows them again.
            ToastUtils.setViewVisibility(coverSourceView, View.GONE);
            ToastUtils.setViewVisibility(coverDurationView, View.GONE);
            LabelHelper.setLabelText(noDiggCommentView, article.mCommentCount);
            noDiggCommentView.setOnClickListener(actionClickListener);
            noDiggRepostButton.setOnClickListener(actionClickListener);
        }
    }

//====================================================================================================
//                     others
//====================================================================================================

    private void applyVideoThemeColors() {
        // Removes the article from favorites: it clears the repin flag, lowers the count, sends
        // action 5 and tells the listener. Example: a count of 0 becomes -1 and is clamped back to
        // 0.
        if (item == null || article == null) {
            return;
        }
        article.mUserRepin = false;
        article.mRepinCount--;
        if (article.mRepinCount < 0) {
            article.mRepinCount = 0;
        }
        actionHandler.sendAction(5, article, item.itemId);
        feedListener.onDeleteFavorClick(item);
    }

    /**
     * Order of undoing: base release, detach the root click, optional content preload,
     * strike-through, abstract block, per-layout views, then image requests. Each step uses the
     * mode fields from the last bind.
     */
    @Override
    public void release() {
        super.release();
        // 释放点击事件
        rootGroup.setOnClickListener(null);

        // Preloads content only when the article asks for it and the network is up, and only if a
        // preload task is present.
        if (article != null && article.needPreloadContent() && styleHelper.isNetworkAvailable()) {
            if (preloadTask != null) {
                preloadTask.loadData(Long.valueOf(article.mGroupId), article, null, null);
            }
        }

        // 重置
        imageLoaded = false;
        // 去除删除线
        if (article != null && article.mUserDislike) {
            // The right-image layout titles in rightTitleView. Every other layout uses titleView.
            TextView view = layoutMode == 0 ? rightTitleView : titleView;
            int flag = view.getPaintFlags();
            flag &= (~Paint.STRIKE_THRU_TEXT_FLAG);
            view.setPaintFlags(flag);
        }

        applyAbstractTheme();
        applyDiggTheme();

        // 清理、释放资源
        releaseImagesForRecycle();
    }

    /**
     * Lets the list check whether this holder deferred its images, then reset the state once they
     * are loaded.
     */
    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void setImageLoaded(boolean loaded) {
        imageLoaded = loaded;
    }

    /**
     * Formats seconds as mm:ss with two-digit fields. Minutes are total/60 and are not wrapped at
     * hours; the % 3600 does not change the seconds, because 3600 is a multiple of 60. Examples:
     * 125 gives "02:05", 3725 gives "62:05", and 0 or any negative value gives "00:00".
     */
    public static String formatDuration(int videoDuration) {
        StringBuilder sb = new StringBuilder();
        int min = videoDuration / 60;
        int sec = videoDuration % 3600 % 60;
        if (min >= 10) {
            sb.append(min);
        } else if (min > 0) {
            sb.append(0);
            sb.append(min);
        } else {
            sb.append(0); //min
            sb.append(0);
        }
        sb.append(":");
        if (sec >= 10) {
            sb.append(sec);
        } else if (sec > 0) {
            sb.append(0); //sec
            sb.append(sec); //sec
        } else {
            sb.append(0); //sec
            sb.append(0); //sec
        }
        return sb.toString();
    }

    /**
     * Maps the display flags to a mode: 2 large, 1 three images, 0 right image, 3 no image. It
     * returns -1 for a missing article, a non-zero cellType, or a positive itemId with a non-zero
     * adMode.
     */
    private static int computeLayoutMode(CellRef itemData, int defMinHeight, int defScreenWidth, ItemBinder repository) {
        if (itemData == null || itemData.article == null) {
            return -1;
        }

        if (itemData.cellType != 0 || itemData.itemId > 0 && itemData.adMode != 0) {
            return -1;
        }

        // 计算实际显示模式
        Arrays.fill(resultFlags, false);
        computeDisplayFlags(defMinHeight, defScreenWidth, repository, itemData, resultFlags);
        // 大图模式
        if (resultFlags[0]) {
            return 2;
        } else if (resultFlags[1]) {
            // 多图模式
            return 1;
        } else if (resultFlags[2]) {
            // 右侧图模式
            return 0;
        }
        // 无图模式
        return 3;
    }

    /**
     * Scales the large image to the given width (minHeight) while keeping its aspect ratio.
     * Non-ads are capped at screenWidth and ads at 3000 pixels. Returns 0 when there is no large
     * image or the width is zero or negative.
     */
    private static int computeImageHeight(Article article, int minHeight, boolean hasAdId, int screenWidth) {
        int height = 0;
        if (article != null && article.mLargeImage != null && minHeight > 0) {
            height = minHeight * article.mLargeImage.mHeight / article.mLargeImage.mWidth;
            if (!hasAdId && height > screenWidth) {
                height = screenWidth;
            }
            if (hasAdId && height > 3000) {
                height = 3000;
            }
        }
        return height;
    }

    /**
     * Starts with all three layouts allowed and removes those whose images are missing. The
     * network rule then keeps at most one, or picks one, per cell. Returns the computed large
     * height, which computeLayoutMode ignores.
     */
    private static int computeDisplayFlags(int defMinHeight, int defScreenWidth, ItemBinder repository, CellRef itemData, boolean[] resultFlags) {
        if (itemData == null || itemData.article == null || resultFlags == null || resultFlags.length < 3) {
            return 0;
        }
        boolean hasAdId = itemData.itemId > 0;

        Article tempArticle = itemData.article;
        int loadImagePolicy = AppData.getInstance().getLoadImagePolicy();
        boolean isWifi = repository.isWifi();
        boolean networkAvailable = repository.isNetworkAvailable();

        // 大图模式
        boolean showLarge = true;
        // 多图模式
        boolean showThree = true;
        // 小图模式
        boolean showRight = true;

        int minHeight = computeImageHeight(tempArticle, defMinHeight, hasAdId, defScreenWidth);

        if (minHeight <= 0) {
            showLarge = false;
        }
        if (tempArticle.mImageInfoList == null || tempArticle.mImageInfoList.isEmpty()) {
            showThree = false;
        }

        if (tempArticle.mMiddleImage == null) {
            showRight = false;
        }

        // A video with style 0 never uses the large layout.
        if (itemData.videoStyle == 0 && tempArticle.hasVideo()) {
            showLarge = false;
        }

        // Restricted loading applies when off Wi-Fi, with no network or an image policy other than
        // 1, and the cell is not an ad or the policy is 2, and the video is not playable inline.
        if (!isWifi && (!networkAvailable || loadImagePolicy != 1) && (!hasAdId || loadImagePolicy == 2) && !itemData.isPlayableVideo()) {
            // Offline, three images win over the right image when both are available.
            if (!networkAvailable) {
                showLarge = false;
                if (showThree) {
                    showRight = false;
                }
            } else {
                // On a metered network the right image is preferred. A cell with only an image
                // list is switched to right-image mode, which then shows the first list image.
                showLarge = false;
                if (showRight) {
                    showThree = false;
                } else if (showThree) {
                    showRight = true;
                    showThree = false;
                }
            }
        } else if (showLarge) {
            showThree = false;
            showRight = false;
        } else if (showThree) {
            showRight = false;
        }

        // 大图模式
        resultFlags[0] = showLarge;
        // 多图模式
        resultFlags[1] = showThree;
        // 小图模式
        resultFlags[2] = showRight;

        return minHeight;
    }
}

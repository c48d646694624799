/*
 * Binds one feed cell to its views and restyles them for day or night mode and the user's font
 * size. bindViews (or copyFrom) finds the fixed views: root, contents wrapper, divider, title and
 * delete. Every other group of views is inflated from a ViewStub only when a subclass calls the
 * matching inflate method. bindItem is the entry point for each cell: it stores the CellRef and
 * restyles all inflated groups only when the night setting differs from the mode the views were
 * last styled for. It then sets text sizes and registers a pre-draw listener that enlarges the
 * dislike icon's hit area once. Ad layouts of kind 1 (right image) and 2 (large image) record
 * their inflated sub-views in a separate AdViewHolder per kind, and release removes what binding
 * leaves on the contents wrapper.
 */
package com.ss.android.sdk.minusscreen.ui.feed.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.app.impression.Impression;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.ui.ActionAnimView;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.LabelHelper;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.ArticleActionListener;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter.RecyclableHolder;
import com.ss.android.sdk.minusscreen.ui.view.FeedRootGroup;

/**
 * The public view fields stay null until bindViews, copyFrom or the matching inflate method fills
 * them, which is why each per-group theme method first checks that its group's root view exists.
 */
public class BaseItemViewHolder
  extends Impression
  implements RecyclableHolder
{
  public FeedRootGroup rootGroup;
  /**
   * Filled by inflateMultiImageLayout with itemImage0, itemImage1 and itemImage2 in that order;
   * null before then.
   */
  public ImageView[] itemImages;
  /**
   * Cell from the last non-null bindItem call; a null cell passed later leaves the old one here.
   * applyThemeState and bindTextOrHide read it without a null check.
   */
  public CellRef item;
  /**
   * Stays -1 until the first successful bindItem.
   */
  public int position = -1;
  /**
   * Mode the views are currently styled for, not the setting itself. It starts false, so a first
   * bind in day mode skips applyThemeColors' restyling; copyFrom carries it over so shared views
   * are restyled only when their mode actually differs from the setting.
   */
  public boolean nightMode = false;
  protected final ItemBinder styleHelper;
  protected SpipeData accountManager;
  protected final ArticleDiggBuryHelper actionHandler;
  /**
   * These ad fields hold the sub-views of whichever ad kind was inflated last; the ad theme
   * methods style only these, while each AdViewHolder keeps its own kind's references.
   */
  public LinearLayout adActionButtonLayout;
  public TextView adActionTextView;
  public ImageView adActionIconView;
  public TextView adDownloadSizeView;
  public TextView adDownloadStatusView;
  public ProgressBar adDownloadProgressBar;
  public ViewGroup adDownloadLayout;
  public TextView adInfoTextView;
  public TextView appAdDetailView;
  public ViewGroup appAdInfoLayout;
  public TextView appAdNameView;
  public ImageView altMarkView;
  public ImageView rightAltMarkView;
  public ViewGroup contentsWrapper;
  protected Context context;
  /**
   * Read by the isHighlightType, isLargeImageType, isSingleImageType and isVideoType checks and by
   * bindPopIcon; values 1 and 3 are the only ones they treat specially.
   */
  protected int displayType;
  public TextView commentContentView;
  public TextView commentCountView;
  public ViewGroup abstractCommentLayout;
  public TextView itemAbstractView;
  /**
   * A value of 1 makes setVisibilityByType hide its view whatever the display type.
   */
  protected int contentMode = 0;
  protected final ArticleActionListener feedListener;
  public ViewGroup largeImageAdInfoLayout;
  public ViewGroup rightImageAdLayout;
  public ImageView rightImageAdImage;
  public TextView rightImageAdTitle;
  public RelativeLayout rightImageAdImageLayout;
  public ViewGroup largeImageAdInfoContainer;
  public ViewGroup rightImageAdInfoContainer;
  public TextView rightImageAdTagIcon;
  /**
   * Each is created new when its ad layout is inflated; the ad inflate methods choose between them
   * by ad kind, 1 for the right-image ad and 2 for the large-image ad.
   */
  public AdViewHolder largeImageAdHolder;
  public AdViewHolder rightImageAdHolder;
  public ViewGroup videoCoverLayout;
  public TextView coverDiggView;
  public TextView coverBuryView;
  public TextView coverSourceView;
  public TextView coverDurationView;
  public TextView coverTitleView;
  public TextView coverCommentCountView;
  public ImageView coverPlayIcon;
  public ActionAnimView coverDiggAnimView;
  public ActionAnimView coverBuryAnimView;
  public ImageView coverRepostIcon;
  public View coverTopShadow;
  public View coverBottomShadow;
  public ViewGroup lbsAdInfoLayout;
  public TextView lbsAddressView;
  public TextView lbsOriginPriceView;
  public TextView lbsSoldNumberView;
  public TextView lbsCurrentPriceView;
  protected RelativeTimeFormatter helpers;
  protected final int itemImageWidth;
  protected final int itemImageHeightSmall;
  /**
   * itemImageWidthLarge and itemImageHeightLarge set the size of the three multi-image views when
   * inflateMultiImageLayout creates them.
   */
  protected final int itemImageWidthLarge;
  protected final int itemImageHeightLarge;
  /**
   * Both are read from dimension resources in the constructor; bindImageSize scales a source icon
   * to sourceIconHeight and caps its width at sourceIconMaxWidth.
   */
  protected final int sourceIconHeight;
  protected final int sourceIconMaxWidth;
  protected final Resources resources;
  protected AppData settings;
  /**
   * Null in day mode, so applying it to an ImageView removes any filter; in night mode
   * applyThemeColors and applyThemeState set it from AppData.getNightColorFilter.
   */
  ColorFilter nightColorFilter;
  public View infoLayout;
  public TextView sourceView;
  public TextView labelView;
  public TextView timeView;
  public ImageView popIconView;
  public ImageView sourceIconView;
  public View rightInfoLayout;
  public TextView rightLabelView;
  public TextView rightCommentCountView;
  public TextView rightSourceView;
  public ImageView rightSourceIconView;
  public ImageView rightPopIconView;
  public TextView titleView;
  public View deleteView;
  public View dividerView;
  public ViewGroup rightTitleLayout;
  public TextView rightTitleView;
  public ImageView rightPicView;
  public TextView rightVideoTimeView;
  public ViewGroup largeImageLayout;
  public ViewGroup relatedVideoContainer;
  public ImageView largeImageView;
  public ImageView largeImageVideoPlay;
  public TextView largeVideoTimeView;
  public View multiImageLayout;
  public ImageView itemImage0;
  public ImageView itemImage1;
  public ImageView itemImage2;
  public View diggInfoLayout;
  public View noDiggInfoLayout;
  public TextView noDiggSourceView;
  public TextView noDiggDurationView;
  public TextView noDiggCommentView;
  public ImageButton noDiggRepostButton;

  // Enlarges the touch area of the visible dislike icon once the layout is drawn.
  private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener()
  {
    // Runs on the first pre-draw after bindItem registers it and returns true so the frame still
    // draws.
    public boolean onPreDraw()
    {
      // The listener removes itself first, so it fires once per bind and the early return further
      // down also leaves no listener registered.
      BaseItemViewHolder.this.contentsWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
      View target = null;
      // The dislike icon in the left info layout wins over the right one. An icon in a hidden or
      // GONE layout never gets the larger hit area.
      if ((BaseItemViewHolder.this.infoLayout != null) && (BaseItemViewHolder.this.infoLayout.getVisibility() == View.VISIBLE)
          && (BaseItemViewHolder.this.popIconView != null) && (BaseItemViewHolder.this.popIconView.getVisibility() == View.VISIBLE)) {
        target = BaseItemViewHolder.this.popIconView;
      } else if ((BaseItemViewHolder.this.rightInfoLayout != null) && (BaseItemViewHolder.this.rightInfoLayout.getVisibility() == View.VISIBLE)
          && (BaseItemViewHolder.this.rightPopIconView != null) && (BaseItemViewHolder.this.rightPopIconView.getVisibility() == View.VISIBLE)) {
        target = BaseItemViewHolder.this.rightPopIconView;
      }
      if (target != null)
      {
        // TouchDelegate bounds are in the coordinates of the view it is set on, hence the offset
        // relative to contentsWrapper; when this is null no delegate is installed and any earlier
        // one stays.
        int[] location = ToastUtils.getLocationInAncestor(target, BaseItemViewHolder.this.contentsWrapper);
        if (location == null) {
          return true;
        }
        Rect rect = new Rect();
        // The hit area grows by 10dp to the left, top and bottom but only 5dp to the right. At
        // density 2, a 24x24 px icon at (300, 20) gives padding 20 and rightPadding 10, so rect is
        // left 280, top 0, right 334, bottom 64.
        int padding = (int)ToastUtils.dip2Px(BaseItemViewHolder.this.context, 10.0F);
        int rightPadding = (int)ToastUtils.dip2Px(BaseItemViewHolder.this.context, 5.0F);
        rect.left = location[0] - padding;
        rect.top = location[1] - padding;
        rect.right = location[0] + target.getWidth() + rightPadding;
        rect.bottom = location[1] + target.getHeight() + padding;
        TouchDelegate delegate = new TouchDelegate(rect, target);
        // A view holds a single TouchDelegate, so this replaces the one installed by any earlier
        // bind.
        BaseItemViewHolder.this.contentsWrapper.setTouchDelegate(delegate);
      }
      return true;
    }
  };
  
  /**
   * Stores collaborators and sizes but looks up no views, so bindViews or copyFrom has to run
   * before bindItem, which uses contentsWrapper, titleView and dividerView directly. The two
   * source icon dimensions are resolved by resource name through ResourceUtils here.
   */
  public BaseItemViewHolder(Context context, ItemBinder binder, ArticleActionListener listener, ArticleDiggBuryHelper diggBuryHelper, int displayType, RelativeTimeFormatter timeFormatter, int itemImageWidthLarge, int itemImageHeightLarge, int itemImageHeightSmall, int itemImageWidth, int contentMode)
  {
    this.context = context;
    this.feedListener = listener;
    this.displayType = displayType;
    this.styleHelper = binder;
    this.accountManager = SpipeData.getInstance();
    this.settings = AppData.getInstance();
    this.resources = this.context.getResources();
    this.actionHandler = diggBuryHelper;
    this.helpers = timeFormatter;
    this.itemImageWidthLarge = itemImageWidthLarge;
    this.itemImageHeightLarge = itemImageHeightLarge;
    this.itemImageHeightSmall = itemImageHeightSmall;
    this.sourceIconHeight = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "source_icon_height"));
    this.sourceIconMaxWidth = context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "source_icon_max_width"));
    this.itemImageWidth = itemImageWidth;
    this.contentMode = contentMode;
  }
  
  /**
   * Gives the three multi-image views the themed placeholder background and the current night
   * filter; does nothing before inflateMultiImageLayout.
   */
  private void applyMultiImageTheme()
  {
    if (this.multiImageLayout != null)
    {
      int holder = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "simple_image_holder_listpage"), this.nightMode);
      ToastUtils.setViewBackground(this.itemImage0, holder);
      ToastUtils.setViewBackground(this.itemImage1, holder);
      ToastUtils.setViewBackground(this.itemImage2, holder);
      this.itemImage0.setColorFilter(this.nightColorFilter);
      this.itemImage1.setColorFilter(this.nightColorFilter);
      this.itemImage2.setColorFilter(this.nightColorFilter);
    }
  }
  
  /**
   * Restyles the digg bar: its background color, the digg, bury and comment-count icons drawn left
   * of their text, one color state list shared by those three texts, and the repost icon, each
   * resolved for the current mode through NightModeManager.
   */
  private void applyDiggTheme()
  {
    if (this.diggInfoLayout != null)
    {
      this.diggInfoLayout.setBackgroundColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinmian4"), this.nightMode));
      int diggIcon = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "video_cover_comm_dig"), this.nightMode);
      this.coverDiggView.setCompoundDrawablesWithIntrinsicBounds(diggIcon, 0, 0, 0);
      int buryIcon = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "video_cover_comm_bury"), this.nightMode);
      this.coverBuryView.setCompoundDrawablesWithIntrinsicBounds(buryIcon, 0, 0, 0);
      int commentIcon = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "video_cover_comm_count"), this.nightMode);
      this.coverCommentCountView.setCompoundDrawablesWithIntrinsicBounds(commentIcon, 0, 0, 0);
      int textColor = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "video_comments_info"), this.nightMode);
      this.coverDiggView.setTextColor(this.context.getResources().getColorStateList(textColor));
      this.coverBuryView.setTextColor(this.context.getResources().getColorStateList(textColor));
      this.coverCommentCountView.setTextColor(this.context.getResources().getColorStateList(textColor));
      int repostIcon = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "video_cover_comm_repost"), this.nightMode);
      this.coverRepostIcon.setImageResource(repostIcon);
    }
  }
  
  /**
   * Same scheme as the digg bar for the variant without digg and bury: background, comment icon,
   * repost button image and one shared text color for source, duration and comment count.
   */
  private void applyNoDiggTheme()
  {
    if (this.noDiggInfoLayout != null)
    {
      Resources res = this.context.getResources();
      this.noDiggInfoLayout.setBackgroundColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinmian4"), this.nightMode));
      this.noDiggCommentView.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "video_cover_comm_count"), this.nightMode), 0, 0, 0);
      this.noDiggRepostButton.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "video_cover_comm_repost"), this.nightMode));
      int textColor = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "video_comments_info"), this.nightMode);
      this.noDiggSourceView.setTextColor(res.getColorStateList(textColor));
      this.noDiggDurationView.setTextColor(res.getColorStateList(textColor));
      this.noDiggCommentView.setTextColor(res.getColorStateList(textColor));
    }
  }
  
  /**
   * Besides the ad image filter and the title color it calls refreshAdTheme, so every ad sub-part
   * inflated so far is restyled along with the right-image ad.
   */
  protected void applyRightImageAdTheme()
  {
    if (this.rightImageAdLayout != null)
    {
      this.rightImageAdImage.setColorFilter(this.nightColorFilter);
      this.rightImageAdTitle.setTextColor(this.resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "item_text"), this.nightMode)));
      refreshAdTheme();
    }
  }
  
  /**
   * Source, comment count and time share one themed color; the dislike icon is swapped for the
   * drawable of the current mode and the source icon gets the night filter.
   */
  private void applyInfoLayoutTheme()
  {
    if (this.infoLayout != null)
    {
      int textColor = NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), this.nightMode);
      this.sourceView.setTextColor(textColor);
      this.commentCountView.setTextColor(textColor);
      this.timeView.setTextColor(textColor);
      this.popIconView.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "dislikeicon_textpage"), this.nightMode));
      this.sourceIconView.setColorFilter(this.nightColorFilter);
    }
  }
  
  /**
   * Right-hand counterpart of applyInfoLayoutTheme: comment count and source share one themed
   * color, the dislike icon is swapped and the source icon filtered.
   */
  private void applyRightInfoTheme()
  {
    if (this.rightInfoLayout != null)
    {
      int textColor = NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), this.nightMode);
      this.rightCommentCountView.setTextColor(textColor);
      this.rightSourceView.setTextColor(textColor);
      this.rightPopIconView.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "dislikeicon_textpage"), this.nightMode));
      this.rightSourceIconView.setColorFilter(this.nightColorFilter);
    }
  }
  
  /**
   * Restyles the right title group: title color, placeholder and night filter on the picture, and
   * the video time label's background, text color and left icon.
   */
  private void applyRightTitleTheme()
  {
    if (this.rightTitleLayout != null)
    {
      this.rightTitleView.setTextColor(this.resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "item_text"), this.nightMode)));
      int holder = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "simple_image_holder_listpage"), this.nightMode);
      ToastUtils.setViewBackground(this.rightPicView, holder);
      ToastUtils.setViewBackground((View)this.rightVideoTimeView, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "video_time_length_bg"), this.nightMode));
      this.rightVideoTimeView.setTextColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi8"), this.nightMode));
      this.rightVideoTimeView.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "videoicon_textpage"), this.nightMode), 0, 0, 0);
      this.rightPicView.setColorFilter(this.nightColorFilter);
    }
  }
  
  /**
   * Returns at once when the views already match the night setting, so repeated binds in one mode
   * restyle nothing. On a change it stores the new mode and filter before anything else, because
   * each apply method below reads nightMode and nightColorFilter. Example: views styled for day,
   * setting now night, so nightMode becomes true, the filter is set and every inflated group is
   * restyled; the next bind, still in night, returns here.
   */
  private void applyThemeColors()
  {
    if (this.nightMode == this.settings.isNightMode()) {
      return;
    }
    this.nightMode = this.settings.isNightMode();
    this.nightColorFilter = this.nightMode ? AppData.getNightColorFilter() : null;
    // Title, root background and divider come from bindViews and are used without null checks,
    // unlike the optional groups restyled below.
    this.titleView.setTextColor(this.resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "item_text"), this.nightMode)));
    ToastUtils.setViewBackground(this.rootGroup, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "newsbg_listpage"), this.nightMode));
    this.dividerView.setBackgroundColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "divider"), this.nightMode));
    applyAbstractTheme();
    applyRightTitleTheme();
    applyRightInfoTheme();
    applyInfoLayoutTheme();
    applyDiggTheme();
    applyNoDiggTheme();
    applyMultiImageTheme();
    applyVideoThemeColors();
    applyVideoCoverTheme();
    applyLargeImageAdTheme();
    applyRightImageAdTheme();
  }
  
  /**
   * Title, source and duration on the video cover all take the same themed cover text color.
   */
  private void applyVideoCoverTheme()
  {
    if (this.videoCoverLayout != null)
    {
      this.coverTitleView.setTextColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "article_video_cover_txt_color"), this.nightMode));
      this.coverSourceView.setTextColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "article_video_cover_txt_color"), this.nightMode));
      this.coverDurationView.setTextColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "article_video_cover_txt_color"), this.nightMode));
    }
  }
  
  /**
   * Restyles the large image group: night filter and placeholder background on the image, the play
   * icon, and the time label's background, text color and left icon.
   */
  private void applyVideoThemeColors()
  {
    if (this.largeImageLayout != null)
    {
      this.largeImageView.setColorFilter(this.nightColorFilter);
      ToastUtils.setViewBackground(this.largeImageView, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "simple_image_holder_listpage"), this.nightMode));
      this.largeImageVideoPlay.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "playicon_video_selector"), this.nightMode));
      ToastUtils.setViewBackground((View)this.largeVideoTimeView, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "video_time_length_bg"), this.nightMode));
      this.largeVideoTimeView.setTextColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi8"), this.nightMode));
      this.largeVideoTimeView.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "videoicon_textpage"), this.nightMode), 0, 0, 0);
    }
  }
  
  /**
   * Stamps the cell with the current time and persists the read state by cell type: type 0 saves
   * the article, type 3 saves the thread item, and any other type queues the whole cell through
   * queueCellUpdate. A null context or cell, or no DbHelper, changes nothing.
   */
  public static void recordRead(Context context, CellRef cellRef)
  {
    if ((context != null) && (cellRef != null))
    {
      DbHelper dbHelper = DbHelper.getInstance(context);
      if (dbHelper == null) {
        return;
      }
      // One timestamp is shared by the cell and its payload so both record the same read time. It
      // is set on cellRef before the type checks, so a type 0 or 3 cell with a null payload keeps
      // the new time in memory although nothing is saved.
      long now = System.currentTimeMillis();
      cellRef.setReadTimestamp(now);
      if (cellRef.cellType == 0)
      {
        Article article = cellRef.article;
        if (article == null) {
          return;
        }
        article.mReadTimestamp = now;
        dbHelper.saveReadState(article);
      }
      else if (cellRef.cellType == 3)
      {
        ArticleCard threadItem = cellRef.threadItem;
        if (threadItem == null) {
          return;
        }
        threadItem.mReadTimestamp = now;
        dbHelper.saveReadState(threadItem);
      }
      else
      {
        dbHelper.queueCellUpdate(cellRef);
      }
    }
  }
  
  /**
   * Only positive sizes are applied; 0 or a negative value leaves that dimension as it was, which
   * means MATCH_PARENT and WRAP_CONTENT, both negative, cannot be set through here. Example:
   * setViewSize(v, 120, 0) sets the width to 120 and keeps the height. A view without layout
   * params is left untouched.
   */
  protected static void setViewSize(View view, int width, int height)
  {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (layoutParams != null)
    {
      if (width > 0) {
        layoutParams.width = width;
      }
      if (height > 0) {
        layoutParams.height = height;
      }
      // Passing the params back through setLayoutParams makes the view request a new layout with
      // the changed size.
      view.setLayoutParams(layoutParams);
    }
  }
  
  /**
   * The abstract and the comment text get different themed colors, and the comment text also gets
   * the themed comment background.
   */
  private void applyAbstractTheme()
  {
    if (this.abstractCommentLayout != null)
    {
      this.itemAbstractView.setTextColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), this.nightMode));
      this.commentContentView.setTextColor(NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi1"), this.nightMode));
      this.commentContentView.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "comment_content_bg"), this.nightMode));
    }
  }
  
  /**
   * Declared final, so subclasses cannot replace it. It sets the night filter on the large image
   * when present, the themed info background, and then refreshAdTheme for all ad sub-parts
   * inflated so far.
   */
  protected final void applyLargeImageAdTheme()
  {
    if (this.largeImageAdInfoLayout != null)
    {
      if (this.largeImageView != null) {
        this.largeImageView.setColorFilter(this.nightColorFilter);
      }
      ToastUtils.setViewBackground(this.largeImageAdInfoLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "large_image_ad_info_layout_bg"), this.nightMode));
      refreshAdTheme();
    }
  }
  
  /**
   * A cell with pendingFlag set hides its divider and any other shows it. nightMode and the filter
   * are then copied from the setting unconditionally, with no views restyled.
   */
  protected void applyThemeState()
  {
    // Reads item, so it must be called only after bindItem has stored a non-null cell.
    this.dividerView.setVisibility(this.item.pendingFlag ? View.GONE : View.VISIBLE);
    this.nightMode = this.settings.isNightMode();
    this.nightColorFilter = this.nightMode ? AppData.getNightColorFilter() : null;
  }
  
  /**
   * The stored font size indexes three size tables in ApiUrls, and a value outside 0 to 3 falls
   * back to index 0; for example a stored 5 gives TITLE_TEXT_SIZES[0]. Optional views not yet
   * inflated are skipped, so a group inflated after bind keeps its layout text size until the next
   * bind.
   */
  protected void applyTextSizes()
  {
    int fontSize = this.settings.getFontSize();
    // Only four font size levels are supported
    if ((fontSize < 0) || (fontSize > 3)) {
      fontSize = 0;
    }
    this.titleView.setTextSize(ApiUrls.TITLE_TEXT_SIZES[fontSize]);
    if (this.rightTitleView != null) {
      this.rightTitleView.setTextSize(ApiUrls.TITLE_TEXT_SIZES[fontSize]);
    }
    if (this.itemAbstractView != null) {
      this.itemAbstractView.setTextSize(ApiUrls.ABSTRACT_TEXT_SIZES[fontSize]);
    }
    if (this.commentContentView != null) {
      this.commentContentView.setTextSize(ApiUrls.ITEM_COMMENT_TEXT_SIZES[fontSize]);
    }
    if (this.rightImageAdTitle != null) {
      this.rightImageAdTitle.setTextSize(ApiUrls.TITLE_TEXT_SIZES[fontSize]);
    }
  }
  
  /**
   * A null cell returns before anything changes, leaving the previous item, position and listener
   * state in place.
   */
  public void bindItem(CellRef cellRef, int position)
  {
    if (cellRef == null) {
      return;
    }
    this.item = cellRef;
    this.position = position;
    // applyThemeColors has to come before applyThemeState: the latter overwrites nightMode with
    // the setting, after which applyThemeColors would never see a change and never restyle.
    applyThemeColors();
    applyThemeState();
    applyTextSizes();
    // Registers the one-shot listener again for this bind; release removes it if the holder is
    // dropped before the next draw.
    this.contentsWrapper.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
  }
  
  /**
   * Shows the cell's label through LabelHelper, styled by labelStyle. adLabel wins over label, so
   * with an empty adLabel and a set label the label is shown. With both empty, or with no item, no
   * text view or a cell that has a video cover, the text view is hidden.
   */
  protected void bindSource(TextView textView)
  {
    if ((this.item != null) && (textView != null) && (!this.item.hasVideoCover()))
    {
      String source = null;
      if (!StringUtils.isEmpty(this.item.adLabel)) {
        source = this.item.adLabel;
      } else if (!StringUtils.isEmpty(this.item.label)) {
        source = this.item.label;
      }
      int labelStyle = this.item.labelStyle;
      if (StringUtils.isEmpty(source))
      {
        ToastUtils.setViewVisibility(textView, View.GONE);
        return;
      }
      ToastUtils.setViewVisibility(textView, View.VISIBLE);
      LabelHelper.setLabel(this.context, textView, labelStyle, source);
      return;
    }
    ToastUtils.setViewVisibility(textView, View.GONE);
  }
  
  /**
   * A source icon takes precedence: the text view is hidden and the image is shown at the size
   * bindImageSize computes. Without one, the image is hidden and bindSource decides about the
   * text. With no item bound, neither view changes.
   */
  protected void bindSourceImageOrText(ImageView imageView, TextView textView)
  {
    if (this.item == null) {
      return;
    }
    ImageInfo sourceIcon = this.item.sourceIcon;
    if (sourceIcon != null)
    {
      ToastUtils.setViewVisibility(textView, View.GONE);
      ToastUtils.setViewVisibility(imageView, View.VISIBLE);
      bindImageSize(sourceIcon, imageView);
      return;
    }
    ToastUtils.setViewVisibility(imageView, View.GONE);
    bindSource(textView);
  }
  
  /** The dislike icon shows in the feed lists (display types 1 and 3), as on essay cells. */
  protected void bindPopIcon(ImageView popIcon)
  {
    if (popIcon != null) {
      popIcon.setVisibility((this.displayType == 1) || (this.displayType == 3) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Shows the text only when the bound cell's hasCellFlagBit2 is true and hides the view
   * otherwise. A null view is ignored, but item must already be bound, since it is read without a
   * check.
   */
  protected void bindTextOrHide(TextView textView, String text)
  {
    if (textView == null) {
      return;
    }
    if (!this.item.hasCellFlagBit2())
    {
      ToastUtils.setViewVisibility(textView, View.GONE);
      return;
    }
    textView.setVisibility(View.VISIBLE);
    textView.setText(text);
  }
  
  /**
   * Points this holder at the other holder's views, so both refer to the same view objects
   * afterwards. Item, position and theme state are not touched here. The loose ad fields filled by
   * the ad inflate methods, such as adInfoTextView or the lbs views, are not copied; they remain
   * reachable through the copied AdViewHolder objects.
   */
  protected void copyViewsFrom(BaseItemViewHolder other)
  {
    this.rootGroup = other.rootGroup;
    this.contentsWrapper = other.contentsWrapper;
    this.deleteView = other.deleteView;
    this.dividerView = other.dividerView;
    this.titleView = other.titleView;
    this.rightTitleLayout = other.rightTitleLayout;
    this.rightTitleView = other.rightTitleView;
    this.rightPicView = other.rightPicView;
    this.rightVideoTimeView = other.rightVideoTimeView;
    this.relatedVideoContainer = other.relatedVideoContainer;
    this.abstractCommentLayout = other.abstractCommentLayout;
    this.itemAbstractView = other.itemAbstractView;
    this.commentContentView = other.commentContentView;
    this.infoLayout = other.infoLayout;
    this.commentCountView = other.commentCountView;
    this.timeView = other.timeView;
    this.sourceView = other.sourceView;
    this.labelView = other.labelView;
    this.popIconView = other.popIconView;
    this.sourceIconView = other.sourceIconView;
    this.altMarkView = other.altMarkView;
    this.rightInfoLayout = other.rightInfoLayout;
    this.rightCommentCountView = other.rightCommentCountView;
    this.rightSourceView = other.rightSourceView;
    this.rightLabelView = other.rightLabelView;
    this.rightPopIconView = other.rightPopIconView;
    this.rightSourceIconView = other.rightSourceIconView;
    this.rightAltMarkView = other.rightAltMarkView;
    this.largeImageLayout = other.largeImageLayout;
    this.largeImageView = other.largeImageView;
    this.largeImageVideoPlay = other.largeImageVideoPlay;
    this.largeVideoTimeView = other.largeVideoTimeView;
    this.multiImageLayout = other.multiImageLayout;
    this.itemImage0 = other.itemImage0;
    this.itemImage1 = other.itemImage1;
    this.itemImage2 = other.itemImage2;
    this.itemImages = other.itemImages;
    this.largeImageAdInfoLayout = other.largeImageAdInfoLayout;
    this.rightImageAdLayout = other.rightImageAdLayout;
    this.rightImageAdTitle = other.rightImageAdTitle;
    this.rightImageAdImage = other.rightImageAdImage;
    this.rightImageAdImageLayout = other.rightImageAdImageLayout;
    this.rightImageAdTagIcon = other.rightImageAdTagIcon;
    this.rightImageAdInfoContainer = other.rightImageAdInfoContainer;
    this.largeImageAdInfoContainer = other.largeImageAdInfoContainer;
    this.rightImageAdHolder = other.rightImageAdHolder;
    this.largeImageAdHolder = other.largeImageAdHolder;
    this.videoCoverLayout = other.videoCoverLayout;
    this.coverDurationView = other.coverDurationView;
    this.coverPlayIcon = other.coverPlayIcon;
    this.coverSourceView = other.coverSourceView;
    this.coverTitleView = other.coverTitleView;
    this.coverTopShadow = other.coverTopShadow;
    this.coverBottomShadow = other.coverBottomShadow;
    this.coverBuryView = other.coverBuryView;
    this.coverDiggView = other.coverDiggView;
    this.coverCommentCountView = other.coverCommentCountView;
    this.coverRepostIcon = other.coverRepostIcon;
    this.coverDiggAnimView = other.coverDiggAnimView;
    this.coverBuryAnimView = other.coverBuryAnimView;
    this.noDiggSourceView = other.noDiggSourceView;
    this.noDiggDurationView = other.noDiggDurationView;
    this.noDiggCommentView = other.noDiggCommentView;
    this.noDiggRepostButton = other.noDiggRepostButton;
    this.diggInfoLayout = other.diggInfoLayout;
    this.noDiggInfoLayout = other.noDiggInfoLayout;
  }
  
  public void copyFrom(BaseItemViewHolder other)
  {
    // Carrying nightMode over tells the next bind's applyThemeColors what mode the shared views
    // are already styled for, so it restyles them only if the setting differs.
    this.nightMode = other.nightMode;
    copyViewsFrom(other);
    Logger.i("BaseItemViewHolder", "重用 holder");
  }
  
  /**
   * The null check on the field matters because a ViewStub inflates only once and is no longer
   * found under its id afterwards. Freshly inflated views are restyled here only in night mode; in
   * day mode they keep their layout styling.
   */
  protected void inflateAbstractComment()
  {
    if (this.abstractCommentLayout == null)
    {
      this.abstractCommentLayout = ((ViewGroup)((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "abstract_comment_stub"))).inflate());
      this.itemAbstractView = ((TextView)this.abstractCommentLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "item_abstract")));
      this.commentContentView = ((TextView)this.abstractCommentLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "comment_content")));
      this.rootGroup.addPressedView(this.commentContentView);
      if (this.nightMode) {
        applyAbstractTheme();
      }
    }
  }
  
  /**
   * adType 1 picks the right-image ad container and holder, 2 the large-image one, and any other
   * value finds nothing, so only applyAdActionTheme runs on views found earlier. The button views
   * are ordinary children of the container, looked up by id once per holder as guarded by
   * holder.actionButtonLayout.
   */
  protected void inflateAdActionButton(int adType)
  {
    ViewGroup container = null;
    AdViewHolder holder = null;
    switch (adType)
    {
    case 1: 
      container = this.rightImageAdInfoContainer;
      holder = this.rightImageAdHolder;
      break;
    case 2: 
      container = this.largeImageAdInfoContainer;
      holder = this.largeImageAdHolder;
      break;
    default: 
      break;
    }
    if ((container != null) && (holder != null) && (holder.actionButtonLayout == null))
    {
      this.adActionButtonLayout = ((LinearLayout)container.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_action_btn_layout")));
      holder.actionButtonLayout = this.adActionButtonLayout;
      this.adActionTextView = ((TextView)container.findViewById(ResourceUtils.getInstance().getResourceId("id", "action_ad_tv")));
      holder.actionText = this.adActionTextView;
      this.adActionIconView = ((ImageView)container.findViewById(ResourceUtils.getInstance().getResourceId("id", "action_ad_icon")));
      holder.actionIcon = this.adActionIconView;
    }
    applyAdActionTheme();
  }
  
  protected void applyAdActionTheme()
  {
    if (this.adActionButtonLayout != null)
    {
      this.adActionButtonLayout.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "ad_action_btn_begin_bg"), this.nightMode));
      if (this.adActionTextView != null) {
        this.adActionTextView.setTextColor(this.resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "ad_action_btn_begin_text_color"), this.nightMode)));
      }
      if (this.adActionIconView != null) {
        this.adActionIconView.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "callicon_ad_textpage"), this.nightMode));
      }
    }
  }
  
  /**
   * Inflates the info text stub of the chosen ad kind on the first call; once inflated the stub is
   * gone from the container, so the null check on it skips inflation on later calls and the fields
   * keep their earlier views.
   */
  protected void inflateAdInfoText(int adType)
  {
    ViewGroup container = null;
    AdViewHolder holder = null;
    switch (adType)
    {
    case 1: 
      container = this.rightImageAdInfoContainer;
      holder = this.rightImageAdHolder;
      break;
    case 2: 
      container = this.largeImageAdInfoContainer;
      holder = this.largeImageAdHolder;
      break;
    default: 
      break;
    }
    if ((container != null) && (holder != null))
    {
      ViewStub stub = (ViewStub)container.findViewById(ResourceUtils.getInstance().getResourceId("id", "action_ad_info_layout_viewstub"));
      if (stub != null)
      {
        this.adInfoTextView = ((TextView)stub.inflate());
        holder.infoText = this.adInfoTextView;
      }
    }
    applyAdInfoTheme();
  }
  
  protected void applyAdInfoTheme()
  {
    if (this.adInfoTextView != null)
    {
      int textColor = NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), this.nightMode);
      this.adInfoTextView.setTextColor(textColor);
    }
  }
  
  /**
   * Inflates the download size, status and progress views of the chosen ad kind and records them
   * in its holder. It applies no theme itself; within this class it is called from
   * inflateAppAdLayout, which themes the result through applyAppAdTheme(withDownload).
   */
  protected void inflateAdDownloadLayout(int adType)
  {
    ViewGroup container = null;
    AdViewHolder holder = null;
    switch (adType)
    {
    case 1: 
      container = this.rightImageAdInfoContainer;
      holder = this.rightImageAdHolder;
      break;
    case 2: 
      container = this.largeImageAdInfoContainer;
      holder = this.largeImageAdHolder;
      break;
    default: 
      break;
    }
    if ((container != null) && (holder != null))
    {
      ViewStub stub = (ViewStub)container.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_download_progress_layout_viewstub"));
      if (stub != null)
      {
        this.adDownloadLayout = ((ViewGroup)stub.inflate());
        this.adDownloadSizeView = ((TextView)this.adDownloadLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_download_size")));
        this.adDownloadStatusView = ((TextView)this.adDownloadLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_download_status")));
        this.adDownloadProgressBar = ((ProgressBar)this.adDownloadLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_download_progress")));
        holder.downloadLayout = this.adDownloadLayout;
        holder.downloadSizeView = this.adDownloadSizeView;
        holder.downloadStatusView = this.adDownloadStatusView;
        holder.downloadProgressBar = this.adDownloadProgressBar;
      }
    }
  }
  
  /**
   * Swaps the progress bar drawable for the current mode's version and colors the size and status
   * texts; does nothing before the download layout exists.
   */
  protected void applyAdDownloadTheme()
  {
    if (this.adDownloadLayout != null)
    {
      int textColor = NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), this.nightMode);
      this.adDownloadSizeView.setTextColor(textColor);
      this.adDownloadStatusView.setTextColor(textColor);
      Drawable drawable = this.resources.getDrawable(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "ad_download_progress_bar_horizontal"), this.nightMode));
      this.adDownloadProgressBar.setProgressDrawable(drawable);
      Rect bounds = this.adDownloadProgressBar.getProgressDrawable().getBounds();
      this.adDownloadProgressBar.getProgressDrawable().setBounds(bounds);
    }
  }
  
  /**
   * withDownload also inflates the download views, but only inside the same container check, so an
   * unknown adType inflates neither part while the theme call at the end still runs for views
   * inflated earlier.
   */
  protected void inflateAppAdLayout(boolean withDownload, int adType)
  {
    ViewGroup container = null;
    AdViewHolder holder = null;
    switch (adType)
    {
    case 1: 
      container = this.rightImageAdInfoContainer;
      holder = this.rightImageAdHolder;
      break;
    case 2: 
      container = this.largeImageAdInfoContainer;
      holder = this.largeImageAdHolder;
      break;
    default: 
      break;
    }
    if ((container != null) && (holder != null))
    {
      ViewStub stub = (ViewStub)container.findViewById(ResourceUtils.getInstance().getResourceId("id", "app_ad_info_layout_viewstub"));
      if (stub != null)
      {
        this.appAdInfoLayout = ((ViewGroup)stub.inflate());
        this.appAdNameView = ((TextView)this.appAdInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_name_tv")));
        this.appAdDetailView = ((TextView)this.appAdInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_detail_info_tv")));
        holder.appInfoLayout = this.appAdInfoLayout;
        holder.appNameView = this.appAdNameView;
        holder.appDetailView = this.appAdDetailView;
      }
      if (withDownload) {
        inflateAdDownloadLayout(adType);
      }
    }
    applyAppAdTheme(withDownload);
  }
  
  /**
   * Download views are styled only when withDownload is true and the app info layout exists;
   * refreshAdTheme passes true, so they are covered whenever they have been inflated.
   */
  protected void applyAppAdTheme(boolean withDownload)
  {
    if (this.appAdInfoLayout != null)
    {
      int textColor = NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), this.nightMode);
      this.appAdNameView.setTextColor(textColor);
      this.appAdDetailView.setTextColor(textColor);
      if (withDownload) {
        applyAdDownloadTheme();
      }
    }
  }
  
  /**
   * Finds the digg, bury, comment-count, repost and the two animation views inside the inflated
   * digg bar; restyled on the spot only in night mode.
   */
  protected void inflateDiggLayout()
  {
    if (this.diggInfoLayout == null)
    {
      this.diggInfoLayout = ((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "digg_info_layout_stub"))).inflate();
      this.coverBuryView = ((TextView)this.diggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_action_bury")));
      this.coverDiggView = ((TextView)this.diggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_action_digg")));
      this.coverCommentCountView = ((TextView)this.diggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_action_comment_count")));
      this.coverRepostIcon = ((ImageView)this.diggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_action_repost")));
      this.coverDiggAnimView = ((ActionAnimView)this.diggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_action_digg_anim")));
      this.coverBuryAnimView = ((ActionAnimView)this.diggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_action_bury_anim")));
      if (this.nightMode) {
        applyDiggTheme();
      }
    }
  }
  
  /**
   * Finds the comment count, time, source, label, dislike icon, source icon and mark views of the
   * left info row; restyled on the spot only in night mode.
   */
  protected void inflateInfoLayout()
  {
    if (this.infoLayout == null)
    {
      this.infoLayout = ((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "info_layout_stub"))).inflate();
      this.commentCountView = ((TextView)this.infoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "comment_count")));
      this.timeView = ((TextView)this.infoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "time")));
      this.sourceView = ((TextView)this.infoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "source")));
      this.labelView = ((TextView)this.infoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "label")));
      this.popIconView = ((ImageView)this.infoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "popicon")));
      this.sourceIconView = ((ImageView)this.infoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "source_icon")));
      this.altMarkView = ((ImageView)this.infoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "alt_mark")));
      if (this.nightMode) {
        applyInfoLayoutTheme();
      }
    }
  }
  
  /**
   * Inflates the large image group first, so largeImageView exists when applyLargeImageAdTheme
   * filters it. A new AdViewHolder is created here, and unlike the plain groups the theme is
   * applied in day mode too, which also runs refreshAdTheme.
   */
  protected void inflateLargeImageAdLayout()
  {
    if (this.largeImageAdInfoLayout == null)
    {
      inflateLargeImageLayout();
      this.largeImageAdInfoLayout = ((ViewGroup)((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "large_image_ad_info_layout_stub"))).inflate());
      this.largeImageAdInfoContainer = ((ViewGroup)this.largeImageAdInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_info_layout")));
      this.largeImageAdHolder = new AdViewHolder();
      applyLargeImageAdTheme();
    }
  }
  
  /**
   * Finds the large image, its play icon, the time label and the related video container; restyled
   * on the spot only in night mode.
   */
  protected void inflateLargeImageLayout()
  {
    if (this.largeImageLayout == null)
    {
      this.largeImageLayout = ((ViewGroup)((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "large_image_layout_stub"))).inflate());
      this.largeImageView = ((ImageView)this.largeImageLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "large_image")));
      this.largeImageVideoPlay = ((ImageView)this.largeImageLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "large_image_video_play")));
      this.largeVideoTimeView = ((TextView)this.largeImageLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "large_video_time")));
      this.relatedVideoContainer = ((ViewGroup)this.largeImageLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "related_video_container")));
      if (this.nightMode) {
        applyVideoThemeColors();
      }
    }
  }
  
  /**
   * Inflates the address, original price, sold count and current price views for the chosen ad
   * kind once, records them in its holder, then restyles them.
   */
  protected void inflateLbsAdLayout(int adType)
  {
    ViewGroup container = null;
    AdViewHolder holder = null;
    switch (adType)
    {
    case 1: 
      container = this.rightImageAdInfoContainer;
      holder = this.rightImageAdHolder;
      break;
    case 2: 
      container = this.largeImageAdInfoContainer;
      holder = this.largeImageAdHolder;
      break;
    default: 
      break;
    }
    if ((container != null) && (holder != null))
    {
      ViewStub stub = (ViewStub)container.findViewById(ResourceUtils.getInstance().getResourceId("id", "lbs_ad_info_layout_viewstub"));
      if (stub != null)
      {
        this.lbsAdInfoLayout = ((ViewGroup)stub.inflate());
        this.lbsAddressView = ((TextView)this.lbsAdInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "lbs_ad_address_info_tv")));
        this.lbsOriginPriceView = ((TextView)this.lbsAdInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "lbs_ad_origin_price_tv")));
        this.lbsSoldNumberView = ((TextView)this.lbsAdInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "lbs_ad_sold_number_tv")));
        this.lbsCurrentPriceView = ((TextView)this.lbsAdInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "lbs_ad_current_price_tv")));
        holder.lbsInfoLayout = this.lbsAdInfoLayout;
        holder.lbsAddressView = this.lbsAddressView;
        holder.lbsOriginPriceView = this.lbsOriginPriceView;
        holder.lbsSoldNumberView = this.lbsSoldNumberView;
        holder.lbsCurrentPriceView = this.lbsCurrentPriceView;
      }
    }
    applyLbsAdTheme();
  }
  
  /**
   * Address, original price and sold count share one themed color; the current price uses a
   * separate themed color.
   */
  protected void applyLbsAdTheme()
  {
    if (this.lbsAdInfoLayout != null)
    {
      int textColor = NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi3"), this.nightMode);
      this.lbsAddressView.setTextColor(textColor);
      this.lbsOriginPriceView.setTextColor(textColor);
      this.lbsSoldNumberView.setTextColor(textColor);
      int priceColor = NightModeManager.getThemedColor(this.context, ResourceUtils.getInstance().getResourceId("color", "ssxinzi4"), this.nightMode);
      this.lbsCurrentPriceView.setTextColor(priceColor);
    }
  }
  
  /**
   * Besides the three image fields it fills itemImages and gives each image width
   * itemImageWidthLarge and height itemImageHeightLarge by editing its existing layout params.
   */
  protected void inflateMultiImageLayout()
  {
    if (this.multiImageLayout == null)
    {
      this.multiImageLayout = ((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "multi_image_layout_stub"))).inflate();
      this.itemImage0 = ((ImageView)this.multiImageLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "item_image_0")));
      this.itemImage1 = ((ImageView)this.multiImageLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "item_image_1")));
      this.itemImage2 = ((ImageView)this.multiImageLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "item_image_2")));
      this.itemImages = new ImageView[3];
      this.itemImages[0] = this.itemImage0;
      this.itemImages[1] = this.itemImage1;
      this.itemImages[2] = this.itemImage2;
      ImageView[] images = this.itemImages;
      for (ImageView imageView : images)
      {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = this.itemImageWidthLarge;
        layoutParams.height = this.itemImageHeightLarge;
      }
      if (this.nightMode) {
        applyMultiImageTheme();
      }
    }
  }
  
  /**
   * Finds the source, duration, repost and comment views of the variant without digg and bury;
   * restyled on the spot only in night mode.
   */
  protected void inflateNoDiggLayout()
  {
    if (this.noDiggInfoLayout == null)
    {
      this.noDiggInfoLayout = ((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "no_digg_info_layout_stub"))).inflate();
      this.noDiggSourceView = ((TextView)this.noDiggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "video_source_in_no_digg")));
      this.noDiggDurationView = ((TextView)this.noDiggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "video_duration_in_no_digg")));
      this.noDiggRepostButton = ((ImageButton)this.noDiggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "video_repost_in_no_digg")));
      this.noDiggCommentView = ((TextView)this.noDiggInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "video_comment_in_no_digg")));
      if (this.nightMode) {
        applyNoDiggTheme();
      }
    }
  }
  
  /**
   * Finds the title, image, image frame, tag and ad info container of the right-image ad and
   * creates its AdViewHolder; like the large-image ad it is restyled in either mode.
   */
  protected void inflateRightImageAdLayout()
  {
    if (this.rightImageAdLayout == null)
    {
      this.rightImageAdLayout = ((ViewGroup)((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_image_ad_layout_stub"))).inflate());
      this.rightImageAdTitle = ((TextView)this.rightImageAdLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_image_ad_title")));
      this.rightImageAdImage = ((ImageView)this.rightImageAdLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_image_ad_image")));
      this.rightImageAdImageLayout = ((RelativeLayout)this.rightImageAdLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_image_ad_image_layout")));
      this.rightImageAdTagIcon = ((TextView)this.rightImageAdLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_image_ad_image_tag_icon")));
      this.rightImageAdInfoContainer = ((ViewGroup)this.rightImageAdLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "ad_info_layout")));
      this.rightImageAdHolder = new AdViewHolder();
      applyRightImageAdTheme();
    }
  }
  
  /**
   * Finds the comment count, source, label, dislike icon, source icon and mark views of the right
   * info row; restyled on the spot only in night mode.
   */
  protected void inflateRightInfoLayout()
  {
    if (this.rightInfoLayout == null)
    {
      this.rightInfoLayout = ((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_info_layout_stub"))).inflate();
      this.rightCommentCountView = ((TextView)this.rightInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_comment_count")));
      this.rightSourceView = ((TextView)this.rightInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_source")));
      this.rightLabelView = ((TextView)this.rightInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_label")));
      this.rightPopIconView = ((ImageView)this.rightInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_popicon")));
      this.rightSourceIconView = ((ImageView)this.rightInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_source_icon")));
      this.rightAltMarkView = ((ImageView)this.rightInfoLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_alt_mark")));
      if (this.nightMode) {
        applyRightInfoTheme();
      }
    }
  }
  
  /**
   * Finds the right title, picture and video time views; restyled on the spot only in night mode.
   */
  protected void inflateRightTitleLayout()
  {
    if (this.rightTitleLayout == null)
    {
      this.rightTitleLayout = ((ViewGroup)((ViewStub)this.rootGroup.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_title_layout_stub"))).inflate());
      this.rightTitleView = ((TextView)this.rightTitleLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_title")));
      this.rightPicView = ((ImageView)this.rightTitleLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_pic")));
      this.rightVideoTimeView = ((TextView)this.rightTitleLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_video_time")));
      if (this.nightMode) {
        applyRightTitleTheme();
      }
    }
  }
  
  /**
   * Its stub sits inside the large image group, and largeImageLayout is used without a check, so
   * inflateLargeImageLayout has to run first.
   */
  protected void inflateVideoCoverLayout()
  {
    if (this.videoCoverLayout == null)
    {
      this.videoCoverLayout = ((ViewGroup)((ViewStub)this.largeImageLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "video_cover_layout_stub"))).inflate());
      this.coverDurationView = ((TextView)this.videoCoverLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_duration")));
      this.coverPlayIcon = ((ImageView)this.videoCoverLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_play_icon")));
      this.coverSourceView = ((TextView)this.videoCoverLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_source")));
      this.coverTitleView = ((TextView)this.videoCoverLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_title")));
      this.coverTopShadow = this.videoCoverLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_top_shaow"));
      this.coverBottomShadow = this.videoCoverLayout.findViewById(ResourceUtils.getInstance().getResourceId("id", "cover_bottom_shaow"));
      if (this.nightMode) {
        applyVideoCoverTheme();
      }
    }
  }
  
  /**
   * Colors up to ten (start, end) character ranges of text with the themed highlight color. The
   * plain text comes back unchanged when it is null or empty or when ranges is null, empty or of
   * odd length. Only the first 20 entries are read, so pairs after the tenth are ignored whatever
   * they hold.
   */
  protected static CharSequence highlightKeywords(Context context, String text, int[] ranges, boolean night)
  {
    if ((text != null) && (text.length() > 0) && (ranges != null) && (ranges.length > 0) && (ranges.length % 2 == 0))
    {
      int textLength = text.length();
      int rangeCount = ranges.length;
      if (rangeCount > 20) {
        rangeCount = 20;
      }
      int lastEnd = 0;
      SpannableString spannable = new SpannableString(text);
      // ranges holds ascending (start, end) pairs; any invalid pair leaves the text unhighlighted
      for (int index = 1; index < rangeCount; index += 2)
      {
        int start = ranges[index - 1];
        int end = ranges[index];
        // A pair may start exactly where the previous one ended: for "hello world", {0,5,5,8} is
        // accepted, while {0,5,3,8} fails at start 3 below lastEnd 5 and drops the span already
        // set on the first word.
        if ((start < lastEnd) || (start >= textLength) || (end <= start) || (end > textLength)) {
          return text;
        }
        lastEnd = end;
        // The themed color is looked up again for each pair and every range gets its own span
        // object.
        spannable.setSpan(new ForegroundColorSpan(NightModeManager.getThemedColor(context, ResourceUtils.getInstance().getResourceId("color", "search_keyword_highlight"), night)), start, end, 33);
      }
      return spannable;
    }
    return text;
  }
  
  /**
   * Prepares an image view for loading elsewhere: the old drawable is cleared first so a recycled
   * view shows no stale picture, and the ImageInfo is stored under the tag_image_info key that
   * getImageTag reads back. Valid info makes the view visible and enabled and resets its
   * background drawable to level 0.
   */
  protected static void bindImage(ImageView imageView, ImageInfo imageInfo)
  {
    imageView.setImageDrawable(null);
    if ((imageInfo == null) || (imageInfo.mKey == null))
    {
      // This clears only the view's plain tag, not the keyed tag_image_info entry; getImageTag
      // still returns null for such a view because the view is made INVISIBLE.
      imageView.setTag(null);
      // A null info or key makes the view INVISIBLE, not GONE, so it still takes up its slot
      // in the row.
      ToastUtils.setViewVisibility(imageView, View.INVISIBLE);
      return;
    }
    ToastUtils.setViewVisibility(imageView, View.VISIBLE);
    imageView.setEnabled(true);
    imageView.setTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"), imageInfo);
    Drawable background = imageView.getBackground();
    if (background != null) {
      background.setLevel(0);
    }
  }
  
  /**
   * Scales the icon to sourceIconHeight keeping its aspect ratio and caps the width at
   * sourceIconMaxWidth. Example: height 36 px and a 100x50 image give 36 / 50 * 100 = 72, cut to
   * 60 if the max width is 60. A computed width of 0 or less, or a zero sourceIconHeight, falls
   * back to the source_icon_width dimension while the height still becomes sourceIconHeight.
   */
  protected void bindImageSize(ImageInfo imageInfo, ImageView imageView)
  {
    if ((imageInfo == null) || (imageView == null)) {
      return;
    }
    // The 1.0F factor forces floating-point division, so a ratio below one such as 36 / 50 is not
    // truncated to 0 before multiplying by the width.
    int scaledWidth = (int)(1.0F * this.sourceIconHeight / imageInfo.mHeight * imageInfo.mWidth);
    int width = scaledWidth > this.sourceIconMaxWidth ? this.sourceIconMaxWidth : scaledWidth;
    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
    if ((width > 0) && (this.sourceIconHeight > 0))
    {
      layoutParams.height = this.sourceIconHeight;
      layoutParams.width = width;
    }
    else
    {
      layoutParams.height = this.sourceIconHeight;
      layoutParams.width = this.context.getResources().getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "source_icon_width"));
    }
    imageView.setLayoutParams(layoutParams);
  }
  
  /**
   * Returns the ImageInfo that bindImage stored, but only for a visible view; a null, GONE or
   * INVISIBLE view, or a keyed tag of another type, gives null.
   */
  protected static ImageInfo getImageTag(ImageView imageView)
  {
    if ((imageView != null) && (imageView.getVisibility() == View.VISIBLE))
    {
      Object tag = imageView.getTag(ResourceUtils.getInstance().getResourceId("id", "tag_image_info"));
      return tag instanceof ImageInfo ? (ImageInfo)tag : null;
    }
    return null;
  }
  
  /**
   * The root group is looked up by id inside the given view. Those views are used without checks
   * by bindItem, applyThemeColors and release, so this or copyFrom has to run before them. The
   * root's long-click listener is cleared here.
   */
  public void bindViews(View view)
  {
    this.rootGroup = ((FeedRootGroup)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "root")));
    this.contentsWrapper = ((ViewGroup)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "contents_wrapper")));
    this.dividerView = view.findViewById(ResourceUtils.getInstance().getResourceId("id", "divider"));
    this.titleView = ((TextView)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "title")));
    this.deleteView = view.findViewById(ResourceUtils.getInstance().getResourceId("id", "delete"));
    this.rootGroup.setOnLongClickListener(null);
    Logger.i("BaseItemViewHolder", "从 xml 中解析");
  }
  
  /**
   * True only for display type 1, as are isLargeImageType and isSingleImageType below.
   */
  protected boolean isHighlightType()
  {
    switch (this.displayType)
    {
    case 1: 
      return true;
    default: 
      return false;
    }
  }
  
  protected boolean isLargeImageType()
  {
    switch (this.displayType)
    {
    case 1: 
      return true;
    default: 
      return false;
    }
  }
  
  protected boolean isSingleImageType()
  {
    switch (this.displayType)
    {
    case 1: 
      return true;
    default: 
      return false;
    }
  }
  
  /**
   * Display types 1 and 3 count as video; setVisibilityByType uses this outside content mode 1.
   */
  protected boolean isVideoType()
  {
    switch (this.displayType)
    {
    case 1: 
    case 3: 
      return true;
    default: 
      return false;
    }
  }
  
  /**
   * Restyles every ad sub-part for the current mode; each call does nothing for a part not yet
   * inflated, so it can run as soon as an ad layout is created.
   */
  protected void refreshAdTheme()
  {
    applyAdInfoTheme();
    applyAppAdTheme(true);
    applyLbsAdTheme();
    applyAdActionTheme();
  }
  
  /**
   * Undoes what bindItem leaves on contentsWrapper: a listener still pending from a bind that
   * never reached a draw, and the enlarged touch area.
   */
  public void release()
  {
    this.contentsWrapper.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
    this.contentsWrapper.setTouchDelegate(null);
  }
  
  /**
   * Content mode 1 always hides the view; any other mode shows it only for video display types.
   * Example: content mode 0 with display type 3 shows it, with display type 2 hides it.
   */
  protected void setVisibilityByType(View view)
  {
    switch (this.contentMode)
    {
    case 1: 
      ToastUtils.setViewVisibility(view, View.GONE);
      break;
    default: 
      ToastUtils.setViewVisibility(view, isVideoType() ? View.VISIBLE : View.GONE);
      break;
    }
  }
  
  /**
   * A null listener is ignored rather than passed on, so it never clears a listener already set on
   * the view.
   */
  public void setClickListenerIfNonNull(View view, View.OnClickListener listener)
  {
    if ((view == null) || (listener == null)) {
      return;
    }
    view.setOnClickListener(listener);
  }
  
  /**
   * Records the sub-views inflated inside one ad kind's info container, so the right-image and
   * large-image ads each keep their own action, info, app, download and lbs views while the outer
   * ad fields hold only the ones touched last. Each field stays null until the matching inflate
   * method runs for that kind.
   */
  class AdViewHolder
  {
    public LinearLayout actionButtonLayout;
    public ImageView actionIcon;
    public TextView actionText;
    public TextView appDetailView;
    public ViewGroup appInfoLayout;
    public TextView appNameView;
    public TextView downloadSizeView;
    public ViewGroup downloadLayout;
    public TextView downloadStatusView;
    public ProgressBar downloadProgressBar;
    public TextView infoText;
    public TextView lbsAddressView;
    public TextView lbsCurrentPriceView;
    public ViewGroup lbsInfoLayout;
    public TextView lbsOriginPriceView;
    public TextView lbsSoldNumberView;
    
    AdViewHolder() {}
  }
}

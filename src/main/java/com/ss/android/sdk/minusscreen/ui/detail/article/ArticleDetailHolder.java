/*
 * Fills a detail page and its header view from one article's detail data: the like bar, a
 * related-article list, keyword tags, four kinds of ad block, a cover card and a sofa hint. The
 * constructor looks up every child view by resource name once. After that, bindArticle and
 * bindDetail show, hide and fill those views, and bindDetail first resets the related, tag and ad
 * sections to hidden and then shows only the ones the detail has data for. Related rows and tag
 * views are kept and reused across binds instead of being inflated each time. applyNightMode
 * re-themes every held view when the stored mode flips. Clicks on tags, ads and the cover card
 * start other screens or ad handlers and log events under the "detail" category.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.ui.view.WrapLineFlowLayout;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.comment.CommentAdapter;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.data.AppDownloadDialog;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.DisplayUtils;
import com.ss.android.sdk.minusscreen.model.AppDownloadCard;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.detail.ItemDetail;
import com.ss.android.sdk.minusscreen.model.detail.ImageGroupItem;
import com.ss.android.sdk.minusscreen.model.detail.TagItem;
import com.ss.android.sdk.minusscreen.ui.search.SearchActivity;
import com.ss.android.sdk.minusscreen.ui.view.FitWidthImageView;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Holds view references and per-page state for one detail screen; it is not a View itself and
 * keeps the Activity for resources, intents and transitions.
 */
class ArticleDetailHolder {

    /**
     * Handed to every RelatedArticleHolder that bindDetail creates; nothing else in this class
     * uses it.
     */
    ImageLoader primaryImageLoader;

    /**
     * Second loader handed to each new RelatedArticleHolder, paired with primaryImageLoader.
     */
    ImageLoader secondaryImageLoader;

    /**
     * Loads the banner ad image from its URL in bindDetail.
     */
    final AvatarLoader adImageLoader;

    /**
     * Binds the image-group ad image and the cover image and is given to each new app ad holder;
     * bindDetail skips both image binds when it is null.
     */
    final ImageLoader imageLoader;

    /**
     * This and the next three sizes are passed unchanged to each RelatedArticleHolder.
     */
    final int relatedItemWidth;

    final int relatedItemHeight;

    final int relatedListWidth;

    final int relatedMaxImageHeight;

    /**
     * Width in pixels that the cover image and the image-group ad are scaled to; their heights are
     * derived from it so the source aspect ratio is kept.
     */
    final int contentWidth;

    /**
     * Set once from the font-size preference after clamping to 0..3; applyTextSize does not update
     * it.
     */
    final int textSize;

    /**
     * Passed to every RelatedArticleHolder and AppAdViewHolder this class creates.
     */
    final ItemBinder actionLogger;

    View likeShareLayout;

    View likeLayout;

    View weixinShareLayout;

    View momentShareLayout;

    private TextView likeCountText;

    private TextView likeFriendsText;

    private TextView weixinShareText;

    private TextView momentShareText;

    View adTopUpDivider;

    View adTopDownDivider;

    View adBottomDivider;

    View relatedNewsDivider;

    View tagDivider;

    View footerDivider;

    View videoTopDivider;

    View videoBottomDivider;

    TextView videoSectionText;

    TextView videoTitle;

    ImageView videoImage;

    ImageView videoSectionAvatar;

    RelativeLayout videoLayout;

    RelativeLayout videoContent;

    View diggBuryDivider;

    TextView actionDescText;

    View tagLayout;

    WrapLineFlowLayout tagContainer;

    final View rootView;

    final View headerView;

    final Activity activity;

    final LayoutInflater inflater;

    final AppData appSettings;

    /**
     * Pool of tag TextViews taken out of tagContainer at the start of a tag rebind and handed out
     * again from its tail; views left over when a bind needs fewer tags stay here for later binds.
     */
    LinkedList<TextView> recycledTags = new LinkedList<>();

    View sofaLayout;

    TextView sofaText;

    ImageView sofaImage;

    /**
     * Theme last applied by applyNightMode. It starts false, so a first call while day mode is set
     * changes nothing and views keep their inflated look; bindDetail also reads it to style tags.
     */
    boolean nightMode = false;

    String userCountText;

    ColorFilter nightColorFilter;

    /**
     * Current detail, null until bindDetail runs. The ad click listeners read this field at click
     * time, so they act on whatever detail is bound when the click happens.
     */
    ItemDetail detailInfo;

    /**
     * Article from the last bindArticle call; onTagClick reads its ids and falls back to 0 when it
     * is null.
     */
    Article article;

    /**
     * Created anew each time bindDetail shows a valid app ad and left in place when a later detail
     * has none, which is why resume and pauseAppAd also check the current detail's app ad.
     */
    private AppAdViewHolder appAdHolder;

    LinearLayout relatedNewsList;

    /**
     * Title text and icon of the related section, found inside relatedNewsLayout and re-themed in
     * applyNightMode.
     */
    CommentAdapter.SectionHolder relatedSection;

    public View adLayout;

    public View adImageLayout;

    private ImageView adImage;

    private TextView adImageLabel;

    public View adBannerLayout;

    private ImageView adBannerImage;

    private TextView adBannerTitle;

    private TextView adBannerDesc;

    private TextView adBannerLabel;

    public View adTextLinkLayout;

    private TextView adTextLinkLabel;

    private TextView adTextLinkTitle;

    public View taobaoLayout;

    private FitWidthImageView taobaoImage;

    private TextView taobaoLabel;

    public View appAdLayout;

    ViewGroup relatedNewsLayout;

    TextView forumEntranceText;

    /**
     * Shared by every tag view this class inflates. Recycled tag views keep it, so it is attached
     * only when a tag view is first inflated.
     */
    final View.OnClickListener tagClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ArticleDetailHolder.this.onTagClick(view);
        }
    };

    /**
     * The constructor only looks up views and copies arguments; nothing is bound until bindArticle
     * or bindDetail is called.
     */
    public ArticleDetailHolder(Activity activity, ItemBinder actionLogger, LayoutInflater layoutInflater, View view, View headerView, AvatarLoader avatarLoader, ImageLoader imageLoader, ImageLoader relatedPrimaryImageLoader, ImageLoader relatedArticleImageLoader, int relatedItemWidth, int relatedItemHeight, int relatedListWidth, int relatedMaxImageHeight, int contentWidth) {
        this.activity = activity;
        this.appSettings = AppData.getInstance();
        this.inflater = layoutInflater;
        this.rootView = view;
        this.headerView = headerView;
        this.adImageLoader = avatarLoader;
        this.imageLoader = imageLoader;
        this.contentWidth = contentWidth;
        this.relatedItemWidth = relatedItemWidth;
        this.relatedItemHeight = relatedItemHeight;
        this.relatedListWidth = relatedListWidth;
        this.relatedMaxImageHeight = relatedMaxImageHeight;
        this.primaryImageLoader = relatedPrimaryImageLoader;
        this.secondaryImageLoader = relatedArticleImageLoader;
        this.nightColorFilter = AppData.getNightColorFilter();
        this.actionLogger = actionLogger;
        // Each lookup turns a resource type and name into an id at run time, then searches the
        // root view; the order of these lookups does not matter.
        this.likeShareLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "like_share_layout"));
        this.likeLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "detail_like_ll"));
        this.weixinShareLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "detail_share_weixin_ll"));
        this.momentShareLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "detail_share_moment_ll"));
        this.likeCountText = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "detail_like_text"));
        this.likeFriendsText = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "like_friends_text"));
        this.weixinShareText = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "detail_share_weixin_text"));
        this.momentShareText = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "detail_share_moment_text"));
        this.actionDescText = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "action_desc"));
        this.tagLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "tag_layout"));
        this.tagContainer = (WrapLineFlowLayout) view.findViewById(ResourceUtils.getInstance().getResId("id", "tag_container"));
        this.adLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_layout"));
        this.adImageLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_image_layout"));
        this.adImage = (ImageView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_image"));
        this.adImageLabel = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_image_label"));
        this.adBannerLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_banner_layout"));
        this.adBannerImage = (ImageView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_banner_image"));
        this.adBannerTitle = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_banner_title"));
        this.adBannerDesc = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_banner_desc"));
        this.adBannerLabel = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_banner_label"));
        this.adTextLinkLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_textlink_layout"));
        this.adTextLinkLabel = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_textlink_label"));
        this.adTextLinkTitle = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_textlink_title"));
        this.taobaoLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_taobao_layout"));
        this.taobaoImage = (FitWidthImageView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_taobao_image"));
        this.taobaoLabel = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_taobao_label"));
        this.appAdLayout = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_app_layout"));
        this.relatedNewsLayout = (ViewGroup) view.findViewById(ResourceUtils.getInstance().getResId("id", "related_news_layout"));
        this.relatedNewsList = (LinearLayout) view.findViewById(ResourceUtils.getInstance().getResId("id", "related_news"));
        this.videoSectionAvatar = (ImageView) view.findViewById(ResourceUtils.getInstance().getResId("id", "video_section_avatar"));
        this.videoLayout = (RelativeLayout) view.findViewById(ResourceUtils.getInstance().getResId("id", "video_layout"));
        this.videoContent = (RelativeLayout) view.findViewById(ResourceUtils.getInstance().getResId("id", "video_content"));
        this.videoImage = (ImageView) view.findViewById(ResourceUtils.getInstance().getResId("id", "video_image"));
        this.videoSectionText = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "video_section_text"));
        this.videoTitle = (TextView) view.findViewById(ResourceUtils.getInstance().getResId("id", "video_title"));
        this.relatedSection = new CommentAdapter.SectionHolder();
        // The related section's header views are searched only inside relatedNewsLayout, so that
        // lookup must already have run.
        this.relatedSection.sectionText = (TextView) this.relatedNewsLayout.findViewById(ResourceUtils.getInstance().getResId("id", "related_section_text"));
        this.relatedSection.avatar = (ImageView) this.relatedNewsLayout.findViewById(ResourceUtils.getInstance().getResId("id", "related_section_avatar"));
        this.adTopUpDivider = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_top_up_divider"));
        this.adTopDownDivider = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_top_down_divider"));
        this.adBottomDivider = view.findViewById(ResourceUtils.getInstance().getResId("id", "ad_bottom_divider"));
        this.relatedNewsDivider = view.findViewById(ResourceUtils.getInstance().getResId("id", "related_news_divider"));
        this.tagDivider = view.findViewById(ResourceUtils.getInstance().getResId("id", "tag_divider"));
        this.footerDivider = view.findViewById(ResourceUtils.getInstance().getResId("id", "footer_divider"));
        this.videoTopDivider = view.findViewById(ResourceUtils.getInstance().getResId("id", "video_top_divider"));
        this.videoBottomDivider = view.findViewById(ResourceUtils.getInstance().getResId("id", "video_bottom_divider"));
        // The sofa views and the two header lookups below search headerView, not the root view.
        this.sofaLayout = headerView.findViewById(ResourceUtils.getInstance().getResId("id", "sofa_layout"));
        this.sofaText = (TextView) this.sofaLayout.findViewById(ResourceUtils.getInstance().getResId("id", "sofa_text"));
        this.sofaImage = (ImageView) this.sofaLayout.findViewById(ResourceUtils.getInstance().getResId("id", "sofa_image"));
        this.userCountText = activity.getString(ResourceUtils.getInstance().getResId("string", "detail_user_count"));
        this.diggBuryDivider = headerView.findViewById(ResourceUtils.getInstance().getResId("id", "digg_bury_divider"));
        this.forumEntranceText = (TextView) headerView.findViewById(ResourceUtils.getInstance().getResId("id", "forum_entrance_textview"));
        // A stored value outside 0..3, such as 5 or -1, is replaced by 0, so the index into
        // FONT_SIZES always stays in range.
        int fontSizePref = this.appSettings.getFontSize();
        if (fontSizePref < 0 || fontSizePref > 3) {
            fontSizePref = 0;
        }
        this.textSize = ApiUrls.FONT_SIZES[fontSizePref];
    }

    /**
     * Sections tied to a detail are hidden unless the held detail belongs to this article, which
     * here means its itemId equals the article's mGroupId. No detail yet, or a null article, also
     * hides them. The like bar is then refreshed from whatever detail is held, so calling this
     * before bindDetail leaves the like views untouched.
     */
    public void bindArticle(Article article) {
        this.article = article;
        if (this.detailInfo == null || article == null || this.detailInfo.itemId != article.mGroupId) {
            this.relatedNewsLayout.setVisibility(View.GONE);
            this.sofaLayout.setVisibility(View.GONE);
            this.tagLayout.setVisibility(View.GONE);
        }
        refreshLikeState();
    }

    /**
     * Shows the sofa hint in the header when the flag is true and removes it from layout
     * otherwise.
     */
    public void setSofaVisible(boolean flag) {
        this.sofaLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * bindDetail passes the detail's coverUrl here when it is non-empty; the string is shown as
     * given and the view is made visible.
     */
    public void showActionDesc(String str) {
        this.actionDescText.setText(str);
        this.actionDescText.setVisibility(View.VISIBLE);
        this.actionDescText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
    }

    /**
     * The count text comes from likeCount. Zero or a negative value shows "0", and a positive
     * one is formatted, so the text is never negative. userLiked drives the selected state, which
     * picks the state colour from the ColorStateList set in applyNightMode.
     */
    public void refreshLikeState() {
        ItemDetail detail = this.detailInfo;
        if (detail != null) {
            this.likeCountText.setSelected(detail.userLiked);
            this.likeCountText.setText(detail.likeCount > 0 ? DisplayUtils.formatCount(detail.likeCount) : "0");
            this.likeFriendsText.setText(detail.likeFriendsText);
        }
    }

    /**
     * The two share layouts are always hidden here. The like layout and its friends text follow
     * showLikeBar. The outer bar is hidden only when all three inner layouts are GONE, so no
     * empty strip is left.
     */
    private void updateActionVisibility() {
        // Returns without touching any view when no detail has been bound.
        ItemDetail detail = this.detailInfo;
        if (detail != null) {
            refreshLikeState();
            boolean likeVisible = detail.showLikeBar;
            boolean weixinVisible = detail.showWeixinShare;
            boolean momentVisible = detail.showMomentsShare;
            this.weixinShareLayout.setVisibility(View.GONE);
            this.momentShareLayout.setVisibility(View.GONE);
            this.likeLayout.setVisibility(likeVisible ? View.VISIBLE : View.GONE);
            this.likeFriendsText.setVisibility(likeVisible ? View.VISIBLE : View.GONE);
            if (this.likeLayout.getVisibility() == View.GONE && this.weixinShareLayout.getVisibility() == View.GONE && this.momentShareLayout.getVisibility() == View.GONE) {
                this.likeShareLayout.setVisibility(View.GONE);
            } else {
                this.likeShareLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies a font-size index to the titles of the related rows already in the list. Like the
     * constructor, it maps an index outside 0..3 to 0. It does not change textSize or any other
     * text on the page.
     */
    public void applyTextSize(int i) {
        if (i < 0 || i > 3) {
            i = 0;
        }
        if (this.relatedNewsList != null) {
            for (int index = 0; index < this.relatedNewsList.getChildCount(); index++) {
                // Rows with no holder in their tag are skipped rather than cast.
                RelatedArticleHolder holder = (RelatedArticleHolder) this.relatedNewsList.getChildAt(index).getTag();
                if (holder != null) {
                    holder.titleView.setTextSize(ApiUrls.FONT_SIZES[i]);
                }
            }
        }
    }

    /**
     * The ad block and both of its top dividers always change together.
     */
    private void setAdSectionVisible(boolean visible) {
        int i = visible ? View.VISIBLE : View.GONE;
        ToastUtils.setViewVisibility(this.adLayout, i);
        ToastUtils.setViewVisibility(this.adTopUpDivider, i);
        ToastUtils.setViewVisibility(this.adTopDownDivider, i);
    }

    /**
     * The related list and the divider above it are always shown or hidden together.
     */
    private void setRelatedVisible(boolean visible) {
        int i = visible ? View.VISIBLE : View.GONE;
        ToastUtils.setViewVisibility(this.relatedNewsLayout, i);
        ToastUtils.setViewVisibility(this.relatedNewsDivider, i);
    }

    /**
     * Rebinds the whole page for one detail. The related, tag and ad sections are first reset to
     * hidden, and each one is shown again only if the new detail has data for it, so nothing from
     * a previous detail stays visible. With a null detail only that reset happens. The steps after
     * the reset are independent except the ad blocks, where any valid ad turns the shared ad
     * section back on.
     */
    public void bindDetail(final ItemDetail detail) {
        this.detailInfo = detail;
        // The reset runs before the null check, so binding null clears these sections.
        setRelatedVisible(false);
        ToastUtils.setViewVisibility(this.tagLayout, View.GONE);
        setAdSectionVisible(false);
        if (detail != null) {
            updateActionVisibility();
            Resources resources = this.activity.getResources();
            int childCount = this.relatedNewsList.getChildCount();
            int size = detail.relatedArticles.size();
            // When there are no related articles the old rows stay in the list, but the list is
            // hidden by the reset above.
            if (size > 0) {
                setRelatedVisible(true);
                // The loop covers whichever is longer, the old rows or the new articles. With 3
                // rows and 5 articles, rows 0 to 2 are reused and rows 3 and 4 are inflated. With
                // 5 rows and 2 articles, rows 0 and 1 are rebound and rows 2 to 4 are hidden but
                // not removed.
                int max = Math.max(childCount, size);
                for (int i = 0; i < max; i++) {
                    RelatedArticleHolder holder = null;
                    if (i >= size) {
                        this.relatedNewsList.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        if (i < childCount) {
                            View childAt = this.relatedNewsList.getChildAt(i);
                            childAt.setVisibility(View.VISIBLE);
                            holder = (RelatedArticleHolder) childAt.getTag();
                        } else {
                            View inflate = this.inflater.inflate(ResourceUtils.getInstance().getResId("layout", "related_news_item"), this.relatedNewsList, false);
                            // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT; with no
                            // index the row is appended, so it ends up at position i.
                            this.relatedNewsList.addView(inflate, -1, -2);
                            holder = new RelatedArticleHolder(this.activity, this.actionLogger, this.primaryImageLoader, this.secondaryImageLoader, this.relatedItemWidth, this.relatedItemHeight, this.relatedListWidth, this.relatedMaxImageHeight);
                            holder.bindViews(inflate);
                            // Storing the holder as the row's tag lets later binds, applyTextSize
                            // and applyNightMode get it back from the view.
                            inflate.setTag(holder);
                        }
                        if (holder != null) {
                            holder.bindArticle(detail.relatedArticles.get(i));
                        }
                    }
                }
            }
            // Tags are read from the tags list of the detail just assigned. When the list is
            // empty, the old tag views stay in the container but are hidden along with tagLayout.
            int tagCount = this.detailInfo.tags.size();
            if (tagCount > 0) {
                this.tagLayout.setVisibility(View.VISIBLE);
                int tagChildCount = this.tagContainer.getChildCount();
                // Every TextView currently in the container goes into the pool before the
                // container is cleared, so this bind can reuse them instead of inflating new ones.
                for (int i2 = 0; i2 < tagChildCount; i2++) {
                    View tagChild = this.tagContainer.getChildAt(i2);
                    if (tagChild instanceof TextView) {
                        this.recycledTags.add((TextView) tagChild);
                    }
                }
                this.tagContainer.removeAllViews();
                // The tag text colour and background are resolved once per bind from the current
                // nightMode, so tags match a theme that applyNightMode has already applied.
                int color = resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_tag"), this.nightMode));
                int tagBackgroundId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "bg_info_tag"), this.nightMode);
                for (int i3 = 0; i3 < tagCount; i3++) {
                    TagItem tag = this.detailInfo.tags.get(i3);
                    TextView textView;
                    if (this.recycledTags.size() > 0) {
                        // Views come from the pool's tail first; only when the pool is empty is a
                        // new one inflated and given the shared click listener.
                        textView = this.recycledTags.removeLast();
                    } else {
                        textView = (TextView) this.inflater.inflate(ResourceUtils.getInstance().getResId("layout", "tag_item"), this.tagContainer, false);
                        textView.setOnClickListener(this.tagClickListener);
                    }
                    textView.setTextColor(color);
                    ToastUtils.setViewBackground((View) textView, tagBackgroundId);
                    textView.setText(tag.name);
                    // The keyword is stored as the view's tag; onTagClick reads it back to start
                    // the search.
                    textView.setTag(tag.keyword);
                    // Both dimensions are WRAP_CONTENT, so the flow layout wraps tags onto new
                    // lines by their own size.
                    this.tagContainer.addView(textView, -2, -2);
                }
            }
            if (!StringUtils.isEmpty(detail.coverUrl)) {
                showActionDesc(detail.coverUrl);
            } else {
                this.actionDescText.setVisibility(View.GONE);
            }
            AppDownloadCard appAd = detail.appAd;
            JSONObject logExtraJson;
            // hidden when the app is already installed and the ad asks for it
            if (appAd == null || !appAd.isValid() || (IntentUtils.isAppInstalled(this.activity, appAd.packageName) && appAd.shouldPromptInstall(this.activity))) {
                this.appAdLayout.setVisibility(View.GONE);
            } else {
                // A new holder is built on each bind that shows an app ad, replacing any holder
                // from an earlier detail.
                this.appAdHolder = new AppAdViewHolder(this.activity, this.actionLogger, this.imageLoader);
                this.appAdHolder.bindView(this.appAdLayout);
                this.appAdHolder.bindData(appAd);
                logExtraJson = null;
                try {
                    if (!StringUtils.isEmpty(appAd.logExtra)) {
                        logExtraJson = new JSONObject();
                        logExtraJson.put("log_extra", appAd.logExtra);
                    }
                } catch (Exception e) {
                }
                // Track URLs are sent on every bind that shows a valid app ad, so rebinding the
                // same detail sends them again.
                AppUtil.sendTrackUrls(appAd.trackUrls, this.activity);
                // The shared ad section and its dividers become visible as soon as any one ad
                // block is shown.
                setAdSectionVisible(true);
                this.appAdLayout.setVisibility(View.VISIBLE);
            }
            // This block is hidden on every bind and never shown here.
            this.taobaoLayout.setVisibility(View.GONE);
            if (detail.imageGroupItem != null && detail.imageGroupItem.isValid()) {
                setAdSectionVisible(true);
                // The image's height is fitted to contentWidth before the image loads, so the
                // block keeps its final size while loading.
                int calcVideoHeight = calcVideoHeight(detail.imageGroupItem);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.adImage.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = calcVideoHeight;
                    this.adImage.setLayoutParams(layoutParams);
                }
                if (this.imageLoader != null) {
                    this.imageLoader.bindImage(this.adImage, new ImageInfo(detail.imageGroupItem.imageUrl, null, detail.imageGroupItem.imageWidth, detail.imageGroupItem.imageHeight), false);
                }
                this.adImageLabel.setText(detail.imageGroupItem.label2);
                this.adImageLayout.setVisibility(View.VISIBLE);
                // The listener reads detailInfo when clicked, not the detail captured at bind
                // time.
                this.adImageLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (ArticleDetailHolder.this.detailInfo != null) {
                            ArticleDetailHolder.this.handleAdClick(ArticleDetailHolder.this.activity, ArticleDetailHolder.this.detailInfo.imageGroupItem);
                        }
                    }
                });
            } else {
                this.adImageLayout.setVisibility(View.GONE);
            }
            if (detail.imageTextItem != null && detail.imageTextItem.isValid()) {
                setAdSectionVisible(true);
                // The banner text and image are filled before the layout is made visible.
                this.adBannerDesc.setText(detail.imageTextItem.description);
                this.adImageLoader.loadImage(this.adBannerImage, detail.imageTextItem.imageUrl);
                this.adBannerLabel.setText(detail.imageTextItem.label2);
                this.adBannerTitle.setText(detail.imageTextItem.title);
                this.adBannerLayout.setVisibility(View.VISIBLE);
                this.adBannerLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (ArticleDetailHolder.this.detailInfo != null) {
                            ArticleDetailHolder.this.handleAdClick(ArticleDetailHolder.this.activity, ArticleDetailHolder.this.detailInfo.imageTextItem);
                        }
                    }
                });
            } else {
                this.adBannerLayout.setVisibility(View.GONE);
            }
            // Only the title gets a click listener for the text-link ad, so taps elsewhere in its
            // layout do nothing.
            if (detail.textItem != null && detail.textItem.isValid()) {
                setAdSectionVisible(true);
                this.adTextLinkLabel.setText(detail.textItem.label2);
                this.adTextLinkTitle.setText(detail.textItem.title);
                this.adTextLinkLayout.setVisibility(View.VISIBLE);
                this.adTextLinkTitle.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (ArticleDetailHolder.this.detailInfo != null) {
                            ArticleDetailHolder.this.handleAdClick(ArticleDetailHolder.this.activity, ArticleDetailHolder.this.detailInfo.textItem);
                        }
                    }
                });
            } else {
                this.adTextLinkLayout.setVisibility(View.GONE);
            }
            // A missing or invalid cover image hides the whole video card.
            if (detail.coverImage == null || !detail.coverImage.isValid()) {
                ToastUtils.setViewVisibility(this.videoLayout, View.GONE);
            } else {
                ToastUtils.setViewVisibility(this.videoLayout, View.VISIBLE);
                int calcImageHeight = calcImageHeight(detail.coverImage);
                // calcImageHeight returns -1 when it cannot compute a size, and then the layout's
                // own height is kept.
                if (calcImageHeight > 0) {
                    ViewGroup.LayoutParams layoutParams2 = this.videoImage.getLayoutParams();
                    if (layoutParams2 != null) {
                        layoutParams2.height = calcImageHeight;
                        this.videoImage.setLayoutParams(layoutParams2);
                    }
                }
                if (this.imageLoader != null) {
                    this.imageLoader.bindImage(this.videoImage, detail.coverImage, false);
                }
                this.videoTitle.setText(detail.reason);
                // When shareUrl is empty the section text is not updated and keeps whatever it
                // last showed.
                if (!StringUtils.isEmpty(detail.shareUrl)) {
                    this.videoSectionText.setText(detail.shareUrl);
                }
                // Unlike the ad listeners, this one captures the detail passed to bindDetail. Its
                // fields fill openRelatedArticle's parameters in order: expireTime as groupId,
                // lastUpdate as itemId, sortWeight as aggrType, itemId as fromGroupId, sortKey as
                // openUrl and chatId as the last URL.
                View.OnClickListener videoClickListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        if (detail != null) {
                            ArticleDetailHolder.this.openRelatedArticle(detail.expireTime, detail.lastUpdate, detail.sortWeight, detail.itemId, detail.sortKey, detail.chatId);
                        }
                    }
                };
                this.videoLayout.setOnClickListener(videoClickListener);
            }
            // The forum entrance is hidden on every bind and nothing here shows it.
            ToastUtils.setViewVisibility(this.forumEntranceText, View.GONE);
        }
    }

    /**
     * Returns the height that keeps the image's aspect ratio at contentWidth, or -1 when there is
     * no video image view or the image is missing or invalid. For example, a 640 by 360 image at a
     * content width of 720 gives 720 * 360 / 640 = 405, and integer division drops any fraction.
     */
    private int calcImageHeight(ImageInfo large) {
        if (this.videoImage == null || large == null || !large.isValid()) {
            return -1;
        }
        return (this.contentWidth * large.mHeight) / large.mWidth;
    }

    /**
     * Does nothing unless both groupId and fromGroupId are positive. Otherwise it logs the click
     * and tries three targets in order: the last URL, if a specific installed package can handle
     * it; then openUrl after its scheme is normalized; and only when both are empty, an in-app
     * DetailActivity for the ids.
     */
    private void openRelatedArticle(long groupId, long itemId, int aggrType, long fromGroupId, String openUrl, String youkuUrl) {
        try {
            if (groupId > 0 && fromGroupId > 0) {
                reportClick("click_large_video");
                if (!StringUtils.isEmpty(youkuUrl) && AppUtil.canHandleUrl(this.activity, "com.youku.phone", youkuUrl)) {
                    AppUtil.canStartActivity(this.activity, youkuUrl);
                    // Only this branch logs an extra event, recording that the external app was
                    // opened.
                    EventLogger.onEvent(this.activity, "detail", "enter_youku");
                } else if (!StringUtils.isEmpty(openUrl)) {
                    AppUtil.canStartActivity(this.activity, AdsAppBaseActivity.normalizeScheme(openUrl));
                } else {
                    Intent intent = new Intent(this.activity, DetailActivity.class);
                    // These extras open the detail screen for one item and mark where it was
                    // opened from.
                    intent.putExtra("view_single_id", true);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("item_id", itemId);
                    intent.putExtra("aggr_type", aggrType);
                    intent.putExtra("detail_source", "click_related");
                    if (fromGroupId > 0) {
                        intent.putExtra("from_gid", fromGroupId);
                    }
                    this.activity.startActivity(intent);
                    // The slide transition must be set right after startActivity for it to apply
                    // to that launch.
                    this.activity.overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_right"), ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Scales the image-group ad to contentWidth with its own width and height, and returns 0 for a
     * null item. For example, a 600 by 400 image at width 720 gives 720 * 400 / 600 = 480.
     * bindDetail applies the result as the image height without checking it.
     */
    private int calcVideoHeight(ImageGroupItem item) {
        if (item != null) {
            return (this.contentWidth * item.imageHeight) / item.imageWidth;
        }
        return 0;
    }

    /**
     * Returns false with no detail bound. Otherwise it returns true if any one of the text,
     * image-text, image-group, app or adItem ads is valid, checking them in that order and
     * stopping at the first valid one.
     */
    public boolean hasAdContent() {
        if (this.detailInfo == null) {
            return false;
        }
        if (this.detailInfo.textItem != null && this.detailInfo.textItem.isValid()) {
            return true;
        }
        // Reached only when the text ad is not valid; the adItem check decides the result only
        // when the other three ads are also invalid.
        if ((this.detailInfo.imageTextItem == null || !this.detailInfo.imageTextItem.isValid()) && ((this.detailInfo.imageGroupItem == null || !this.detailInfo.imageGroupItem.isValid()) && (this.detailInfo.appAd == null || !this.detailInfo.appAd.isValid()))) {
            return this.detailInfo.adItem != null && this.detailInfo.adItem.isValid();
        }
        return true;
    }

    /** Back in the foreground: the app ad card shows its current state again. */
    public void resume() {
        if (this.detailInfo != null && this.detailInfo.appAd != null && this.detailInfo.appAd.isValid() && this.appAdHolder != null) {
            this.appAdHolder.refreshViews();
        }
    }

    /**
     * Passes the pause on to the app ad holder, under the same conditions that resume uses.
     */
    public void pauseAppAd() {
        if (this.detailInfo != null && this.detailInfo.appAd != null && this.detailInfo.appAd.isValid() && this.appAdHolder != null) {
            this.appAdHolder.onPause();
        }
    }

    /**
     * Re-themes every held view for the current night-mode setting, but only when it differs from
     * the last applied one, so repeated calls are cheap. Tag and related-row styling here must
     * stay in step with what bindDetail applies to newly bound views.
     */
    public void applyNightMode() {
        Resources resources = this.activity.getResources();
        boolean night = this.appSettings.isNightMode();
        if (this.nightMode != night) {
            this.nightMode = night;
            this.rootView.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "view_bg_color"), night));
            // The same local first holds resource ids, later a colour value and then child counts,
            // so each use depends on its most recent assignment.
            int resolveColorId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "activity_bg_color"), night);
            this.headerView.setBackgroundResource(resolveColorId);
            this.actionDescText.setBackgroundResource(resolveColorId);
            this.adLayout.setBackgroundResource(resolveColorId);
            this.relatedNewsLayout.setBackgroundResource(resolveColorId);
            resolveColorId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "bg_detail_action"), night);
            this.likeShareLayout.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "article_detail_color"), night)));
            this.likeLayout.setBackgroundResource(resolveColorId);
            this.weixinShareLayout.setBackgroundResource(resolveColorId);
            this.momentShareLayout.setBackgroundResource(resolveColorId);
            // One ColorStateList serves all four action texts; the like count's selected state
            // picks its colour from it.
            ColorStateList colorStateList = resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_action_count_text"), night));
            this.likeCountText.setTextColor(colorStateList);
            this.likeFriendsText.setTextColor(colorStateList);
            this.weixinShareText.setTextColor(colorStateList);
            this.momentShareText.setTextColor(colorStateList);
            this.likeCountText.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_info_like_bkg"), night), 0, 0, 0);
            this.weixinShareText.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "weixinicon_actionbar_details"), night), 0, 0, 0);
            this.momentShareText.setCompoundDrawablesWithIntrinsicBounds(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "pyqicon_actionbar_details"), night), 0, 0, 0);
            this.sofaText.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "sofa_view_hint"), night)));
            ToastUtils.setViewBackground((View) this.sofaText, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "sofa_layout_text_bg"), night));
            this.sofaImage.setImageDrawable(resources.getDrawable(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "soft_details"), night)));
            Drawable drawable = resources.getDrawable(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_info_section_icon"), night));
            this.relatedSection.avatar.setImageDrawable(drawable);
            this.relatedSection.sectionText.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "default_text"), night)));
            ToastUtils.setViewBackground(this.adImageLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_ad_banner_bg"), night));
            this.adImage.setColorFilter(night ? AppData.getNightColorFilter() : null);
            ToastUtils.setViewBackground(this.adBannerLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_ad_banner_bg"), night));
            this.adBannerImage.setColorFilter(night ? AppData.getNightColorFilter() : null);
            this.adBannerTitle.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_ad_banner_title"), night)));
            this.adBannerDesc.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_ad_banner_desc"), night)));
            // From here the local holds a resolved colour value, not a resource id, so
            // setTextColor can take it directly.
            resolveColorId = resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "label_text"), night));
            this.adImageLabel.setTextColor(resolveColorId);
            this.adBannerLabel.setTextColor(resolveColorId);
            this.adTextLinkLabel.setTextColor(resolveColorId);
            resolveColorId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_ad_label_bg"), night);
            ToastUtils.setViewBackground((View) this.adBannerLabel, resolveColorId);
            ToastUtils.setViewBackground((View) this.adTextLinkLabel, resolveColorId);
            this.adTextLinkTitle.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_ad_textlink_title"), night)));
            resolveColorId = this.relatedNewsList.getChildCount();
            // Every row added by bindDetail carries a holder tag, which this cast relies on.
            for (int i2 = 0; i2 < resolveColorId; i2++) {
                ((RelatedArticleHolder) this.relatedNewsList.getChildAt(i2).getTag()).updateTheme();
            }
            int color = resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_tag"), night));
            resolveColorId = this.tagContainer.getChildCount();
            for (int i3 = 0; i3 < resolveColorId; i3++) {
                View childAt = this.tagContainer.getChildAt(i3);
                // Only TextView children are re-themed, the same filter bindDetail uses when it
                // recycles tag views.
                if (childAt instanceof TextView) {
                    TextView textView = (TextView) childAt;
                    textView.setTextColor(color);
                    ToastUtils.setViewBackground((View) textView, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "bg_info_tag"), night));
                }
            }
            this.videoLayout.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "activity_bg_color"), night));
            this.videoContent.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "bg_relate_video"), night));
            this.videoSectionText.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "default_text"), night)));
            this.videoSectionAvatar.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_info_section_icon"), night));
            // The forum text view is checked for null here before use, unlike the other views.
            if (this.forumEntranceText != null) {
                this.forumEntranceText.setBackgroundResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "detail_activity_forum_entrance_textview"), night));
                this.forumEntranceText.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "detail_activity_forum_entrance_textview_color"), night)));
            }
            // All nine dividers share one divider colour resource.
            resolveColorId = NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color", "divider"), night);
            ToastUtils.setViewBackground(this.adTopUpDivider, resolveColorId);
            ToastUtils.setViewBackground(this.adTopDownDivider, resolveColorId);
            ToastUtils.setViewBackground(this.adBottomDivider, resolveColorId);
            ToastUtils.setViewBackground(this.relatedNewsDivider, resolveColorId);
            ToastUtils.setViewBackground(this.tagDivider, resolveColorId);
            ToastUtils.setViewBackground(this.footerDivider, resolveColorId);
            ToastUtils.setViewBackground(this.diggBuryDivider, resolveColorId);
            ToastUtils.setViewBackground(this.videoTopDivider, resolveColorId);
            ToastUtils.setViewBackground(this.videoBottomDivider, resolveColorId);
        }
    }

    /**
     * Logs an event under the "detail" category with the given label.
     */
    void reportClick(String label) {
        EventLogger.onEvent(activity, "detail", label);
    }

    /**
     * Starts a search for the keyword stored in the tapped tag's view tag. Views with no tag, a
     * non-String tag or an empty string do nothing. The article ids are sent along with the
     * search, or 0 when no article is bound.
     */
    void onTagClick(View view) {
        String str = null;
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof String) {
                str = (String) tag;
            }
            if (!StringUtils.isEmpty(str)) {
                // The label carries the tag's position in the container; tapping the third tag
                // logs "click_tag_2".
                int indexOfChild = this.tagContainer.indexOfChild(view);
                reportClick("click_tag_" + indexOfChild);
                Intent intent = new Intent(this.activity, SearchActivity.class);
                intent.putExtra("keyword", str);
                intent.putExtra("from", "tag");
                intent.putExtra("group_id", this.article == null ? 0L : this.article.mGroupId);
                intent.putExtra("item_id", this.article == null ? 0L : this.article.mItemId);
                // Both branches are cast to Serializable, so the putExtra(String, Serializable)
                // overload is chosen and the value is stored as a boxed Integer, not as an int
                // extra.
                intent.putExtra("aggr_type", this.article == null ? (Serializable) Integer.valueOf(0) : (Serializable) Integer.valueOf(this.article.mAggrType));
                this.activity.startActivity(intent);
                if (this.activity instanceof Activity) {
                    this.activity.overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_right"), ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
                }
            }
        }
    }

    /**
     * Sends an ad tap to the handler for its type: type 1 goes to the download flow and type 2
     * opens a web page. A null ad or any other type is ignored.
     */
    protected void handleAdClick(Context context, ArticleAd adInfo) {
        if (adInfo != null) {
            if (adInfo.adType == 1) {
                AppDownloadDialog.handleDownloadAd(context, adInfo.openUrl, adInfo.packageName, adInfo.downloadUrl, adInfo.webUrl, adInfo.adId, adInfo.appName, true, true, "detail_ad", null, "download_confirm", adInfo.appName, "", adInfo.alertText, true, adInfo.logExtra);
            } else if (adInfo.adType == 2) {
                AppDownloadDialog.handleWebAd(context, adInfo.webUrl, adInfo.webTitle, adInfo.adId, adInfo.orientation, true, true, "detail_ad", null, adInfo.logExtra);
            }
        }
    }

    /**
     * Returns the sum of the root and header view heights, leaving out whichever view is null;
     * before layout, View.getHeight is 0, so the result is 0 too.
     */
    public int getHeaderHeight() {
        int height = 0;
        if (this.rootView != null) {
            height = 0 + this.rootView.getHeight();
        }
        if (this.headerView != null) {
            return height + this.headerView.getHeight();
        }
        return height;
    }
}

/*
 * Shows one essay item (text with an optional image) as a detail screen: the body and a digg/bury
 * row sit as list headers above the inherited comment list, with a toolbar and a settings dialog.
 * open() hands the item over through the AppData singleton, and initViews reads that hand-off once
 * and then clears it. If the card has no content, an AsyncLoader fetches it and onEssayLoaded
 * rebinds the headers. initViews uses appData and actionController, which initData creates, so it
 * relies on initData having run first. The loaders are paused in onStop, resumed in onResume and
 * released in onDestroy.
 */
package com.ss.android.sdk.minusscreen.ui.detail.essay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.common.loader.AsyncLoader;
import com.ss.android.common.util.BrightnessUtils;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ItemBinder;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.account.SpipeItemManager;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.activity.BaseCommentDetailActivity;
import com.ss.android.sdk.article.base.app.FileCacheManager;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.LoadImagePolicy;
import com.ss.android.sdk.article.base.app.ThemeResHelper;
import com.ss.android.sdk.article.base.app.comment.CommentParams;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.app.AppConstants;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.ImageViewerHost;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.control.FeedItemActions;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailMoreTitleDialog;
import com.ss.android.sdk.minusscreen.ui.feed.holder.EssayViewHolder;

import java.lang.ref.WeakReference;

/**
 * Essay detail screen. EssayViewHolder receives it as its image viewer host, DetailActionHelper
 * receives it as its item provider, and the CommentViewHolder.Listener methods receive taps on
 * single comment rows.
 */
public class EssayDetailActivity extends BaseCommentDetailActivity implements ImageViewerHost,
        com.ss.android.sdk.minusscreen.control.action.DetailActionHelper.ItemProvider,
        com.ss.android.sdk.minusscreen.ui.detail.article.CommentViewHolder.Listener {
    /**
     * Set to this activity at the start of initViews and passed to every helper built there and to
     * the background fetch.
     */
    private Context context;

    private AppData appData;

    /**
     * Created lazily on the first showLargeImage call and reused for later images while the
     * activity lives.
     */
    private LargeImageDialog largeImageDialog;

    private EssayViewHolder essayViewHolder;

    private com.ss.android.sdk.minusscreen.control.EssayImageLoader imageLoader;

    /**
     * Set together with pendingImage in showLargeImage, and read in onLargeImageDismissed to tell
     * the caller which image closed. The weak reference does not keep the caller alive while the
     * dialog is open.
     */
    private WeakReference<com.ss.android.sdk.minusscreen.app.ImageViewCallback> imageCallbackRef;
    private ImageInfo pendingImage;

    private ArticleDiggBuryHelper itemActionHelper;
    /**
     * Screen width in pixels minus the essay image padding, computed in initViews. It is passed to
     * the image loader and used by checkImageLayerType to scale oversized images.
     */
    private int imageMaxWidth;

    private ItemBinder networkMonitor;
    /**
     * One signal shared by the essay image loader and the large-image loader; onDestroy cancels it
     * for both.
     */
    private CancelSignal cancelSignal;
    private FileCacheManager imageManager;

    /**
     * The card on screen. It starts from the AppData hand-off or a placeholder built from the
     * group id, and is replaced whenever a fetch returns a non-null card.
     */
    private ArticleCard currentEssay;

    private FeedItemActions shareHelper;

    private String category;

    private View topPadding;
    private View bottomPadding;
    private View bottomDivider;
    private View diggBuryDivider;

    private View firstHeader;
    private View secondHeader;

    private ImageView sofaImage;
    private TextView sofaText;
    private View diggLayout;

    private View buryLayout;

    private TextView diggText;
    private TextView buryText;
    private View toolBar;
    private View favorLayout;
    private ImageView favorIcon;
    private View writeCommentLayout;
    private TextView writeCommentText;
    private View repostLayout;
    private ImageView repostIcon;

    private View reportLayout;
    private ImageView reportIcon;
    private View viewCommentLayout;
    private ImageView viewCommentIcon;
    private TextView commentCountText;
    private View toolbarDivider;
    private View toolbarSeparator;

    /**
     * Read from the "view_comments" extra. autoOpenComments consumes it once and then resets it to
     * false.
     */
    private boolean viewComments = false;

    private Animation popupAnimation;
    /**
     * Weak reference to the per-comment popup opened by onCommentClick. It is cleared by
     * dismissCommentPopup.
     */
    private WeakReference<PopupWindow> commentPopupRef;

    private com.ss.android.sdk.minusscreen.control.action.DetailActionHelper actionController;

    /**
     * Built at the end of the header setup in initViews, so loadEssay does nothing before that
     * point. It is keyed by group id and item type, and finished results arrive in
     * essayLoaderWorker.onLoaded.
     */
    AsyncLoader<Long, ItemType, Void, Void, ArticleCard> essayLoader;
    /**
     * Fetch callback for essayLoader. doInBackground queries the essay by group id and type, and
     * onLoaded hands the result, which may be null, to onEssayLoaded.
     */
    AsyncLoader.Callback<Long, ItemType, Void, Void, ArticleCard> essayLoaderWorker = new AsyncLoader.Callback<Long, ItemType, Void, Void, ArticleCard>() {

        @Override
        public ArticleCard doInBackground(Long groupId, ItemType itemType, Void aVoid) {
            // Non-positive group ids cannot name a server item, so no request is made and null is
            // returned.
            if (groupId <= 0) {
                return null;
            }

            ArticleCard essay = null;
            // Any Throwable from the query is logged and turned into a null result, which
            // onEssayLoaded ignores, so a failed fetch keeps the card already shown.
            try {
                essay = com.ss.android.sdk.minusscreen.control.api.EssayQuery.fetchEssay(context, groupId, itemType);
            } catch (Throwable tr) {
                Logger.w("EssayDetailActivity", "get essay exception: " + tr);
            }

            return essay;
        }

        @Override
        public void onLoaded(Long groupId, ItemType itemType, Void aVoid, Void aVoid2, ArticleCard loaded) {
            onEssayLoaded(loaded);
        }
    };
    /**
     * 评论窗口的回调消息接口
     */
    private final View.OnClickListener diggCommentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissCommentPopup();
            diggOrBuryComment(true);
        }
    };

    private final View.OnClickListener buryCommentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissCommentPopup();
            diggOrBuryComment(false);
        }
    };

    private final View.OnClickListener replyCommentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissCommentPopup();
            replyComment();
        }
    };

    private final View.OnClickListener closePopupListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissCommentPopup();
        }
    };

    /**
     * locateComments either toggles this between 0 and 1 or sets it to the list row of the first
     * comment.
     */
    private int listPosition = 0;  // 指示列表应该在哪个位置展示

    /**
     * 显示文图详情页
     *
     * @param context 上下文
     * @param view_comments 是否展示评论
     */
    public static void open(Context context, ArticleCard essay, boolean view_comments, String category) {
        // Deleted or null items, or a null context, open nothing.
        if (essay == null || essay.mDeleted || context == null) {
            return;
        }

        // The item travels through the AppData singleton rather than the intent. initViews reads
        // the current feed item or the selected group id and then resets both.
        AppData appData = AppData.getInstance();
        boolean allow_network_image = appData.isImageLoadAllowed(context);
        appData.setSelectedGroupId(essay.mGroupId);
        appData.setCurrentFeedItem(essay);
        // Registered with SpipeItemManager before the screen starts, as initViews does for a
        // placeholder card.
        SpipeItemManager.getInstance().register(essay);
        Intent intent = new Intent(context, EssayDetailActivity.class);
        intent.putExtra("allow_network_image", allow_network_image);
        intent.putExtra("use_swipe", true);
        intent.putExtra("use_anim", true);
        intent.putExtra("view_comments", view_comments);
        intent.putExtra("category", category);
        // The transition override below casts the context to Activity, so callers must pass an
        // Activity; any other context would throw ClassCastException after the screen has already
        // been started.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_right"),
                ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
    }

    /**
     * Safe to call whether or not a popup exists. The reference is dropped even when the window
     * has already been collected or dismissed.
     */
    private void dismissCommentPopup() {
        if (commentPopupRef == null) {
            return;
        }

        PopupWindow window = commentPopupRef.get();
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        commentPopupRef = null;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getInstance().getResId("layout", "essay_detail_activity");
    }

    @Override
    public void onCommentSuccess(com.ss.android.sdk.article.base.data.CommentItem comment) {
        super.onCommentSuccess(comment);
        locateComments(2);
        loadEssay();
    }

    @Override
    protected void initData() {
        super.initData();
        appData = AppData.getInstance();
        itemActionHelper = new ArticleDiggBuryHelper(this, appData, null, null);
        actionController = new com.ss.android.sdk.minusscreen.control.action.DetailActionHelper(this, ItemType.ESSAY, handler, itemActionHelper, "essay_detail");
        actionController.bindViews();
    }

    @Override
    protected void initViews() {
        context = this;
        cancelSignal = new CancelSignal();
        imageManager = new FileCacheManager(context);
        networkMonitor = new ItemBinder(context);

        // A missing intent leaves viewComments false and category null.
        Intent intent = getIntent();
        if (intent != null) {
            viewComments = intent.getBooleanExtra("view_comments", false);
            category = intent.getStringExtra("category");
        }

        // If there is no full card, fall back to the selected group id and build a bare card from
        // it. If there is no id either, the screen closes at once.
        currentEssay = appData.getCurrentFeedItem();
        if (currentEssay == null) {
            if (appData.getSelectedGroupId() <= 0) {
                finish();
                return;
            }
            currentEssay = new ArticleCard(appData.getSelectedGroupId());
            SpipeItemManager.getInstance().register(currentEssay);
        }

        markRead(currentEssay);

        // Clears the hand-off so a later launch without open() does not pick up this item again.
        appData.setCurrentFeedItem((ArticleCard) null);
        appData.setCurrentItemType((ItemType) null);
        appData.setSelectedGroupId(0L);

        actionController.refresh();

        listView = (ListView) findViewById(ResourceUtils.getInstance().getResId("id", "ss_list"));
        Resources resources = getResources();
        // For example, a 1080 px wide screen with 60 px of total image padding gives imageMaxWidth
        // = 1020.
        imageMaxWidth = resources.getDisplayMetrics().widthPixels
                - resources.getDimensionPixelOffset(ResourceUtils.getInstance().getResId("dimen", "essay_image_item_total_padding"));

        LayoutInflater inflater = LayoutInflater.from(context);
        firstHeader = inflater.inflate(ResourceUtils.getInstance().getResId("layout", "essay_detail_first_header"), listView, false);
        topPadding = firstHeader.findViewById(ResourceUtils.getInstance().getResId("id", "top_padding"));
        bottomPadding = firstHeader.findViewById(ResourceUtils.getInstance().getResId("id", "bottom_padding"));
        bottomDivider = firstHeader.findViewById(ResourceUtils.getInstance().getResId("id", "bottom_divider"));
        secondHeader = inflater.inflate(ResourceUtils.getInstance().getResId("layout", "detail_info_second_header_essay"), listView, false);
        diggBuryDivider = secondHeader.findViewById(ResourceUtils.getInstance().getResId("id", "digg_bury_divider"));
        sofaHeader = secondHeader.findViewById(ResourceUtils.getInstance().getResId("id", "sofa_layout"));
        View sofaLayout = sofaHeader.findViewById(ResourceUtils.getInstance().getResId("id", "sofa_layout"));
        sofaImage = (ImageView) sofaLayout.findViewById(ResourceUtils.getInstance().getResId("id", "sofa_image"));
        sofaText = (TextView) sofaLayout.findViewById(ResourceUtils.getInstance().getResId("id", "sofa_text"));

        imageLoader = new com.ss.android.sdk.minusscreen.control.EssayImageLoader(context, cancelSignal,
                4, 8, 2, imageManager, imageMaxWidth, -1, ResourceUtils.getInstance().getResId("drawable", "clip_progress_listpage"));

        shareHelper = new FeedItemActions(this, this,
                0, false, true);
        shareHelper.setCategory(category);
        // The load policy is set before the view holder is given this loader, so the first bind
        // already respects it.
        updateLoadImagePolicy();
        essayViewHolder = new EssayViewHolder(context, networkMonitor, (ImageViewerHost) context, shareHelper, imageLoader, imageLoader, 0);
        essayViewHolder.bindHeader(firstHeader);
        essayViewHolder.bindEssay(currentEssay);
        // Needs essayViewHolder.contentView, so it runs only after bindHeader.
        updateFontSize();

        diggLayout = secondHeader.findViewById(ResourceUtils.getInstance().getResId("id", "detail_digg"));
        buryLayout = secondHeader.findViewById(ResourceUtils.getInstance().getResId("id", "detail_bury"));
        diggText = (TextView) secondHeader.findViewById(ResourceUtils.getInstance().getResId("id", "detail_digg_text"));
        buryText = (TextView) secondHeader.findViewById(ResourceUtils.getInstance().getResId("id", "detail_bury_text"));
        diggLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDiggOrBury(true);
            }
        });
        buryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDiggOrBury(false);
            }
        });
        refreshDiggBury();

        // Base setup runs after both headers exist. The inherited rightButton, titleView and
        // sofaView are touched only after it.
        super.initViews();

        if (rightButton != null) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceUtils.getInstance().getResId("drawable", "btn_detail_title_settings"), 0);
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSettingDialog();
                }
            });
        }
        if (titleView != null) {
            titleView.setText(resources.getString(ResourceUtils.getInstance().getResId("string", "essayiamge_title")));
        }
        setSofaClickListener(sofaView);
        setSofaClickListener(sofaImage);
        // List-level item clicks are switched off; comment taps arrive through the listener
        // methods this class implements.
        listView.setOnItemClickListener(null);

        commentDialog = new com.ss.android.sdk.article.base.app.comment.CommentDialog(this, false);
        commentDialog.setSuccessListener(this);

        essayLoader = new AsyncLoader<>(6, 2, essayLoaderWorker);

        toolBar = findViewById(ResourceUtils.getInstance().getResId("id", "tool_bar"));
        toolbarDivider = toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "toolbar_divider"));
        toolbarSeparator = toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "toolbar_seperator"));
        commentCountText = (TextView) toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_comment_count"));
        favorLayout = toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "favor_layout"));
        favorIcon = (ImageView) toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_favor"));
        // The favorite button mirrors the card's repin flag but is hidden, as is the write-comment
        // entry below.
        favorLayout.setSelected(currentEssay.mUserRepin);
        favorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only re-reads mUserRepin into the selected state; it does not change the flag.
                refreshFavor();
            }
        });
        favorLayout.setVisibility(View.GONE);
        writeCommentLayout = toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "write_comment_layout"));
        writeCommentText = (TextView) toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_write_comment"));
        writeCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeComment();
            }
        });
        writeCommentLayout.setVisibility(View.GONE);
        viewCommentLayout = toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "view_comment_layout"));
        viewCommentIcon = (ImageView) toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_view_comment"));
        viewCommentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onViewCommentClick();
            }
        });
        reportLayout = toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "report_layout"));
        reportIcon = (ImageView) toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_report"));
        reportLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionController != null) {
                    actionController.onReportClick();
                }
            }
        });
        repostLayout = toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "repost_layout"));
        repostIcon = (ImageView) toolBar.findViewById(ResourceUtils.getInstance().getResId("id", "action_repost"));
        repostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareHelper != null) {
                    shareHelper.shareItem(currentEssay);
                }
            }
        });
        // The badge shows only for a positive count. INVISIBLE keeps its space in the toolbar, so
        // the layout does not shift.
        int comment_count = currentEssay.mCommentCount;
        if (comment_count > 0) {
            commentCountText.setVisibility(View.VISIBLE);
            commentCountText.setText(String.valueOf(comment_count));
        } else {
            commentCountText.setVisibility(View.INVISIBLE);
        }

        loadComments(false);
        checkImageLayerType();
        // A card without content (for example the placeholder built from a group id) is fetched in
        // the background.
        if (StringUtils.isEmpty(currentEssay.content)) {
            loadEssay();
        }
    }

    /**
     * Switches the list to software rendering when the large image, after scaling, would still be
     * more than 2000 px tall. It only ever turns software rendering on.
     */
    public void checkImageLayerType() {
        if (currentEssay == null) {
            return;
        }

        ImageInfo image_info = currentEssay.largeImage;
        if (image_info == null) {
            return;
        }
        // Guards the division by mWidth below.
        if (image_info.mWidth <= 0) {
            return;
        }

        int width = image_info.mWidth;
        // Halves the width while it is at least twice imageMaxWidth and at least 4000. For
        // example, 9000 px with imageMaxWidth 1020 becomes 4500, then 2250, and stops because 2250
        // < 4000.
        while (width >= imageMaxWidth * 2 && width >= 4000) {
            width /= 2;
        }
        // Keeps the aspect ratio. Continuing the example, a 9000 x 12000 image gives 2250 * 12000
        // / 9000 = 3000, which is above 2000, so software rendering is used.
        int height = width * image_info.mHeight / image_info.mWidth;

        if (height > 2000) {
            // 图片过高时改用软件绘制
            listView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void onViewCommentClick() {
        // Mode 1 toggles listPosition between 0 and 1, so repeated taps jump back and forth.
        locateComments(1);
    }

    @Override
    protected void writeComment() {
        // Clearing selectedComment makes the dialog target the essay itself rather than a reply.
        selectedComment = null;
        if (currentEssay == null) {
            return;
        }
        if (commentDisabled) {
            return;
        }

        // Opens the dialog only when commentChecker allows it; otherwise the tap does nothing
        // here.
        if (commentChecker.canComment()) {
            onEvent("write_button");
            commentDialog.showForItem(currentEssay, null, 0L);
        }
    }

    @Override
    protected void applyTheme() {
        // The night flag is read once, and every themed resource below is resolved from it through
        // ThemeResHelper.
        boolean isNightMode = appData.isNightMode();
        super.applyTheme();

        rootView.setBackgroundResource(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "activity_bg_color"), isNightMode));
        Resources res = getResources();
        rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "btn_detail_title_settings"), isNightMode), 0);
        toolBar.setBackgroundColor(res.getColor(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "toolbar_bg"), isNightMode)));
        toolbarDivider.setBackgroundColor(res.getColor(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "detail_divider"), isNightMode)));
        toolbarSeparator.setBackgroundColor(res.getColor(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "divider"), isNightMode)));
        commentCountText.setBackgroundColor(res.getColor(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "action_comment_bg"), isNightMode)));
        commentCountText.setTextColor(res.getColor(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "action_comment_text"), isNightMode)));
        writeCommentText.setTextColor(res
                .getColorStateList(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "detail_action_write_comment_text"), isNightMode)));
        writeCommentText.setCompoundDrawablesWithIntrinsicBounds(
                ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "ic_action_write"), isNightMode), 0, 0, 0);
        viewCommentIcon.setImageResource(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "ic_action_comment"), isNightMode));
        favorIcon.setImageResource(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "ic_action_favor"), isNightMode));
        repostIcon.setImageResource(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "ic_action_repost"), isNightMode));
        reportIcon.setImageResource(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "ic_action_report"), isNightMode));
        int resource = ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "bg_detail_action"), isNightMode);
        diggLayout.setBackgroundResource(resource);
        buryLayout.setBackgroundResource(resource);
        ColorStateList action_count_text_color = getResources()
                .getColorStateList(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "detail_action_count_text"), isNightMode));
        diggText.setTextColor(action_count_text_color);
        buryText.setTextColor(action_count_text_color);
        ColorFilter filter = AppData.getNightColorFilter();

        // In night mode the essay image is darkened with the shared night filter; day mode removes
        // any filter.
        if (isNightMode) {
            essayViewHolder.imageView.setColorFilter(filter);
        } else {
            essayViewHolder.imageView.setColorFilter(null);
        }
        ToastUtils.setViewBackground(firstHeader, ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "view_bg_color"), isNightMode));
        essayViewHolder.contentView.setTextColor(res.getColor(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "essay_content"), isNightMode)));
        ToastUtils.setViewBackground(essayViewHolder.cropMark, ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "crop_mark"), isNightMode));
        resource = ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "divider"), isNightMode);
        ToastUtils.setViewBackground(bottomDivider, resource);
        ToastUtils.setViewBackground(diggBuryDivider, resource);
        resource = ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "activity_bg_color"), isNightMode);
        topPadding.setBackgroundResource(resource);
        bottomPadding.setBackgroundResource(resource);
        essayViewHolder.contentView.setBackgroundResource(resource);
        essayViewHolder.imageLayout.setBackgroundResource(resource);
        secondHeader.setBackgroundResource(resource);
        ToastUtils.setViewBackground(essayViewHolder.imageView, ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "image_holder_listpage"), isNightMode));
        if (sofaImage != null) {
            sofaImage.setImageResource(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "soft_details"), isNightMode));
        }
        if (sofaText != null) {
            sofaText.setTextColor(res.getColorStateList(ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("color", "sofa_view_hint"), isNightMode)));
            ToastUtils.setViewBackground((View) sofaText, ThemeResHelper.getThemedResId(ResourceUtils.getInstance().getResId("drawable", "sofa_layout_text_bg"), isNightMode));
        }
    }

    @Override
    protected BaseCommentDetailActivity.FooterHelper createFooterHelper() {
        // sofaHeader is assigned in initViews before super.initViews runs; the footer helper gets
        // whatever value it holds when this is called.
        return new com.ss.android.sdk.minusscreen.ui.detail.DetailFooterHelper(true, sofaHeader);
    }

    /**
     * Decides whether essay images load. The policy is NEVER only on a connection that is neither
     * NONE nor WIFI while the stored policy is 2; every other case is ALWAYS. For example, mobile
     * data with policy 2 gives NEVER, and WiFi with policy 2 gives ALWAYS.
     */
    private void updateLoadImagePolicy() {
        if (networkMonitor == null) {
            return;
        }
        NetworkUtils.NetworkType network_type = networkMonitor.getNetworkType();
        int load_image_state = appData.getLoadImagePolicy();

        LoadImagePolicy show_image_policy = LoadImagePolicy.ALWAYS;
        if (network_type != NetworkUtils.NetworkType.NONE && network_type != NetworkUtils.NetworkType.WIFI) {
            if (load_image_state == 2) {
                show_image_policy = LoadImagePolicy.NEVER;
            }
        }
        if (imageLoader != null) {
            imageLoader.setLoadImagePolicy(show_image_policy);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (networkMonitor != null) {
            networkMonitor.onResume();
        }
        // Re-evaluated on every resume, so a network change made while the screen was in the
        // background takes effect.
        updateLoadImagePolicy();
        if (essayLoader != null) {
            essayLoader.resume();
        }
        if (imageLoader != null) {
            imageLoader.resume();
        }
    }

    @Override
    protected void onStop() {
        // Pauses fetching and image loading while the screen is hidden; onResume resumes both.
        super.onStop();
        if (essayLoader != null) {
            essayLoader.pause();
        }
        if (imageLoader != null) {
            imageLoader.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkMonitor != null) {
            networkMonitor.onDestroy();
        }
        if (essayViewHolder != null) {
            essayViewHolder.release();
        }
        // Cancelling the shared signal affects both the inline image loader and any large-image
        // loader made by showLargeImage.
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        if (imageLoader != null) {
            imageLoader.destroy();
        }
        if (essayLoader != null) {
            essayLoader.stop();
        }
    }

    @Override
    public void addListHeaders() {
        // Header order matters: locateComments treats position 1 as the digg/bury header and adds
        // the header count to find the first comment.
        listView.addHeaderView(firstHeader);
        listView.addHeaderView(secondHeader);
    }

    public ArticleCard getEssay() {
        return currentEssay;
    }

    public long getAdId() {
        // Essays carry no ad, so this is always 0.
        return 0;
    }

    /**
     * Shows the full-size image dialog. Calls are ignored for a null image, a destroyed activity,
     * or while the dialog is already visible.
     */
    public void showLargeImage(ImageInfo currentImage, com.ss.android.sdk.minusscreen.app.ImageViewCallback listener) {
        if (currentImage == null) {
            return;
        }
        if (isActivityDestroyed()) {
            return;
        }
        if (largeImageDialog != null && largeImageDialog.isShowing()) {
            return;
        }
        if (largeImageDialog == null) {
            largeImageDialog = new LargeImageDialog(context, imageManager);
            largeImageDialog.setImageLoader(new com.ss.android.sdk.minusscreen.control.LargeImageLoader(context, cancelSignal, imageManager, largeImageDialog, largeImageDialog));
            largeImageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    onLargeImageDismissed();
                }
            });
        }
        // Without a listener the previous callback and image are cleared, so a dismiss never
        // reports an image shown earlier.
        if (listener != null) {
            imageCallbackRef = new WeakReference<>(listener);
            pendingImage = currentImage;
        } else {
            imageCallbackRef = null;
            pendingImage = null;
        }
        // The image is bound before show and loaded after it, so the dialog is on screen while the
        // image loads.
        largeImageDialog.bindImage(currentImage, null);
        largeImageDialog.show();
        largeImageDialog.loadImage();

        EventLogger.onEvent(this, "image", "enter_essay_detail");
    }

    /**
     * Reports the closed image to the caller only when both the callback and the image were
     * recorded and the caller is still reachable. The stored values are not cleared here.
     */
    void onLargeImageDismissed() {
        if (isActivityDestroyed()) {
            return;
        }
        if (imageCallbackRef != null && pendingImage != null) {
            com.ss.android.sdk.minusscreen.app.ImageViewCallback listener = imageCallbackRef.get();
            if (listener != null) {
                listener.onImageClosed(pendingImage);
            }
        }
    }

    /**
     * Stores the comment as the reply target before opening the reply flow.
     */
    public void onReplyClick(com.ss.android.sdk.article.base.data.CommentItem essay) {
        if (!isViewValid() || essay == null) {
            return;
        }
        selectedComment = essay;
        replyComment();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCommentClick(com.ss.android.sdk.article.base.data.CommentItem essay, View anchorView, int position) {
        if (!isViewValid() || essay == null || anchorView == null || position < 0) {
            return;
        }

        EventLogger.onEvent(this, "comment", "click_comment");

        LayoutInflater inflater = LayoutInflater.from(this);
        View parent = null;
        if (appData.isNightMode()) {
            parent = inflater.inflate(ResourceUtils.getInstance().getResId("layout", "update_comment_dialog_night"), null);
        } else {
            parent = inflater.inflate(ResourceUtils.getInstance().getResId("layout", "update_comment_dialog"), null);
        }

        // -2 is WRAP_CONTENT for both sides, and the popup is focusable. The transparent
        // ColorDrawable gives it a background without any visible color.
        PopupWindow window = new PopupWindow(parent, -2, -2, true);
        Drawable drawable = new ColorDrawable(0);
        window.setBackgroundDrawable(drawable);

        View digg_layout = parent.findViewById(ResourceUtils.getInstance().getResId("id", "digg_layout"));
        View bury_layout = parent.findViewById(ResourceUtils.getInstance().getResId("id", "bury_layout"));
        View comment_layout = parent.findViewById(ResourceUtils.getInstance().getResId("id", "comment_layout"));
        View close_btn = parent.findViewById(ResourceUtils.getInstance().getResId("id", "close_btn"));
        digg_layout.setOnClickListener(diggCommentListener);
        bury_layout.setOnClickListener(buryCommentListener);
        comment_layout.setOnClickListener(replyCommentListener);
        close_btn.setOnClickListener(closePopupListener);

        TextView digg_count = (TextView) parent.findViewById(ResourceUtils.getInstance().getResId("id", "digg"));
        TextView bury_count = (TextView) parent.findViewById(ResourceUtils.getInstance().getResId("id", "bury"));
        digg_layout.setSelected(essay.userDigg);
        bury_layout.setSelected(essay.userBury);
        digg_count.setText(String.valueOf(essay.diggCount));
        bury_count.setText(String.valueOf(essay.buryCount));

        // Measures the unattached content so its width is known before the popup is placed.
        parent.measure(-2, -2);
        int width = parent.getMeasuredWidth();
        int[] anchorViewCoords = new int[2];
        anchorView.getLocationOnScreen(anchorViewCoords);
        // Puts the popup's right edge 2 dp past the anchor's left edge, clamped to the screen. For
        // example, an anchor at x = 300 with a 400 px popup and 2 dp = 6 px gives -94, which is
        // clamped to 0.
        int x = anchorViewCoords[0] - width + (int) ToastUtils.dip2Px(this, 2.0F);
        int y = anchorViewCoords[1];
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        // The slide-in animation is loaded once and reused for later popups.
        if (popupAnimation == null) {
            popupAnimation = AnimationUtils.loadAnimation(this, ResourceUtils.getInstance().getResId("anim", "dislike_pop_slide_in"));
        }
        window.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);

        if (popupAnimation != null) {
            parent.startAnimation(popupAnimation);
        }

        commentPopupRef = new WeakReference<>(window);
        // Set last, so the popup listeners act on this comment.
        selectedComment = essay;
    }

    /**
     * Copies the card's digg and bury flags and counts into the second header.
     */
    private void refreshDiggBury() {
        ArticleCard essay = currentEssay;
        if (essay == null) {
            return;
        }
        diggText.setSelected(essay.mUserDigg);
        buryText.setSelected(essay.mUserBury);
        diggText.setText(String.valueOf(essay.mDiggCount));
        buryText.setText(String.valueOf(essay.mBuryCount));
    }

    /**
     * One vote per essay. If the user has already dugg or buried, only a hint is shown and nothing
     * is sent. Otherwise the vote is logged, applied and the counts are redrawn.
     */
    void onDiggOrBury(boolean digg) {
        ArticleCard essay = currentEssay;
        if (essay == null) {
            return;
        }
        if (essay.mUserDigg) {
            refreshDiggBury();
            showCommentPopup(0, ResourceUtils.getInstance().getResId("string", "ss_hint_digg"));
            return;
        }
        if (essay.mUserBury) {
            refreshDiggBury();
            showCommentPopup(0, ResourceUtils.getInstance().getResId("string", "ss_hint_bury"));
            return;
        }

        if(digg){
            EventLogger.onEvent(this, "xiangping", "digg");
        }else{
            EventLogger.onEvent(this, "xiangping", "bury");
        }

        sendDiggBury(essay, 0L, digg);
        refreshDiggBury();
    }

    /**
     * Updates the card first (flag plus count + 1) and then sends action 1 for digg or 2 for bury.
     * The screen shows the new count without waiting for the server.
     */
    private void sendDiggBury(SpipeItem essay, long group_id, boolean digg) {
        int new_action = 2;
        if (digg) {
            new_action = 1;
            essay.mUserDigg = true;
            essay.mDiggCount++;
        } else {
            essay.mUserBury = true;
            essay.mBuryCount++;
        }
        if (itemActionHelper != null) {
            itemActionHelper.sendAction(new_action, essay, group_id);
        }
    }

    /**
     * Mode 1 toggles listPosition between 0 and 1. Mode 2 jumps to the first comment. Any other
     * value keeps the current position and only re-selects it.
     */
    private void locateComments(int from) {
        if (isActivityDestroyed()) {
            return;
        }
        int header_count = listView.getHeaderViewsCount();
        // from 1: 切换位置 2: 定位到评论
        switch (from) {
            case 1:
                listPosition = (listPosition == 0 ? 1 : 0);
                break;
            case 2:
                // For example, 2 headers plus a first comment at adapter position 0 gives list row
                // 2.
                listPosition = (header_count + commentAdapter.getFirstCommentPosition());
                break;
        }

        // Failures while refreshing or scrolling the list are swallowed so that positioning never
        // breaks the screen.
        try {
            commentAdapter.notifyDataSetChanged();
            listView.setSelection(listPosition);
            // Any position above 0 is logged as opening the comment area, and 0 as closing it.
            EventLogger.onEvent(context, "detail", listPosition > 0 ? "handle_open_drawer" : "handle_close_drawer");
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * A null result keeps the current card. Otherwise the new card replaces it, is rebound into
     * the header, and is marked read again.
     */
    private void onEssayLoaded(ArticleCard essay) {
        if (essay == null) {
            return;
        }
        currentEssay = essay;
        if (essayViewHolder != null) {
            essayViewHolder.bindEssay(essay);
        }
        refreshDiggBury();
        markRead(essay);
    }

    /**
     * Stamps the read time on the card and, when a DbHelper is available, saves it. The timestamp
     * is set even if nothing is saved.
     */
    void markRead(ArticleCard essay) {
        if (essay == null) {
            return;
        }
        essay.mReadTimestamp = System.currentTimeMillis();
        DbHelper app = DbHelper.getInstance(context);
        if (app == null) {
            return;
        }
        app.saveReadState(essay);
    }

    /**
     * Fetches by the current card's group id and item type; the result goes to essayLoaderWorker.
     */
    private void loadEssay() {
        if (essayLoader == null) {
            return;
        }
        essayLoader.loadData(currentEssay.mGroupId, currentEssay.mItemType,
                null,
                null);
    }

    /**
     * Opens the settings dialog. Its callbacks switch night mode, change font size and set
     * brightness, logging an event for each.
     */
    void showSettingDialog() {
        if (currentEssay == null) {
            return;
        }
        onEvent("preferences");

        DetailMoreTitleDialog detailSettingDialog = new DetailMoreTitleDialog(this, appData,
                new DetailMoreTitleDialog.DetailMoreListener() {

                    @Override
                    public void onNightModeChanged(boolean isNightMode) {
                        EssayDetailActivity.this.appData.setNightMode(isNightMode);
                        EssayDetailActivity.this.tryRefreshTheme();
                        if (isNightMode) {
                            EssayDetailActivity.this.onEvent("click_to_night");
                        } else {
                            EssayDetailActivity.this.onEvent("click_to_day");
                        }
                    }

                    // The argument is the font level: 0 middle, 1 small, 2 big, 3 ultra big.
                    // refreshFontSize ignores it and re-reads the level from AppData.
                    public void onFontSizeChanged(int background_color) {
                        EssayDetailActivity.this.refreshFontSize(background_color);

                        if (background_color == 0) {
                            EssayDetailActivity.this.onEvent("font_middle");
                        }

                        if (background_color == 1) {
                            EssayDetailActivity.this.onEvent("font_small");
                        } else if (background_color == 2) {
                            EssayDetailActivity.this.onEvent("font_big");
                        } else if (background_color == 3) {
                            EssayDetailActivity.this.onEvent("font_ultra_big");
                        }
                    }

                    public void onBrightnessChanged(int brightness) {
                        // Multiplies the new value by 0.003921569 (1/255) before comparing it with
                        // BrightnessUtils.getBrightness. For example, 128 gives about 0.502. The
                        // event is logged before the brightness is applied, so the comparison uses
                        // the old level.
                        if (Float.valueOf(brightness) * 0.003921569F >= BrightnessUtils.getBrightness(
                                EssayDetailActivity.this)) {
                            EssayDetailActivity.this.onEvent("intensity_up");
                        } else {
                            EssayDetailActivity.this.onEvent("intensity_down");
                        }
                        BrightnessUtils.setBrightness(EssayDetailActivity.this, brightness);
                    }

                });
        // Sizes the dialog window to its content.
        detailSettingDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        detailSettingDialog.show();
    }

    public void refreshFontSize(int status) {
        // Updates the essay text size and redraws the comment rows so they pick up the new level.
        updateFontSize();
        commentAdapter.notifyDataSetChanged();

    }

    private void updateFontSize() {
        // Levels outside 0 to 3 fall back to 0. The level indexes AppConstants.CONTENT_TEXT_SIZES,
        // and TextView.setTextSize(float) treats the value as sp.
        int size_level = appData.getFontSize();
        if (size_level < 0 || size_level > 3) {
            size_level = 0;
        }

        int text_size = AppConstants.CONTENT_TEXT_SIZES[size_level];
        essayViewHolder.contentView.setTextSize(text_size);
    }

    @Override
    public void handleMsg(Message msg) {
        // The action helper gets first chance at each message; only unhandled ones reach the base
        // class.
        if (actionController != null && actionController.handleMessage(msg)) {
            return;
        }
        super.handleMsg(msg);
    }

    @Override
    protected String getEventName() {
        return "essay_detail";
    }

    private void refreshFavor() {
        // Re-syncs the hidden favorite button with the card's repin flag.
        if (currentEssay == null) {
            return;
        }
        favorLayout.setSelected(currentEssay.mUserRepin);
    }

    @Override
    public void onCommentsLoaded(boolean isSuccess, CommentParams cMessage) {
        super.onCommentsLoaded(isSuccess, cMessage);
        autoOpenComments(1);
    }

    /**
     * 评论打开评论区域
     */
    private void autoOpenComments(int action) {
        // One-shot: viewComments is reset before positioning, so later comment loads do not move
        // the list.
        if (viewComments) {
            viewComments = false;
            locateComments(action);
        }
    }

    public void onCommentUserClick(com.ss.android.sdk.article.base.data.CommentItem comment) {
        if (comment == null) {
            return;
        }
    }

    /**
     * Gives DetailActionHelper the essay card as its item.
     */
    public SpipeItem getItem() {
        return getEssay();
    }

    /** Essays carry no ad, so comments and reports are sent with an ad id of 0. */
    public long getStartTime() {
        return 0L;
    }
}

/*
 * Carries the shared actions of an article or essay detail screen: the comment dialog, the dislike
 * toggle with its timed notice bar, favorite and dislike menu labels, night-mode colors, toasts
 * for report results, and opening the report screen. The host activity supplies the current item
 * and start time by implementing ItemProvider, and can show popups itself by implementing
 * CommentEventListener. Without a provider, the item-based actions return early. bindViews must
 * run before the comment, theme and dislike methods, because they use the dialog and views it
 * looks up. The host's handler forwards messages to handleMessage, which also receives the delayed
 * hide message that toggleDislike posts.
 */
package com.ss.android.sdk.minusscreen.control.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.comment.CommentDialog;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.ui.detail.article.ArticleCommentDialog;
import com.ss.android.sdk.minusscreen.ui.report.ReportActivity;

import java.lang.ref.WeakReference;

/**
 * @description 控制详情页相关动作
 */
public class DetailActionHelper {

    private final Activity activity;
    private final ItemType itemType;
    private final Handler handler;
    ArticleDiggBuryHelper diggBuryHelper;
    private AppData appData;
    private SpipeData spipeData;
    /**
     * Held weakly so a dialog that is gone is not kept alive; after a report result, handleMessage
     * dismisses it if it is still showing.
     */
    private WeakReference<ProgressDialog> progressDialog;
    private String eventTag;
    View notifyView;
    View notifyDivider;
    TextView notifyText;
    View cancelLayout;
    TextView cancelView;

    /**
     * Pending comment state: showComment clears it, and resumePendingComment replays it and then
     * clears it.
     */
    protected CommentDialog commentDialog;
    protected String pendingSource;
    protected long pendingRepostId = 0L;
    protected long pendingStartTime = 0L;

    MenuItem toolbarFavorItem;
    MenuItem menuFavorItem;
    MenuItem dislikeMenuItem;

    /**
     * The report entry for this item type; reportType stays -1 when no report text is configured,
     * including for item types other than article and essay.
     */
    String reportText;
    int reportType = -1;

    private final ItemProvider provider;
    private final CommentEventListener commentListener;

    public DetailActionHelper(Activity activity, ItemType itemType, Handler handler, ArticleDiggBuryHelper diggBuryHelper, String eventTag){
        this.activity = activity;
        this.itemType = itemType;
        this.handler = handler;
        this.diggBuryHelper = diggBuryHelper;
        this.appData = AppData.getInstance();
        this.spipeData = SpipeData.getInstance();
        this.eventTag = eventTag;

        // The activity's optional roles are captured once here; if it implements neither
        // interface, getItem returns null and toasts fall back to ToastUtils.
        if (this.activity instanceof ItemProvider){
            provider = (ItemProvider) this.activity;
        } else {
            provider = null;
        }
        if (this.activity instanceof CommentEventListener){
            commentListener = (CommentEventListener) this.activity;
        } else {
            commentListener = null;
        }
        if (this.itemType == ItemType.ARTICLE){
            reportType = appData.getDetailReportType();
            reportText = appData.getDetailReportText();
        } else if (this.itemType == ItemType.ESSAY){
            reportType = appData.getEssayReportType();
            reportText = appData.getEssayReportText();
        }
        if (StringUtils.isEmpty(reportText)){
            reportType = -1;
        }
    }

    public void refresh(){

    }

    public void bindViews(){
        Activity act = this.activity;
        // A new dialog is created on each call, replacing any earlier one; the activity receives
        // success callbacks only if it implements CommentSuccessListener.
        commentDialog = new ArticleCommentDialog(act, true);
        if (commentDialog != null && act instanceof CommentDialog.CommentSuccessListener){
            commentDialog.setSuccessListener((CommentDialog.CommentSuccessListener) act);
        }
        // Views are looked up by resource names at runtime, so any of them may be null if the
        // layout lacks it; toggleDislike needs notifyView and notifyText to be present.
        notifyView = act.findViewById(ResourceUtils.getInstance().getIdentifier("id", "notify_view"));
        notifyDivider = act.findViewById(ResourceUtils.getInstance().getIdentifier("id", "notify_view_divider"));
        notifyText = (TextView) act.findViewById(ResourceUtils.getInstance().getIdentifier("id", "notify_view_text"));
        cancelView = (TextView) act.findViewById(ResourceUtils.getInstance().getIdentifier("id", "notify_view_cancel"));
        cancelLayout = act.findViewById(ResourceUtils.getInstance().getIdentifier("id", "notify_view_cancel_layout"));
        if (cancelView != null){
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDislike();
                }
            });
        }
    }

    public void setCursorAtStart(boolean atStart){
        if (commentDialog != null){
            commentDialog.setCursorAtStart(atStart);
        }
    }

    public void hideCommentDialog(){
        if (commentDialog != null && commentDialog.isShowing()){
            commentDialog.dismiss();
        }
    }

    /**
     * Clears any pending comment, then shows the dialog only for a logged-in user with a current
     * item; comment type 1 marks a repost and 2 a plain comment.
     */
    public void showComment(String source, long repostId, boolean isRepost){
        pendingSource = null;
        pendingRepostId = 0;
        pendingStartTime = 0;
        long startTime = getStartTime();
        if (spipeData.isLogin()) {
            SpipeItem item = getItem();
            if (item == null){
                return;
            }
            commentDialog.setCommentType(isRepost ? 1 : 2);
            commentDialog.showForItemWithId(item, startTime, source, repostId);
        }
    }

    /**
     * Returns false only when there is no item. Otherwise it returns true even when nothing was
     * shown because the user is logged out or the dialog is already open, and in that case the
     * pending values are kept.
     */
    public boolean resumePendingComment(){
        SpipeItem item = getItem();
        if (item == null){
            return false;
        }
        if (spipeData.isLogin() && !commentDialog.isShowing()){
            commentDialog.showForItemWithId(item, pendingStartTime, pendingSource, pendingRepostId);
            pendingSource = null;
            pendingRepostId = 0;
            pendingStartTime = 0;
        }
        return true;
    }

    public void prepareMenu(Menu menu){
    }

    public void applyTheme(){
        Resources res = activity.getResources();
        boolean dark = appData.isNightMode();
        // Colors are applied only when both the notice bar and its cancel button were found; the
        // divider and text are then used as found.
        if (notifyView != null && cancelView !=null) {

            ToastUtils.setViewBackground(notifyView,
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "bg_notify"), dark));
            ToastUtils.setViewBackground(notifyDivider,
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "notify_view_divider"), dark));
            notifyText.setTextColor(res.getColor(
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "list_notify_text"), dark)));
            cancelView.setTextColor(res.getColor(
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color", "list_notify_text"), dark)));
        }
    }

    private SpipeItem getItem(){
        return provider != null ? provider.getItem() : null;
    }

    private long getStartTime(){
        return provider != null ? provider.getStartTime() : 0;
    }

    private void logEvent(String isStockValue){
        EventLogger.onEvent(activity, eventTag, isStockValue);
    }

    /**
     * isDestroyed needs API 17, hence the target annotation, and a destroyed activity gets no
     * toast. The activity's own comment popup is used in preference to a plain toast.
     */
    @TargetApi(17)
    private void showToast(int iconResId, int textResId){
        if (activity.isDestroyed()) {
            return;
        }
        if (commentListener != null){
            commentListener.showCommentPopup(iconResId, textResId);
        } else {
            ToastUtils.showToast(activity, textResId);
        }
    }

    /**
     * 处理与详情页相关逻辑
     * @param msg 消息对象，表明需要处理的消息类型
     * @return true，表示该消息类型是与详情页相关，外部方法不需要继续处理；false，不相关，外部方法应该继续处理。
     */
    public boolean handleMessage(Message msg){
        boolean hasHandled = true;
        boolean dark = appData.isNightMode();
        boolean hidePd = false;
        // 1034 is report success and 1035 report failure, and both also close the progress dialog;
        // 100 is the delayed hide posted by toggleDislike. Any other code returns false so the
        // caller handles it.
        switch (msg.what){
            case 1035:
                hidePd = true;
                showToast(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "ic_toast_post_fail"), dark),
                        ResourceUtils.getInstance().getIdentifier("string", "toast_report_fail"));
                break;
            case 1034:
                hidePd = true;
                showToast(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "ic_toast_post_ok"), dark),
                        ResourceUtils.getInstance().getIdentifier("string", "toast_report_ok"));
                break;
            case 100:
                if (notifyView != null) {
                    notifyView.setVisibility(View.GONE);
                }
                break;
            default:
                hasHandled = false;
                break;
        }
        if (hidePd && progressDialog != null){
            ProgressDialog pd = progressDialog.get();
            if (pd != null && pd.isShowing()){
                pd.dismiss();
            }
        }
        return hasHandled;
    }

    public void toggleDislike() {
        SpipeItem item = getItem();
        if (item == null){
            return;
        }
        long startTime = getStartTime();
        // 10: 取消不喜欢；9: 不喜欢
        int action = item.mUserDislike ? 10 : 9;

        // Only turning dislike on is logged.
        if (!item.mUserDislike) {
            logEvent("report_dislike");
        }
        // The flag flips before the action is sent, so the branch below reads the new state. For
        // example, an item not yet disliked sends action 9, becomes disliked, and shows the notice
        // for 5000 ms.
        item.mUserDislike = !item.mUserDislike;
        this.diggBuryHelper.sendAction(action, item, startTime);
        // Dropping any earlier hide message keeps an older timer from closing the notice early
        // after a quick second toggle.
        handler.removeMessages(100);
        if (!item.mUserDislike) {
            notifyView.setVisibility(View.GONE);
        } else {
            // The confirmation text depends on whether the user is logged in.
            notifyText.setText(spipeData.isLogin() ? ResourceUtils.getInstance().getIdentifier("string", "toast_dislike_success")
                    : ResourceUtils.getInstance().getIdentifier("string", "toast_dislike_success_anonymous"));
            notifyView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(100, 5000);
        }
    }

    public void refreshMenus(){
        updateDislikeMenu();
        updateFavorMenu();
        syncViews();
    }

    public void updateFavorMenu(){
        SpipeItem item = getItem();
        // Both the toolbar and the overflow favorite items must be set; mUserRepin selects the on
        // icon with the unfavor title, and otherwise the plain icon with the favor title.
        if (item == null || toolbarFavorItem == null || menuFavorItem == null){
            return;
        }
        if (item.mUserRepin) {
            toolbarFavorItem.setIcon(ResourceUtils.getInstance().getIdentifier("drawable", "mz_favicon_on_toolbar"));
            toolbarFavorItem.setTitle(ResourceUtils.getInstance().getIdentifier("string", "detail_menu_unfavor"));
            menuFavorItem.setIcon(ResourceUtils.getInstance().getIdentifier("drawable", "mz_favicon_on_toolbar"));
            menuFavorItem.setTitle(ResourceUtils.getInstance().getIdentifier("string", "detail_menu_unfavor"));
        } else {
            toolbarFavorItem.setIcon(ResourceUtils.getInstance().getIdentifier("drawable", "mz_favicon_toolbar"));
            toolbarFavorItem.setTitle(ResourceUtils.getInstance().getIdentifier("string", "detail_menu_favor"));
            menuFavorItem.setIcon(ResourceUtils.getInstance().getIdentifier("drawable", "mz_favicon_toolbar"));
            menuFavorItem.setTitle(ResourceUtils.getInstance().getIdentifier("string", "detail_menu_favor"));
        }
    }

    private void updateDislikeMenu(){
        SpipeItem item = getItem();
        if (item != null && dislikeMenuItem != null){
            if (item.mUserDislike) {
                dislikeMenuItem.setTitle(ResourceUtils.getInstance().getIdentifier("string", "detail_feedback_item_undislike"));
            } else {
                dislikeMenuItem.setTitle(ResourceUtils.getInstance().getIdentifier("string", "detail_feedback_item_dislike"));
            }
        }
    }

    private void syncViews() {
    }

    /**
     * 记录举报事件并打开举报页
     */
    public void onReportClick() {
        if (getItem() == null){
            return;
        }
        // Two events are logged for each report tap before the report screen opens.
        this.logEvent("report_button");
        this.logEvent("report");
        startReport();
    }

    private void startReport(){
        openReport(getItem(), null);
    }

    public void openReport(SpipeItem item, String source) {
        if (item == null) {
            return;
        }
        // An empty source leaves the report source already stored in AppData unchanged.
        if (!StringUtils.isEmpty(source)){
            this.appData.setReportSource(source);
        }
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("group_id", item.mGroupId);
        intent.putExtra("item_id", item.mItemId);
        intent.putExtra("aggr_type", item.mAggrType);
        // Essays pass report_type 2, while articles send no report_type extra.
        if (itemType == ItemType.ESSAY){
            intent.putExtra("report_type", 2);
        }
        activity.startActivity(intent);
    }

    /**
     * Implemented by the host activity; getStartTime feeds the comment dialog and the dislike
     * action, and is 0 when there is no provider.
     */
    public interface ItemProvider{
        SpipeItem getItem();
        long getStartTime();
    }
}

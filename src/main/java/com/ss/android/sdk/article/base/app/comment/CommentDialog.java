/*
 * Full-screen dialog where the user writes a comment or share text, picks channels and submits it
 * through CommentPoster. onCreate finds the views, and each text change refreshes the
 * remaining-count label and the submit button's enabled state. showInternal records the target
 * item and starting text, then shows the dialog. A weakly wrapped listener runs onShown on show
 * and saveDraft on dismiss. While a post is in flight a touch-blocking cover is visible and the
 * dialog cannot be cancelled, until showSendSuccess or showSendFailure restores both.
 */
package com.ss.android.sdk.article.base.app.comment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.UrlUtils;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.model.Channel;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.DialogStateListener;
import com.ss.android.sdk.article.base.app.SendActionDialog;
import com.ss.android.sdk.article.base.app.WeakDialogListener;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.thread.CommentPoster;
import com.ss.android.sdk.lifecycle.event.EventLogger;

import java.util.ArrayList;

public class CommentDialog extends SendActionDialog {
    /**
     * Upper bound on input length, enforced by the text watcher or a LengthFilter and also by
     * setDraftText.
     */
    protected int maxLength = 400;

    /**
     * When true, the TextWatcher trims text past maxLength after each change; when false, onCreate
     * installs a LengthFilter instead.
     */
    protected boolean limitEnabled = true;

    protected TextView titleView;
    protected TextView limitText;
    protected EditText inputView;
    protected View titleBar;
    protected View nightModeOverlay;
    protected View backButton;
    protected View submitButton;
    /**
     * Shown while posting; its touch listener swallows every touch, and onCancelClick refuses to
     * dismiss while it is visible.
     */
    View coverView;
    final boolean isShare;
    CommentSuccessListener successListener;
    CommentSubmitListener submitListener;
    CommentEventListener host;
    String pendingSource = null;
    /**
     * A positive value switches the title to the repost string in onShown and is the draft key
     * when commentType is 2.
     */
    long repostId = 0;
    long groupId = 0;
    InputMethodManager inputMethodManager;
    /**
     * One-shot flag: onShown uses it once to place the caret at 0, then clears it.
     */
    boolean cursorAtStart = false;
    SpipeItem item;
    /**
     * Holds the starting text when showInternal runs before onCreate has built inputView; onCreate
     * applies it and clears it.
     */
    String pendingText = null;

    private SdkAppData dataManager;
    /**
     * 0 keeps no draft, 1 keys the draft by the item's group id in the session slot, and 2 keys it
     * by repostId in the extra slot of SdkAppData.
     */
    private int commentType = 0;

    public CommentDialog(Activity activity) {
        this(activity, false);
    }

    /**
     * Saves the current input as a draft in the data manager.
     */
    protected void saveDraft() {
        if (commentType == 0) {
            return;
        }

        String draft = null;
        if (inputView != null) {
            draft = inputView.getText().toString();
        }

        // Empty input saves nothing and leaves any earlier stored draft as it was.
        if (StringUtils.isEmpty(draft)) {
            return;
        }

        switch (commentType) {
        case 1:
            if (item == null) {
                return;
            }
            String idInDraft = UrlUtils.encode(String.valueOf(item.mGroupId));
            // Stored as the encoded id, then "---", then the text; resolveDraft later matches and
            // strips that same prefix.
            dataManager.setSessionId(idInDraft + "---" + draft);
            break;
        case 2:
            idInDraft = UrlUtils.encode(String.valueOf(repostId));
            dataManager.setExtraId(idInDraft + "---" + draft);
            break;
        default:
            break;
        }

        // Resetting to 0 turns off further saves and draft lookups until setCommentType is called
        // again.
        commentType = 0;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getInstance().getResourceId("layout", "ss_comment_dialog");
    }

    public int getPlatformLayoutId() {
        return ResourceUtils.getInstance().getResourceId("layout", "ss_platform_item");
    }

    @Override
    protected void initAccountHelper(Activity activity) {
        super.initAccountHelper(activity);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the screen and asks for the soft keyboard to be shown with the dialog.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        nightModeOverlay = findViewById(ResourceUtils.getInstance().getResourceId("id", "night_mode_overlay"));
        coverView = findViewById(ResourceUtils.getInstance().getResourceId("id", "ss_header_cover"));
        inputView = (EditText) findViewById(ResourceUtils.getInstance().getResourceId("id", "ss_share_text"));
        limitText = (TextView) findViewById(ResourceUtils.getInstance().getResourceId("id", "ss_limit_text"));
        titleBar = findViewById(ResourceUtils.getInstance().getResourceId("id", "title_bar"));
        submitButton = findViewById(ResourceUtils.getInstance().getResourceId("id", "ss_share_btn"));
        backButton = titleBar.findViewById(ResourceUtils.getInstance().getResourceId("id", "back"));
        titleView = (TextView) findViewById(ResourceUtils.getInstance().getResourceId("id", "title"));

        if (isShare) {
            titleView.setText(ResourceUtils.getInstance().getResourceId("string", "ss_title_share_dialog"));
        } else {
            titleView.setText(ResourceUtils.getInstance().getResourceId("string", "ss_title_comment_dialog"));
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClick();
            }
        });

        if (!limitEnabled) {
            inputView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting from the Editable re-runs afterTextChanged with the shorter text, which
                // then takes the else branch; pasting 405 characters trims them to 400 and the
                // label shows 0.
                if (limitEnabled) {
                    int length = s.length();
                    if (length > maxLength) {
                        s.delete(maxLength, length);
                    } else {
                        updateLimitText();
                    }
                } else {
                    updateLimitText();
                }
            }
        });

        // Uses SdkAppData's default id as the hint; any exception is ignored and the layout's own
        // hint stays.
        try {
            String defaultid = SdkAppData.getInstance().getDefaultId();
            if (!StringUtils.isEmpty(defaultid)) {
                inputView.setHint(defaultid);
            }
        } catch (Exception e) {

        }

        updateSubmitEnabled();
        coverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps the views underneath from being pressed during a
                // post.
                return true; // block events when covering
            }
        });

        setupPlatforms();

        // setDraftText turns a null pendingText into an empty string, so a dialog opened without
        // text starts blank.
        setDraftText(pendingText);
        pendingText = null;
    }

    /**
     * Whether the night overlay should be visible. Subclasses can override this
     * to disable overlay.
     */
    protected boolean shouldShowNightOverlay() {
        return true;
    }

    protected void onShown() {
        SdkAppData sdk = SdkAppData.getInstance();
        // The overlay follows the app's night mode each time the dialog is shown.
        final int overlayVisibility = sdk.isNightMode() ? View.VISIBLE : View.GONE;
        if (shouldShowNightOverlay() && nightModeOverlay != null) {
            nightModeOverlay.setVisibility(overlayVisibility);
        }

        if (inputView != null) {
            inputView.requestFocus();
            // The caret goes to the end of any existing text, or to 0 when cursorAtStart was set
            // before showing.
            int position = 0;
            if (!StringUtils.isEmpty(inputView.getText().toString())) {
                position = inputView.getText().length();
            }
            inputView.setSelection(cursorAtStart ? 0 : position);
            inputMethodManager.showSoftInput(inputView, 0);
        }
        if (!isShare && titleView != null) {
            if (repostId > 0) {
                titleView.setText(ResourceUtils.getInstance().getResourceId("string", "ss_title_comment_dialog_repost"));
            } else {
                titleView.setText(ResourceUtils.getInstance().getResourceId("string", "ss_title_comment_dialog"));
            }
        }

        cursorAtStart = false;
    }

    public void setCursorAtStart(boolean value) {
        cursorAtStart = value;
    }

    void onCancelClick() {
        // Logs a group id of 0 when there is no item.
        long groupId = (null != item ? item.mGroupId : 0);
        EventLogger.onEvent(activity, "comment", "write_cancel", groupId, 0L);

        // The cancel event is logged even when the click is ignored because a post is in flight.
        if (coverView.getVisibility() == View.VISIBLE) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        dismiss();
    }

    @Override
    public void onBackPressed() {
        // The cancel event is logged after the base class has handled the back press.
        super.onBackPressed();
        long groupId = (null != item ? item.mGroupId : 0);
        EventLogger.onEvent(activity, "comment", "write_cancel", groupId, 0L);
    }

    public void showForItem(SpipeItem item, String text, long repostId) {
        showForItemWithId(item, 0, text, repostId);
    }

    public void showForItemWithId(SpipeItem item, long groupId, String text, long repostId) {
        showInternal("comment", item, groupId, text, repostId);
    }

    /**
     * Sets the text directly when the views exist, or defers it through pendingText when onCreate
     * has not yet run.
     */
    private void showInternal(String source, SpipeItem item, long groupId, String text, long repostId) {
        this.repostId = repostId;
        this.groupId = groupId;
        this.item = item;
        pendingText = null;

        if (inputView != null) {
            setDraftText(resolveDraft(text, item));
        } else {
            pendingText = resolveDraft(text, item);
        }

        show();
    }

    /**
     * Returns the stored draft only when its key prefix matches the current target; otherwise
     * returns text. For example, a stored "77---hi" yields "hi" for group id 77 and the passed
     * text for 78.
     */
    private String resolveDraft(String text, SpipeItem item) {
        switch (commentType) {
        case 1:
            if (item == null) {
                return text;
            }
            // Keyed by the item's own group id, not the groupId field.
            long groupId = item.mGroupId;
            String draft = dataManager.getSessionId();
            String idInDraft = UrlUtils.encode(String.valueOf(groupId));

            if (!StringUtils.isEmpty(draft) && draft.startsWith(idInDraft + "---")) {
                return draft.substring((idInDraft + "---").length());
            } else {
                return text;
            }
        case 2:
            draft = dataManager.getExtraId();
            // Uses the repostId field, which showInternal sets before calling this method.
            idInDraft = UrlUtils.encode(String.valueOf(repostId));

            if (!StringUtils.isEmpty(draft) && draft.startsWith(idInDraft + "---")) {
                return draft.substring((idInDraft + "---").length());
            } else {
                return text;
            }

        default:
            return text;
        }
    }

    public void setCommentType(int commentType) {
        this.commentType = commentType;
    }

    /**
     * Lays out channel views five per row: with 7 channels a full row is added when i reaches 5,
     * and the remaining 2 are added after the loop.
     */
    void setupPlatforms() {
        TableLayout dialogLayout = (TableLayout) findViewById(ResourceUtils
            .getInstance().getResourceId("id", "platform_layout"));
        dialogLayout.setStretchAllColumns(true);
        Channel[] pairs = accountItems;
        int i = 0;
        TableRow row = new TableRow(getContext());
        for (Channel item : pairs) {
            if (i % 5 == 0 && i > 0) {
                dialogLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                row = new TableRow(getContext());
            }
            row.addView(accountHelper.createPlatformView(i, item, row));
            ++i;
        }

        if (row.getChildCount() > 0) {
            dialogLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public void refresh() {
        updateSubmitEnabled();
    }

    public void setSuccessListener(CommentSuccessListener successListener) {
        this.successListener = successListener;
    }

    private void setDraftText(String draft) {
        if (draft == null) {
            draft = "";
        }

        // Long drafts are cut to maxLength before they reach the view.
        if (draft.length() > maxLength) {
            draft = draft.substring(0, maxLength);
        }

        inputView.setText(draft);
        updateLimitText();
    }

    protected void updateLimitText() {
        // With maxLength 400 and 380 characters the label shows 20; it is clamped so it never goes
        // negative.
        int length = maxLength - inputView.getText().length();
        if (length < 0) {
            length = 0;
        }
        limitText.setText(String.valueOf(length));
        updateSubmitEnabled();
    }

    /**
     * Disabled without an item; otherwise enabled when any channel is both enabled and selected,
     * or when the trimmed text is non-empty.
     */
    void updateSubmitEnabled() {
        if (item == null) {
            submitButton.setEnabled(false);
            return;
        }

        boolean enabled = false;
        for (Channel entry : accountItems) {
            if (entry.enabled) {
                if (entry.selected) {
                    enabled = true;
                    break;
                }
            }
        }

        if (inputView.getText().toString().trim().length() > 0) {
            enabled = true;
        }

        submitButton.setEnabled(enabled);
    }

    @Override
    protected void showSendSuccess(Message msg) {
        setCancelable(true);
        coverView.setVisibility(View.GONE);
        // Clearing the text before dismiss means the saveDraft run on dismiss finds empty input
        // and stores nothing.
        inputView.setText("");
        updateSubmitEnabled();
        if (isShowing()) {
            dismiss();
        }

        // A success notice is shown only for shares, as a host popup when the activity provides
        // one or else as a toast.
        if (isShare) {
            if (host != null) {
                host.showCommentPopup(ResourceUtils.getInstance().getResourceId("drawable", "ic_toast_post_ok"), ResourceUtils
                    .getInstance().getResourceId("string", "ss_post_ok"));
            } else {
                ToastUtils.showToastWithGravity(activity, ResourceUtils.getInstance().getResourceId("string", "ss_post_ok"), Gravity.CENTER);
            }
        }

        if(msg.obj == null){
            return;
        }
        CommentItem item = null;
        // Any other object type leaves item null, so neither the expired-platform check nor the
        // success listener runs.
        if (msg.obj instanceof CommentItem){
            item = (CommentItem) msg.obj;
        } 
        
        // arg1 108 refreshes the session, and the expired-platform check runs only when a
        // CommentItem came back.
        if (msg.arg1 == 108
            && accountManager != null) {
            accountManager.refreshSession(activity);
            if(item != null && accountManager != null){
                accountManager.checkExpiredPlatforms(item.expiredPlatform, activity);
            }
        }
        // Exceptions thrown by the success listener are swallowed.
        try{
            if (successListener != null && item != null) {
                successListener.onCommentSuccess(item);
            }
        }catch(Exception e){
            
        }
        
    }

    @Override
    protected void showSendFailure(int errorCode) {
        // Code 105 logs the user out and 108 refreshes the session; both reset the channel
        // selection first.
        if (errorCode == 105) {
            resetSelection();
            if (accountManager != null) {
                accountManager.logout();
            }
        } else if (errorCode == 108) {
            resetSelection();
            if (accountManager != null) {
                accountManager.refreshSession(activity);
            }
        }

        // Undoes the posting state set in onSubmitClick, so the user can edit and retry.
        setCancelable(true);
        coverView.setVisibility(View.GONE);
        updateSubmitEnabled();

        if (host != null) {
            host.showCommentPopup(
                ResourceUtils.getInstance().getResourceId("drawable", "ic_toast_post_fail"),
                ResourceUtils.getInstance().getResourceId("string", "ss_post_fail"));
        } else {
            ToastUtils.showToastWithGravity(activity, ResourceUtils.getInstance().getResourceId("string", "ss_post_fail"), Gravity.CENTER);
        }
    }

    @Override
    protected void onMessageHandled(Message msg) {
        // Only message 1010 with arg1 108 and a String payload passes that string on to
        // checkExpiredPlatforms.
        if (msg.what == 1010) {
            if (msg.arg1 == 108
                && msg.obj != null
                && msg.obj instanceof String
                && accountManager != null) {
                accountManager.checkExpiredPlatforms((String) msg.obj, activity);
            }
        }
    }

    /**
     * Checks in order: no item dismisses, not logged in, no channel and no text, then no network,
     * each showing a toast. Only then does it start CommentPoster, whose results come back through
     * messageHandler.
     */
    public void onSubmitClick() {
        if (item == null) {
            dismiss();
            return;
        }
        if (!accountManager.isLogin()) {
            ToastUtils.showToastWithGravity(activity, ResourceUtils.getInstance().getResourceId("string", "ss_error_not_login"), Gravity.CENTER);
            return;
        }
        boolean onlyComment = !isShare;
        boolean onlyShare = isShare;

        String text = inputView.getText().toString();
        if (text != null) {
            text = text.trim();
        }

        boolean emptyText = text == null || text.length() == 0;

        ArrayList<String> platforms = new ArrayList<String>();

        if (accountManager.isLogin()) {
            // Collects the names of channels that are both enabled and selected.
            for (Channel entry : accountItems) {
                if (!entry.enabled) {
                    continue;
                }
                if (entry.selected) {
                    platforms.add(entry.name);
                }
            }
        }

        boolean emptyPlatform = platforms.isEmpty();
        boolean allowEmptyPlatform = true;
        boolean allowEmptyText = true;

        // Submission is refused only when there is neither a channel nor any text after trimming.
        if (emptyPlatform && emptyText) {
            ToastUtils.showToastWithGravity(activity, ResourceUtils.getInstance().getResourceId("string", "ss_error_no_content_or_platform"), Gravity.CENTER);
            return;
        } 
        if (!allowEmptyText && emptyText) {
            inputView.setText("");
            ToastUtils.showToastWithGravity(activity, ResourceUtils.getInstance().getResourceId("string", "ss_error_empty_content"), Gravity.CENTER);
            return;
        }

        if (!allowEmptyPlatform && emptyPlatform) {
            accountHelper.showPlatformHint();
            ToastUtils.showToastWithGravity(activity, ResourceUtils.getInstance().getResourceId("string", "ss_error_no_platform"), Gravity.CENTER);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastWithGravity(activity, ResourceUtils.getInstance().getResourceId("string", "ss_comment_error_no_network"), Gravity.CENTER);
            return;
        }

        inputMethodManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);

        // Blocks touches and cancelling until a send result restores them.
        coverView.setVisibility(View.VISIBLE);
        setCancelable(false);

        String source = isShare ? "share" : "comment";
        CommentPoster task = new CommentPoster(activity, messageHandler, platforms, text, item, groupId, source, isShare, 0, repostId);
        task.execute();

        if (isShare) {
            EventLogger.onEvent(activity, "xiangping", "write_confirm");
            String tag = "";
            // Maps known platform names to event tags; a name matching none keeps the previous
            // tag, which starts as "".
            for (String platform : platforms) {
                if (platform != null) {
                    if ("sina_weibo".equals(platform)) {
                        tag = "share_sina_weibo";
                    } else if ("qq_weibo".equals(platform)) {
                        tag = "share_tweibo";
                    } else if ("renren_sns".equals(platform)) {
                        tag = "share_renren_sns";
                    } else if ("kaixin_sns".equals(platform)) {
                        tag = "share_kaixin";
                    }
                    EventLogger.onEvent(activity, "comment_share", tag, item.mGroupId, 0L);

                }
            }
        } else {
            EventLogger.onEvent(activity, "xiangping", "write_confirm");
        }
        if (null != submitListener) {
            submitListener.onCommentSubmit(source, platforms, item.mGroupId, repostId);
        }

        // Clears the stored draft once a post has started.
        resetChoice();
    }

    public interface CommentSuccessListener {
        public void onCommentSuccess(CommentItem item);
    }

    public interface CommentSubmitListener {
        public void onCommentSubmit(String source, ArrayList<String> platforms, long groupId, long repostId);
    }

    /**
     * Clears the draft slot for the current commentType; with no data manager or type 0 it does
     * nothing.
     */
    private void resetChoice() {
        if (dataManager == null) {
            return;
        }

        switch (commentType) {
        case 1:
            dataManager.setSessionId(null);
            break;
        case 2:
            dataManager.setExtraId(null);
            break;
        default:
            return;
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor wraps it.
     */
    private DialogStateListener dialogListener = new DialogStateListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            saveDraft();
        }

        @Override
        public void onShow(DialogInterface dialog) {
            onShown();
        }
    };    

    public CommentDialog(Activity activity, boolean isShare) {
        super(activity, ResourceUtils.getInstance().getResourceId("style", "ss_comment_panel"));

        this.isShare = isShare;
        this.dataManager = SdkAppData.getInstance();

        // A host activity receives popups in place of toasts for send results.
        if (activity instanceof CommentEventListener) {
            host = (CommentEventListener) activity;
        }

        WeakDialogListener weakListneer = new WeakDialogListener(dialogListener);
        setOnShowListener(weakListneer);
        setOnDismissListener(weakListneer);
    }
}

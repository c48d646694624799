/*
 * Shows a full-width comment input dialog along the bottom of the screen, built on
 * ThemedCommentDialog. Submission passes two checks: the interactive flag in AppData, then a
 * maximum length that the constructor reads from AppData. onCreate wires the publish button and
 * keeps it enabled only while the trimmed input is non-empty. It also registers the dialog for IME
 * events, so a back press reported by the keyboard layout dismisses it. When interaction is off,
 * submit opens a confirmation dialog whose positive button turns interaction on and runs submit
 * again.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.app.comment.ThemedCommentDialog;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.ui.view.ImeFrameLayout;

public class ArticleCommentDialog extends ThemedCommentDialog implements ImeFrameLayout.OnImeEventListener {

    /**
     * Singleton read once; it supplies the length limit, the too-long tip, the interactive flag
     * and the builder for the login dialog.
     */
    private AppData appConfig = AppData.getInstance();

    /**
     * The activity passed to the constructor, kept as the Context the login AlertDialog is built
     * with.
     */
    private Context activityContext;

    private ImeFrameLayout imeLayout;
    private TextView publishButton;
    /**
     * Toast text for over-long input; an empty value from AppData falls back to the bundled
     * detail_comment_too_long string.
     */
    private String tooLongHint;

    public ArticleCommentDialog(Activity activity, boolean limitEnabled) {
        super(activity, false);
        this.limitEnabled = limitEnabled;
        activityContext = activity;
        // maxLength and tooLongHint are set here, before onCreate, so onSubmitClick and
        // updateLimitText can use them as soon as the dialog shows.
        maxLength = appConfig.getArticleCommentMaxTextLength();
        tooLongHint = appConfig.getArticleCommentTooLongTips();
        if (StringUtils.isEmpty(tooLongHint)) {
            tooLongHint = activity.getString(
                ResourceUtils.getInstance().getResourceId("string", "detail_comment_too_long"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent window background, full width, wrapped height and bottom gravity together
        // pin the dialog to the bottom edge.
        getWindow().setBackgroundDrawableResource(
            ResourceUtils.getInstance().getResourceId("drawable", "transparent"));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        limitEnabled = false;

        imeLayout = (ImeFrameLayout) findViewById(ResourceUtils.getInstance().getResourceId("id", "ime_layout"));
        imeLayout.setOnImeEventListener(this);

        publishButton = (TextView) findViewById(ResourceUtils.getInstance().getResourceId("id", "publish_btn"));
        // The first styling reads night mode straight from AppData; applyThemeColors later uses
        // the base class's mNightMode instead.
        boolean nightMode = AppData.getInstance().isNightMode();
        ToastUtils.setViewBackground(publishButton, NightModeManager
            .resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "btn_publish"), nightMode));
        publishButton
            .setTextColor(getContext().getResources().getColorStateList(NightModeManager
                .resolveColorId(ResourceUtils.getInstance().getResourceId("color", "btn_publish_text"), nightMode)));

        publishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSubmitClick();
            }
        });

        // keeps the publish button enabled only while there is text
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePublishButton();
            }
        });

        TableLayout tableLayout = (TableLayout) findViewById(
            ResourceUtils.getInstance().getResourceId("id", "platform_layout"));
        tableLayout.setStretchAllColumns(false);
        // No text change has fired yet, so this call sets the starting state, disabled for empty
        // input.
        updatePublishButton();
    }

    @Override
    public void refresh() {
        super.refresh();
        // The base refresh may replace the input text, so the button state is synced again
        // afterwards.
        updatePublishButton();
    }

    private void updatePublishButton() {
        // Whitespace does not count as text, so input of "   " leaves the button disabled.
        publishButton.setEnabled(inputView.getText().toString().trim().length() > 0);
    }

    @Override
    public void onSubmitClick() {
        if (!appConfig.isInteractiveEnabled()) {
            showLoginDialog();
        } else {
            // The trimmed length is compared, so trailing spaces never block a post: with
            // maxLength 5, "abcde  " is accepted.
            if (inputView.getText().toString().trim().length() > maxLength) {
                ToastUtils.showToast(activity, tooLongHint, Gravity.CENTER);
                return;
            }
            super.onSubmitClick();
        }
    }

    @Override
    public void onImeShown() {
    }

    @Override
    public void onImeHidden() {

    }

    public void onImeBackPressed() {

        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getInstance().getResourceId("layout", "article_comment_dialog");
    }

    @Override
    public int getPlatformLayoutId() {
        return ResourceUtils.getInstance().getResourceId("layout", "article_platform_item");
    }

    @Override
    protected void updateLimitText() {
        // Unlike onSubmitClick, this counts untrimmed characters; the counter appears only past
        // the limit, e.g. maxLength 100 with 103 characters shows "-3".
        int leftCount = maxLength - inputView.getText().length();
        if (leftCount < 0) {
            limitText.setVisibility(View.VISIBLE);
            limitText.setText(String.valueOf(leftCount));
        } else {
            limitText.setVisibility(View.GONE);
        }
    }

    private void showLoginDialog() {
        AlertDialog.Builder builder = appConfig.createDialogBuilder(activityContext);
        builder.setTitle(ResourceUtils.getInstance().getResourceId("string", "tip"));
        builder.setMessage(
            ResourceUtils.getInstance().getResourceId("string", "hint_interactive_detail_comment"));
        builder.setNegativeButton(
            ResourceUtils.getInstance().getResourceId("string", "disable"),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Declining only closes the prompt; the comment is not submitted.
                    dialogInterface.dismiss();
                }
            });
        builder.setPositiveButton(
            ResourceUtils.getInstance().getResourceId("string", "enable"),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // The setting is saved before onSubmitClick runs again, so the length check
                    // and the base submission can go ahead without a second tap.
                    appConfig.setInteractiveEnabled(activity, true);
                    onSubmitClick();
                }
            });
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    protected void applyThemeColors() {
        super.applyThemeColors();
        Resources res = getContext().getResources();

        // Restyles the same views as onCreate, but from mNightMode, so a theme switch while the
        // dialog is open is reflected.
        ToastUtils.setViewBackground(publishButton, NightModeManager
            .resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "btn_publish"), mNightMode));
        publishButton.setTextColor(res
            .getColorStateList(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("color", "btn_publish_text"), mNightMode)));

        inputView.setHintTextColor(res.getColor(NightModeManager
            .resolveColorId(ResourceUtils.getInstance().getResourceId("color", "update_comment_dialog_hint_text"),
                mNightMode)));

        inputView.setTextColor(res.getColor(NightModeManager
            .resolveColorId(ResourceUtils.getInstance().getResourceId("color", "update_content_text"),
                mNightMode)));
    }
}

/*
 * Lets the user report an article, a user or an essay: the report type and target ids come from
 * the launching Intent, and the reason options come from AppData or from paired resource arrays.
 * Option value 0 is the free-text reason; selecting it shows the input and ties the submit button
 * to whether text is present, while any other option enables submit at once. submitReport hands
 * the option value and text to ArticleReportThread or UserReportThread, which answer through the
 * WeakHandler into handleMsg; that shows a result toast, closes the progress dialog and finishes
 * the activity.
 */
package com.ss.android.sdk.minusscreen.ui.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.activity.TitleBarActivity;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.thread.ArticleReportThread;
import com.ss.android.sdk.article.base.thread.UserReportThread;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends TitleBarActivity implements WeakHandler.HandlerCallback {
    /**
     * Filled from Intent extras in initViews; a missing extra reads as 0.
     */
    private int reportType;
    private long userId;
    /**
     * Set only for article reports, from the category name AppData holds at launch; null for other
     * types.
     */
    private String reportSource;
    private long groupId;
    private long itemId;
    private int aggrType;

    @Override
    protected int getLayoutResId() {
        return ResourceUtils.getInstance().getResId("layout","report_activity");
    }
    private AppData appSettings;
    private EditText contentInput;
    /**
     * Receives the report thread's result message, delivered to handleMsg.
     */
    private WeakHandler handler = new WeakHandler(this);
    /**
     * Created on first use by showToast to show the result, and released in onDestroy.
     */
    private FeedSettings toast;
    /**
     * Every inflated option row, kept so a click can clear the selection of the others.
     */
    private ListenerList<View> optionViews = new ListenerList<>();

    static public class ReportOption {
        public int value;
        public String label;

        /**
         * An option counts as valid only with a non-empty label and a value of 0 or more.
         */
        public boolean isValid() {
            if (StringUtils.isEmpty(label)) {
                return false;
            }
            if (value < 0) {
                return false;
            }
            return true;
        }
    }
    /**
     * -1 means nothing is chosen; 0 is the free-text option, which needs typed content.
     */
    private int selectedOption = -1;

    private ScrollView scrollView;
    private InputMethodManager inputMethodManager;

    @Override
    protected void initViews() {
        super.initViews();

        appSettings = AppData.getInstance();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        contentInput = (EditText) findViewById(ResourceUtils.getInstance().getResId("id","content"));
        scrollView = (ScrollView) findViewById(ResourceUtils.getInstance().getResId("id","scroll_view"));

        titleText.setText(ResourceUtils.getInstance().getResId("string","title_report"));
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(ResourceUtils.getInstance().getResId("string","label_commit"));
        rightText.setOnClickListener(submitClickListener);
        // Submit stays disabled until an option is chosen.
        rightText.setEnabled(false);

        Intent intent = ReportActivity.this.getIntent();

        // Without an Intent there is nothing to report, so the activity closes before reading
        // extras.
        if (intent == null) {
            finish();
            return;
        }

        reportType = intent.getIntExtra("report_type", 0);
        userId = intent.getLongExtra("user_id", 0);
        groupId = intent.getLongExtra("group_id", 0);
        itemId = intent.getLongExtra("item_id", 0);
        aggrType = intent.getIntExtra("aggr_type", 0);

        // report types: 0 article, 1 user, 2 essay
        if (reportType == 0) {
            reportSource = appSettings.getCurrentCategoryName();
        }

        if (reportType == 1) {
            titleText.setText(ResourceUtils.getInstance().getResId("string","title_report_user"));

        } else if (reportType == 2) {
            titleText.setText(ResourceUtils.getInstance().getResId("string","title_report"));

        }

        // The stored category name is cleared once read, for every report type, so a later report
        // does not pick it up.
        appSettings.setCurrentCategoryName(null);

        // Each type needs a positive target id: the group id for articles and essays, the user id
        // for users. Other report type values pass this check and get the default option arrays in
        // buildOptions.
        if ((reportType == 0 && groupId <= 0) ||
            (reportType == 1 && userId <= 0) ||
            (reportType == 2 && groupId <= 0)) {
            finish();
            return ;
        }


        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing gates submit only while the free-text option is selected; with other
                // options submit stays enabled whatever the text.
                if (selectedOption != 0)
                    return;

                if (StringUtils.isEmpty(contentInput.getText().toString())) {
                    rightText.setEnabled(false);
                } else {
                    rightText.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        contentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });

        // Both calls come last: applyTheme styles contentInput, which must already be found, and
        // buildOptions picks options by reportType, which must already be read.
        applyTheme();
        buildOptions();
    }

    private boolean appliedNightMode;
    private void applyTheme() {
        // day/night mode
        boolean nightMode = appSettings.isNightMode();
        // appliedNightMode starts false, so in day mode the first call returns early and the layout's
        // own styling stays. Colors are reapplied only when the mode differs from the last one
        // applied.
        if (nightMode == appliedNightMode)
            return;
        appliedNightMode = nightMode;

        contentInput.setBackgroundResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResId("drawable","report_edit_bg"), appliedNightMode));
        contentInput.setTextColor(getResources().getColor(
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color","report_edit_text_color"),
                        appliedNightMode)));
        contentInput.setHintTextColor(getResources().getColor(
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("color","report_edit_hint_color"),
                        appliedNightMode)));
    }

    @Override
    protected void onDestroy() {
        // Releases the toast helper created by showToast, if one exists.
        if (toast != null) {
            toast.release();
            toast = null;
        }
        super.onDestroy();
    }

    private final View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null)
                return;

            // Clicking the option that is already selected deselects it and resets the form
            // through ensureToastHelper.
            if (v.isSelected()) {
                ensureToastHelper();
                return;
            }

            // Every row is cleared first, v included, so the toggle below always leaves v
            // selected.
            for (View otherItem : optionViews) {
                otherItem.setSelected(false);
            }

            v.setSelected(!v.isSelected());
            Object tagObj = v.getTag();
            int opValue = -1;
            // The tag is the option value set in buildOptions; a tag that is not a non-negative
            // Integer leaves v highlighted but selectedOption unchanged.
            if (tagObj instanceof Integer)
                opValue = (Integer) tagObj;
            if (opValue >= 0) {
                selectedOption = opValue;
                // Option 0 shows the input, enables submit only if text is already there, and
                // raises the keyboard; any other option hides the input and keyboard and enables
                // submit at once.
                if (selectedOption == 0) {
                    contentInput.setVisibility(View.VISIBLE);
                    if (StringUtils.isEmpty(contentInput.getText().toString())) {
                        rightText.setEnabled(false);
                    } else {
                        rightText.setEnabled(true);
                    }
                    contentInput.requestFocus();
                    inputMethodManager.showSoftInput(contentInput, 0);
                    scrollToBottom();
                } else {
                    contentInput.setVisibility(View.GONE);
                    rightText.setEnabled(true);
                    contentInput.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
                }
            }
        }
    };

    /**
     * Returns to the no-selection state: nothing highlighted, selectedOption -1, input hidden,
     * keyboard closed and submit disabled.
     */
    private void ensureToastHelper() {
        for (View otherItem : optionViews) {
            otherItem.setSelected(false);
        }
        selectedOption = -1;
        contentInput.setVisibility(View.GONE);
        rightText.setEnabled(false);
        contentInput.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
    }

    private void scrollToBottom() {
        // Deferred 100 ms so the scroll uses the layout after the input is shown and focused, not
        // the one before.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);
    }

    private final View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitReport();
        }
    };

    @Override
    protected int getWindowBgColor() {
        return ResourceUtils.getInstance().getResId("color","report_activity_bg");
    }
    @Override
    protected int getNightWindowBgColor() {
        return ResourceUtils.getInstance().getResId("color","report_activity_bg_night");
    }

    private void buildOptions() {
        LinearLayout optionWrapper = (LinearLayout) findViewById(ResourceUtils.getInstance().getResId("id","report_options"));

        // The row layout is picked once by night mode; rows already built do not change if the
        // mode changes later.
        int toastItemLayout = appSettings.isNightMode() ?
                ResourceUtils.getInstance().getResId("layout","report_item_night") : ResourceUtils.getInstance().getResId("layout","report_item");
        // Options come from AppData for the report type; null or empty falls back to the resource
        // arrays below.
        List<ReportOption> options = null;
        switch (reportType) {
            case 0:
                options = appSettings.getReportOptions();
                break;
            case 1:
                options = appSettings.getReportUserOptions();
                break;
            case 2:
                options = appSettings.getEssayReportOptions();
                break;
            default:
                break;
        }

        if (options == null) {
            options = new ArrayList<>();
        }

        // Names and values pair by index, so the values array must be at least as long as the
        // names array or the loop throws ArrayIndexOutOfBoundsException. When AppData gave an
        // empty list, the fallback options are added into that same list.
        if (options.isEmpty()) {
            int namesResId = ResourceUtils.getInstance().getResId("array","report_names");
            int valuesResId = ResourceUtils.getInstance().getResId("array","report_values");
            if (reportType == 1) {
                namesResId = ResourceUtils.getInstance().getResId("array","report_user_names");
                valuesResId = ResourceUtils.getInstance().getResId("array","report_user_values");
            } else if (reportType == 2) {
                namesResId = ResourceUtils.getInstance().getResId("array","report_essay_names");
                valuesResId = ResourceUtils.getInstance().getResId("array","report_essay_values");
            }

            String[] reports = getResources().getStringArray(namesResId);
            int[] reportValues = getResources().getIntArray(valuesResId);
            int i = 0;
            for (String report : reports) {
                ReportOption option = new ReportOption();
                option.label = report;
                option.value = reportValues[i];
                options.add(option);
                i++;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (ReportOption option : options) {
            View itemView = inflater.inflate(toastItemLayout, null, false);
            TextView label = (TextView) itemView.findViewById(ResourceUtils.getInstance().getResId("id","option_text"));
            optionViews.add(itemView);

            label.setText(option.label);
            // The option value rides in the row's tag, where optionClickListener reads it back
            // into selectedOption.
            itemView.setTag(option.value);
            itemView.setOnClickListener(optionClickListener);

            optionWrapper.addView(itemView);
        }
    }

    private WeakReference<ProgressDialog> progressDialogRef;
    private boolean submitting = false;

    private void submitReport() {
        // The flag blocks a second submit while one is in flight; handleMsg clears it.
        if (submitting)
            return;
        submitting = true;
        // With no option chosen only a hint toast is shown and no request is sent.
        if (selectedOption < 0) {
            ToastUtils.showToast(this, ResourceUtils.getInstance().getResId("string","toast_report_no_type"));
            return;
        }

        String content = null;
        // Text is sent only for option 0, where it must be non-empty; other options send null
        // content.
        if (selectedOption == 0) {
            content = contentInput.getText().toString();
            if (StringUtils.isEmpty(content)) {
                ToastUtils.showToast(this, ResourceUtils.getInstance().getResId("string","toast_report_no_content"));
                return;
            }
        }

        ProgressDialog progressDialog = AppUtil.createProgressDialog(this, appSettings.isNightMode());
        progressDialog.setMessage(getString(ResourceUtils.getInstance().getResId("string","info_is_committing_report")));
        // The user cannot dismiss the dialog, so it stays up until handleMsg closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Held weakly; handleMsg dismisses it only if it still exists and is showing.
        progressDialogRef = new WeakReference<>(progressDialog);

        // Articles and essays share ArticleReportThread with the group, item and aggregation ids
        // and reportSource, which is null for essays; user reports send the user id. Both report
        // back to handler.
        switch (reportType) {
            case 0:
            case 2:
                new ArticleReportThread(this, handler,
                        selectedOption, content, new ArticleItem(groupId, itemId, aggrType),
                        reportSource).execute();
                break;
            case 1:
                new UserReportThread(this, handler, selectedOption, content, userId).execute();
                break;
        }
    }

    @Override
    public void handleMsg(Message msg) {
        // Messages that arrive after the views are gone are ignored.
        if (!isViewValid()) {
            return;
        }
        submitting = false;
        boolean nightMode = appSettings.isNightMode();
        // Code 1034 shows the toast_report_ok message and 1035 the toast_report_fail message; for
        // either, and for any other code, the dialog is closed and the activity finishes.
        switch (msg.what) {
            case 1034:
                showToast(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable","ic_toast_post_ok"),
                        nightMode), ResourceUtils.getInstance().getResId("string","toast_report_ok"));
                break;
            case 1035:
                showToast(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable","ic_toast_post_fail"),
                        nightMode), ResourceUtils.getInstance().getResId("string","toast_report_fail"));
                break;
        }

        if (progressDialogRef != null) {
            ProgressDialog dialog = progressDialogRef.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        finish();
    }

    private void showToast(int icon, int message) {
        // The helper is built on first use and reused after; each toast is anchored to
        // contentInput.
        if (toast == null) {
            toast = new FeedSettings(this);
        }
        toast.show(contentInput, icon, message);
    }
}

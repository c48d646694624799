/*
 * Shows a single feed channel full screen, described by the launching intent's extras. init
 * validates the extras, takes the channel from CategoryManager or builds one from the extras, then
 * initViews sets the title and the optional subscribe bar and calls showFragment. showFragment
 * picks a web feed fragment for type 5 channels and an article list fragment for the rest. Entry
 * is logged twice: as plain tag events under "channel_detail" through logEvent, and as a valued
 * event through sendEvent, whose label getEnterFromLabel derives from the list_type extra.
 */
package com.ss.android.sdk.minusscreen.ui.category;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceHelper;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.common.activity.BaseActivity;
import com.ss.android.sdk.article.base.app.ThemeResHelper;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleRecentFragment;
import com.ss.android.sdk.minusscreen.ui.feed.FeedFragment;

import org.json.JSONObject;

public class CategoryActivity extends BaseActivity {

    /**
     * Created once in showFragment; when it is already set, later calls only show it again instead
     * of rebuilding it.
     */
    private Fragment fragment = null;
    private AppData appData;
    private CategoryManager categoryManager;
    /**
     * Event category shared by logEvent and by the entry event sent from init.
     */
    private String eventCategory = "channel_detail";
    /**
     * Popup for the subscribe tip; created lazily in showTip and dismissed in onPause.
     */
    private FeedSettings toastPopup;

    private ChannelItem channelItem;
    /**
     * Source list from the list_type extra, -1 when absent; getEnterFromLabel maps it to the event
     * label.
     */
    private int listType;
    private long categoryId;
    private String fromCategory;
    /**
     * Copied from the support_subscribe extra; the subscribe bar can appear only when this is
     * true.
     */
    private boolean subscribeEnabled;
    private String enterFrom;
    private String extra;
    
    private View subscribeLayout;
    private TextView subscribeHint;
    private TextView subscribeBtn;

    @Override
    protected int getLayout() {
        return ResourceHelper.getInstance().getId("layout", "category_activity");
    }

    @Override
    protected void init() {
        super.init();

        // With no intent there is nothing to show, so the activity closes before any view is
        // touched.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String category, name, url;
        int type, flag;
        listType = intent.getIntExtra("list_type", -1);
        categoryId = intent.getLongExtra("category_id", 0L);
        fromCategory = intent.getStringExtra("from_category");
        String extraJsonStr = intent.getStringExtra("gd_ext_json");
        // type defaults to 4 when the extra is missing.
        type = intent.getIntExtra("type", 4);
        category = intent.getStringExtra("category");
        name = intent.getStringExtra("name");
        url = intent.getStringExtra("web_url");
        flag = intent.getIntExtra("flag", 0);

        boolean supportSubscribe = intent.getBooleanExtra("support_subscribe", false);
        enterFrom = intent.getStringExtra("enter_from");
        extra = intent.getStringExtra("extra");

        // Accepted types are 1, 3, 4 and 5, and category and name must be non-empty. Type 5, the
        // web channel, also needs web_url. Anything else closes the activity, for example type 2,
        // or type 5 with no URL.
        if (type != 4 && type != 3 && type != 1 && type != 5
            || StringUtils.isEmpty(category) || StringUtils.isEmpty(name)
            || (type == 5 && StringUtils.isEmpty(url))) {
            finish();
            return;
        }

        appData = AppData.getInstance();
        subscribeEnabled = supportSubscribe;
        categoryManager = CategoryManager.getInstance(this);
        // A channel already known to CategoryManager takes precedence over the extras; only an
        // unknown one is built from them, carrying flag and category_id.
        channelItem = categoryManager.getCategory(category);
        if (channelItem == null) {
            channelItem = new ChannelItem(type, category, name, "", "", url);
            channelItem.flags = flag;
            channelItem.channelId = categoryId;
        }

        // The views read channelItem, so this call must follow its resolution above.
        initViews();
        
        logEvent("enter");
        // Adds a second, source-specific tag when enter_from is set; for "search" the tag is
        // "enter_from_search".
        if (!StringUtils.isEmpty(enterFrom)) {
            logEvent("enter_from_" + enterFrom);
        }
        
        JSONObject param = null;
        // A malformed gd_ext_json is only logged; param stays null and the event is still sent,
        // without extra data.
        if (!StringUtils.isEmpty(extraJsonStr)) {
            try {
                param = new JSONObject(extraJsonStr);
            } catch (Exception e) {
                Logger.e("CategoryActivity", "exception in init : " + e.toString());
            }
        }
        // The value is the category id and the extra value is 0; sendEvent fills in the label from
        // getEnterFromLabel.
        sendEvent(eventCategory, categoryId, 0L, param);
    }

    private void initViews() {
        // The title is the channel name followed by the category_suffix string.
        titleView.setText(channelItem.getName() + getString(ResourceHelper.getInstance().getId("string", "category_suffix")));
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackBtnClick();
            }
        });
        subscribeLayout = findViewById(ResourceHelper.getInstance().getId("id", "subscribe_layout"));
        subscribeHint = (TextView)findViewById(ResourceHelper.getInstance().getId("id", "subscribe_hint"));
        subscribeBtn = (TextView)findViewById(ResourceHelper.getInstance().getId("id", "subscribe_btn"));
        
        // The bar offers subscribing only when the intent enabled it and the category is in
        // neither the selected nor the subscribed map of CategoryManager.
        if (subscribeEnabled && !categoryManager.selectedCategories.containsKey(channelItem.category)
                && !categoryManager.subscribedCategories.containsKey(channelItem.category)) {
            subscribeLayout.setVisibility(View.VISIBLE);
            subscribeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Subscribes and notifies listeners that the list changed. It then hides the
                    // bar, shows the success tip under the title and logs "add".
                    categoryManager.subscribe(channelItem, true);
                    categoryManager.notifyListRefreshed();

                    subscribeLayout.setVisibility(View.GONE);
                    showTip(ResourceHelper.getInstance().getId("string", "subscribe_category_to_index_success"));
                    logEvent("add");
                }
            });
        } else {
            subscribeLayout.setVisibility(View.GONE);
        }

        showFragment();
    }

    private void showFragment() {
        // Also runs when the fragment already exists; in that case the transaction only shows it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (fragment == null) {
            if (channelItem.type == 5) {
                // tt_daymode is 0 in night mode and 1 in day mode.
                int dayMode = appData.isNightMode() ? 0 : 1;
                String url = channelItem.webUrl;
                StringBuilder sb = new StringBuilder(url);
                if (url != null && url.indexOf('#') > 0) {
                    sb.append("&");
                } else {
                    sb.append("#");
                }
                sb.append("tt_daymode=").append(dayMode);

                String newUrl = sb.toString();

                // JavaScript support for the web feed follows the channel's sticky state.
                boolean supportJs = channelItem.isSticky();

                Bundle bundle = new Bundle();
                bundle.putString("category", channelItem.category);
                bundle.putBoolean("use_info_structure", false);
                bundle.putInt("categorytype", channelItem.type);
                bundle.putBoolean("support_js", supportJs);
                bundle.putString("bundle_url", newUrl);
                bundle.putBoolean("bundle_no_hw_acceleration", true);
                fragment = new FeedFragment();
                fragment.setArguments(bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("category", channelItem.category);
                bundle.putBoolean("use_info_structure", false);
                bundle.putInt("categorytype", channelItem.type);
                // extra is forwarded only when it is non-empty.
                if (!StringUtils.isEmpty(extra)) {
                    bundle.putString("extra", extra);
                }
                fragment = new ArticleRecentFragment();
                fragment.setArguments(bundle);
            }
            transaction.replace(ResourceHelper.getInstance().getId("id", "article_layout"), fragment);
        }
        transaction.show(fragment);
        transaction.commit();
    }

    @Override
    protected int getDayBackgroundColor() {
        return ResourceHelper.getInstance().getId("color", "activity_bg_color");
    }

    @Override
    protected int getNightBackgroundColor() {
        return ResourceHelper.getInstance().getId("color", "activity_bg_color_night");
    }

    @Override
    public void onBackPressed() {
        // Once finishing has started, further back presses are ignored.
        if (isFinishing()) {
            return;
        }
        Intent intent = null;
        // When this activity is the task root, the package's launch intent is resolved before
        // finish and started after it.
        if (isTaskRoot()) {
            intent = IntentUtils.getLaunchIntent(this, getPackageName());
        }
        finish();
        if (intent != null) {
            startActivity(intent);
        } else {
            // With no launch intent, the activity closes with a slide-to-the-right transition.
            overridePendingTransition(ResourceHelper.getInstance().getId("anim", "slide_in_left"),
                    ResourceHelper.getInstance().getId("anim", "slide_out_right"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the news_local channel re-reads its name on resume, so its title shows the item's
        // current name.
        if ("news_local".equals(channelItem.category)) {
            String category = channelItem.getName();
            if (!StringUtils.isEmpty(category)) {
                titleView.setText(category + getString(ResourceHelper.getInstance().getId("string", "category_suffix")));
            }
        }
    }

    private void showTip(final int refreshTip) {
        // Nothing is shown while the activity is not active.
        if (!isActive()) {
            return;
        }

        if (toastPopup == null) {
            toastPopup = new FeedSettings(this);
        }
        // titleView is the popup's anchor; without it no tip is shown.
        if (this.titleView != null)
            toastPopup.show(this.titleView, 0, refreshTip);
    }

    private void hideTip() {
        if (!isActive()) {
            return;
        }
        if (toastPopup != null)
            toastPopup.dismiss();
    }

    @Override
    protected void onDayNightThemeChanged() {
        // Recolors the subscribe bar for the current nightMode; the subscribe views must already
        // have been found by initViews.
        super.onDayNightThemeChanged();
        Resources res = getResources();
        subscribeLayout.setBackgroundColor(res.getColor(ThemeResHelper.getThemedResId(
                ResourceHelper.getInstance().getId("color", "subscribe_category_bar_bg"), this.nightMode)));
        subscribeHint.setTextColor(res.getColor(ThemeResHelper.getThemedResId(
                ResourceHelper.getInstance().getId("color", "subscribe_category_text"), this.nightMode)));
        subscribeBtn.setTextColor(res.getColor(ThemeResHelper.getThemedResId(
                ResourceHelper.getInstance().getId("color", "subscribe_category_text"), this.nightMode)));
        subscribeBtn.setBackgroundResource(ThemeResHelper.getThemedResId(
                ResourceHelper.getInstance().getId("drawable", "btn_subscribe_category"), this.nightMode));
    }
    
    private void logEvent(String tag) {
        EventLogger.onEvent(this, eventCategory, tag);
    }

    protected void sendEvent(String eventTag, long value, long extValue, JSONObject extJson) {
        // The label is computed before the empty-tag check; with an empty tag nothing is logged.
        String categoryName = getEnterFromLabel();

        if (StringUtils.isEmpty(eventTag)) {
            return;
        }

        EventLogger.onEvent(this, eventTag, categoryName, value, extValue, extJson);
    }

    /**
     * For listType 1 the label is "click_headline" when fromCategory is "__all__", otherwise
     * "click_" plus fromCategory (e.g. "click_news"). Type 3 maps to search, 4 to the pgc list and
     * 2 to favorite. Any other value, including the default -1, and type 1 with an empty
     * fromCategory give "".
     */
    protected String getEnterFromLabel() {
        String categoryName = "";
        if (this.listType == 1) {
            if ("__all__".equals(fromCategory)) {
                categoryName = "click_headline";
            } else {
                if (!StringUtils.isEmpty(fromCategory)) {
                    categoryName = "click_" + fromCategory;
                }
            }

        } else if (this.listType == 3) {
            categoryName = "click_search";
        } else if (this.listType == 4) {
            categoryName = "click_pgc_list";
        } else if (this.listType == 2) {
            categoryName = "click_favorite";
        }

        return categoryName;
    }

    @Override
    protected void onPause() {
        // The tip popup is dismissed before the activity pauses.
        hideTip();
        super.onPause();
    }
}

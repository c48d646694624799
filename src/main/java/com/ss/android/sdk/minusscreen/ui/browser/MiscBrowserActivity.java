/*
 * Browser screen whose title-bar right button depends on the "from" extra of the launching intent,
 * and which tells the loaded page about day or night mode. initViews runs the parent's setup first
 * so rightText can exist, then for from 3 shows a search icon that opens CategorySearchActivity
 * with a slide transition, and for any other given value hides the button.
 */
package com.ss.android.sdk.minusscreen.ui.browser;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.ui.category.CategorySearchActivity;

import org.json.JSONObject;

public class MiscBrowserActivity extends BrowserActivity {

    private int fromSource;

    @Override
    protected void initViews() {
        super.initViews();
        Intent intent = getIntent();
        if (intent != null) {
            // -1 marks a missing extra; the switch below is then skipped and rightText keeps the
            // parent's setup.
            fromSource = intent.getIntExtra("from", -1);
            String json = intent.getStringExtra("gd_ext_json");
            if (!StringUtils.isEmpty(json)) {
                try {
                    new JSONObject(json);
                } catch (Exception e) {

                }
            }
            if (fromSource != -1) {
                switch (fromSource) {
                    case 3: {
                        if (rightText != null) {
                            ToastUtils.setViewVisibility(rightText, View.VISIBLE);
                            // The search icon is looked up by resource name and resolved for the
                            // current nightMode.
                            rightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResId("drawable", "ic_subscibe_search"), nightMode), 0);
                            rightText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(MiscBrowserActivity.this, CategorySearchActivity.class);
                                    startActivity(intent);
                                    MiscBrowserActivity.this.overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_right"), ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
                                }
                            });
                        }
                    }
                    break;
                    default: {
                        // INVISIBLE rather than GONE, so the button keeps its space in the title
                        // bar.
                        ToastUtils.setViewVisibility(rightText, View.INVISIBLE);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected int getLayoutMode() {
        return 0;
    }

    @Override
    protected void applyNightTheme() {
        super.applyNightTheme();

        // Night mode passes 0 and day mode 1, so with nightMode true the page runs
        // javascript:TouTiao.setDayMode(0).
        String script = "javascript:TouTiao.setDayMode(" + (nightMode ? 0 : 1) + ")";
        // The shown page's web view: on resume its fragment is not active yet, so getWebView has none.
        AppUtil.loadUrl(script, (WebView) findViewById(ResourceUtils.getInstance().getIdentifier("id", "ss_webview")));
    }

}

/*
 * Hosts the search fragment in a full-screen activity with its title bar hidden, passing the
 * launch intent's keyword, source and article ids to the fragment as arguments. It logs an entry
 * event when the intent names a growth source and asks HotwordManager for a refresh on each
 * resume. On back, the fragment gets the first chance to consume the press before the activity
 * leaves through exitPage, which the fragment's goBack also calls.
 */
package com.ss.android.sdk.minusscreen.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.activity.TitleBarActivity;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.AppData;

import org.json.JSONObject;

public class SearchActivity extends TitleBarActivity {

    /**
     * Read from the slide_out_left extra; it picks the exit animation and decides whether
     * swipe-back is reversed.
     */
    boolean slideOutLeft = false;
    
    @Override
    protected int getLayoutResId() {
        return ResourceUtils.getInstance().getResourceId("layout", "fragment_activity");
    }
    
    @Override
    protected int getWindowBgColor() {
        return ResourceUtils.getInstance().getResourceId("color", "search_list_bg");
    }
    
    @Override
    protected int getNightWindowBgColor() {
        return ResourceUtils.getInstance().getResourceId("color", "search_list_bg_night");
    }
    
    protected int getTitleRes() {
        return ResourceUtils.getInstance().getResourceId("string", "title_search");
    }
    
    protected Fragment createFragment() {
        return new SearchFragment();
    }
    
    @Override
    protected boolean isSwipeBackReversed() {
        return !slideOutLeft;
    }
    
    
    @Override
    protected void requestFeatures() {
        
    }
    
    @Override
    protected void initViews() {
    	super.initViews();
        rootView.setBackgroundResource(getWindowBgColor());
        titleText.setText(getTitleRes());
        // The title bar is hidden because the fragment layout has its own search bar.
        titleBar.setVisibility(View.GONE);
        
        Fragment fragment = createFragment();
        
        Intent intent = getIntent();
        if (intent != null) {
            slideOutLeft = intent.getBooleanExtra("slide_out_left", false);
            String keyword = intent.getStringExtra("keyword");
            String from = intent.getStringExtra("from");
            long groupId = intent.getLongExtra("group_id", 0);
            long itemId = intent.getLongExtra("item_id", 0);
            int aggrType = intent.getIntExtra("aggr_type", 0);
            // Arguments are attached only when a keyword is given, so without one the fragment
            // gets no arguments and opens the keyboard itself.
            if (!StringUtils.isEmpty(keyword)) {
                Bundle bundle = new Bundle();
                bundle.putString("keyword", keyword);
                bundle.putString("from", from);
                bundle.putLong("group_id", groupId);
                bundle.putLong("item_id", itemId);
                bundle.putInt("aggr_type", aggrType);
                fragment.setArguments(bundle);
            }
            
            String growthFrom = intent.getStringExtra("growth_from");
            if (!StringUtils.isEmpty(growthFrom)) {
                // Optional extra JSON for the event; missing or malformed text leaves it null.
                String ext = intent.getStringExtra("gd_ext_json");
                JSONObject extObj = null;
                if (!StringUtils.isEmpty(ext)) {
                    try {
                        extObj = new JSONObject(ext);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                EventLogger.onEvent(this, "search_detail", growthFrom, 0, 0, extObj);
            }
        }
        
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // Replaces any fragment already in the container and tags the new one search_fragment.
        trans.replace(ResourceUtils.getInstance().getResourceId("id", "fragment_container"), fragment, "search_fragment");
        trans.commit();
        
        // Keeps the keyboard hidden on entry; BaseSearchFragment opens it after a short delay when
        // there is no keyword.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // refreshIfNeeded skips the request if one succeeded in the last 20 minutes or started in
        // the last 30 seconds.
        HotwordManager.getInstance(this).refreshIfNeeded();
    }
    
    @Override
    protected int getContentLayout() {
        return AppData.getInstance().getWebViewMode();
    }
    
    @Override
    public void onBackPressed() {
        boolean handled = false;
        Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceUtils.getInstance().getResourceId("id", "fragment_container"));
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).reportNoClick();
            // reportNoClick runs on every back press before consumeBackPress, and the page exits
            // only when the fragment did not consume the press.
            handled = ((SearchFragment) fragment).consumeBackPress();
        }
        if (!handled) {
            exitPage();
        }
    }

    public void exitPage() {
        // A customLayout of 0 finishes with a slide pair chosen by slideOutLeft; any other value
        // uses finishWithAnimation.
        if (this.customLayout == 0) {
            finish();
            if (this.slideOutLeft) {
                overridePendingTransition(ResourceUtils.getInstance().getResourceId("anim", "slide_in_right"), ResourceUtils.getInstance().getResourceId("anim", "slide_out_left"));
            } else {
                overridePendingTransition(ResourceUtils.getInstance().getResourceId("anim", "slide_in_left"), ResourceUtils.getInstance().getResourceId("anim", "slide_out_right"));
            }
        } else {
            finishWithAnimation();
        }
    }
}

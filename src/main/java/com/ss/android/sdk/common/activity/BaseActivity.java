/*
 * nightMode caches the mode last painted. onCreate sets it, and onResume compares it with
 * SdkAppData's mode and repaints only on a change. Every access to SdkAppData goes through
 * getAppData, so without an instance the resume and pause hooks are skipped and the mode reads as
 * day.
 */
package com.ss.android.sdk.common.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.util.ResourceHelper;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.lifecycle.base.LifecycleActivity;

/**
 * The base of every SDK activity: lifecycle state and monitors from LifecycleActivity, the checks
 * subclasses make before touching views, and the app-wide resume/pause hooks (SdkAppData and the
 * app log). A subclass that returns a layout from getLayout gets it set in onCreate, its title
 * and back views looked up by init, and its day/night background kept in step on resume; the
 * others set their own content.
 */
public class BaseActivity extends LifecycleActivity implements ActiveStateHolder {
    protected TextView titleView;
    protected View backView;
    protected boolean nightMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getLayout();
        if (layout != 0) {
            setContentView(layout);
            init();
            // Subclasses may override init. When the activity is already finishing after it,
            // painting is skipped.
            if (!isFinishing()) {
                nightMode = isAppNightMode();
                onDayNightThemeChanged();
            }
        }
    }

    /** Content layout set by onCreate; 0 when the subclass sets its own. */
    protected int getLayout() {
        return 0;
    }

    /** Looks up the title bar's views ("title", "back") of the layout from getLayout. */
    protected void init() {
        // Ids are looked up by name at run time. Either view is null when the layout has no view
        // with that id.
        titleView = (TextView) findViewById(ResourceHelper.getInstance().getId("id", "title"));
        backView = findViewById(ResourceHelper.getInstance().getId("id", "back"));
    }

    protected void onBackBtnClick() {
        onBackPressed();
    }

    /** Views may be used until the activity finishes or is destroyed. */
    @Override
    public boolean isViewValid() {
        // Both checks are needed, because a finishing activity is not yet destroyed.
        return !isFinishing() && !isDestroyedCompat();
    }

    /**
     * Colour resource ids; 0 means no background is painted.
     */
    protected int getDayBackgroundColor() {
        return 0;
    }

    protected int getNightBackgroundColor() {
        return 0;
    }

    /** Paints the content root in the colour of the current mode (nightMode). */
    protected void onDayNightThemeChanged() {
        int color = nightMode ? getNightBackgroundColor() : getDayBackgroundColor();
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The first child of android.R.id.content is the root of the layout set in onCreate.
        if (color != 0 && content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setBackgroundColor(getResources().getColor(color));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkAppData appData = getAppData();
        if (appData != null) {
            appData.onActivityResumed(this);
        }
        // Only activities with a layout from getLayout repaint. For example, a switch to night
        // while paused flips nightMode to true and repaints once.
        if (getLayout() != 0 && nightMode != isAppNightMode()) {
            nightMode = !nightMode;
            onDayNightThemeChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkAppData appData = getAppData();
        if (appData != null) {
            appData.onActivityPaused(this);
        }
        AppLogManager.onActivityPause(this);
    }

    private boolean isAppNightMode() {
        SdkAppData appData = getAppData();
        return appData != null && appData.isNightMode();
    }

    /** Null until the SDK is initialised (an activity restored before init). */
    private static SdkAppData getAppData() {
        try {
            return SdkAppData.getInstance();
        } catch (IllegalStateException e) {
            return null;
        }
    }
}

/*
 * A web feed page built on VideoBrowserFragment that registers with its FeedHost activity and
 * reports its loading state and primary-page visibility to it. The arguments decide whether the
 * page receives day/night commands through JavaScript and which category it belongs to. Without a
 * category, no loading status is sent to the host. Visibility is reported only when primaryPage
 * changes, and onResume, onSetAsPrimaryPage and onUnsetAsPrimaryPage keep that flag in step.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.minusscreen.app.FeedHost;
import com.ss.android.sdk.minusscreen.app.PageActions;
import com.ss.android.sdk.minusscreen.ui.browser.VideoBrowserFragment;

/**
 * Feed page.
 */
public class FeedFragment extends VideoBrowserFragment implements PageActions {
    
    private boolean supportsJs = false;
    /**
     * True from the first progress update until hideProgress, so the host hears each start and
     * each end once.
     */
    private boolean isLoading = false;
    /**
     * Whether this page last counted as the primary one; reportVisibility is called only when it
     * flips.
     */
    private boolean primaryPage = false;
    private String category;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (jsBridge != null) {
            jsBridge.setFragment((Fragment) this);
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof FeedHost) {
            ((FeedHost) activity).addIRecentFragment(this);
        }

        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        supportsJs = args.getBoolean("support_js");
        category = args.getString("category");
        if (StringUtils.isEmpty(category)) {
            return;
        }
    }

    @Override
    public void checkDayNightTheme() {
        if (!isViewValid()) {
            return;
        }
        updateBackground();
        if (!supportsJs) {
            return;
        }

        String command;
        // Night mode sends setDayMode(0) and day mode sends setDayMode(1); pages without
        // JavaScript support get only the background update.
        if (nightMode) {
            command = "javascript: TouTiao.setDayMode(0)";
        } else {
            command = "javascript: TouTiao.setDayMode(1)";
        }
        webView.loadUrl(command);
    }
    
    @Override
    public void handleRefreshClick(boolean fromUser) {
        if (!isViewValid()) {
            return;
        }
        reloadOrStop();
    }

    /**
     * Outside a FeedHost activity, the page always counts as primary.
     */
    @Override
    public boolean shouldReportVisibility() {
        FragmentActivity activity = getActivity();
        if (activity instanceof FeedHost) {
            return ((FeedHost) activity).isPrimaryPage(this);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // primaryPage is set here without calling reportVisibility, so a following
        // onSetAsPrimaryPage does not report again.
        if (shouldReportVisibility()) {
            primaryPage = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (StringUtils.isEmpty(category)) {
            return;
        }
    }

    @Override
    public void scheduleHideProgress() {
        // Unlike updateProgress and hideProgress, this notifies the host on every call.
        super.scheduleHideProgress();
        notifyLoadingStatus();
    }

    private void notifyLoadingStatus() {
        if (StringUtils.isEmpty(category)) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof FeedHost) {
            ((FeedHost) activity).onLoadingStatusChanged(this);
        }
    }

    @Override
    public void updateProgress(int progress) {
        if (!isLoading) {
            isLoading = true;
            notifyLoadingStatus();
        }
        super.updateProgress(progress);
    }

    @Override
    public void hideProgress() {
        if (isLoading) {
            isLoading = false;
            notifyLoadingStatus();
        }
        super.hideProgress();
    }

    @Override
    public void onSetAsPrimaryPage() {
        if (!isViewValid()) {
            return;
        }
        // Reports only the change from not primary to primary, and only while the fragment is
        // active; otherwise primaryPage stays false so that a later call can still report.
        if (!primaryPage) {
            if (!isActive()) {
                return;
            }
            primaryPage = true;
            reportVisibility(true);
        }
    }

    @Override
    public void onUnsetAsPrimaryPage() {
        if (!isViewValid()) {
            return;
        }
        if (primaryPage) {
            primaryPage = false;
            reportVisibility(false);
        }
    }

    public String getCategory() {
        return category;
    }

}

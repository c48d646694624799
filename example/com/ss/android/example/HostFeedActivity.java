/*
 * Runs SDK init before FeedActivity's own onCreate, then answers the three layout hooks by looking
 * up resources by type and name at run time, not through R constants.
 */
package com.ss.android.example;

import android.os.Bundle;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.SsNewsApi;
import com.ss.android.sdk.minusscreen.ui.main.FeedActivity;

/**
 * The host's FeedActivity: it only names the SDK's layout and ids for the channel pager.
 */
public class HostFeedActivity extends FeedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This comes before super.onCreate so the SDK is set up before any of the parent's
        // creation code runs.
        SsNewsApi.init(getApplicationContext(), "example-host", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayout() {
        // getResId turns a resource type and name into an id through ResourceUtils; each of the
        // three hooks goes through the same lookup.
        return ResourceUtils.getInstance().getResId("layout", "feed_activity");
    }

    @Override
    protected int getMainLayoutId() {
        return ResourceUtils.getInstance().getResId("id", "main_layout");
    }

    @Override
    protected int getViewPagerId() {
        return ResourceUtils.getInstance().getResId("id", "view_pager");
    }
}

/*
 * Starts the news SDK, makes a bare FrameLayout the whole content view, and puts the SDK's news
 * fragment into it only on the activity's first creation.
 */
package com.ss.android.example;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.ss.android.sdk.minusscreen.SsNewsApi;

/**
 * The launcher's part, and no more: it starts the SDK and shows the news fragment.
 */
public class HostActivity extends FragmentActivity {
    /**
     * This is the container's view id. The fragment transaction targets it, so setId must run
     * before the add.
     */
    static final int CONTAINER_ID = 0x00ee0001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised here, before getNewsFragment is asked for the fragment.
        SsNewsApi.init(getApplicationContext(), "example-host", true);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // On recreation the fragment manager brings back the fragment it already holds for this
        // container, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment news = SsNewsApi.getNewsFragment();
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, news).commit();
        }
    }
}

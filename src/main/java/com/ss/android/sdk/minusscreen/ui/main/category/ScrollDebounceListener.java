/*
 * Turns repeated scroll events that stay at or before the start of the first page into throttled
 * onEdgeReached calls for subclasses to override.
 */
package com.ss.android.sdk.minusscreen.ui.main.category;

import android.support.v4.view.ViewPager;

public class ScrollDebounceListener extends  ViewPager.SimpleOnPageChangeListener {
    protected long lastFireTime = 0;
    protected long lastScrollTime = 0;
    protected boolean armed = false;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The first such event only arms; another within 800 ms fires, at most once per 2000 ms.
        // Any other scroll disarms.
        if (position == 0 && positionOffsetPixels <= 0) {

            long now = System.currentTimeMillis();
            if (now - lastScrollTime > 800) {
                armed = false;
            }
            lastScrollTime = now;

            if (armed) {
                if (now - lastFireTime > 2000) {
                    lastFireTime = now;
                    onEdgeReached();
                }
            } else {
                armed = true;
            }
        } else {
            armed = false;
        }
    }

    protected void onEdgeReached() {}
}

/*
 * Base activity that links night-mode changes to a theme hook and offers custom toasts through a
 * FeedSettings helper. onCreate creates the helper and registers for night-mode notifications;
 * onDestroy releases the helper and unregisters, so each registration has a matching removal.
 * notifyNightChange forwards to tryRefreshTheme, which is empty here. Each show method drops the
 * request when isViewValid is false and otherwise creates the helper if it is null.
 */
package com.ss.android.sdk.article.base.activity;

import android.os.Bundle;

import com.ss.android.common.util.UiComponent;
import com.ss.android.sdk.article.base.app.FeedSettings;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.common.activity.BaseActivity;

public class SSActivity extends BaseActivity
  implements UiComponent, NightModeManager.NightModeListener
{

    protected void tryRefreshTheme()
    {
    }

    public void showCustomLongToast(int iconRes, String text)
    {
    }

    public void dismissCustomToast()
    {
        if (this.toastHelper != null)
            this.toastHelper.dismiss();
    }

    public void showCustomToast(int iconRes, String text,
        int offsetX, int offsetY)
    {
        // When the view is not valid, the request is dropped before any helper is created.
        if (!isViewValid())
            return;
        ensureToastHelper();
        this.toastHelper.show(iconRes, text, offsetX, offsetY);
    }

    public void showCustomToast(int iconRes, String text)
    {
        if (!isViewValid())
            return;
        ensureToastHelper();
        this.toastHelper.show(iconRes, text);
    }

    public void showCustomToast(String text, int offsetX, int offsetY)
    {
        if (!isViewValid())
            return;
        ensureToastHelper();
        this.toastHelper.show(text, offsetX, offsetY);
    }

    public void showCustomToast(String text)
    {
        if (!isViewValid())
            return;
        ensureToastHelper();
        this.toastHelper.show(text);
    }

    public void notifyNightChange(boolean isNight) {
        tryRefreshTheme();
    }

    private FeedSettings toastHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.toastHelper = new FeedSettings(this);
        NightModeManager.addListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.toastHelper != null)
            this.toastHelper.release();
        NightModeManager.removeListener(this);
    }

    /**
     * Covers show calls made while the field is still null, such as before onCreate has set it.
     */
    private void ensureToastHelper()
    {
        if (this.toastHelper == null)
            this.toastHelper = new FeedSettings(this);
    }
}

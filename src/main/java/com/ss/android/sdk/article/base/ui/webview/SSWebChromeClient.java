package com.ss.android.sdk.article.base.ui.webview;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Base chrome client of the SDK's web views. Script dialogs are refused once the hosting screen
 * is gone or finishing, since they could not be shown.
 */
public class SSWebChromeClient extends WebChromeClient {
    private final WeakReference<Activity> activityRef;
    private final WeakReference<Fragment> fragmentRef;

    public SSWebChromeClient(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        fragmentRef = null;
    }

    public SSWebChromeClient(Fragment fragment) {
        activityRef = null;
        fragmentRef = new WeakReference<Fragment>(fragment);
    }

    protected Activity getHostActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        Fragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        return fragment != null ? fragment.getActivity() : null;
    }

    private boolean refuse(JsResult result) {
        Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            result.cancel();
            return true;
        }
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return refuse(result) || super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return refuse(result) || super.onJsConfirm(view, url, message, result);
    }
}

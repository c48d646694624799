/*
 * Holds its host weakly, either an Activity or a Fragment, and looks up the live activity on each
 * use. Script alerts and confirms go through refuse, which cancels them when there is no live
 * host. For file inputs it keeps one pending ValueCallback: onShowFileChooser stores it and starts
 * the picker with REQUEST_FILE_CHOOSER, and onActivityResult answers and clears it.
 */
package com.ss.android.sdk.article.base.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Base chrome client of the SDK's web views. Script dialogs are refused once the hosting screen
 * is gone or finishing, since they could not be shown. A page's file input opens the system
 * chooser; the host passes its onActivityResult on so the picked file reaches the page.
 */
public class SSWebChromeClient extends WebChromeClient {
    /**
     * Exactly one of the two references is non-null, depending on the constructor used.
     */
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
        // A detached fragment has no activity, which counts as having no host.
        return fragment != null ? fragment.getActivity() : null;
    }

    private boolean refuse(JsResult result) {
        Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            // Cancelling resolves the page's call, so a confirm returns false. Returning true
            // keeps WebView from showing its own dialog.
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

    public static final int REQUEST_FILE_CHOOSER = 1001;
    private ValueCallback<Uri[]> fileCallback;

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still open from before is answered with null, so its page input is released.
        // WebView expects each callback to be answered.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = callback;
        // Without params, the picker asks for any openable file.
        Intent intent = params != null ? params.createIntent()
                : new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            Fragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            Activity activity = getHostActivity();
            // The fragment is preferred, so the result arrives in its onActivityResult under
            // REQUEST_FILE_CHOOSER.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
            } else if (activity != null) {
                activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
            } else {
                // With no host to start from, nothing is left pending, and false tells WebView the
                // chooser wasn't shown.
                fileCallback = null;
                return false;
            }
            return true;
        } catch (Exception e) {
            // no app can pick a file: the page's input stays empty
            fileCallback = null;
            return false;
        }
    }

    /** Hands the file picked for the page's file input back to it (null when cancelled). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || fileCallback == null) {
            return;
        }
        fileCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        // Cleared so the callback is answered only once.
        fileCallback = null;
    }
}

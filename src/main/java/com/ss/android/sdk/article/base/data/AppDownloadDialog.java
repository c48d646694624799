/*
 * Holds an app-download ad's fields and carries out a tap on such an ad. handleDownloadAd sends a
 * tap either to handleWebAd, which opens the page in BrowserActivity, or to the first show. That
 * show launches the app when it is installed; otherwise it downloads the app through
 * AppUtil.openUrl, either at once or after the second show's confirm dialog reports onConfirm.
 * Every path returns quietly on a null context or a missing address. The methods are static and
 * share no state; the instance fields only describe the ad.
 */
package com.ss.android.sdk.article.base.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.util.AppUtil;

import org.json.JSONObject;

import java.util.List;

/**
 * An app-download ad: as data (the tip a feed refresh brings: app, message, tracking) and as the
 * confirm dialog that opens the app when it is installed, else downloads it or opens its page.
 */
public class AppDownloadDialog {

    /** Told what the user did with the confirm dialog. */
    public interface DownloadCallback {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }

    public long adId;
    public String packageName;
    public String className;
    public String message;
    /** A message with "%s" for the count of new items. */
    public String messageFormat;
    public int durationSeconds;
    public List<String> trackUrls;
    /** Set when the items of this ad were found again in a refresh. */
    public boolean rebackDuplicated;

    /** Offer the install only while the app isn't there. */
    public boolean shouldPromptInstall(Context context) {
        // An empty packageName counts as not installed, so such an ad is always offered:
        // packageName "" returns true without asking the package manager.
        return StringUtils.isEmpty(packageName) || !isInstalled(context, packageName);
    }

    /**
     * Asks the package manager for the package's info with no flags. Only the
     * NameNotFoundException it throws for an unknown package turns the answer to false.
     */
    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app when installed (through openUrl if given). Otherwise asks whether to download
     * it; with confirm off the download starts at once.
     */
    public static void show(final Context context, final String downloadUrl, final String appName,
            String packageName, String openUrl, boolean confirm, boolean showNotification,
            String urlLabel, JSONObject extJson, String logExtra) {
        if (context == null) {
            return;
        }
        // When the app is installed, an openUrl that AppUtil.canStartActivity accepts ends the
        // call; otherwise the package's launch intent is started. An app with no launch intent
        // falls through to the download below.
        if (!StringUtils.isEmpty(packageName) && isInstalled(context, packageName)) {
            if (!StringUtils.isEmpty(openUrl) && AppUtil.canStartActivity(context, openUrl, packageName)) {
                return;
            }
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                context.startActivity(launch);
                return;
            }
        }
        // With the app absent or not launchable and no download address, there is nothing left to
        // do.
        if (StringUtils.isEmpty(downloadUrl)) {
            return;
        }
        // Final copies, so the anonymous callback below can capture them.
        final boolean notify = showNotification;
        final JSONObject ext = extJson;
        // When confirm is false, the dialog is skipped and the address goes straight to
        // AppUtil.openUrl.
        if (!confirm) {
            AppUtil.openUrl(downloadUrl, appName, context, notify, ext);
            return;
        }
        // Reuses the dialog with no alertText, so the app's name becomes the message. Only the
        // positive button starts the download; cancel and dismiss do nothing.
        show(context, null, appName, downloadUrl, null, new DownloadCallback() {
            @Override
            public void onConfirm() {
                AppUtil.openUrl(downloadUrl, appName, context, notify, ext);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    /** The confirm dialog itself: alertText (or the app's name) as message. */
    public static void show(Context context, String alertText, String appName, String downloadUrl,
            String webUrl, final DownloadCallback callback) {
        // The button labels are string resources looked up by name through ResourceUtils, so both
        // names must exist in the app's resources.
        ResourceUtils res = ResourceUtils.getInstance();
        String message = !StringUtils.isEmpty(alertText) ? alertText : appName;
        AlertDialog.Builder builder = SdkAppData.getInstance().createDialogBuilder(context);
        builder.setMessage(message);
        builder.setPositiveButton(res.getResourceId("string", "label_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // callback may be null; the dialog is then still shown, but its buttons report to
                // no one.
                if (callback != null) callback.onConfirm();
            }
        });
        builder.setNegativeButton(res.getResourceId("string", "label_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) callback.onCancel();
            }
        });
        // A back press or a tap outside closes the dialog without a button. That is reported as
        // onDismiss, not onCancel, so a caller can tell the two apart.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onDismiss();
            }
        });
        builder.show();
    }

    /** A download ad was tapped: open the app, or offer its download, or fall back to its page. */
    public static void handleDownloadAd(Context context, String openUrl, String packageName,
            String downloadUrl, String webUrl, long adId, String appName, boolean confirm,
            boolean showNotification, String label, JSONObject extJson, String event,
            String title, String subtitle, String alertText, boolean allowWeb, String logExtra) {
        // The web page is a fallback only when there is no download address, web pages are allowed
        // and a page address exists. It then opens with orientation 0 and its title shown. In
        // every other case, even with a web address, the app path is taken.
        if (StringUtils.isEmpty(downloadUrl) && allowWeb && !StringUtils.isEmpty(webUrl)) {
            handleWebAd(context, webUrl, title, adId, 0, true, showNotification, label, extJson, logExtra);
            return;
        }
        show(context, downloadUrl, appName, packageName, openUrl, confirm, showNotification, label,
                extJson, logExtra);
    }

    /** A web ad was tapped: its page opens in the SDK's browser. */
    public static void handleWebAd(Context context, String webUrl, String webTitle, long adId,
            int orientation, boolean showTitle, boolean showNotification, String label,
            JSONObject extJson, String logExtra) {
        if (context == null || StringUtils.isEmpty(webUrl)) {
            return;
        }
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(Uri.parse(webUrl));
        // The title, ad id and orientation travel as extras under these keys, and the page address
        // is the intent's data.
        intent.putExtra("title", webTitle);
        intent.putExtra("ad_id", adId);
        intent.putExtra("orientation", orientation);
        // Starting an activity from a context that isn't an Activity, such as an application
        // context, requires FLAG_ACTIVITY_NEW_TASK; without it Android refuses the start.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

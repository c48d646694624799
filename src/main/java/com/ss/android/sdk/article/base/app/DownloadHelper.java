/*
 * Queues a file download with the platform DownloadManager and returns its download id, or -1
 * whenever a step fails. enqueueDownload takes the saved file name from the URL's last path
 * segment, falling back to the given file name. It copies the request headers, forces the
 * package-archive MIME type for APK files and saves into the public Downloads folder, creating
 * that folder if needed. The nested class holds the one call that needs API 11, and it is only
 * instantiated after the SDK version check passes.
 */
package com.ss.android.sdk.article.base.app;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

@TargetApi(9)
public class DownloadHelper {

    @TargetApi(11)
    private static class RequestConfigurator {

        @TargetApi(11)
        public void configureNotification(DownloadManager.Request req) {
            // Keeps the system notification visible while the download runs and after it
            // completes.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
    }

    /**
     * Returns the id from DownloadManager.enqueue. It returns -1 when the context or the service
     * is missing, when no name can be derived, when the Downloads folder cannot be created, or
     * when anything throws.
     */
    public static long enqueueDownload(String url, String filename, boolean isApk,
            Context context, String mimeType, List<Header> requestHeaders, boolean withToast) {
        if (context == null)
            return -1;

        DownloadManager manager = null;
        try {
            manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        } catch (Exception e) {
            return -1;
        }
        if (manager == null)
            return -1;

        try {
            Uri uri = Uri.parse(url);
            String lastSegment = uri.getLastPathSegment();
            // Saved-name fallback order: the URL's last segment, then the filename argument, then
            // default.apk for APKs. A non-APK download with neither name is rejected with -1.
            if (StringUtils.isEmpty(lastSegment)) {
                if (!StringUtils.isEmpty(filename)) {
                    lastSegment = filename;
                } else {
                    if (isApk) {
                        lastSegment = "default.apk";
                    } else {
                        return -1;
                    }
                }
            }

            // The notification title falls back to the on-disk name, so both are equal when the
            // caller passes no filename.
            if (StringUtils.isEmpty(filename)) {
                filename = lastSegment;
            }

            DownloadManager.Request req = new DownloadManager.Request(uri);

            if (requestHeaders != null) {
                for (Header header : requestHeaders) {
                    req.addRequestHeader(header.getName(), header.getValue());
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                RequestConfigurator configurator = new RequestConfigurator();
                configurator.configureNotification(req);
            }


            // Example: an APK URL ending in /get/app is saved as app.apk, while a URL already
            // ending in .apk keeps its name.
            if (isApk && !lastSegment.endsWith(".apk")) {
                lastSegment = lastSegment + ".apk";
            }

            // Any name ending in .apk overrides the caller's MIME type, even when isApk is false.
            if (isApk || lastSegment.endsWith(".apk")) {

                mimeType = "application/vnd.android.package-archive";
            }

            if (!StringUtils.isEmpty(mimeType)) {
                req.setMimeType(mimeType);
            }

            req.setTitle(filename);

            File destinationDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (destinationDir != null && !destinationDir.exists()) {
                if (!destinationDir.mkdirs())
                    return -1;
            }
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, lastSegment);
            req.setAllowedOverRoaming(false);
            long downloadId = manager.enqueue(req);

            if (withToast) {
                ToastUtils.showToast(context, ResourceUtils.getInstance().getId("string", "toast_download_app"));
            }
            return downloadId;
        } catch (Throwable e) {
            Logger.d("MyDownloadManager", "add download task error:" + e);
        }
        return -1;
    }
}

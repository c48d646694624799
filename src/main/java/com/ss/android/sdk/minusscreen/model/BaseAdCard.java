/*
 * Ad card that adds source, label, description, title, image and web page fields to ArticleAd and
 * handles taps on the ad. fromJson fills these after the base parse, and isValid accepts only
 * adType 1 before deferring to the parent. onClick first tries to open an installed app through
 * openUrl; otherwise it logs events and, depending on adClickType, showDialog and alertText, opens
 * the web landing page, opens the download URL, or shows a download dialog whose buttons log their
 * outcome and on confirm open the download URL.
 */
package com.ss.android.sdk.minusscreen.model;

import android.content.Context;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.ad.ArticleAd;
import com.ss.android.sdk.article.base.data.AppDownloadDialog;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAdCard  extends ArticleAd{
    public String source;
    public String label3;  //add 字样
    public String description;  //文章或广告描述
    public String title;        //标题（商品标题)
    /**
     * isSupportedType accepts only 1 and 2, and 2 changes the flag passed to ImageInfo.fromJson
     * for the image.
     */
    public int cardType = 0;
    /**
     * onClick sets this once alertText is non-empty and nothing here resets it, so the value
     * persists across later clicks.
     */
    public boolean hasDownloadUrl = false;

    public  ImageInfo image;

    public BaseAdCard(int cardType) {
        this.cardType = cardType;
    }

    @Override
    public void fromJson(JSONObject source) {
        super.fromJson(source);
        if (source == null) {
            return;
        }
        this.source = source.optString("source");
        this.label3 = source.optString("label");
        this.description = source.optString("description");
        this.title = source.optString("title");
        this.image = ImageInfo.fromJson(source.optJSONObject("image"), cardType == 2);
        this.webUrl = source.optString("web_url");
        this.webTitle = source.optString("web_title");
    }

    @Override
    public boolean isValid() {

        // Any other adType fails before the parent's checks run; PhoneCallCard overrides this
        // method to accept type 3.
        if (adType != 1) {
            return false;
        }
        return super.isValid();
    }

    public static boolean isSupportedType(int cardType) {
        return cardType == 2 || cardType == 1;
    }

    public void onClick(Context context, boolean showDialog, int adClickType, int mPrice) {
        if (context == null) {
            return;
        }

        String label = null;
        String label2 = "";
        boolean showDownloadDialog = false;
        // When the deep link resolves, the app is opened and only an "open" event is logged; click
        // tracking and the branches below are skipped.
        if (!StringUtils.isEmpty(openUrl)
                && AppUtil.canStartActivity(context, openUrl, packageName)) {
            EventLogger.onEvent(context, label, "open", adId, 0);
            return;
        }
        // When AppUtil.isNewerVersion reports false for appVersion and the activity can start, the
        // app is opened the same way.
        if (!AppUtil.isNewerVersion(context, appVersion, packageName) && AppUtil.canStartActivity(context, openUrl, packageName)) {
            EventLogger.onEvent(context, label, "open", adId, 0);
            return;
        }

        // extra carries log_extra into every event below; it stays null when logExtra is empty or
        // when building it throws.
        JSONObject extra = null;
        try {
            if (!StringUtils.isEmpty(logExtra)) {
                extra = new JSONObject();
                extra.put("log_extra", logExtra);
            }
            if (!StringUtils.isEmpty(alertText)) {
                hasDownloadUrl = true;
            }
        } catch (Exception e) {
            extra = null;
        }
        // Final copies let the dialog callback, which runs after this method returns, capture
        // these values.
        final JSONObject finalExtra = extra;
        final Context mContext = context;
        final String final_label = label;
        final long final_adId = adId;
        final long final_adClickType = adClickType;


        // Type 1 with hasDownloadUrl goes straight to the download URL. Otherwise it fires click
        // tracking, then opens the web landing page when showDialog is set (alertText is empty on
        // this path), or flags the download dialog when it is not. Type 2 opens the download URL
        // only when showDialog is true; other types do nothing.
        switch (adClickType) {
            case 1:
                if (hasDownloadUrl) {
                    openAdWebPage(context, adId, 1, extra, mPrice);
                    return;
                }
                AppUtil.sendTrackUrls(clickTrackUrls, context, true);
                EventLogger.onEvent(context, label, "click", adId, 1, extra);
                if (showDialog && StringUtils.isEmpty(alertText)) {
                    validateTarget(context, mPrice);
                    EventLogger.onEvent(context, label, label2, adId, 0, extra);
                } else {
                    showDownloadDialog = true;
                }
                break;
            case 2:
                if (showDialog) {
                    openAdWebPage(context, adId, 2, extra, mPrice);
                }
                break;
            default:
                break;
        }

        if (showDownloadDialog) {
            // Cancel and dismiss both log download_cancel; confirm logs, opens the download URL,
            // then logs alert_download.
            AppDownloadDialog.show(context, alertText,
                    appName, "", webUrl, new AppDownloadDialog.DownloadCallback() {
                        @Override
                        public void onCancel() {
                            EventLogger.onEvent(mContext, final_label, "download_cancel", final_adId, final_adClickType, finalExtra);

                        }

                        @Override
                        public void onConfirm() {
                            EventLogger.onEvent(mContext, final_label, "download_confirm", final_adId, final_adClickType, finalExtra);
                            openAdWebPage(mContext, final_adId, final_adClickType, finalExtra, mPrice);
                            EventLogger.onEvent(mContext, final_label, "alert_download", final_adId, final_adClickType, finalExtra);
                        }

                        @Override
                        public void onDismiss() {
                            EventLogger.onEvent(mContext, final_label, "download_cancel", final_adId, final_adClickType, finalExtra);
                        }
                    });
        }
    }
    /**
     * Opens downloadUrl through AppUtil.openUrl with a bundle whose ext_json holds the URL and
     * this.adId; the payload uses the field, not the adId argument. A click event is logged here
     * only for type 2.
     */
    private void openAdWebPage(Context context, long adId, long adClickType,
                               JSONObject extra, int mLocalTime) {
        String label = null;
        if (adClickType == 2) {
            EventLogger.onEvent(context, label, "click", this.adId, adClickType, extra);
        }

        JSONObject bundle = new JSONObject();
        JSONObject ext_json = new JSONObject();
        try {
            ext_json.put("url", downloadUrl);
            ext_json.put("ad_id", this.adId);
            bundle.put("label", label);
            bundle.put("ext_json", ext_json);
        } catch (JSONException e) {

        }
        AppUtil.openUrl(downloadUrl, appName, context, true, bundle);
    }
    public void validateTarget(Context context, int mLocalTime) {
        // Returns without opening anything when AppUtil.isHttpUrl rejects webUrl.
        if (!AppUtil.isHttpUrl(webUrl)) {
            return;
        }
        // The ad's web page opens in the SDK's browser.
        AppDownloadDialog.handleWebAd(context, webUrl, webTitle, adId, orientation, true, true, null, null, logExtra);
    }
}

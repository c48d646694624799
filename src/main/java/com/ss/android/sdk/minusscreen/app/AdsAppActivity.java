/*
 * Turns an incoming deep-link URI into an in-app Intent and decides which task it opens in.
 * openTarget asks getAppIntent for a target chosen by the URI host: detail, search, essay_detail,
 * or feed when MinusScreenCore.feedEnabled is set. If there is no target, it falls back to the
 * package launch intent. handleUri decides whether the page should stay in the caller's task, and
 * openTarget then marks the intent with a stay_tt extra, adding FLAG_ACTIVITY_NEW_TASK when it
 * should not stay. It relies on state from AdsAppBaseActivity such as dataUri, host and fromSelf.
 */
package com.ss.android.sdk.minusscreen.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.common.util.IntentUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.minusscreen.MinusScreenCore;
import com.ss.android.sdk.minusscreen.ui.category.CategoryActivity;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.detail.essay.EssayDetailActivity;
import com.ss.android.sdk.minusscreen.ui.search.SearchActivity;

import java.util.List;

public class AdsAppActivity extends AdsAppBaseActivity {

    @Override
    protected void openTarget() {
        if (Logger.debug()) {
            Logger.d("AdsAppActivity", "startAppActivity start");
        }
        // A null result covers an unknown host, a detail URI without a positive groupid, a feed
        // URI while the feed is disabled, and any exception during parsing. In every such case the
        // app's own launch intent is opened instead.
        Intent appIntent = getAppIntent();
        if (appIntent == null) {
            appIntent = IntentUtils.getLaunchIntent(this, getPackageName());
        }
        try {
            // Computed before the fromSelf check, but only used when the link did not come from
            // this app.
            boolean stayOriginTask = handleUri(dataUri);
            if (!fromSelf) {
                boolean isActivityInThirdAppTask = isFromOtherApp();
                //添加 stay_tt 标识
                if (isActivityInThirdAppTask) {
                    if (Logger.debug()) {
                        Logger.d("AdsAppActivity", "isActivityInThirdAppTask = " + isActivityInThirdAppTask);
                    }
                    // Staying in the caller's task means stay_tt 0 with no new-task flag. Leaving
                    // means stay_tt 1 plus FLAG_ACTIVITY_NEW_TASK, so the page opens in its own
                    // task.
                    if (stayOriginTask) {
                        if (Logger.debug()) {
                            Logger.d("AdsAppActivity", "stayOriginTask = " + stayOriginTask);
                        }
                        appIntent.putExtra("stay_tt", 0);
                    } else {
                        if (Logger.debug()) {
                            Logger.d("AdsAppActivity", "stayOriginTask = " + stayOriginTask);
                        }
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appIntent.putExtra("stay_tt", 1);
                    }
                } else {
                    if (Logger.debug()) {
                        Logger.d("AdsAppActivity", "isActivityInThirdAppTask = " + isActivityInThirdAppTask);
                    }
                    if (stayOriginTask) {
                        if (Logger.debug()) {
                            Logger.d("AdsAppActivity", "stayOriginTask = " + stayOriginTask);
                        }
                        appIntent.putExtra("stay_tt", 0);
                        try {
                            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            // Asks for up to two recent tasks. Index 0 is taken to be the current
                            // one, and index 1 is the task the link came from.
                            List<ActivityManager.RecentTaskInfo> taskInfos = am.getRecentTasks(2, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                            ActivityManager.RecentTaskInfo preTaskInfo = null;
                            // 取前一个任务的启动intent作为原始页
                            if (taskInfos != null && taskInfos.size() > 1) {
                                preTaskInfo = taskInfos.get(1);
                            }
                            // The previous task's id and its base intent, as an intent: URI
                            // string, travel with the target so the page can refer back to the
                            // originating screen. Any failure here, such as the call being
                            // refused, is ignored and the launch goes ahead without these extras.
                            if (preTaskInfo != null && preTaskInfo.baseIntent != null) {
                                appIntent.putExtra("previous_task_id", preTaskInfo.id);
                                appIntent.putExtra("previous_task_intent", preTaskInfo.baseIntent.toUri(Intent.URI_INTENT_SCHEME));

                            }
                        } catch (Exception e) {

                        }
                    } else {
                        if (Logger.debug()) {
                            Logger.d("AdsAppActivity", "stayOriginTask = " + stayOriginTask);
                        }
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appIntent.putExtra("stay_tt", 1);
                    }
                }

            } else {
                // Links raised from within this app always get stay_tt 1 but no new-task flag, so
                // they open in the current task.
                appIntent.putExtra("stay_tt", 1);
            }
            startActivity(appIntent);
            if (Logger.debug()) {
                Logger.d("AdsAppActivity", "startAppActivity end");
            }
        } catch (Exception e1) {
            // A failed startActivity is only logged; the activity does not retry.
            Logger.e("ads app activity", "start error" + e1.toString());
        }
    }

    /**
     * The host checks use distinct strings, so at most one branch builds an intent. If none does,
     * null is returned before any common extras are added.
     */
    private Intent getAppIntent() {
        Intent appIntent = null;
        if (Logger.debug()) {
            Logger.d("AdsAppActivity", "getAppIntent start");
        }

        try {
            if ("detail".equals(host)) {
                if (Logger.debug()) {
                    Logger.d("AdsAppActivity", "detail start");
                }
                long groupId = getQueryLong("groupid");
                long itemId = getLongParam("item_id", 0L);
                int aggrType = getIntParam("aggr_type", 0);
                long adId = getQueryLong("ad_id");
                boolean showComment = dataUri == null ? false :
                        isTrueFlag(dataUri.getQueryParameter("showcomment"));
                boolean noHw = dataUri == null ? false :
                        isTrueFlag(dataUri.getQueryParameter("no_hw"));
                // Without a positive groupid the detail branch builds nothing, so the caller falls
                // back to the launch intent. item_id and aggr_type default to 0.
                if (groupId > 0) {
                    String label = getQueryString("gd_label");
                    appIntent = new Intent(this, DetailActivity.class);
                    appIntent.putExtra("view_single_id", true);
                    appIntent.putExtra("group_id", groupId);
                    appIntent.putExtra("item_id", itemId);
                    appIntent.putExtra("aggr_type", aggrType);
                    if (!StringUtils.isEmpty(label)) {
                        appIntent.putExtra("detail_source", label);
                    }
                    if (adId > 0) {
                        appIntent.putExtra("ad_id", adId);
                    }
                    // The boolean extras are only added when true, so a missing extra means false.
                    if (noHw) {
                        appIntent.putExtra("bundle_no_hw_acceleration", noHw);
                    }
                    if (showComment) {
                        appIntent.putExtra("is_jump_comment", showComment);
                    }
                    if (Logger.debug()) {
                        Logger.d("AdsAppActivity", "detail end");
                    }
                }
            }
            if ("search".equals(host)) {
                appIntent = getSearchIntent();
            }
            // Before opening the essay page, clears the shared current feed item and current
            // SpipeData item, and records the selected group id in AppData. The image-load setting
            // is read now and passed along as allow_network_image.
            if ("essay_detail".equals(host)) {
                appIntent = new Intent(this, EssayDetailActivity.class);
                long groupId = getQueryLong("groupid");
                AppData appData = AppData.getInstance();
                boolean allowNetWorkImage = appData.isImageLoadAllowed(this);
                appData.setSelectedGroupId(groupId);
                appData.setCurrentFeedItem(null);
                SpipeData.getInstance().setCurrentItem(null);
                appIntent.putExtra("allow_network_image", allowNetWorkImage);
                appIntent.putExtra("use_swipe", true);
                appIntent.putExtra("use_anim", true);
            }
            // Feed links are only honoured while the SDK was initialised with the feed enabled;
            // otherwise this host gives no intent.
            if ("feed".equals(host) && MinusScreenCore.feedEnabled) {
                appIntent = new Intent(this, CategoryActivity.class);
                appIntent.putExtra("category", getQueryString("category"));
                appIntent.putExtra("name", getQueryString("name"));
                // type and flag are only forwarded when non-negative; show_subscribe becomes a
                // boolean that is true only for the value 1.
                if (getQueryInt("type") >= 0) {
                    appIntent.putExtra("type", getQueryInt("type"));
                }
                appIntent.putExtra("web_url", getQueryString("web_url"));
                if (getQueryInt("flag") >= 0) {
                    appIntent.putExtra("flag", getQueryInt("flag"));
                }
                if (!StringUtils.isEmpty(getQueryString("extra"))) {
                    appIntent.putExtra("extra", getQueryString("extra"));
                }
                appIntent.putExtra("support_subscribe", getQueryInt("show_subscribe") == 1);
                appIntent.putExtra("enter_from", getQueryString("enter_from"));
            }
            if (appIntent == null) {
                return null;
            }
            // The extras from here on are shared by every target; each optional one is only added
            // when present or non-empty. An exception anywhere, for example while reading the URI,
            // makes the whole method return null.
            String growthFrom = dataUri.getQueryParameter("growth_from");
            if (!TextUtils.isEmpty(growthFrom)) {
                appIntent.putExtra("growth_from", growthFrom);
            }
            //category 类别
            long categoryId = getQueryLong("category_id");
            if (categoryId > 0) {
                appIntent.putExtra("category_id", categoryId);
            }
            //来源栏目
            String fromCategory = getQueryString("from_category");
            if (!StringUtils.isEmpty(fromCategory)) {
                appIntent.putExtra("from_category", fromCategory);
            }
            String gdExtJson = getQueryString("gd_ext_json");
            if (!StringUtils.isEmpty(gdExtJson)) {
                appIntent.putExtra("gd_ext_json", gdExtJson);
            }
            int listType = getQueryInt("list_type");
            // list_type is forwarded for any value other than -1.
            if (listType != -1) {
                appIntent.putExtra("list_type", listType);
            }
            // Every built intent gets swipe_mode 2.
            appIntent.putExtra("swipe_mode", 2);

        } catch (Exception e) {
            appIntent = null;
            e.printStackTrace();
        }

        return appIntent;
    }

    @Override
    protected Intent transformIntent(Intent intent) {
        return intent;
    }

    private Intent getSearchIntent() {
        // Without a URI there is nothing to search, so no intent is built. keyword and from are
        // passed through even when absent, as null extras.
        if (dataUri == null) {
            return null;
        }
        Intent appIntent = new Intent(this, SearchActivity.class);
        String query = dataUri.getQueryParameter("keyword");
        appIntent.putExtra("keyword", query);
        query = dataUri.getQueryParameter("from");
        appIntent.putExtra("from", query);
        return appIntent;
    }


    /**
     * 是否停留在原任务中打开落地页
     */
    @Override
    protected boolean handleUri(Uri tempUri) {
        // Only detail links can stay in the caller's task. Two particular gd_label values always
        // stay, and any other detail link stays only when its query has stay_tt=0.
        if (tempUri == null) {
            return false;
        }
        String gd_label = tempUri.getQueryParameter("gd_label");
        if ("detail".equals(tempUri.getHost())) {
            if ("baidu_inapp".equals(gd_label)) {
                return true;
            } else if ("toutiao_yy".equals(gd_label)) {
                return true;
            }
            try {
                // A missing stay_tt is not "0", so by default the page leaves the caller's task.
                if (!"0".equals(tempUri.getQueryParameter("stay_tt"))) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}

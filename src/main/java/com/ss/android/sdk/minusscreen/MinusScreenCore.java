/*
 * Sets up the news SDK as a single shared instance and gives static helpers that build news-list
 * fragments, load article lists and open article detail pages. init builds the one MinusScreenCore
 * under a double-checked lock. Its constructor loads dimensions, installs night-mode colour
 * overrides, records feedEnabled before building the CategoryManager, and installs a
 * pull-to-refresh loading-layout factory. The static fragment helpers all lead to
 * createNewsFragment, which reads the static appConfig the constructor set, so fragments built
 * before init can come back null.
 */
package com.ss.android.sdk.minusscreen;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ListView;

import com.ss.android.common.util.AsyncTaskUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ss.android.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.ss.android.sdk.article.base.BaseSdk;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.app.DimenValues;
import com.ss.android.sdk.minusscreen.control.ArticleListLoader;
import com.ss.android.sdk.minusscreen.control.feed.ArticleListQueryCallBack;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleRecentFragment;
import com.ss.android.sdk.minusscreen.ui.view.PullToRefreshLoadingHeader;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MinusScreenCore extends BaseSdk {

    /**
     * Written once by init and never cleared, so every later init call is ignored.
     */
    private static MinusScreenCore instance;
    protected static String tag = "MinusScreenSdk";
    protected static int buildCode = 107;
    protected static String versionName = "4.8.6";
    protected static int versionCode = 486;
    /**
     * Stays null until the constructor runs; createNewsFragment relies on it only when no channel
     * item is passed.
     */
    protected static CategoryManager appConfig;

    /**
     * Static and process-wide; AdsAppActivity reads it to decide whether a "feed" URI opens
     * CategoryActivity.
     */
    public static boolean feedEnabled = false;
    /**
     * Double-checked lock: the outer check skips the lock once the instance exists, and the inner
     * check stops two racing callers from both constructing. A second call with a different appId
     * or flag has no effect.
     */
    public static void init(Context context, String appId, boolean feedEnabled) {
        if (instance == null) {
            synchronized (MinusScreenCore.class) {
                if (instance == null) {
                    instance = new MinusScreenCore(context, appId, null, feedEnabled);
                }
            }
        }
    }

    /**
     * Throws rather than returning null, so callers must run init first.
     */
    public static MinusScreenCore getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("MinusScreenSdk not init");
        }
        return instance;
    }

    protected MinusScreenCore(Context context, String appId, String channel, boolean feedEnabled) {
        super(context, appId, channel);

        DimenValues.loadDimens(context);
        // In night mode the map is built and applied on the calling thread right away. Otherwise
        // the same work runs in initTask, and the overrides and nightModeEnabled only take effect
        // when that task finishes.
        if (AppData.getInstance().isNightMode()) {
            NightModeResMap.initNightMap();
            NightModeManager.setColorOverrides(NightModeResMap.getNightResMap());
        } else {
            // initTask is an instance field initializer, so it is already built here: Java runs
            // field initializers right after the super constructor call and before the rest of
            // this body.
            AsyncTaskUtils.execute(initTask);
        }

        MinusScreenCore.feedEnabled = feedEnabled; // CategoryManager reads it while it is built
        appConfig = CategoryManager.getInstance(context);

        PullToRefreshBase.setAnimationStyle(new PullToRefreshBase.IAnimationStyle() {

            @Override
            public LoadingLayout createLoadingLayout(Context context, PullToRefreshBase.Mode mode,
                    PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
                LoadingLayout layout;

                // Defaults to 2, the custom PullToRefreshLoadingHeader, when there are no attrs or
                // the attribute is absent. 0 selects ROTATE, 1 selects FLIP, and any other value
                // also falls through to the custom header.
                int animStyle = 2;
                if (attrs != null) {
                    animStyle = attrs.getInteger(
                            ResourceUtils.getInstance().getResourceId("styleable", "PullToRefresh_ptrAnimationStyle"), 2);
                }
                switch (animStyle) {
                    case 0:
                        layout = PullToRefreshBase.AnimationStyle.ROTATE.createLoadingLayout(context, mode, scrollDirection, attrs);
                        break;
                    case 1:
                        layout = PullToRefreshBase.AnimationStyle.FLIP.createLoadingLayout(context, mode, scrollDirection, attrs);
                        break;
                    case 2:
                    default:
                        layout = new PullToRefreshLoadingHeader(context, mode, scrollDirection, attrs);
                        break;
                }
                return layout;
            }

        });

        MinusScreenCore.feedEnabled = feedEnabled;
    }
    /**
     * Builds the night map off the main thread, then on the main thread applies the overrides and
     * copies the night-mode flag from SdkAppData. An AsyncTask can execute only once, so this runs
     * once per core instance.
     */
    AsyncTask<Void, Void, Void> initTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            // 初始化夜间模式资源
            NightModeResMap.initNightMap();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            NightModeManager.setColorOverrides(NightModeResMap.getNightResMap());
            NightModeManager.nightModeEnabled = SdkAppData.getInstance().isNightMode();
        }
    };

    /**
     * 创建新闻列表fragment
     *
     * @param pullEventListener 监听下拉刷新的listener
     * @param searchEnable 搜索是否可用
     * @return  新闻列表Fragment
     */
    public static Fragment createNewsFragment(PullToRefreshBase.OnPullEventListener<ListView> pullEventListener, boolean searchEnable, ChannelItem... channelItems) {
        // Only the first ChannelItem is used; any further items are ignored.
        ChannelItem itemType = null;
        if (channelItems != null && channelItems.length > 0) {
            itemType = channelItems[0];
        }

        if (itemType == null) {
            // With no channel item and no init yet, there is no category to show, so no fragment
            // is created.
            if (appConfig == null) {
                return null;
            }
            itemType = appConfig.allCategory;
        }

        Logger.v(tag, "getItem " + itemType.category);

        Bundle args = new Bundle();
        args.putString("category", itemType.category);
        args.putInt("categorytype", itemType.type);
        args.putBoolean("use_info_structure", true);
        args.putBoolean("search_enable", searchEnable);

        Fragment f = null;
        // Only category types 4, 3 and 1 get an ArticleRecentFragment. For example, a channel of
        // type 2 gets a null fragment, and the Bundle built above is dropped.
        if (itemType.type == 4 || itemType.type == 3 || itemType.type == 1) {
            f = new ArticleRecentFragment();
            if (f != null && pullEventListener != null) {
                ((ArticleRecentFragment)f).setPullEventListener(pullEventListener);
            }
        }
        if (f != null) {
            f.setArguments(args);
        }
        return f;
    }


    /**
     * 创建带搜索功能的新闻列表fragment
     *
     * @return 新闻列表Fragment
     */
    public static Fragment createDefaultNewsFragment(ChannelItem... channelItems) {
        // Uses search enabled and no pull listener; with no channel items it falls back to
        // appConfig.allCategory.
        return createNewsFragmentWithSearch(true, channelItems);

    }

    /**
     * 创建新闻列表fragment
     *
     * @param searchEnable 搜索是否可用
     * @return 新闻列表Fragment
     */
    public static Fragment createNewsFragmentWithSearch(boolean searchEnable, ChannelItem... channelItems) {
        return createNewsFragment(null, searchEnable, channelItems);
    }

    /**
     * 创建带搜索功能的新闻列表fragment
     *
     * @param pullEventListener 监听下拉刷新的listener
     * @return 新闻列表Fragment
     */
    public static Fragment createNewsFragmentWithListener(PullToRefreshBase.OnPullEventListener<ListView> pullEventListener, ChannelItem... channelItems) {
        return createNewsFragment(pullEventListener, true, channelItems);
    }

    /**
     * 查询拉取文章列表
     */
    public static void queryArticleList(Context context, final ArticleListQueryCallBack callBack, int length) {
        // length is passed to the loader as the number of articles to fetch, and the result
        // arrives through callBack.
        ArticleListLoader.getInstance(context).loadArticles(callBack, length);
    }

    /**
     * 打开文章详情页面
     */
    public static void openDetailPage(Context context, Article article) {
        // A null context or article is ignored without any callback or error.
        if (context == null || article == null) {
            return;
        }
        try {
            String url = null;
            if (!TextUtils.isEmpty(article.mOpenUrl)) {
                url = article.mOpenUrl;
            } else {
                url = String
                        .format("sslocal://detail?item_id=%s&groupid=%s&gd_label=click_minus_screen&aggr_type=%s",
                                String.valueOf(article.mItemId), String.valueOf(article.mGroupId), String.valueOf(article.mAggrType));
            }
            // Any Throwable from building or launching the URL is swallowed, so a failed open is
            // silent.
            AppUtil.canStartActivity(context, url);
        } catch (Throwable e) {

        }
    }

    @Override
    public int getBuildCode() {
        return buildCode;
    }

    @Override
    public String getSdkTag() {
        return tag;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public int getVersionNumber() {
        return versionCode;
    }

    @Override
    public void appendParams(List<BasicNameValuePair> params, boolean hasDid) {
        super.appendParams(params, hasDid);
    }

    /**
     * Gives the base class an AppData tied to this core as its app-data delegate.
     */
    @Override
    protected SdkAppData createAppDelegate() {
        return new AppData(this);
    }
}

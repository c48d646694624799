package com.ss.android.sdk.minusscreen;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ListView;

import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ss.android.sdk.minusscreen.control.feed.ArticleListQueryCallBack;
import com.ss.android.sdk.minusscreen.model.Article;

/**
 * 快讯SDK对外提供的API
 */
public class SsNewsApi {

    /**
     * 初始化MinusScreenSdk
     *
     * @param context 必填，上下文
     * @param appId   必填，APP ID
     */
    public static void init(Context context, String appId) {
        // Without a context and a non-empty app id nothing is initialized, so the fragment getters
        // later return null because no category config has been loaded.
        if (context == null || TextUtils.isEmpty(appId)) {
            return;
        }
        // This overload always leaves the feed flow disabled.
        MinusScreenCore.init(context, appId, false);
    }

    /**
     * 初始化MinusScreenSdk
     *
     * @param context     必填，上下文
     * @param appId       必填，APP ID
     * @param feedEnabled 是否支持Feed流
     */
    public static void init(Context context, String appId, boolean feedEnabled) {
        if (context == null || TextUtils.isEmpty(appId)) {
            return;
        }
        MinusScreenCore.init(context, appId, feedEnabled);
    }

    /**
     * 返回新闻列表Fragment
     *
     * @return 新闻列表Fragment
     */
    public static Fragment getNewsFragment() {
        // Search is enabled and no pull listener is attached.
        return MinusScreenCore.createDefaultNewsFragment();
    }

    /**
     * 返回新闻列表Fragment
     *
     * @param pullEventListener 监听下拉刷新的listener
     * @return 新闻列表Fragment
     */
    public static Fragment getNewsFragment(PullToRefreshBase.OnPullEventListener<ListView> pullEventListener) {
        return MinusScreenCore.createNewsFragmentWithListener(pullEventListener);
    }

    /**
     * 返回新闻列表Fragment
     *
     * @param pullEventListener 监听下拉刷新的listener
     * @param enableSearch      是否有搜索功能
     * @return 新闻列表Fragment
     */
    public static Fragment getNewsFragment(PullToRefreshBase.OnPullEventListener<ListView> pullEventListener, boolean enableSearch) {
        return MinusScreenCore.createNewsFragment(pullEventListener, enableSearch);
    }

    /**
     * 获取文章数据
     *
     * @param context  上下文
     * @param callBack 拉取数据的回调
     * @param count    需要拉取的文章数量
     */
    public static void queryArticleList(Context context, ArticleListQueryCallBack callBack, int count) {
        // Only the context is checked here; a null callback and any count are passed on as given.
        if (context == null) {
            return;
        }
        MinusScreenCore.queryArticleList(context, callBack, count);
    }

    /**
     * 跳转文章详情页
     *
     * @param context 上下文
     * @param article 文章数据
     */
    public static void openDetailPage(Context context, Article article) {
        if (context == null) {
            return;
        }
        // A null article is rejected inside MinusScreenCore.openDetailPage.
        MinusScreenCore.openDetailPage(context, article);
    }
}

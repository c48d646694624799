/*
 * Opens DetailActivity in the ways the SDK offers: a tap on a feed row, a tap on a chosen article,
 * the id-only launch and the sslocal route. Each way ends in assertContentShown, which builds the
 * activity from the recorded intent and compares the HTML given to the web view with the article's
 * body and title in stubs/news-data.json. DetailCommentsTest and DetailDislikeTest call the static
 * helpers here, and every helper calls SdkTests.init before it builds a host.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.example.HostActivity;
import com.ss.android.sdk.minusscreen.SsNewsApi;
import com.ss.android.sdk.minusscreen.app.AdsAppActivity;
import com.ss.android.sdk.minusscreen.control.feed.ArticleListQueryCallBack;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleRecentFragment;
import com.ss.android.sdk.testing.SdkTests;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /** Opens the first feed article of the example host through the feed's own item click, as a user would. */
    static Intent openFromFeed() throws Exception {
        SdkTests.init();
        FragmentActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // HostActivity.CONTAINER_ID holds the news fragment.
        final ArticleRecentFragment feed = (ArticleRecentFragment) host.getSupportFragmentManager().findFragmentById(0x00ee0001);
        // The wait ends once the feed has data, so the list has rows to click.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !feed.getData().isEmpty();
            }
        });
        ListView list = find(feed.getView(), ListView.class);
        Intent intent = null;
        // The loop starts after the header views and stops at the first row whose click starts an
        // activity; if no row does, intent stays null and the next line fails.
        for (int i = list.getHeaderViewsCount(); intent == null && i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            intent = shadowOf(host).getNextStartedActivity();
        }
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens article gid from the example host's feed by a tap on its row, and waits for its content. */
    static DetailActivity openFromHost(long gid) throws Exception {
        SdkTests.init();
        final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // HostActivity.CONTAINER_ID holds the news fragment.
        final ArticleRecentFragment feed = (ArticleRecentFragment) host.getSupportFragmentManager().findFragmentById(0x00ee0001);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !feed.getData().isEmpty() && !feed.isLoading();
            }
        });
        int index = 0;
        // The loop finds the first feed entry whose article has the given group id and skips
        // entries without an article; if none matches, get runs past the end of the list and
        // throws.
        while (feed.getData().get(index).article == null || feed.getData().get(index).article.mGroupId != gid) {
            index++;
        }
        ListView list = feed.getListView();
        // The adapter position counts the header views, so it is the data index plus
        // getHeaderViewsCount().
        int pos = list.getHeaderViewsCount() + index;
        // The list scrolls by a third of its height at a time, with a short settle after each
        // step, until the row is laid out.
        while (pos > list.getLastVisiblePosition()) { // scrolls the row into view
            list.scrollListBy(list.getHeight() / 3);
            SdkTests.settle(20);
        }
        // A child index is the adapter position minus the first visible position; for example,
        // position 5 with first visible 2 is child 3.
        list.getChildAt(pos - list.getFirstVisiblePosition()).performClick();
        DetailActivity detail = assertContentShown(shadowOf(host).getNextStartedActivity());
        assertEquals(gid, detail.getArticle().mGroupId);
        return detail;
    }

    /**
     * The search is depth first and returns the view itself when it matches, otherwise the first
     * match in child order, or null.
     */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Opens article gid as DetailActivity.launch does (id-only start) and waits for its content. */
    static DetailActivity launch(long gid) throws Exception {
        SdkTests.init();
        // A plain Activity is used as host, so the start relies only on the extras that
        // DetailActivity.launch puts in the intent.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        DetailActivity.launch(host, gid, gid, 1);
        return assertContentShown(shadowOf(host).getNextStartedActivity());
    }

    /** The article as the stand-in server's data file holds it. */
    static JSONObject dataArticle(long id) throws Exception {
        // The file path is relative to the working directory of the test run, and null is returned
        // when no article has the id.
        JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                .getJSONArray("articles");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void feedClickShowsTheServersArticleContent() throws Exception {
        Intent intent = openFromFeed();
        // The default 0 tells a missing extra apart from the list type 1 that the feed sets.
        assertEquals(1, intent.getIntExtra("list_type", 0));
        assertContentShown(intent);
    }

    /** Once the article's content is bound, the page shows it with no loading cover over it. */
    @Test
    public void boundContentLeavesNoLoadingCover() throws Exception {
        DetailActivity detail = assertContentShown(openFromFeed());
        assertEquals(View.VISIBLE, detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "webview_layout")).getVisibility());
        assertEquals(View.GONE, detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "alt_view")).getVisibility());
    }

    /** A web-type article tapped in the feed shows its web page, not a blank screen. */
    @Test
    public void webArticleFromFeedShowsItsPage() throws Exception {
        String base = SdkTests.init().baseUrl();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // HostActivity.CONTAINER_ID holds the news fragment.
        final ArticleRecentFragment feed = (ArticleRecentFragment) host.getSupportFragmentManager().findFragmentById(0x00ee0001);
        // The test also waits for loading to end, so the data cannot change while it searches for
        // an index and edits the article.
        SdkTests.waitFor(() -> !feed.getData().isEmpty() && !feed.isLoading());
        int index = 0;
        while (feed.getData().get(index).article == null) {
            index++;
        }
        Article article = feed.getData().get(index).article;
        // The article object in the feed's data is changed before the tap, so the tap opens it as
        // a web article pointing at a page on the test server.
        article.mArticleType = Article.TYPE_WEB;
        final String url = base + "/a/" + article.mGroupId + "/";
        article.mArticleUrl = url;
        ListView list = feed.getListView();
        // The child index is computed as in openFromHost, but the list is not scrolled, so the
        // chosen row must already be laid out.
        SdkTests.tap(host, list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition()));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        final ShadowWebView web = shadowOf(find(detail.getWindow().getDecorView(), WebView.class));
        // A web article is shown with loadUrl, so the wait checks the last loaded URL rather than
        // loaded data.
        SdkTests.waitFor(() -> url.equals(web.getLastLoadedUrl()));
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "webview_layout")).getVisibility());
    }

    static DetailActivity assertContentShown(Intent intent) throws Exception {
        final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertFalse(detail.isFinishing());
        final ShadowWebView web = shadowOf(find(detail.getWindow().getDecorView(), WebView.class));
        // Content is bound with loadDataWithBaseURL, so the wait ends on the first such call, even
        // if the content is still incomplete.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return web.getLastLoadDataWithBaseURL() != null;
            }
        });
        String html = web.getLastLoadDataWithBaseURL().data;
        JSONArray body = dataArticle(detail.getArticle().mGroupId).getJSONArray("body");
        for (int i = 0; i < body.length(); i++) {
            // Each body entry must appear in the HTML as its own paragraph, in any order.
            assertTrue(html, html.contains("<p>" + body.getString(i) + "</p>"));
        }
        assertTrue(html, html.contains("<h1>" + detail.getArticle().mTitle + "</h1>"));
        return detail;
    }

    @Test
    public void hostOpenDetailPageGoesThroughTheSslocalRoute() throws Exception {
        SdkTests.init();
        final List<Article> got = new ArrayList<Article>();
        // The callback adds the articles whether ok is true or false, so the wait ends on any
        // non-empty reply.
        SsNewsApi.queryArticleList(RuntimeEnvironment.getApplication(), new ArticleListQueryCallBack() {
            public void onArticleListReceived(boolean ok, List<Article> articles) {
                got.addAll(articles);
            }
        }, 3);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !got.isEmpty();
            }
        });
        // The third article is used, so the reply must hold at least three.
        Article article = got.get(2);
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        SsNewsApi.openDetailPage(host, article);
        Intent route = shadowOf(host).getNextStartedActivity();
        assertEquals("sslocal", route.getData().getScheme());
        // AdsAppActivity is built with the sslocal intent, and the activity it starts in turn must
        // be DetailActivity for the same group id.
        AdsAppActivity ads = Robolectric.buildActivity(AdsAppActivity.class, route).setup().get();
        Intent intent = shadowOf(ads).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(article.mGroupId, assertContentShown(intent).getArticle().mGroupId);
    }
}

/*
 * Checks how a tap on the first feed row is routed by the article's kind. The same row is clicked
 * three times, and between clicks the test changes the first data cell's Article in place. Each
 * click's started intent is read from the host's shadow. The first opens the detail activity with
 * its extras. The second opens the browser for a web article with the wap flag and URL. The third
 * opens the SDK's router activity once mOpenUrl is set and the type is cleared.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ss.android.example.HostActivity;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.minusscreen.app.AdsAppActivity;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a feed row opens the detail page, the in-app browser for a web article, or open_url. */
@RunWith(RobolectricTestRunner.class)
public class FeedOpenItemTest {

    @Test
    public void aTapOpensDetailBrowserOrOpenUrlByTheArticlesKind() throws Exception {
        NewsServer server = SdkTests.init();
        HostActivity host = FeedTests.launch().get();
        ArticleRecentFragment feed = FeedTests.fragment(host);
        ListView list = feed.getListView();
        // The first child after the headers is data cell 0, the same article changed below, so
        // later clicks on this row see those changes.
        View row = list.getChildAt(list.getHeaderViewsCount());

        row.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("list_type", 0));
        assertEquals("__all__", detail.getStringExtra("category"));
        // The default of true makes a missing view_comments extra fail this check, not just a true
        // one.
        assertFalse(detail.getBooleanExtra("view_comments", true));

        // A web article (article_type 1, article_url, the wap flag) opens in the in-app browser.
        Article article = feed.getData().get(0).article;
        // The Article is changed in place with no adapter refresh, so the click handler has to
        // read the article's current fields at tap time.
        article.mArticleType = Article.TYPE_WEB;
        article.mGroupFlags |= Article.GROUP_FLAG_MASK_WAP;
        article.mArticleUrl = server.baseUrl() + "/a/" + article.mGroupId + "/";
        row.performClick();
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(article.mArticleUrl, browser.getDataString());

        // An open_url goes through the SDK's router with that URL.
        article.mArticleType = 0;
        // Clearing the web type first keeps the browser case from matching again; the open_url is
        // an sslocal link carrying the group id and item id.
        article.mOpenUrl = "sslocal://detail?groupid=" + article.mGroupId + "&item_id=" + article.mItemId;
        row.performClick();
        // getNextStartedActivity removes each intent it returns, so each read sees only the intent
        // from the click just before it.
        Intent routed = shadowOf(host).getNextStartedActivity();
        assertEquals(AdsAppActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("detail", routed.getData().getHost());
        assertEquals(String.valueOf(article.mGroupId), routed.getData().getQueryParameter("groupid"));
    }
}

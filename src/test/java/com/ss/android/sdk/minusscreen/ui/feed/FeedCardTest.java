/*
 * Checks a card cell in the tech feed: the sub-article titles it lays out, the counts fetched for
 * its forum and stored in the article database, and where a tap on a sub-article goes. The same
 * second sub-article view is clicked three times while the test edits that article's fields in
 * place. Each click therefore takes a different route: the detail activity, the open_url router,
 * then the browser. Between clicks, the feed is relaunched with no network to read the cached card
 * and the read mark that the detail route stored.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.minusscreen.app.AdsAppActivity;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.feed.card.BaseItemViewHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card2.CardViewHolder;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.ss.android.sdk.minusscreen.model.forum.Forum;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A card cell shows its sub-articles, and a tap on one opens detail, open_url or the browser. */
@RunWith(RobolectricTestRunner.class)
public class FeedCardTest {

    @Test
    public void aCardShowsItsSubArticlesAndATapOpensOne() throws Exception {
        NewsServer server = SdkTests.init();
        ArticleRecentFragment feed = TechFeed.launch();
        CellRef card = TechFeed.cell(feed, 17);
        CardViewHolder holder = (CardViewHolder) TechFeed.row(feed, card).getTag();
        assertEquals("科技周报", holder.subTitle.getText().toString());
        List<String> shown = new ArrayList<String>();
        // Each child of the card's container carries its own item holder as its tag, and the title
        // is read from whichever title view shows.
        for (int i = 0; i < holder.container.getChildCount(); i++) {
            BaseItemViewHolder sub = (BaseItemViewHolder) holder.container.getChildAt(i).getTag();
            TextView title = sub.rightTitleView != null && sub.rightTitleView.isShown() ? sub.rightTitleView : sub.titleView;
            shown.add(title.getText().toString());
        }
        assertEquals(Arrays.asList("新款折叠屏手机上市 首销当天售罄", "电动汽车上半年销量同比增长三成",
                "5G网络覆盖所有县城 下一步向乡村延伸"), shown);

        // The card's forum gets its counts from the forum-info endpoint, and they are stored.
        final Forum forum = card.forums.get(0);
        // The counts arrive asynchronously, so the test waits for a positive talk count before it
        // compares them.
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return forum.talkCount > 0;
            }
        });
        // The expected values come from the server's forum info for forum 7002 rather than from
        // constants, so the test follows the data file.
        JSONObject info = new JSONObject(new String(get(server.baseUrl() + "/forum/info/v2/?forum_id=7002"), "UTF-8"))
                .getJSONObject("data");
        assertEquals(info.getInt("talk_count"), forum.talkCount);
        assertEquals(info.getInt("participant_count"), forum.participantCount);
        // The pause gives the background write time to reach the database before it is opened read
        // only.
        SdkTests.settle(300);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("article.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = db.rawQuery("SELECT name, extra FROM forum_item WHERE id = ?", new String[]{"7002"});
        assertTrue(row.moveToFirst());
        assertEquals(info.getString("name"), row.getString(0));
        // The extra column holds JSON, and its talk_count must equal the server's.
        assertEquals(info.getInt("talk_count"), new JSONObject(row.getString(1)).getInt("talk_count"));
        row.close();
        db.close();

        View second = holder.container.getChildAt(1);
        second.performClick();
        Intent detail = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries list_type 1 and the card's category.
        assertEquals(1, detail.getIntExtra("list_type", 0));
        assertEquals("news_tech", detail.getStringExtra("category"));

        // The detail route marks the sub-article read in the stored card: offline, the cached card has it read.
        SdkTests.settle(300);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so that it can be restored right after the offline
        // launch; the later clicks run online again.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        CellRef cached = TechFeed.cell(TechFeed.launch(), 17);
        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals(3, cached.subCells.size());
        // Only the clicked second sub-article has a read timestamp; the first, never tapped, stays
        // at 0.
        assertTrue(cached.subCells.get(1).readTimestamp > 0 && cached.subCells.get(0).readTimestamp == 0);

        // A sub-article with open_url goes through the router; a web one opens in the browser.
        Article article = card.subCells.get(1).article;
        // Setting open_url on the shared article object changes what the next click on the same
        // view does, without rebinding the row.
        article.mOpenUrl = "sslocal://detail?groupid=" + article.mGroupId + "&item_id=" + article.mItemId;
        second.performClick();
        Intent routed = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(AdsAppActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals(String.valueOf(article.mGroupId), routed.getData().getQueryParameter("groupid"));
        // With web type, the wap flag and an article URL set, the click goes to the browser even
        // though open_url is still set from the step above.
        article.mArticleType = Article.TYPE_WEB;
        article.mGroupFlags |= Article.GROUP_FLAG_MASK_WAP;
        article.mArticleUrl = server.baseUrl() + "/a/" + article.mGroupId + "/";
        second.performClick();
        Intent browser = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(article.mArticleUrl, browser.getDataString());
    }

    /**
     * Returns the whole response body as bytes; try-with-resources closes the stream even when the
     * read fails.
     */
    static byte[] get(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}

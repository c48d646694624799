/*
 * Exercises the public SsNewsApi entry points after shared SDK setup: the fragment factory and the
 * article list query. The first test reads the fragment's argument bundle to check its category
 * and flags. The second sends a query to the stub server and polls until the callback has
 * delivered articles. It then checks each title against the stub data file.
 */
package com.ss.android.sdk.minusscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ss.android.sdk.minusscreen.control.feed.ArticleListQueryCallBack;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleRecentFragment;
import com.ss.android.sdk.testing.SdkTests;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsNewsApiTest {
    /**
     * Shared setup wrapper; SdkTests.init runs before any SsNewsApi call in these tests.
     */
    static void init() {
        SdkTests.init();
    }

    @Test
    public void initGivesTheAllCategoryFeedFragment() {
        init();
        assertNotNull(MinusScreenCore.getInstance());
        // With a null first argument and false, the factory yields the all-category feed fragment
        // with search disabled. The no-argument overload enables search.
        Fragment fragment = SsNewsApi.getNewsFragment(null, false);
        assertTrue(fragment instanceof ArticleRecentFragment);
        Bundle args = fragment.getArguments();
        assertEquals("__all__", args.getString("category"));
        assertTrue(args.getBoolean("use_info_structure"));
        assertFalse(args.getBoolean("search_enable"));
        assertTrue(SsNewsApi.getNewsFragment().getArguments().getBoolean("search_enable"));
    }

    @Test
    public void queryArticleListDeliversTheServersArticles() throws Exception {
        init();
        final List<Article> received = new ArrayList<Article>();
        // One-element array so the anonymous callback can write the success flag back to the test
        // method.
        final boolean[] success = new boolean[1];
        Context context = RuntimeEnvironment.getApplication();
        SsNewsApi.queryArticleList(context, new ArticleListQueryCallBack() {
            @Override
            public void onArticleListReceived(boolean isSuccess, List<Article> articles) {
                success[0] = isSuccess;
                received.addAll(articles);
            }
        }, 5);
        // The callback arrives asynchronously, so the test polls until the list is non-empty
        // instead of asserting right after the query.
        SdkTests.waitFor(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        assertTrue(success[0]);
        // The 5 passed to queryArticleList is the number of articles expected back.
        assertEquals(5, received.size());
        String data = new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/news-data.json")), "UTF-8");
        for (Article article : received) {
            // A title counts only if it appears wrapped in quotes in the stub JSON, so it must
            // match a whole string value there and not a fragment of a longer one.
            assertTrue(article.mTitle, article.mTitle != null && data.contains("\"" + article.mTitle + "\""));
        }
    }
}

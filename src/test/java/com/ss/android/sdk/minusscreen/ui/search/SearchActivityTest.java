/*
 * Tests the search screen: hot words from the server, history written to the database, native
 * result lists, the cancel button and the web results page in day mode. The first test sets
 * AppData's private searchWapMode to 0 by reflection to get native results. It restores the old
 * value in finally, so other tests keep the mode they expect. texts and find walk view trees
 * recursively, collecting visible TextView texts in order or finding the first TextView with a
 * given text. The tests use them to compare the screen with server and file data.
 */
package com.ss.android.sdk.minusscreen.ui.search;

import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.testing.SdkTests;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hotWordsHistoryAndNativeResultsFromTheServer() throws Exception {
        SdkTests.init();
        // The field is private, so reflection is used to read and set it.
        Field wapMode = AppData.class.getDeclaredField("searchWapMode");
        wapMode.setAccessible(true);
        int oldMode = wapMode.getInt(AppData.getInstance());
        wapMode.setInt(AppData.getInstance(), 0); // the server's setting for native results
        try {
            final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
            final ViewGroup hotwords = (ViewGroup) activity.findViewById(id("hotword_layout"));
            final List<String> serverWords = new ArrayList<String>();
            // The hot words are fetched from the same URL the activity uses. The "\A" delimiter
            // reads the whole stream as one string, and the server's order is kept.
            InputStream in = new URL(ApiUrls.articleHotWords).openStream();
            JSONArray data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                serverWords.add(data.getString(i));
            }
            SdkTests.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // texts returns texts in child order, so this equality also checks that the
                    // words appear in the server's order.
                    return texts(hotwords).equals(serverWords);
                }
            });
            assertEquals(serverWords, texts(hotwords));
            assertEquals(View.VISIBLE, hotwords.getVisibility());
            // Between two hot words on a line the page shows: each word stands apart to read and tap.
            Bitmap shot = SdkTests.screenshot("search-hotwords", activity.getWindow().getDecorView());
            int[] at = new int[2];
            hotwords.getLocationInWindow(at);
            // The pixel just inside the layout's top-left corner is taken as the page background
            // colour.
            int page = shot.getPixel(at[0] + 1, at[1] + 1), pairs = 0;
            for (int i = 1; i < hotwords.getChildCount(); i++) {
                View word = hotwords.getChildAt(i);
                // Two words with the same top sit on one line. The pixel at a word's left edge,
                // halfway down, must be background, so there is a gap after the previous word. For
                // a word at left 120, top 40 and height 30, the sample is (at[0]+120, at[1]+55).
                if (word.getTop() == hotwords.getChildAt(i - 1).getTop()) {
                    assertEquals(page, shot.getPixel(at[0] + word.getLeft(), at[1] + word.getTop() + word.getHeight() / 2));
                    pairs++;
                }
            }
            // At least one pair of words must share a line, or the spacing check would prove
            // nothing.
            assertTrue(pairs > 0);

            final String keyword = "马拉松";
            ((TextView) activity.findViewById(id("search_input"))).setText(keyword);
            activity.findViewById(id("btn_search")).performClick();
            final DbHelper db = DbHelper.getInstance(activity);
            SdkTests.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The keyword must be among the first five saved search words. The wait covers
                    // the delay before the write appears.
                    return db.getSearchWords(0, 5).contains(keyword); // written on the db's worker
                }
            });
            assertTrue(db.getSearchWords(0, 5).contains(keyword));
            final ViewGroup list = (ViewGroup) activity.findViewById(id("listview"));
            final List<String> expected = new ArrayList<String>();
            // The expected results are the titles in the local article data that contain the
            // keyword. containsAll lets the list show other entries too.
            JSONArray articles = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                    .getJSONArray("articles");
            for (int i = 0; i < articles.length(); i++) {
                if (articles.getJSONObject(i).optString("title").contains(keyword)) {
                    expected.add(articles.getJSONObject(i).optString("title"));
                }
            }
            // An empty expected list would make the wait and the check pass without testing
            // anything.
            assertTrue(!expected.isEmpty());
            SdkTests.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return texts(list).containsAll(expected);
                }
            });
            assertTrue(texts(list).toString(), texts(list).containsAll(expected));

            // A tap on a result opens the detail page for the search list.
            View title = find(list, expected.get(0));
            // The title TextView may carry no click listener, so the loop climbs to the nearest
            // ancestor that has one.
            while (!title.hasOnClickListeners()) {
                title = (View) title.getParent();
            }
            title.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(keyword, next.getStringExtra("keyword"));
            // The detail is opened for search results: the keyword extra matches the search and
            // list_type is 3.
            assertEquals(3, next.getIntExtra("list_type", 0));

            // Input cleared, the hot words are back: a finger on one searches it, a finger on a result opens it.
            ((TextView) activity.findViewById(id("search_input"))).setText("");
            // SdkTests.tap is used here instead of performClick.
            SdkTests.tap(activity, find(hotwords, "暴雨"));
            SdkTests.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return texts(list).toString().contains("暴雨");
                }
            });
            String result = null;
            for (String text : texts(list)) {
                // The first visible text that contains the word is kept, and later matches do not
                // replace it.
                result = result == null && text.contains("暴雨") ? text : result;
            }
            assertTrue("the tapped hot word found nothing", result != null);
            SdkTests.tap(activity, find(list, result));
            next = shadowOf(activity).getNextStartedActivity();
            assertTrue("a tap on the result opens nothing", next != null);
            assertEquals("暴雨", next.getStringExtra("keyword"));
        } finally {
            // The old mode is put back whether the test passed or failed.
            wapMode.setInt(AppData.getInstance(), oldMode);
        }
    }

    /** With nothing typed, the right button reads the cancel word, and a tap on it leaves the search page. */
    @Test
    public void cancelButtonWithEmptyInputLeavesThePage() throws Exception {
        SdkTests.init();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // With empty input, the right button shows the cancel string.
        TextView right = (TextView) activity.findViewById(id("right_btn_search"));
        assertEquals(activity.getString(ResourceUtils.getInstance().getIdentifier("string", "search_cancel")),
                right.getText().toString());
        SdkTests.tap(activity, right);
        // isFinishing reports whether finish was called, which shows the tap left the page.
        assertTrue("a tap on the cancel button left the search page open", activity.isFinishing());
    }

    /** A web search (the default mode) opens the results page in the app's theme: day mode asks for the day page. */
    @Test
    public void webSearchAsksForThePageInTheAppsTheme() throws Exception {
        SdkTests.init();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) activity.findViewById(id("search_input"))).setText("马拉松");
        activity.findViewById(id("btn_search")).performClick();
        SdkTests.settle(500);
        String url = shadowOf((WebView) activity.findViewById(id("ss_webview"))).getLastLoadedUrl();
        // In day mode the web search URL goes to the wap search path and ends with tt_daymode=1.
        assertTrue(url, url.contains("/wap/search/") && url.endsWith("tt_daymode=1"));
    }

    /**
     * A visible TextView gives its text. Any other ViewGroup is searched depth-first in child
     * order, even if it is hidden itself, so visible children of a hidden group are still
     * collected.
     */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given one, visible
     * or not, or null when none matches.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

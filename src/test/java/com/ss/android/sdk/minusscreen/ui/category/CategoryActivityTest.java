/*
 * Follows an sslocal feed link through AdsAppActivity into CategoryActivity for the finance
 * channel. It then checks the page's list and its subscribe bar, and that subscribing adds the
 * channel to the selected categories. serverChannels first waits for the channel sync so the
 * selection starts as the stub server's defaults. The selection is saved before the change and
 * restored in finally, so later tests in the same JVM see the same tabs. Expected titles come from
 * the stub data file.
 */
package com.ss.android.sdk.minusscreen.ui.category;

import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.id;
import static com.ss.android.sdk.minusscreen.ui.search.SearchActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.app.AdsAppActivity;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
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
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedLinkOpensTheChannelPageWithItsArticlesAndSubscribes() throws Exception {
        SdkTests.init();
        // Runs before the link is opened so that the selection saved below, and restored at the
        // end, is the synced one.
        serverChannels();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), AdsAppActivity.class)
                .setData(Uri.parse("sslocal://feed?category=news_finance&name=财经&type=4&show_subscribe=1"));
        // AdsAppActivity only routes: the activity it starts is captured from its shadow, not
        // launched.
        AdsAppActivity router = Robolectric.buildActivity(AdsAppActivity.class, link).setup().get();
        Intent next = shadowOf(router).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());

        final CategoryManager manager = CategoryManager.getInstance(router);
        // A copy of the selected keys taken before subscribing, so the finally block can put the
        // tabs back.
        List<String> selected = new ArrayList<String>(manager.selectedCategories.keySet());
        try {
            final CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, next).setup().get();
            final List<String> expected = new ArrayList<String>();
            final List<String> shown = new ArrayList<String>();
            JSONArray articles = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                    .getJSONArray("articles");
            // Every title in the stub file goes into shown, with untitled articles as "-". Only
            // articles whose cat array holds the quoted "news_finance" go into expected.
            for (int i = 0; i < articles.length(); i++) {
                shown.add(articles.getJSONObject(i).optString("title", "-"));
                if (articles.getJSONObject(i).getJSONArray("cat").toString().contains("\"news_finance\"")) {
                    expected.add(articles.getJSONObject(i).getString("title"));
                }
            }
            final View list = activity.findViewById(id("listview"));
            SdkTests.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // More than three text items in the list view means article rows have loaded.
                    return texts(list).size() > 3;
                }
            });
            // Every article title the list shows is one of the channel's (and there are some).
            shown.retainAll(texts(list));
            // retainAll leaves the stub titles the list actually shows. At least two must remain
            // and all must be finance titles, so an unfiltered feed fails.
            assertTrue(texts(list).toString(), shown.size() >= 2 && expected.containsAll(shown));

            // The subscribe bar adds the channel to the tabs, and says so (not the channel panel's words).
            View bar = activity.findViewById(id("subscribe_layout"));
            assertEquals(View.VISIBLE, bar.getVisibility());
            // Saves a screenshot under this name; the test's native graphics mode lets the window
            // render real pixels.
            SdkTests.screenshot("category-subscribe", activity.getWindow().getDecorView());
            SdkTests.assertTitleButtonsShow(activity.getWindow().getDecorView(), "back");
            List<String> barTexts = texts(bar);
            // Both strings are looked up by name through ResourceUtils, and neither may appear in
            // the bar.
            assertTrue(barTexts.toString(), !barTexts.contains(activity.getString(string("subscribe_more_category")))
                    && !barTexts.contains(activity.getString(string("complete"))));
            activity.findViewById(id("subscribe_btn")).performClick();
            // The click hides the bar at once and records the channel as selected.
            assertEquals(View.GONE, bar.getVisibility());
            assertTrue(manager.selectedCategories.containsKey("news_finance"));
        } finally {
            SdkTests.settle(1000); // lets the subscription's own sync finish first
            // Restores the saved selection; the following settle lets that change's own sync
            // finish before the next test runs.
            manager.setSelectedCategories(selected, true);
            SdkTests.settle(1000);
        }
    }

    /**
     * Resolves a string resource id by name through the SDK's ResourceUtils.
     */
    static int string(String name) {
        return ResourceUtils.getInstance().getIdentifier("string", name);
    }

    /** Waits for the first sync: the tabs are then the server's default channels, not the built-in ones. */
    static void serverChannels() throws Exception {
        final CategoryManager manager = CategoryManager.getInstance(RuntimeEnvironment.getApplication());
        final List<String> defaults = new ArrayList<String>();
        // "__all__" is always first in the expected list, followed by each channel whose
        // default_add is 1, in file order; the comparison below is ordered.
        defaults.add("__all__");
        JSONArray channels = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                .getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).optInt("default_add") == 1) {
                defaults.add(channels.getJSONObject(i).getString("category"));
            }
        }
        // The sync runs in the background, so this polls until the manager's keys equal that list
        // in the same order.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return defaults.equals(new ArrayList<String>(manager.selectedCategories.keySet()));
            }
        });
        assertEquals(defaults, new ArrayList<String>(manager.selectedCategories.keySet()));
    }
}

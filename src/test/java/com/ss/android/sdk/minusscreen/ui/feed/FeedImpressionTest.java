/*
 * Verifies that the impressions the feed records reach the database. The test clears the
 * ImpressionManager's flushScheduled flag and launches the host. It scrolls half a screen, lets
 * the looper run, and collects the group ids of the article rows now visible. It then pauses the
 * host and advances the main looper past the flush delay. Finally it reads the impression table of
 * article.db, checking that every shown id was stored with a positive duration.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.ss.android.example.HostActivity;
import com.ss.android.sdk.article.base.app.impression.ImpressionManager;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.testing.SdkTests;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The items the feed showed are stored as "__all__" impressions once the feed pauses. */
@RunWith(RobolectricTestRunner.class)
public class FeedImpressionTest {

    @Test
    public void pausingTheFeedStoresTheShownItemsAsImpressions() throws Exception {
        SdkTests.init();
        // Robolectric drops a flush an earlier test left queued; a fresh process has none pending.
        Field scheduled = ImpressionManager.class.getDeclaredField("flushScheduled");
        scheduled.setAccessible(true);
        // With the flag false, the pause below can schedule a new flush instead of treating one as
        // already queued.
        scheduled.set(ImpressionManager.getInstance(), false);
        ActivityController<HostActivity> host = FeedTests.launch();
        ArticleRecentFragment feed = FeedTests.fragment(host.get());
        ListView list = feed.getListView();
        list.scrollListBy(list.getHeight() / 2);
        SdkTests.settle(1500);
        Set<String> shown = new HashSet<String>();
        // Child i maps to data position firstVisible + i - headers; for example, first visible 3
        // and one header put child 2 at data index 4. Header views are skipped, and cells without
        // an article are not counted.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            CellRef cell = feed.getData().get(list.getFirstVisiblePosition() + i - list.getHeaderViewsCount());
            if (cell.article != null) shown.add(String.valueOf(cell.article.mGroupId));
        }
        host.pause();
        // The recorder's changes are flushed to the database 25 s after the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        SdkTests.settle(1000);

        // The database is opened read-only from the app's database path, so the test only reads
        // what the feed code wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("article.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT impression FROM impression WHERE key_name = ? AND list_type = 1"
                + " AND session_id > 0", new String[]{"__all__"});
        Set<String> stored = new HashSet<String>();
        // Each matching row holds a JSON array of impression objects with an id and an optional
        // duration, and the ids of all rows are merged into stored.
        while (c.moveToNext()) {
            JSONArray imps = new JSONArray(c.getString(0));
            for (int i = 0; i < imps.length(); i++) {
                String id = imps.getJSONObject(i).getString("id");
                // The shown items were in view for a while (1.5 s of the looper's clock).
                assertTrue(id, !shown.contains(id) || imps.getJSONObject(i).optLong("duration") > 0);
                stored.add(id);
            }
        }
        c.close();
        // Requiring more than one shown id keeps containsAll from passing on an empty set.
        assertTrue(shown.size() > 1);
        assertTrue("shown " + shown + " stored " + stored, stored.containsAll(shown));
    }
}

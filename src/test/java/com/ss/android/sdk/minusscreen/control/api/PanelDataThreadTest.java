/*
 * Checks that a template panel in the hot channel feed gets its template HTML and data from the
 * stub server, and that both are stored in the SDK's article database. The fragment is attached to
 * a bare FragmentActivity with the arguments a channel tab would use. The test polls the feed's
 * cells until a template cell has data and HTML, then compares its data with the server's answer
 * at the same data URL. Finally it reads the stored row from v30_category_list through the SDK's
 * own database connection.
 */
package com.ss.android.sdk.minusscreen.control.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleRecentFragment;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelDataThreadTest {
    /** A template panel in the hot channel fetches its template and data from the server and stores them. */
    @Test
    public void panelInFeedFetchesAndStoresItsData() throws Exception {
        NewsServer server = SdkTests.init();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ArticleRecentFragment feed = new ArticleRecentFragment();
        Bundle args = new Bundle();
        args.putString("category", "news_hot");
        args.putInt("categorytype", 4);
        args.putBoolean("use_info_structure", true);
        feed.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commit();
        // Runs the commit at once, so the fragment's view is created and loading has begun before
        // polling starts.
        host.getSupportFragmentManager().executePendingTransactions();
        final CellRef[] panel = new CellRef[1];
        SdkTests.waitFor(() -> {
            // Keeps the last template cell in the feed. The wait also requires its data and
            // non-empty HTML, which arrive after the cell itself.
            for (CellRef c : feed.getData()) if (c.isTemplateCell()) panel[0] = c;
            return panel[0] != null && panel[0].templateItem.data != null
                    && panel[0].templateItem.templateHtml != null && panel[0].templateItem.templateHtml.length() > 0;
        });
        assertNotNull(panel[0]);
        assertNotNull(panel[0].templateItem.data);
        // Fetches the same data URL again, so the expected title comes from the server's answer
        // rather than a constant.
        String answer = new String(readAll(panel[0].templateItem.dataUrl), "UTF-8");
        String firstTitle = new JSONObject(answer).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("title");
        assertTrue(panel[0].templateItem.templateHtml.length() > 0);

        // Gives the database write time to finish after the in-memory cell has been filled.
        SdkTests.settle(500);
        SQLiteDatabase db = sdkDatabase(host);
        // The row is keyed by the cell's cellKey in cell_id and its itemKey in the category
        // column.
        Cursor c = db.rawQuery("SELECT cell_data FROM v30_category_list WHERE cell_id = ? AND category = ?",
                new String[]{panel[0].cellKey, panel[0].itemKey});
        assertTrue(c.moveToFirst());
        JSONObject stored = new JSONObject(c.getString(0));
        c.close();
        // data_flag is stored as the text "true", so the check compares strings.
        assertEquals("true", stored.optString("data_flag"));
        assertTrue(stored.optString("data"), stored.optString("data").contains(firstTitle));
        assertTrue(stored.optString("template_html").length() > 0);
    }

    /**
     * The same full-body GET helper as in VideoPlayTest, kept local to this package.
     */
    static byte[] readAll(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The SDK's own article.db connection (the helper is a process singleton). */
    static SQLiteDatabase sdkDatabase(android.content.Context context) throws Exception {
        // The database field is declared on the article base DBHelper and read from the instance
        // DbHelper.getInstance returns. The test thus queries through the connection the SDK
        // writes with instead of opening a second one.
        java.lang.reflect.Field f = com.ss.android.sdk.article.base.app.db.DBHelper.class.getDeclaredField("database");
        f.setAccessible(true);
        return (SQLiteDatabase) f.get(com.ss.android.sdk.minusscreen.app.db.DbHelper.getInstance(context));
    }
}

/*
 * Checks that the dislike item in the detail page's more menu sets the server's user_dislike flag
 * for article 1013 and that a second pick clears it. The test launches the article by id, sets the
 * group flag that selects the display type with this menu, and refreshes the title bar.
 * dislikeFromMenu opens the popup, calls its item listener directly and waits on the server's item
 * state.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DetailDislikeTest {

    /**
     * The id is looked up by name through ResourceUtils, so the test uses the same resource ids
     * the SDK's layouts use.
     */
    static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    /** Picks menu_dislike from the detail more menu and waits for the server's flag to become flag. */
    static void dislikeFromMenu(DetailActivity detail, final NewsServer server, final int flag) throws Exception {
        detail.findViewById(id("top_more_title")).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id("menu_dislike"));
        assertTrue(item.isVisible());
        // The click listener is taken from the shadow and called directly, because the popup is
        // never shown on screen in the test.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The item state is always read for article 1013, so the helper works only for the
                // article that the test launches.
                return server.itemState(1013).optInt("user_dislike") == flag;
            }
        });
        assertEquals(flag, server.itemState(1013).optInt("user_dislike"));
    }

    @Test
    public void dislikeFromTheMoreMenuReachesTheServerAndCanBeUndone() throws Exception {
        NewsServer server = SdkTests.init();
        DetailActivity detail = DetailActivityTest.launch(1013);
        // The more menu with dislike belongs to display type 2, which the group flags choose.
        detail.getArticle().mGroupFlags |= Article.GROUP_FLAG_MASK_INVISIBLE;
        // The title bar is updated again so the changed group flags take effect before the menu is
        // opened.
        detail.updateTitleBar();

        dislikeFromMenu(detail, server, 1);
        assertTrue(detail.getArticle().mUserDislike);
        // After a dislike the notify view is shown, and the second pick below hides it again.
        assertEquals(View.VISIBLE, detail.findViewById(id("notify_view")).getVisibility());

        dislikeFromMenu(detail, server, 0);
        assertEquals(View.GONE, detail.findViewById(id("notify_view")).getVisibility());
    }
}

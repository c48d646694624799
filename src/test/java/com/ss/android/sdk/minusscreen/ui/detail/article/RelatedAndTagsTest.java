/*
 * Checks the article detail page's info layer: keyword tags, related articles and the three kinds
 * of ad header. open waits until the tag and related containers have children, and list looks
 * views up by resource name. header searches the comment ListView's header views through its
 * adapter, so a view is found even when scrolled away. shows walks up the parents to decide
 * whether a view is visible. The tests compare what is shown with the article data from
 * DetailActivityTest, and check the intent each tap starts or the download request the app ad
 * queues.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.minusscreen.ui.search.SearchActivity;
import com.ss.android.sdk.testing.SdkTests;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class RelatedAndTagsTest {

    /** Opens article gid and waits for its info layer (tags, related). */
    static DetailActivity open(long gid) throws Exception {
        final DetailActivity detail = DetailActivityTest.launch(gid);
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both containers must have children, since the tests read from each of them.
                return list(detail, "tag_container").getChildCount() > 0 && list(detail, "related_news").getChildCount() > 0;
            }
        });
        return detail;
    }

    static ViewGroup list(Activity a, String id) {
        // The id is resolved from its resource name. findViewById gives null when no view has it,
        // and the cast lets that null through.
        return (ViewGroup) a.findViewById(ResourceUtils.getInstance().getIdentifier("id", id));
    }

    /** The info headers' view: found whether or not the list is scrolled to it (comments arriving take it down to them). */
    static View header(DetailActivity detail, String id) {
        ListView list = (ListView) DetailCommentsTest.list(detail);
        View view = null;
        // With headers added, a ListView's adapter is a HeaderViewListAdapter, which returns the
        // header view itself for positions below getHeaderViewsCount. The loop stops at the first
        // header containing the id and returns null if none does.
        for (int i = 0; view == null && i < list.getHeaderViewsCount(); i++) {
            view = list.getAdapter().getView(i, null, list).findViewById(ResourceUtils.getInstance().getIdentifier("id", id));
        }
        return view;
    }

    /** The view and its parents up to the info header are visible: it shows once the reader scrolls the list to it. */
    static boolean shows(View v) {
        // The walk climbs through ViewGroup parents and stops before the ListView, so the list's
        // scroll position does not count. Any view on the way that is not VISIBLE gives false, for
        // example a GONE row above a VISIBLE text. A null view counts as shown.
        for (; v != null; v = v.getParent() instanceof ViewGroup && !(v.getParent() instanceof ListView) ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    @Test
    public void tagOpensSearchAndRelatedItemOpensItsDetail() throws Exception {
        DetailActivity detail = open(1006);
        ViewGroup tags = list(detail, "tag_container");
        // The article's keywords field is split on commas. One tag view is expected per keyword,
        // in the same order.
        List<String> keywords = Arrays.asList(DetailActivityTest.dataArticle(1006).getString("keywords").split(","));
        assertEquals(keywords.size(), tags.getChildCount());
        // The second tag is used, so the article must have at least two keywords.
        TextView tag = (TextView) tags.getChildAt(1);
        assertEquals(keywords.get(1), tag.getText().toString());
        tag.performClick();
        Intent search = shadowOf(detail).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // A tag search carries "tag" as its source, the keyword, the current group id and
        // aggr_type 1.
        assertEquals("tag", search.getStringExtra("from"));
        assertEquals(keywords.get(1), search.getStringExtra("keyword"));
        assertEquals(1006L, search.getLongExtra("group_id", 0));
        assertEquals(1, search.getIntExtra("aggr_type", 0));

        ViewGroup related = list(detail, "related_news");
        assertEquals(detail.getString(ResourceUtils.getInstance().getIdentifier("string", "detail_related_news")),
                ((TextView) detail.findViewById(ResourceUtils.getInstance().getIdentifier("id", "related_section_text"))).getText().toString());
        // The first related item's title is read before the click so it can be matched with the
        // opened article's data.
        String title = ((TextView) related.getChildAt(0).findViewById(
                ResourceUtils.getInstance().getIdentifier("id", "title"))).getText().toString();
        related.getChildAt(0).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        long gid = next.getLongExtra("group_id", 0);
        // The related item must be a different article from 1006.
        assertTrue(gid != 1006);
        assertEquals(DetailActivityTest.dataArticle(gid).getString("title"), title);
        assertEquals(gid, DetailActivityTest.assertContentShown(next).getArticle().mGroupId);
    }

    @Test
    public void detailAdsShowAndOpenTheirPageOrDownloadTheirApp() throws Exception {
        // The baseUrl from init prefixes every ad landing and download URL expected below.
        String base = SdkTests.init().baseUrl();
        final DetailActivity detail = DetailActivityTest.openFromHost(1024);
        final TextView text = (TextView) header(detail, "ad_textlink_title");
        // The text ad is waited for because it becomes visible only after the detail's ad data has
        // loaded.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(text);
            }
        });
        JSONObject ads = DetailActivityTest.dataArticle(1024).getJSONObject("ad");
        assertEquals(ads.getJSONObject("text").getString("title"), text.getText().toString());
        text.performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // The landing page is the base URL plus the ad's path.
        assertEquals(base + "/ad/land/9301/", page.getDataString());

        // The image ad (image_group) shows its image and label; a tap opens its page.
        View image = header(detail, "ad_image_layout");
        assertTrue(shows(image));
        assertEquals(ads.getJSONObject("image_group").getString("label"), ((TextView) image.findViewById(
                ResourceUtils.getInstance().getIdentifier("id", "ad_image_label"))).getText().toString());
        image.performClick();
        assertEquals(base + "/ad/land/9303/", shadowOf(detail).getNextStartedActivity().getDataString());

        View app = header(detail, "ad_app_layout");
        assertTrue(shows(app));
        assertEquals(ads.getJSONObject("app").getString("app_name"), ((TextView) app.findViewById(
                ResourceUtils.getInstance().getIdentifier("id", "appname"))).getText().toString());
        TextView count = (TextView) app.findViewById(ResourceUtils.getInstance().getIdentifier("id", "download_success_size"));
        // shows climbs from the count up to the app header, so a hidden row between them also
        // fails this check.
        assertTrue("the app's download count is hidden", shows(count));
        assertEquals(ads.getJSONObject("app").getString("download_count"), count.getText().toString());
        app.findViewById(ResourceUtils.getInstance().getIdentifier("id", "ad_action_btn")).performClick();
        // Robolectric's ShadowDownloadManager records enqueued requests. Exactly one request must
        // be queued, for the app's apk under the base URL.
        ShadowDownloadManager dm = shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        assertEquals(base + "/download/app/zhiyuan.apk", shadowOf(dm.getRequest(0)).getUri().toString());
    }
}

/*
 * Reads the merged manifest through Robolectric's PackageManager. It checks that every declared
 * activity names a real Activity subclass and that each activity the SDK starts or routes to is
 * declared. It also checks that ImageProvider is registered under the authority IntentUtils
 * computes, and that a browsable sslocal detail link resolves to exactly AdsAppActivity. Missing
 * classes are gathered into one list so a single run reports them all.
 */
package com.ss.android.sdk.minusscreen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ss.android.common.util.IntentUtils;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.activity.CommentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    /** Each declared activity is a real class, and sslocal://detail links reach AdsAppActivity. */
    @Test
    public void declaredActivitiesExistAndSslocalRoutesToAdsAppActivity() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ActivityInfo[] activities = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities;
        // At least 12 declared activities are required, so a manifest that failed to merge cannot
        // pass the loop trivially.
        assertTrue(activities.length >= 12);
        List<String> missing = new ArrayList<String>();
        for (ActivityInfo info : activities) {
            try {
                // A declared class that exists but is not an Activity fails at once; only classes
                // that cannot be loaded are collected.
                assertTrue(android.app.Activity.class.isAssignableFrom(Class.forName(info.name)));
            } catch (ClassNotFoundException e) {
                missing.add(info.name);
            }
        }
        assertTrue("not classes: " + missing, missing.isEmpty());
        // every activity the code starts or routes to is declared
        for (String name : new String[] {"app.AdsAppActivity", "ui.detail.article.DetailActivity",
                "ui.detail.essay.EssayDetailActivity", "ui.search.SearchActivity", "ui.category.CategorySearchActivity",
                "ui.category.CategoryActivity", "ui.browser.MiscBrowserActivity", "ui.video.MediaPlayerActivity",
                "ui.report.ReportActivity", "ui.main.WidgetActivity"}) {
            // getActivityInfo throws NameNotFoundException for an undeclared component, which
            // fails the test; the returned info itself is not used.
            pm.getActivityInfo(new ComponentName(pkg, "com.ss.android.sdk.minusscreen." + name), 0);
        }
        // These two activities live in a different SDK package but must still be declared in this
        // manifest.
        pm.getActivityInfo(new ComponentName(pkg, BrowserActivity.class.getName()), 0);
        pm.getActivityInfo(new ComponentName(pkg, CommentActivity.class.getName()), 0);
        // the detail page's image provider answers under the authority DetailActivity asks for
        String authority = IntentUtils.getProviderAuthority(RuntimeEnvironment.getApplication(), ImageProvider.class.getName());
        // resolveContentProvider returns the provider declared for that authority, whose name must
        // be ImageProvider's class.
        assertEquals(ImageProvider.class.getName(), pm.resolveContentProvider(authority, 0).name);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sslocal://detail?groupid=1"));
        // CATEGORY_BROWSABLE restricts the match to activities whose intent filters accept links
        // opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
        // Exactly one match is required, so the link never brings up a chooser.
        assertEquals(1, found.size());
        assertEquals(AdsAppActivity.class.getName(), found.get(0).activityInfo.name);
    }
}

/*
 * Three tests of image loading in the feed. The first finds the first shown right_pic view and
 * waits for a bitmap. It maps the view's tag back to the article whose middle image key matches,
 * downloads that image's first URL and compares widths. The second forces a mobile network and
 * image policy 2, opens the host's 科技 channel, and checks that the row for cell 1 hides its
 * picture but shows its title. The third writes a PNG to a temp file and decodes it through
 * ImageLoader.decodeBitmap under native graphics.
 */
package com.ss.android.sdk.minusscreen.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.feed.card.BaseItemViewHolder;
import com.ss.android.sdk.testing.SdkTests;

import com.ss.android.sdk.article.base.app.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A right-image row shows the picture the server serves for the article's middle_image. */
@RunWith(RobolectricTestRunner.class)
public class FeedImageTest {

    @Test
    public void theFirstRightImageRowShowsTheServersImage() throws Exception {
        SdkTests.init();
        ArticleRecentFragment feed = FeedTests.fragment(FeedTests.launch().get());
        ListView list = feed.getListView();
        int id = ResourceUtils.getInstance().getIdentifier("id", "right_pic");
        ImageView found = null;
        // The loop stops at the first child whose right_pic exists and is shown; rows without that
        // view return null from findViewById and are passed over.
        for (int i = 0; i < list.getChildCount() && found == null; i++) {
            ImageView pic = (ImageView) list.getChildAt(i).findViewById(id);
            found = pic != null && pic.isShown() ? pic : null;
        }
        final ImageView pic = found;
        assertNotNull(pic);
        // The image loads asynchronously and the view holds some other drawable until then, so
        // polling waits for a BitmapDrawable.
        SdkTests.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pic.getDrawable() instanceof BitmapDrawable;
            }
        });
        String url = null;
        // The view's tag holds the image key. The first cell whose middle image key equals it
        // gives the URL, and later matches are ignored because url is no longer null.
        for (CellRef cell : feed.getData()) {
            if (url == null && cell.article != null && cell.article.mMiddleImage != null
                    && cell.article.mMiddleImage.mKey.equals(pic.getTag())) {
                // mUrlList is a JSON array string; the url field of its first entry is the address
                // the picture is downloaded from below.
                url = new JSONArray(cell.article.mMiddleImage.mUrlList).getJSONObject(0).getString("url");
            }
        }
        Bitmap served;
        try (InputStream in = new URL(url).openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        // Sub-sampled by a power of two, but never narrower than the view.
        assertEquals(0, served.getWidth() % shown.getWidth());
        assertTrue(shown.getWidth() >= pic.getWidth());
    }

    /** With images set to Wi-Fi only, on mobile data the host's picture row shows its title and no picture. */
    @Test
    public void onMobileDataWithImagesOnWifiOnlyThePictureRowShowsNoPicture() throws Exception {
        SdkTests.init();
        // The shadow's active network is replaced by a connected mobile network, so the app sees
        // mobile data rather than Wi-Fi.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AppData.getInstance().setLoadImagePolicy(2); // the reader's "images on Wi-Fi only"
        // The finally block puts the policy back to 0 even when an assertion fails, because
        // AppData.getInstance() is shared and later code in the same process would otherwise read
        // policy 2.
        try {
            ArticleRecentFragment feed = FeedTests.hostChannel("科技");
            CellRef card = TechFeed.cell(feed, 1); // the data file's app row, served with an image
            BaseItemViewHolder row = (BaseItemViewHolder) TechFeed.row(feed, card).getTag();
            // The check passes either when the holder has no picture view or when that view is not
            // shown.
            assertTrue("the picture shows", row.rightPicView == null || !row.rightPicView.isShown());
            assertTrue(row.titleView.isShown());
            assertEquals("离线地图 出行不迷路", row.titleView.getText().toString());
        } finally {
            AppData.getInstance().setLoadImagePolicy(0);
        }
    }

    /** Real decoding (legacy graphics fakes it). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFeedLoaderDecodesADownloadedPngFile() throws Exception {
        File file = File.createTempFile("img", ".dat");
        // A 228 by 152 bitmap filled with one opaque colour is written as a PNG, so any decoded
        // pixel must equal that colour.
        Bitmap png = Bitmap.createBitmap(228, 152, Bitmap.Config.ARGB_8888);
        png.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With a 96 px target, 228 px halves to 114, which is still at least 96; halving again
        // would give 57, below 96, so the sample size stops at 2.
        Bitmap shown = new ImageLoader(RuntimeEnvironment.getApplication(), null, 16, 1, 1, null, 96, 62)
                .decodeBitmap(true, 96, 62, file.getPath());
        assertEquals(114, shown.getWidth()); // sampled by 2, never below the 96 px asked for
        assertEquals(0xff336699, shown.getPixel(0, 0));
    }
}

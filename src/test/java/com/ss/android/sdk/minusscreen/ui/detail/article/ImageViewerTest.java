package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.app.ImageViewerDialog;
import com.ss.android.sdk.testing.SdkTests;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @Test
    public void largeImageBridgeShowsTheArticlesImagesAndSavesOne() throws Exception {
        String base = SdkTests.init().baseUrl();
        DetailActivity detail = DetailActivityTest.launch(1011);
        WebView web = DetailActivityTest.find(detail.getWindow().getDecorView(), WebView.class);
        // The page's image link navigates to the bridge URL; the WebView hands it to its client.
        final String image = base + "/img/a1011_1.png?w=640&h=427";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "bytedance://large_image?index=1&url=" + Uri.encode(image));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageViewerDialog && dialog.isShowing());
        // Lets pending work run for 500 ms before the page counter is read.
        SdkTests.settle(500);
        TextView page = (TextView) dialog.findViewById(ResourceUtils.getInstance().getIdentifier("id", "page_number"));
        // The bridge's index=1 shows as page 2, so the index is zero-based; with 5 images the
        // counter reads 2/5.
        assertEquals("2/" + DetailActivityTest.dataArticle(1011).getInt("images"), page.getText().toString());

        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The save button is clicked again on every poll until a file appears, so a click made
        // before the image was ready is retried. The later check for exactly one file requires
        // that repeated clicks do not save twice.
        SdkTests.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                dialog.findViewById(ResourceUtils.getInstance().getIdentifier("id", "save_textview")).performClick();
                return pictures.list() != null && pictures.list().length > 0;
            }
        });
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        InputStream in = new URL(image).openStream();
        byte[] served = in.readAllBytes();
        in.close();
        // Byte equality with a fresh download of the same URL shows the saved file holds the
        // served image with no re-encoding.
        assertArrayEquals(served, Files.readAllBytes(saved[0].toPath()));
    }
}

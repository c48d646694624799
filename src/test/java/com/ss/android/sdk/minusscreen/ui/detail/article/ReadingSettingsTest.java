package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.app.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsTest {

    static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    @Test
    public void moreButtonDialogChangesFontSizeAndNightMode() throws Exception {
        DetailActivity detail = DetailActivityTest.launch(1012);
        AppData settings = AppData.getInstance();
        assertEquals(0, settings.getFontSize());
        assertFalse(settings.isNightMode());

        detail.findViewById(id("top_more_title")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DetailMoreTitleDialog && dialog.isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        dialog.findViewById(id("rb_font_size_big")).performClick();
        assertEquals(2, settings.getFontSize());
        WebView web = DetailActivityTest.find(detail.getWindow().getDecorView(), WebView.class);
        assertEquals("javascript: TouTiao.setFontSize('l')", shadowOf(web).getLastEvaluatedJavascript());

        ((CompoundButton) dialog.findViewById(id("night_mode_switch"))).setChecked(true);
        assertTrue(settings.isNightMode());
        ((CompoundButton) dialog.findViewById(id("night_mode_switch"))).setChecked(false);
        assertFalse(settings.isNightMode());
        settings.setFontSize(0);
    }

    /** Night mode switched on the page of an article with comments re-themes the comment section headers. */
    @Test
    public void nightModeRethemesTheCommentSections() throws Exception {
        android.content.Intent intent = DetailActivityTest.openFromFeed();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        DetailCommentsTest.waitForRecent(DetailCommentsTest.commentAdapter(detail), 1);
        detail.findViewById(id("top_more_title")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        try {
            dialog.findViewById(id("night_mode_switch")).performClick();
            assertTrue(AppData.getInstance().isNightMode());
            ListView list = (ListView) DetailCommentsTest.list(detail);
            // Scrolled down to the comments: the first one 200 px from the top, under its section header.
            list.setSelectionFromTop(list.getHeaderViewsCount() + 1, 200);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            TextView section = null;
            for (int i = 0; section == null && i < list.getChildCount(); i++) {
                section = (TextView) list.getChildAt(i).findViewById(id("section_text"));
            }
            assertEquals(detail.getResources().getColor(ResourceUtils.getInstance().getIdentifier("color",
                    "ss_comment_triple_section_text_night")), section.getCurrentTextColor());
        } finally {
            AppData.getInstance().setNightMode(false);
        }
    }
}

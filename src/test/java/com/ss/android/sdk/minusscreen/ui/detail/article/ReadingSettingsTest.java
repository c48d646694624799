package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.app.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}

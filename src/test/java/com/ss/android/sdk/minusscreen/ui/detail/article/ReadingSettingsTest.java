/*
 * Renders the detail page with native graphics and drives its more-button dialog,
 * DetailMoreTitleDialog. The tests check that each control changes AppData and the page:
 * brightness in the window attributes, font size through JavaScript evaluated in the WebView,
 * night mode in colours measured from screenshots. The main looper is idled before each screenshot
 * so layout and posted work have run. AppData is one shared instance, so each test restores font
 * size, brightness and night mode at its end, the second test in a finally block. This keeps later
 * tests at the defaults the first test asserts.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.SeekBar;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.ui.MySwitch;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.testing.SdkTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsTest {

    static int id(String name) {
        return ResourceUtils.getInstance().getIdentifier("id", name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moreButtonDialogChangesFontSizeBrightnessAndNightMode() throws Exception {
        DetailActivity detail = DetailActivityTest.launch(1012);
        AppData settings = AppData.getInstance();
        // The test assumes the defaults, font size 0 and day mode; a test that leaves these
        // changed makes this one fail.
        assertEquals(0, settings.getFontSize());
        assertFalse(settings.isNightMode());
        View page = detail.getWindow().getDecorView();
        SdkTests.screenshot("detail", page);
        SdkTests.assertTitleButtonsShow(page, "back", "top_more_title");

        detail.findViewById(id("top_more_title")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DetailMoreTitleDialog && dialog.isShowing());
        // Idles the main looper so the dialog is laid out; the seek bar's width and height below
        // come from that layout.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SdkTests.screenshot("reading-settings-day", page, dialog.getWindow().getDecorView());

        // Dragging the brightness bar to its right end gives the page full brightness.
        SeekBar bar = (SeekBar) dialog.findViewById(id("bright_adjust_seekbar"));
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Three move points from the middle to the right edge: for a bar 300 px wide they are 150,
        // 190 and 300, all at half the bar's height.
        float[] xs = {bar.getWidth() / 2f, bar.getWidth() / 2f + 40, bar.getWidth()};
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (float x : xs) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, xs[2], y, 0));
        // Dragging to the end must give a screenBrightness of 1.0, within 0.001.
        assertEquals(1f, detail.getWindow().getAttributes().screenBrightness, 0.001f);

        dialog.findViewById(id("rb_font_size_big")).performClick();
        // The big size button maps to font size 2 and tells the page size 'l' through the WebView.
        assertEquals(2, settings.getFontSize());
        WebView web = DetailActivityTest.find(detail.getWindow().getDecorView(), WebView.class);
        assertEquals("javascript: TouTiao.setFontSize('l')", shadowOf(web).getLastEvaluatedJavascript());

        // The switch is as tall as its track: a track without a size leaves nothing to see.
        MySwitch nightSwitch = (MySwitch) dialog.findViewById(id("night_mode_switch"));
        Drawable track = nightSwitch.getTrackDrawable();
        assertTrue(track.getIntrinsicHeight() > 0 && nightSwitch.getHeight() == track.getIntrinsicHeight());
        nightSwitch.performClick();
        assertTrue(settings.isNightMode());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SdkTests.screenshot("reading-settings-night", page, dialog.getWindow().getDecorView());
        dialog.findViewById(id("night_mode_switch")).performClick();
        assertFalse(settings.isNightMode());
        // Restores the shared AppData so later tests start from font size 0 and the initial
        // brightness; this runs only if every assertion above passed.
        settings.setFontSize(0);
        settings.setBrightness(-1);
    }

    /** Night mode switched on the page of an article with comments re-themes both comment section headers and the write box readably. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nightModeRethemesTheCommentSectionsAndTheWriteBox() throws Exception {
        android.content.Intent intent = DetailActivityTest.openFromFeed();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        CommentListAdapter adapter = DetailCommentsTest.commentAdapter(detail);
        // At least one recent comment must be listed so the comment sections exist when the page
        // is scrolled to them.
        DetailCommentsTest.waitForRecent(adapter, 1);
        detail.findViewById(id("top_more_title")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        try {
            dialog.findViewById(id("night_mode_switch")).performClick();
            assertTrue(AppData.getInstance().isNightMode());
            dialog.dismiss();
            // A swipe up at the end of the page brings the comments in; the hot section's header 100 px from the list's top.
            View page = detail.getWindow().getDecorView();
            long t = SystemClock.uptimeMillis();
            // Seven events 10 ms apart, all at x=160: down at y=400, moves at 340, 280, 220, 160
            // and 100, and up at 40, which makes a 360 px upward swipe.
            for (int i = 0; i <= 6; i++) {
                page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                        : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 160, 400 - 60 * i, 0));
            }
            // Advances the main looper by one second so work the swipe posted with a delay has run
            // before the list is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            ListView list = (ListView) DetailCommentsTest.list(detail);
            // Header views come before adapter rows in a ListView, so the hot header's list
            // position is its adapter position plus the header count.
            list.setSelectionFromTop(list.getHeaderViewsCount() + adapter.getHotHeaderPosition(), 100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.graphics.Bitmap shot = SdkTests.screenshot("detail-comments-night", page);
            int sections = 0;
            int[] xy = new int[2];
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView section = (TextView) list.getChildAt(i).findViewById(id("section_text"));
                if (section == null) continue;
                sections++;
                assertEquals(detail.getResources().getColor(ResourceUtils.getInstance().getIdentifier("color",
                        "ss_comment_triple_section_text_night")), section.getCurrentTextColor());
                // The row behind the words (left of its icon) is dark enough for the light night text.
                list.getChildAt(i).getLocationInWindow(xy);
                // Samples 2 px in from the row's left edge at its vertical middle; the test takes
                // window coordinates as the screenshot's pixel coordinates.
                int back = shot.getPixel(xy[0] + 2, xy[1] + list.getChildAt(i).getHeight() / 2);
                // The text must be brighter than the background by more than 0.4 in luminance,
                // where 0 is black and 1 is white.
                assertTrue(section.getText() + ": " + Integer.toHexString(back),
                        android.graphics.Color.luminance(section.getCurrentTextColor()) - android.graphics.Color.luminance(back) > 0.4f);
            }
            // Exactly two section rows must be on screen, so the scroll offset of 100 px must
            // leave both headers in view.
            assertEquals(2, sections);
            // The write box's hint on the box behind it (right of the short hint).
            TextView hint = (TextView) detail.findViewById(id("action_write_comment"));
            View box = detail.findViewById(id("write_comment_layout"));
            box.getLocationInWindow(xy);
            // Samples 4 px in from the box's right edge, where the short hint leaves only
            // background.
            int back = shot.getPixel(xy[0] + box.getWidth() - 4, xy[1] + box.getHeight() / 2);
            assertTrue(Integer.toHexString(back), android.graphics.Color.luminance(hint.getCurrentTextColor())
                    - android.graphics.Color.luminance(back) > 0.4f);
        } finally {
            // Runs even when an assertion fails, so later tests do not start in night mode.
            AppData.getInstance().setNightMode(false);
        }
    }
}

/*
 * Covers three video paths: the detail page's inline playNativeVideo bridge call, a video link
 * intercepted by the WebView client that opens MediaPlayerActivity, and pausing and resuming
 * MediaPlayerActivity while the player is still preparing. Robolectric's ShadowMediaPlayer
 * replaces real playback. A media-info provider records each data source a player is given and
 * sets the duration and preparation delay. Results are checked against the stub server's own
 * answers and its report log.
 */
package com.ss.android.sdk.minusscreen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.report.ReportActivityTest;
import com.ss.android.sdk.minusscreen.ui.video.MediaPlayerActivity;
import com.ss.android.sdk.minusscreen.ui.video.VideoPlayActivity;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
    /** Page JS playNativeVideo -> mobile-data dialog -> VideoController -> server video urls -> player. */
    @Test
    public void inlineVideoPlaysTheServersAddress() throws Exception {
        NewsServer server = SdkTests.init();
        final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
        // The provider is called for every data source a player opens, so recording it shows
        // exactly what the code asked to play. MediaInfo here is a 185000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(185000, 0);
        });
        DetailActivity page = ReportActivityTest.openDetailFromFeed();
        WebView web = MediaFollowTest.webIn(page.getWindow().getDecorView());
        final ShadowWebView shadow = shadowOf(web);
        SdkTests.waitFor(() -> shadow.getLastLoadDataWithBaseURL() != null);
        ArticleBridge bridge = new ArticleBridge(AppData.getInstance(), page);
        bridge.setWebView(web);
        JSONObject params = new JSONObject().put("vid", "v1021").put("sp", 0)
                .put("frame", new JSONArray("[0,0,320,180]")).put("status", 0);
        // The vid v1021 is what the controller resolves against the server's video urls endpoint.
        // The frame array and the other values are passed as the page would pass them.
        bridge.invokeMethod(MediaFollowTest.call("playNativeVideo", "cb", params), new JSONObject());
        // A confirmation dialog may or may not appear, depending on the network state the
        // environment reports. Clicking positive when it shows lets playback continue in both
        // cases.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        SdkTests.waitFor(() -> !played.isEmpty());
        // Fetches the same urls answer the controller used, so the expected address comes from the
        // server and not from a constant.
        String answer = new String(readAll(server.baseUrl() + "/video/urls/?video_id=v1021"), "UTF-8");
        String main = new JSONObject(answer).getJSONObject("data").getJSONObject("video_list")
                .getJSONObject("video_1").getString("main_url");
        assertEquals(1, played.size());
        // main_url is base64 in the answer; its decoded text must be the one and only address
        // handed to the player.
        assertEquals(DataSource.toDataSource(new String(java.util.Base64.getDecoder().decode(main), "UTF-8")), played.get(0));
    }

    /** Bridge video link in the detail page -> MediaPlayerActivity -> the resolved address plays; a dead one is reported. */
    @Test
    public void fullScreenVideoPlaysOrReportsItsSource() throws Exception {
        final NewsServer server = SdkTests.init();
        final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
        // A 62000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(62000, 0);
        });
        DetailActivity page = ReportActivityTest.openDetailFromFeed();
        WebView web = MediaFollowTest.webIn(page.getWindow().getDecorView());
        String file = server.baseUrl() + "/video/file/v1022_360p.mp4";
        // play_url is URL-encoded so its own slashes and colons survive inside the link's query;
        // json=0 is passed along unchanged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "bytedance://video?play_url=" + java.net.URLEncoder.encode(file, "UTF-8") + "&json=0");
        // The intercepted link must start MediaPlayerActivity carrying the article's group id.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page.getArticle().mGroupId, intent.getLongExtra("group_id", 0));
        // Building the activity from the captured intent makes it play the given file, which the
        // provider then records.
        Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        SdkTests.waitFor(() -> !played.isEmpty());
        assertEquals(DataSource.toDataSource(file), played.get(0));

        // The report count is taken before the dead address is tried, so the wait below sees only
        // a new report.
        final int before = server.reports().size();
        // Reuses the intent, replacing only play_url with an address the server does not serve.
        intent.putExtra("play_url", server.baseUrl() + "/no/such/video.mp4");
        final MediaPlayerActivity dead = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        // The failure is handled asynchronously, so the test waits both for the report to reach
        // the server and for the activity to finish.
        SdkTests.waitFor(() -> server.reports().size() > before && dead.isFinishing());
        JSONObject report = server.reports().get(server.reports().size() - 1);
        assertEquals("article_video", report.optString("report_kind"));
        assertEquals(server.baseUrl() + "/no/such/video.mp4", report.optString("url"));
        assertTrue(dead.isFinishing());
    }

    /** Leaving the video page and coming back while the video still loads: it plays when ready, no error, the page stays. */
    @Test
    public void videoLeftAndResumedWhileLoadingStillPlays() throws Exception {
        NewsServer server = SdkTests.init();
        // A 3000 ms preparation delay keeps the player in PREPARING long enough to pause and
        // resume mid-load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(62000, 3000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
                .putExtra("play_url", server.baseUrl() + "/video/file/v1022_360p.mp4");
        ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        // The player is a private field of VideoPlayActivity, read by reflection to reach its
        // shadow.
        Field field = VideoPlayActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        final ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(controller.get()));
        SdkTests.waitFor(() -> player.getState() == ShadowMediaPlayer.State.PREPARING);
        assertEquals(ShadowMediaPlayer.State.PREPARING, player.getState());
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player does
        // Pauses and resumes the activity while the player is still preparing, which is the case
        // under test.
        controller.pause().resume();
        // Waits past the 3000 ms preparation so the player has had time to finish preparing and
        // start.
        SdkTests.settle(4000);
        assertFalse("the page closed with an error", controller.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /**
     * Reads the whole body of a GET on the URL; try-with-resources closes the stream even if the
     * read fails.
     */
    static byte[] readAll(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}

/*
 * Runs activities against a stub news server and waits for the background work that starting them
 * sets off. The first test checks that the settings from the stub data end up in AppData, and that
 * the device id the app keeps is the one the server registered last. The second checks that
 * starting the host registers the device, and that no further registration follows during a settle
 * period.
 */
package com.ss.android.sdk.article.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ss.android.example.HostActivity;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.ui.main.WidgetActivity;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    /** An activity resume reads the server's settings (ConfigThread) and the device is registered on the server. */
    @Test
    public void resumeReadsServerSettingsAndRegistersDevice() throws Exception {
        final NewsServer server = SdkTests.init();
        // The repost_input_hint of the stub settings is what AppData's default id must become.
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/news-data.json")), "UTF-8"))
                .getJSONObject("settings");
        Robolectric.buildActivity(WidgetActivity.class).setup();
        // Waits for all three results at once, since both settings and registration finish in the
        // background.
        SdkTests.waitFor(() -> settings.getString("repost_input_hint").equals(AppData.getInstance().getDefaultId())
                && !server.devices().isEmpty() && AppLogManager.getDeviceId() != null);
        assertEquals(settings.getString("repost_input_hint"), AppData.getInstance().getDefaultId());
        assertFalse(server.devices().isEmpty());
        // The newest registration on the server must carry the device id the app stores, compared
        // as longs.
        assertEquals(server.devices().get(server.devices().size() - 1).getLong("device_id"),
                Long.parseLong(AppLogManager.getDeviceId()));
    }

    /** The host registers the device at start; that registration's answer starts no other while the host stays open. */
    @Test
    public void hostRegistersDeviceOnce() throws Exception {
        final NewsServer server = SdkTests.init();
        Robolectric.buildActivity(HostActivity.class).setup();
        SdkTests.waitFor(() -> !server.devices().isEmpty() && AppLogManager.getDeviceId() != null);
        // Registrations counted after the first one; settle then gives any follow-up registration
        // time to appear.
        int registered = server.devices().size();
        SdkTests.settle(1500);
        assertEquals(registered, server.devices().size());
        assertEquals(server.devices().get(registered - 1).getLong("device_id"), Long.parseLong(AppLogManager.getDeviceId()));
    }
}

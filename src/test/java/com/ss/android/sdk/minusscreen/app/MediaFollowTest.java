/*
 * Tests following and unfollowing a media account from the detail page by calling ArticleBridge
 * directly with hand-built bridge messages. It also supplies helpers that other bridge tests
 * share: webIn finds the page's WebView and call builds a JsMessage. Each step invokes the bridge,
 * then waits until both the stub server's subscription set and the last script evaluated in the
 * WebView reflect the callback.
 */
package com.ss.android.sdk.minusscreen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ss.android.sdk.article.base.app.JsBridgeHandler;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.report.ReportActivityTest;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MediaFollowTest {
    /**
     * Depth-first search through the view tree, returning the first WebView found or null if there
     * is none. The instanceof check in the loop condition stops the recursion at leaf views.
     */
    public static WebView webIn(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webIn(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    public static JsBridgeHandler.JsMessage call(String func, String callbackId, JSONObject params) {
        // Built as an empty anonymous subclass and then filled field by field; type "call" marks a
        // function call dispatched by func.
        JsBridgeHandler.JsMessage msg = new JsBridgeHandler.JsMessage() { };
        msg.type = "call";
        msg.func = func;
        msg.callbackId = callbackId;
        msg.params = params;
        return msg;
    }

    /** Page JS do_media_like / do_media_unlike in the detail page -> server pgc like/unlike, JS callback. */
    @Test
    public void followAndUnfollowMediaFromDetailPage() throws Exception {
        final NewsServer server = SdkTests.init();
        DetailActivity page = ReportActivityTest.openDetailFromFeed();
        WebView web = webIn(page.getWindow().getDecorView());
        final ShadowWebView shadow = shadowOf(web);
        SdkTests.waitFor(() -> shadow.getLastLoadDataWithBaseURL() != null);
        // A separate ArticleBridge bound to the same WebView, so its answers land in the same
        // shadow's record of evaluated scripts.
        ArticleBridge bridge = new ArticleBridge(AppData.getInstance(), page);
        bridge.setWebView(web);
        // Not followed to begin with (the server is shared by all tests in the JVM).
        new java.net.URL(server.baseUrl() + "/pgc/unlike?media_id=3002").openStream().close();
        assertFalse(server.subscribedMedia().contains(3002L));

        // invokeMethod returns false for this call; the answer arrives later as an evaluated
        // script carrying the callback id.
        assertFalse(bridge.invokeMethod(call("do_media_like", "cb1", new JSONObject().put("id", 3002)), new JSONObject()));
        // Both conditions are polled together because the server update and the callback script
        // can arrive in either order.
        SdkTests.waitFor(() -> server.subscribedMedia().contains(3002L)
                && String.valueOf(shadow.getLastEvaluatedJavascript()).contains("cb1"));
        assertTrue(server.subscribedMedia().contains(3002L));
        String js = shadow.getLastEvaluatedJavascript();
        // The answer must carry code 1 and the media id 3002.
        assertTrue(js, js.contains("\"code\":1") && js.contains("3002"));

        assertFalse(bridge.invokeMethod(call("do_media_unlike", "cb2", new JSONObject().put("id", 3002)), new JSONObject()));
        SdkTests.waitFor(() -> !server.subscribedMedia().contains(3002L)
                && String.valueOf(shadow.getLastEvaluatedJavascript()).contains("cb2"));
        assertFalse(server.subscribedMedia().contains(3002L));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("\"code\":1"));
    }
}

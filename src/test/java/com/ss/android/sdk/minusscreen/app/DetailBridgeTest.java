/*
 * Drives the detail page's JavaScript bridge the way the page's own script does. A queued call is
 * base64-encoded into a fetch-queue URL and handed to the WebView client, and the answer script
 * evaluated in the WebView is read back. The test opens a detail page from the feed and waits for
 * its HTML load. It sends a page_state_change call, then a do_media_like call, and checks that the
 * stub server recorded the media subscription. The call helper is shared with other bridge tests.
 */
package com.ss.android.sdk.minusscreen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.report.ReportActivityTest;
import com.ss.android.sdk.testing.SdkTests;
import com.ss.android.stubserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The detail page's own JS reaches ArticleBridge's functions through the bridge's message queue. */
@RunWith(RobolectricTestRunner.class)
public class DetailBridgeTest {

    @Test
    public void detailPageCallsItsOwnBridgeFunctions() throws Exception {
        NewsServer server = SdkTests.init();
        DetailActivity page = ReportActivityTest.openDetailFromFeed();
        WebView web = MediaFollowTest.webIn(page.getWindow().getDecorView());
        final ShadowWebView shadow = shadowOf(web);
        // Calls wait for the first loadDataWithBaseURL, so the page content is in place before any
        // message is queued.
        SdkTests.waitFor(() -> shadow.getLastLoadDataWithBaseURL() != null);
        // The page answers the bridge's _fetchQueue with its queued calls, base64 JSON.
        send(web, "cb7", "page_state_change", new JSONObject().put("type", "pgc_action").put("id", 3002).put("status", 1));
        send(web, "cb8", "do_media_like", new JSONObject().put("id", 3002));
        // The subscription is checked on the server, proving the like went through the network and
        // not only into the answer script.
        assertTrue(server.subscribedMedia().contains(3002L));
    }

    private static void send(WebView web, final String cb, String func, JSONObject params) throws Exception {
        String js = call(web, cb, func, params);
        // Code 1 in the answer marks success; the callback id ties the answer to this particular
        // call.
        assertTrue(js, js.contains(cb) && js.contains("\"code\":1"));
    }

    /** Queues one call as the page's JS would and returns the script the bridge answers with. */
    static String call(WebView web, final String cb, String func, JSONObject params) throws Exception {
        final ShadowWebView shadow = shadowOf(web);
        // The queue is a JSON array of messages, each with __msg_type "call", a __callback_id, the
        // function name and its params object.
        JSONArray queue = new JSONArray().put(new JSONObject().put("__msg_type", "call")
                .put("__callback_id", cb).put("func", func).put("params", params));
        // This URL form is the one the WebViewClient intercepts as the page's reply to a
        // fetch-queue request. NO_WRAP keeps the base64 on one line so the URL is not broken.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "bytedance://private/setresult/SCENE_FETCHQUEUE&"
                + Base64.encodeToString(queue.toString().getBytes("UTF-8"), Base64.NO_WRAP));
        // The bridge answers asynchronously, so this waits until the last evaluated script
        // mentions the callback id. String.valueOf turns a null into "null" so the poll never
        // throws.
        SdkTests.waitFor(() -> String.valueOf(shadow.getLastEvaluatedJavascript()).contains(cb));
        return String.valueOf(shadow.getLastEvaluatedJavascript());
    }
}

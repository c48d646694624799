/*
 * Drives BrowserActivity against the stub server. It must load the URL from its intent, copy that
 * URL to the clipboard from the more menu, and answer JS bridge calls. call feeds the WebView
 * client a message queue the way page script would, as a Base64 JSON array in a bridge URL. It
 * then parses the JSON argument of the last evaluated javascript: callback. The checks cover
 * appInfo's supported list, isAppInstalled for the app's own package, and close finishing the
 * activity.
 */
package com.ss.android.sdk.article.base.activity;

import static com.ss.android.sdk.minusscreen.ui.main.FeedActivityTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.ss.android.sdk.testing.SdkTests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Test
    public void loadsThePageCopiesItsLinkAndAnswersTheJsBridge() throws Exception {
        String url = SdkTests.init().baseUrl() + "/a/1001/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .setData(Uri.parse(url)).putExtra("title", "Page");
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Gives the load started during setup time to reach the WebView shadow.
        SdkTests.settle(300);
        WebView webView = activity.getWebView();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // More menu -> copy link puts the page's URL on the clipboard.
        activity.findViewById(id("right_text")).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener with the copylink item, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id("copylink")));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Page JS queues a call and the bridge answers through a javascript: callback.
        JSONObject info = call(webView, new JSONObject().put("__callback_id", "c1").put("func", "appInfo"));
        assertEquals("c1", info.getString("__callback_id"));
        assertTrue(info.toString(), info.getJSONObject("__params").getJSONArray("supportList").toString().contains("\"close\""));
        JSONObject installed = call(webView, new JSONObject().put("__callback_id", "c2").put("func", "isAppInstalled")
                .put("params", new JSONObject().put("pkg_name", activity.getPackageName())));
        assertEquals(1, installed.getJSONObject("__params").getInt("installed"));
        // close carries no callback id; the only check is that the activity is finishing.
        call(webView, new JSONObject().put("func", "close"));
        assertTrue(activity.isFinishing());
    }

    /** Sends one call the way page JS does (bridge URL with the queued message) and reads the evaluated answer. */
    public static JSONObject call(WebView webView, JSONObject message) throws Exception {
        message.put("__msg_type", "call");
        // NO_WRAP keeps the Base64 text on one line, so it fits in a single URL.
        String queue = Base64.encodeToString(new JSONArray().put(message).toString().getBytes("UTF-8"), Base64.NO_WRAP);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "bytedance://private/setresult/SCENE_FETCHQUEUE&" + queue);
        SdkTests.settle(200);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(";
        // Strips the prefix and the closing parenthesis to leave the JSON argument; any other
        // script gives null.
        return js.startsWith(prefix) ? new JSONObject(js.substring(prefix.length(), js.length() - 1)) : null;
    }
}

/*
 * Web page fragment that hands video links to a native player and tells the page script when the
 * fragment is shown or hidden. onResume reports visible and sets visibleReported, and onPause
 * reports invisible only when that flag is set, so invisible follows a visible sent by onResume.
 */
package com.ss.android.sdk.minusscreen.ui.browser;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.app.BrowserFragment;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.ui.video.MediaPlayerActivity;

import org.json.JSONObject;

public class VideoBrowserFragment extends BrowserFragment {

	protected boolean visibleReported = false;

	@Override
	protected void handleUri(Uri uri, WebView webView) {
		super.handleUri(uri, webView);
		// Runs after the parent's handling; only the video host launches the player, with the
		// play_url and json query values, the current page url and the web view's user agent.
		if ("video".equals(uri.getHost())) {
			EventLogger.onEvent(getActivity(), "video", "play");
			String playUrl = uri.getQueryParameter("play_url");
			String json = uri.getQueryParameter("json");
			String url = webView.getUrl();
			MediaPlayerActivity.launch(getActivity(), playUrl, json, url,
					AppUtil.getUserAgent(getActivity(), webView), null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (shouldReportVisibility()) {
			visibleReported = true;
			reportVisibility(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (visibleReported) {
			visibleReported = false;
			Activity activity = getActivity();
			// No invisible event is sent while the activity is finishing.
			if (activity != null && !activity.isFinishing()) {
				reportVisibility(false);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public boolean shouldReportVisibility() {
		return true;
	}

	// tells the page script whether the fragment is visible
	protected void reportVisibility(boolean visible) {
		// Without a jsBridge nothing is sent; otherwise the event is named visible or invisible
		// and carries code "1".
		if (jsBridge != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", "1");
				String visibility = visible ? "visible" : "invisible";
				jsBridge.sendEvent(visibility, jsonObject);
			} catch (Exception e) {
			}
		}
	}
}

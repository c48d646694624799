/*
 * Supplies the context, app key, device id, version code and user agent, and appends shared
 * request parameters to a name-value list.
 */
package com.ss.android.common;

import android.content.Context;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public interface CommonParams
{
	Context getContext();
	
	String getAppKey();

	String getDeviceId();

	int getVersionCode();
	
	String getUserAgent();
	
	void addCommonParams(List<BasicNameValuePair> params, boolean gps_priority);
}

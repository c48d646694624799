/*
 * Base class that a host subclasses with its version, build code and SDK tag. Its constructor
 * wires the shared helpers in a fixed order. The object then serves as both AppContext and
 * CommonParams, supplying the identity parameters (app id, tag, versions, channel, device id) for
 * server requests.
 */
package com.ss.android.sdk.article.base;

import android.content.Context;

import com.ss.android.common.CommonParams;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceHelper;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UserAgentUtils;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.AppContext;

import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * Base of the SDK's entry object: holds the host's app id, channel and context, sets up the
 * resource lookups and the app log's client key, then creates the app delegate (SdkAppData),
 * installs it as the instance and initialises it, which loads its settings and starts the app log.
 */
public abstract class BaseSdk implements AppContext, CommonParams {
    protected final Context context;
    protected final String appId;
    protected final String channel;

    protected BaseSdk(Context context, String appId, String channel) {
        // The application context is kept when there is one, but the helpers below are still given
        // the context as passed.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
        this.channel = channel;
        AppUtil.setAppContext(context);
        ResourceUtils.init(context);
        ResourceHelper.init(context);
        // Requests to the SDK's server carry appendParams and the user agent from here on.
        NetworkUtils.setCommonParams(this);
        // The host's app id is the client key the app log reports; set before the log starts.
        AppLogManager.setClientKey(appId);
        // createAppDelegate runs inside this constructor, before any field of the subclass has
        // been assigned, so an override must not read those fields.
        SdkAppData appData = createAppDelegate();
        // The delegate is installed as the instance before initialize runs, and SpipeData.init
        // comes last, taking the initialised delegate.
        SdkAppData.setInstance(appData);
        appData.initialize(this.context);
        SpipeData.init(this.context, appData);
    }

    protected abstract SdkAppData createAppDelegate();

    public abstract int getBuildCode();

    public abstract String getSdkTag();

    public abstract String getVersionName();

    public abstract int getVersionNumber();

    @Override
    public Context getContext() {
        return context;
    }

    /** The host app's label. */
    @Override
    public String getAppName() {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : null;
    }

    @Override
    public String getVersion() {
        // getVersion and getVersionCode simply relay the subclass's getVersionName and
        // getVersionNumber.
        return getVersionName();
    }

    @Override
    public int getVersionCode() {
        return getVersionNumber();
    }

    /** The SDK's identity for server requests; the device id only when asked for and known. */
    public void appendParams(List<BasicNameValuePair> params, boolean hasDid) {
        // Pairs are added in a fixed order. aid, sdk_tag, both versions and build_code always
        // appear; channel appears only when non-empty, and device_id only when hasDid is true and
        // AppLogManager has an id. Example: appId "12", no channel and hasDid false give five
        // pairs: aid, sdk_tag, version_code, version_name and build_code.
        params.add(new BasicNameValuePair("aid", appId));
        params.add(new BasicNameValuePair("sdk_tag", getSdkTag()));
        params.add(new BasicNameValuePair("version_code", String.valueOf(getVersionNumber())));
        params.add(new BasicNameValuePair("version_name", getVersionName()));
        params.add(new BasicNameValuePair("build_code", String.valueOf(getBuildCode())));
        if (!StringUtils.isEmpty(channel)) {
            params.add(new BasicNameValuePair("channel", channel));
        }
        String deviceId = hasDid ? AppLogManager.getDeviceId() : null;
        if (!StringUtils.isEmpty(deviceId)) {
            params.add(new BasicNameValuePair("device_id", deviceId));
        }
    }

    @Override
    public String getAppKey() {
        // The app id doubles as the app key, the same value given to AppLogManager as the client
        // key.
        return appId;
    }

    @Override
    public String getDeviceId() {
        return AppLogManager.getDeviceId();
    }

    @Override
    public String getUserAgent() {
        // Read afresh through UserAgentUtils on each call, not cached.
        return UserAgentUtils.getUserAgent(context);
    }

    /** The SDK sends no location, so gpsPriority changes nothing; NetworkUtils drops the device id where unwanted. */
    @Override
    public void addCommonParams(List<BasicNameValuePair> params, boolean gpsPriority) {
        appendParams(params, true);
    }
}

/*
 * Process-wide app-log client built on BaseAppLog. getInstance creates one instance lazily under a
 * lock and returns null while sLogDisabled is set. The static helpers read sInstance to queue
 * user-agent, misc-log and event actions, or to copy identity values into request parameters. The
 * constructor builds the header and loads the stored access token. Only when the header builds
 * does it start the log thread and install itself as the default uncaught exception handler. Each
 * register result may bring a new access token, which is kept in the instance, the header and the
 * "applog_stats" preferences.
 */
package com.ss.android.sdk.applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ss.android.common.applog.BaseAppLog;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.sdk.article.base.app.impression.ImpressionManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class AppLogManager extends BaseAppLog {

    /**
     * Token from the latest register result or from preferences; it stays "" until one of those
     * gives a non-empty value.
     */
    private String            accessToken = "";
    /**
     * Static, so a key set before the instance exists is already in place when buildHeader puts it
     * into the header.
     */
    private static String     clientKey   = "";
    /**
     * Copied into the header by buildHeader during construction; setSdkVersion only changes this
     * field, and only once an instance exists.
     */
    private int               sdkVersion  = 1;

    /**
     * Static so setUserId can record the id before any instance exists; addIdentityParams sends
     * its current value, and an id never set is sent as "0".
     */
    static AtomicLong         userId      = new AtomicLong();

    private static AppLogManager sInstance;
    /**
     * Guards both the sLogDisabled check and the creation of sInstance, so the two are seen
     * together.
     */
    private static final Object lock = new Object();

    /**
     * Copies identity values into map. Does nothing while sLogDisabled is set or before getInstance has
     * created the instance. Null fields are skipped.
     */
    public static void addIdentityParams(Map<String, String> map) {
        AppLogManager APP_LOG = null;
        // The instance is read under the same lock getInstance uses, so a disabled log stops here
        // just as getInstance would return null.
        synchronized (lock) {
            if (!sLogDisabled) {
                APP_LOG = sInstance;
            }
        }
        if (APP_LOG == null) {
            return;
        }
        // Only null fields are skipped, so an empty access token or client key is still put into
        // the map.
        if (APP_LOG.mOpenUdid != null) {
            map.put("openudid", APP_LOG.mOpenUdid);
        }
        if (APP_LOG.mClientUdid != null) {
            map.put("clientudid", APP_LOG.mClientUdid);
        }
        if (APP_LOG.mInstallId != null) {
            map.put("install_id", APP_LOG.mInstallId);
        }
        if (APP_LOG.mDeviceId != null) {
            map.put("device_id", APP_LOG.mDeviceId);
        }
        if (APP_LOG.accessToken != null) {
            map.put("access_token", APP_LOG.accessToken);
        }
        if (clientKey != null) {
            map.put("client_key", clientKey);
        }
        String user_id = String.valueOf(userId.get());
        if (user_id != null) {
            map.put("user_id", user_id);
        }
    }

    /**
     * AppLogSingleton.getHeaderKeys returns this same array, so both classes report one key list. The trailing
     * numbers are running counts of keys.
     */
    public final static String[] paramKeys = {
            "appkey", "udid", "openudid", "sdk_version", "package", "channel",                // 6
            "display_name", "app_version", "version_code", "timezone", "access", "os",        // 12
            "os_version", "os_api", "device_model", "language", "resolution", "display_density", "mc",              // 19
            "carrier", "clientudid", "install_id", "device_id", "sig_hash", "aid", "push_sdk", "rom", "access_token",
            "client_key"
      };

    public static void setSdkVersion(int sdkVersion) {
        if (sInstance != null) {
            sInstance.sdkVersion = sdkVersion;
        }
    }

    public static void setClientKey(String key) {
        clientKey = key;
    }

    public static String getClientKey() {
        return clientKey;
    }

    /**
     * Gives null rather than "" when no instance exists, while an existing instance starts with
     * "".
     */
    public static String getAccessToken() {
        return sInstance != null ? sInstance.accessToken : null;
    }

    public static String getSessionKey() {
        // Static in the base class, so it can be read before any instance exists.
        return sSessionKey;
    }

    public static String getDeviceId() {
        // Null until the instance exists; afterwards the device id the base class holds, which may
        // itself be null.
        return sInstance != null ? sInstance.mDeviceId : null;
    }

    public static void updateUserAgent(String userAgent) {
        // Uses sInstance directly, so nothing is queued before init or getInstance has run.
        AppLogManager first = sInstance;
        // Queues a UA_UPDATE action only for a non-empty agent that differs from sUserAgent.
        if (first != null && !StringUtils.isEmpty(userAgent) && !userAgent.equals(sUserAgent)) {
            BaseAppLog.LogAction ld = new LogAction(ActionQueueType.UA_UPDATE);
            ld.data = userAgent;
            first.enqueue(ld);
        }
    }

    /**
     * Only creates the instance; later calls find it already made and do nothing more.
     */
    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * Returns null whenever sLogDisabled is set, even if an instance already exists, so callers must check
     * for null.
     */
    public static AppLogManager getInstance(Context context) {
        synchronized (lock) {
            if (sLogDisabled) {
                return null;
            }
            if (sInstance == null) {
                // The application context is kept, so the singleton does not hold on to whatever
                // activity context was passed in.
                sInstance = new AppLogManager(context.getApplicationContext());
                if (Logger.debug()) {
                    Logger.d("Process", " AppLog = " + sInstance.toString() + " pid = " + String.valueOf(android.os.Process.myPid()));
                }
            }
        }
        return sInstance;
    }

    public static void onActivityResume(Context context) {
        // Contexts that are not an Activity are ignored without creating the instance.
        if (context instanceof Activity) {
            AppLogManager first = getInstance(context);
            if (first != null) {
                first.onActivityResumed((Activity) context);
            }
        }
    }

    public static void onActivityPause(Context context) {
        if (context instanceof Activity) {
            AppLogManager first = getInstance(context);
            if (first != null) {
                first.onActivityPaused((Activity) context);
            }
        }
    }

    private AppLogManager(Context context) {
        super(context);
        // buildHeader runs while accessToken is still "", so loadStoredIds then replaces that
        // header entry with any stored non-empty token.
        mInitOk = buildHeader(mHeader, context);
        loadStoredIds();
        if (mInitOk) {
            // The thread starts only when the header built, so a failed header leaves the instance
            // with no running log thread and no installed handler.
            new AppLogThread().start();
            // install this instance as the default uncaught exception handler, keeping the previous one
            mPrevHandler = Thread.getDefaultUncaughtExceptionHandler();
            // If this instance is already the default handler, mPrevHandler is cleared so it never forwards
            // to itself.
            if (mPrevHandler == this) {
                mPrevHandler = null;
            } else {
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
        }
    }

    public static void setUserId(long uid) {
        // Kept statically so it survives before init. onUserChanged() runs only once the instance exists.
        userId.set(uid);
        if (sInstance != null) {
            sInstance.onUserChanged();
        }
    }

    /** A resume that starts a new session also starts the impression session (its store time). */
    @Override
    public void onActivityResumed(Activity activity) {
        // A new session shows as sSessionKey holding a different object after the base call; the
        // check compares references, so an equal string in a new object still counts.
        String session = sSessionKey;
        super.onActivityResumed(activity);
        if (sSessionKey != session) {
            ImpressionManager.getInstance().onSessionStart(System.currentTimeMillis());
        }
    }

    @Override
    protected void onRegisterResult(JSONObject data, boolean updatePersistent) {
        // The base handling runs first and runs even when data is null.
        super.onRegisterResult(data, updatePersistent);

        if (data == null) {
            return;
        }

        boolean changed = false;
        // An empty or unchanged token keeps the current one. Only a new non-empty token is written
        // to mHeader and to preferences.
        String accessToken = data.optString("access_token", "");
        if (!StringUtils.isEmpty(accessToken) && !accessToken.equals(this.accessToken)) {
            changed = true;
            this.accessToken = accessToken;
        }

        // Same "applog_stats" file that loadStoredIds reads at startup.
        SharedPreferences sp = mContext.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (changed) {
            // A failure to update the header is ignored; the token is still written to
            // preferences.
            try {
                mHeader.put("access_token", this.accessToken);
            } catch (Exception e) {
            }
            editor.putString("access_token", this.accessToken);
        }

        // The commit and onUserChanged() run even when nothing changed.
        editor.commit();
        onUserChanged();
    }

    @Override
    protected boolean buildHeader(JSONObject params, Context context) {

        try {
            // Any failure here returns false, which leaves mInitOk false in the constructor, so no
            // thread or handler is set up.
            params.put("access_token", accessToken);
            params.put("client_key", clientKey);
            params.put("sdk_version", sdkVersion);
        } catch (Exception t) {
            Logger.w("AppLog", "init exception: " + t);
            return false;
        }

        // When the three puts succeed, the base result alone decides mInitOk.
        return super.buildHeader(params, context);
    }

    @Override
    protected String[] getHeaderKeys() {
        return paramKeys;
    }

    @Override
    protected com.ss.android.common.applog.LogStore getLogStore(Context context) {
        // The log store is the process-wide AppLogSingleton, built from the application context.
        return AppLogSingleton.getInstance(context);
    }

    @Override
    protected com.ss.android.common.applog.DeviceRegisterTask createRegisterTask(JSONObject params) {
        // Passes the register parameters with the URL and the retry count and interval held in the
        // base fields.
        return new AppLogSender(mContext, params, mRegisterUrl, mRegisterRetries, mRegisterRetryInterval);
    }

    @Override
    protected String getRegisterUrl() {
        // The host comes from BaseUrls at each call, with a fixed path appended.
        return com.ss.android.common.util.BaseUrls.getHost() + "/auth/register_device/v2/";
    }

    @Override
    protected void loadStoredIds() {
        super.loadStoredIds();

        SharedPreferences sp = mContext.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        try {
            // Reads the token saved by onRegisterResult from the same "applog_stats" file. A
            // missing value gives "", which is not copied into mHeader.
            accessToken = sp.getString("access_token", "");
            if (!StringUtils.isEmpty(accessToken)) {
                mHeader.put("access_token", accessToken);
            }
        } catch (Exception t) {
        }
    }

    /**
     * Adds nothing to the base LogThread; the constructor starts one when the header builds.
     */
    public class AppLogThread  extends BaseAppLog.LogThread {
    }

    public static void appendFlag(StringBuilder sb, boolean loss) {
        // The loss flag is forwarded unchanged, with false always given as the third argument.
        NetworkUtils.appendCommonParams(sb, loss, false);
    }

    /**
     * Events are dropped with a warning until the instance exists, and dropped silently when
     * category or tag is empty.
     */
    private static void sendEvent(Context ctx,
                                  String category,
                                  String tag,
                                  String label,
                                  long  value,
                                  long  extValue,
                                  boolean isAd,
                                  JSONObject extJson) {
        AppLogManager first = sInstance;
        if (first == null) {
            Logger.w("AppLog", "null context when onEvent");
            return;
        }

        if (StringUtils.isEmpty(category) || StringUtils.isEmpty(tag)) {
            return;
        }

        if (first != null) {
            first.onEvent(category, tag, label, value, extValue, isAd, extJson);
        }
    }

    public static void onEvent(Context ctx,
            String category,
            String tag,
            String label,
            long value,
            long extValue,
            JSONObject extJson) {
        sendEvent(ctx, category, tag, label, value, extValue, false, extJson);
    }

    public static void onUmengEvent(Context ctx, String eventName, String eventLabel) {
        // Sent as an ordinary non-ad event under category "umeng", with value and extValue 0 and
        // no extra JSON.
        sendEvent(ctx, "umeng", eventName, eventLabel, 0, 0, false, null);
    }

    public static void onMiscLog(Context ctx, String tag, JSONObject extJson) {
        // A misc log needs a non-empty tag and at least one key in extJson; otherwise nothing is
        // queued.
        if (tag == null || StringUtils.isEmpty(tag) || extJson == null || extJson.length() <= 0) {
            return;
        }
        AppLogManager first = sInstance;
        if (first != null) {
            // Queued as an action rather than saved here; the tag and the JSON travel on the
            // action.
            LogAction ld = new LogAction(ActionQueueType.SAVE_MISC_LOG);
            ld.tag = tag;
            ld.data = extJson;
            first.enqueue(ld);
        }
    }

}

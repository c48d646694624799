package com.ss.android.sdk.applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ss.android.common.applog.BaseAppLog;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.af;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class AppLogManager extends BaseAppLog {

    private String            accessToken = "";
    private static String     clientKey   = "";
    private int               sdkVersion  = 1;

    static AtomicLong         userId      = new AtomicLong();

    private static AppLogManager sInstance;
    private static final Object lock = new Object();

    /**
     * Copies identity values into map. Does nothing while g is set or before getInstance has
     * created the instance. Null fields are skipped.
     */
    public static void addIdentityParams(Map<String, String> map) {
        AppLogManager APP_LOG = null;
        synchronized (lock) {
            if (!g) {
                APP_LOG = sInstance;
            }
        }
        if (APP_LOG == null) {
            return;
        }
        if (APP_LOG.A != null) {
            map.put("openudid", APP_LOG.A);
        }
        if (APP_LOG.B != null) {
            map.put("clientudid", APP_LOG.B);
        }
        if (APP_LOG.C != null) {
            map.put("install_id", APP_LOG.C);
        }
        if (APP_LOG.D != null) {
            map.put("device_id", APP_LOG.D);
        }
        if (APP_LOG.accessToken != null) {
            map.put("access_token", APP_LOG.accessToken);
        }
        if (clientKey != null) {
            map.put("client_key", clientKey);
        }
        // userId starts at 0, so "user_id" is "0" until setUserId is called.
        String user_id = String.valueOf(userId.get());
        if (user_id != null) {
            map.put("user_id", user_id);
        }
    }

    /**
     * AppLogSingleton.b returns this same array, so both classes report one key list. The trailing
     * numbers are running counts of keys.
     */
    public final static String[] paramKeys = {
            "appkey", "udid", "openudid", "sdk_version", "package", "channel",                // 6
            "display_name", "app_version", "version_code", "timezone", "access", "os",        // 12
            "os_version", "os_api", "device_model", "language", "resolution", "display_density", "mc",              // 19
            "carrier", "clientudid", "install_id", "device_id", "sig_hash", "aid", "push_sdk", "rom", "access_token",
            "client_key"
      };

    /**
     * Has no effect before the instance exists; the value is not kept for later.
     */
    public static void setSdkVersion(int sdkVersion) {
        if (sInstance != null) {
            sInstance.sdkVersion = sdkVersion;
        }
    }

    /**
     * Static, so it can be set before init and is sent once the instance exists.
     */
    public static void setClientKey(String key) {
        clientKey = key;
    }

    public static String getClientKey() {
        return clientKey;
    }

    public static String getAccessToken() {
        return sInstance != null ? sInstance.accessToken : null;
    }

    public static String getSessionKey() {
        return l;
    }

    public static String getDeviceId() {
        return sInstance != null ? sInstance.D : null;
    }

    public static void updateUserAgent(String userAgent) {
        AppLogManager first = sInstance;
        // Queues a UA_UPDATE action only for a non-empty agent that differs from n.
        if (first != null && !StringUtils.isEmpty(userAgent) && !userAgent.equals(n)) {
            BaseAppLog.b ld = new b(ActionQueueType.UA_UPDATE);
            ld.b = userAgent;
            first.a(ld);
        }
    }

    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * Returns null whenever g is set, even if an instance already exists, so callers must check
     * for null.
     */
    public static AppLogManager getInstance(Context context) {
        synchronized (lock) {
            if (g) {
                return null;
            }
            if (sInstance == null) {
                sInstance = new AppLogManager(context.getApplicationContext());
                if (Logger.debug()) {
                    Logger.d("Process", " AppLog = " + sInstance.toString() + " pid = " + String.valueOf(android.os.Process.myPid()));
                }
            }
        }
        return sInstance;
    }

    public static void onActivityResume(Context context) {
        if (context instanceof Activity) {
            AppLogManager first = getInstance(context);
            if (first != null) {
                first.a((Activity) context);
            }
        }
    }

    public static void onActivityPause(Context context) {
        if (context instanceof Activity) {
            AppLogManager first = getInstance(context);
            if (first != null) {
                first.b((Activity) context);
            }
        }
    }

    private AppLogManager(Context context) {
        super(context);
        I = a(u, context);
        e();
        if (I) {
            new AppLogThread().start();
            // install this instance as the default uncaught exception handler, keeping the previous one
            d = Thread.getDefaultUncaughtExceptionHandler();
            // If this instance is already the default handler, d is cleared so it never forwards
            // to itself.
            if (d == this) {
                d = null;
            } else {
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
        }
    }

    public static void setUserId(long uid) {
        // Kept statically so it survives before init. g() runs only once the instance exists.
        userId.set(uid);
        if (sInstance != null) {
            sInstance.g();
        }
    }

    @Override
    protected void a(JSONObject data, boolean updatePersistent) {
        super.a(data, updatePersistent);

        if (data == null) {
            return;
        }

        boolean changed = false;
        // An empty or unchanged token keeps the current one. Only a new non-empty token is written
        // to u and to preferences.
        String accessToken = data.optString("access_token", "");
        if (!StringUtils.isEmpty(accessToken) && !accessToken.equals(this.accessToken)) {
            changed = true;
            this.accessToken = accessToken;
        }

        SharedPreferences sp = t.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (changed) {
            try {
                // A failure here is ignored, and preferences are still written.
                u.put("access_token", this.accessToken);
            } catch (Exception e) {
            }
            editor.putString("access_token", this.accessToken);
        }

        // The commit and g() run even when nothing changed.
        editor.commit();
        g();
    }

    @Override
    protected boolean a(JSONObject params, Context context) {

        // A failure returns false without calling super.
        try {
            params.put("access_token", accessToken);
            params.put("client_key", clientKey);
            params.put("sdk_version", sdkVersion);
        } catch (Exception t) {
            Logger.w("AppLog", "init exception: " + t);
            return false;
        }

        return super.a(params, context);
    }

    @Override
    protected String[] a() {
        return paramKeys;
    }

    @Override
    protected com.ss.android.common.applog.b b(Context context) {
        return AppLogSingleton.getInstance(context);
    }

    @Override
    protected com.ss.android.common.applog.c c(JSONObject params) {
        return new AppLogSender(t, params, K, O, J, M);
    }

    @Override
    protected String b() {
        return com.ss.android.common.util.BaseUrls.getHost() + "/auth/register_device/v2/";
    }

    @Override
    protected void e() {
        super.e();

        SharedPreferences sp = t.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        try {
            // Reads the token saved by a(JSONObject, boolean) from the same "applog_stats" file. A
            // missing value gives "", which is not copied into u.
            accessToken = sp.getString("access_token", "");
            if (!StringUtils.isEmpty(accessToken)) {
                u.put("access_token", accessToken);
            }
        } catch (Exception t) {
        }
    }

    public class AppLogThread  extends BaseAppLog.a {
    }

    public static void appendFlag(StringBuilder sb, boolean loss) {
        af.a(sb, loss, false);
    }

    /**
     * Drops the event when no instance exists or when category or tag is empty. ctx is not used.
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
            first.a(category, tag, label, value, extValue, isAd, extJson);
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
        // Sent under category "umeng" with zero values and no extra JSON.
        sendEvent(ctx, "umeng", eventName, eventLabel, 0, 0, false, null);
    }

    public static void onMiscLog(Context ctx, String tag, JSONObject extJson) {
        // Needs a non-empty tag and an extJson with at least one field.
        if (tag == null || StringUtils.isEmpty(tag) || extJson == null || extJson.length() <= 0) {
            return;
        }
        AppLogManager first = sInstance;
        if (first != null) {
            b ld = new b(ActionQueueType.SAVE_MISC_LOG);
            ld.d = tag;
            ld.b = extJson;
            first.a(ld);
        }
    }

}

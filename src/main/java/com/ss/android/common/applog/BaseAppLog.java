/*
 * Public entry points (activity resume and pause, onEvent, onUserChanged) only put LogActions on
 * mQueue, and enqueue drops everything while mInitOk is false. A LogThread registers first when no
 * device id is known, then takes actions one by one, turns them into entries in the LogStore, and
 * posts a batch once 20 are stored or a session ends. uncaughtException writes crashes straight to
 * the store without going through the queue. The session key and user agent are static, shared by
 * every instance in the process.
 */
package com.ss.android.common.applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app log: keeps the device header (ids, app and system details), registers the device with
 * the log server on its own thread, tracks sessions from activity resumes and pauses, and records
 * events, misc logs and crashes in the process's LogStore, sending them in batches when the
 * subclass gives a log URL.
 */
public abstract class BaseAppLog implements Thread.UncaughtExceptionHandler {

    /** Told when the app comes to the front in a new session. */
    public interface LogListener {
        void scheduleRefresh();
    }

    /**
     * REGISTER and UA_UPDATE only change state; the other types become stored entries.
     */
    public enum ActionQueueType {
        EVENT, SAVE_MISC_LOG, UA_UPDATE, SESSION_START, SESSION_END, REGISTER
    }

    /** One job for the log thread. */
    public static class LogAction {
        public final ActionQueueType type;
        /**
         * data is the event JSON for EVENT and SAVE_MISC_LOG and the user agent for UA_UPDATE. tag
         * is the page for SESSION_END or the log_type of SAVE_MISC_LOG.
         */
        public Object data;
        public String tag;

        public LogAction(ActionQueueType type) {
            this.type = type;
        }
    }

    /**
     * A resume that follows a pause by more than this starts a new session.
     */
    static final long SESSION_INTERVAL_MS = 30 * 1000L;
    /**
     * A send is tried once the store holds at least this many entries.
     */
    static final int BATCH_SIZE = 20;

    /** Set when logging is off for this process; the subclass then hands out no instance. */
    protected static volatile boolean sLogDisabled;
    /**
     * Static, so the process has one session key; it stays null until the first resume.
     */
    protected static volatile String sSessionKey;
    protected static volatile String sUserAgent;
    /**
     * Read only under its own lock and copied before use, so listeners are called outside the
     * lock.
     */
    private static final List<LogListener> sListeners = new ArrayList<LogListener>();

    protected final Context mContext;
    protected final JSONObject mHeader = new JSONObject();
    protected String mOpenUdid;
    protected String mClientUdid;
    protected String mInstallId;
    protected String mDeviceId;
    /** Whether the header could be built; without it nothing is logged. */
    protected boolean mInitOk;
    protected Thread.UncaughtExceptionHandler mPrevHandler;
    /** Arguments of the register task. */
    protected String mRegisterUrl;
    protected int mRegisterRetries = 3;
    protected long mRegisterRetryInterval = 5000L;
    protected final LinkedBlockingQueue<LogAction> mQueue = new LinkedBlockingQueue<LogAction>();
    /**
     * Written on the log thread and read by any caller, which is why it is volatile.
     */
    private volatile JSONObject mTimeSync;
    /**
     * This is 0 while a screen is resumed and holds the wall-clock time of the last pause
     * otherwise.
     */
    private long mPauseTime;
    /**
     * Built lazily by store() under the instance lock, so the crash handler and the log thread
     * share one store.
     */
    private LogStore mStore;

    protected BaseAppLog(Context context) {
        // The application context is kept so that this long-lived object holds on to no activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // This runs inside the constructor, before a subclass's own fields are initialised, so
        // getRegisterUrl must not depend on them.
        mRegisterUrl = getRegisterUrl();
    }

    /** The keys of the header sent with every batch. */
    protected abstract String[] getHeaderKeys();

    /** The process's log store. */
    protected abstract LogStore getLogStore(Context context);

    /** The device-register task for this header. */
    protected DeviceRegisterTask createRegisterTask(JSONObject header) {
        // The register fields are read at each call, so changes to URL, retries or interval apply
        // to the next registration.
        return new DeviceRegisterTask(mContext, header, mRegisterUrl, mRegisterRetries, mRegisterRetryInterval);
    }

    protected abstract String getRegisterUrl();

    /** Where batches of log entries are posted; null keeps them in the store. */
    protected String getLogUrl() {
        return null;
    }

    /** Fills header with the device's and app's details; false when that fails. */
    protected boolean buildHeader(JSONObject header, Context context) {
        try {
            header.put("package", context.getPackageName());
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            header.put("app_version", info.versionName);
            header.put("version_code", info.versionCode);
            header.put("os", "Android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("os_api", Build.VERSION.SDK_INT);
            header.put("device_model", Build.MODEL);
            header.put("language", Locale.getDefault().getLanguage());
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Height comes first: 1920 tall and 1080 wide gives "1920*1080".
            header.put("resolution", dm.heightPixels + "*" + dm.widthPixels);
            header.put("display_density", dm.densityDpi);
            // The raw offset is cut to whole hours, so +5:30 (19800000 ms) gives 5; daylight
            // saving is not counted.
            header.put("timezone", TimeZone.getDefault().getRawOffset() / 3600000);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // openudid is put only when ANDROID_ID is non-null.
            if (androidId != null) {
                header.put("openudid", androidId);
                mOpenUdid = androidId;
            }
            return true;
        } catch (Exception e) {
            // Any failure, such as the package not being found, gives false; keys put before the
            // failure stay in the header.
            return false;
        }
    }

    /** Reads the ids saved in "applog_stats" (making a client id the first time) into the header. */
    protected void loadStoredIds() {
        SharedPreferences sp = mContext.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        mClientUdid = sp.getString("clientudid", null);
        if (mClientUdid == null) {
            // A random client id is made once and saved, so later loads return the same id.
            mClientUdid = UUID.randomUUID().toString();
            sp.edit().putString("clientudid", mClientUdid).apply();
        }
        mInstallId = sp.getString("install_id", null);
        mDeviceId = sp.getString("device_id", null);
        try {
            // org.json removes a key when put with null, so a missing install or device id leaves
            // no key in the header.
            mHeader.put("clientudid", mClientUdid);
            mHeader.put("install_id", mInstallId);
            mHeader.put("device_id", mDeviceId);
        } catch (Exception ignored) {
        }
    }

    /** Handles the register answer: keeps the ids and the server time (saving the ids if asked). */
    protected void onRegisterResult(JSONObject data, boolean updatePersistent) {
        if (data == null) {
            return;
        }
        String deviceId = data.optString("device_id", null);
        String installId = data.optString("install_id", null);
        // Empty or missing ids in the answer keep the ones already known rather than erasing them.
        if (deviceId != null && deviceId.length() > 0) {
            mDeviceId = deviceId;
        }
        if (installId != null && installId.length() > 0) {
            mInstallId = installId;
        }
        try {
            mHeader.put("device_id", mDeviceId);
            mHeader.put("install_id", mInstallId);
            if (data.has("server_time")) {
                // Pairs the server's time with the local clock in seconds at arrival, so a caller
                // can estimate the offset between them.
                JSONObject sync = new JSONObject();
                sync.put("server_time", data.optLong("server_time"));
                sync.put("local_time", System.currentTimeMillis() / 1000);
                mTimeSync = sync;
            }
        } catch (Exception ignored) {
        }
        // register() on the log thread always passes true, so ids from a registration are saved in
        // "applog_stats".
        if (updatePersistent) {
            mContext.getSharedPreferences("applog_stats", Context.MODE_PRIVATE).edit()
                    .putString("device_id", mDeviceId).putString("install_id", mInstallId).apply();
        }
    }

    /** Server and local time (seconds) of the last registration, or null before one succeeded. */
    public JSONObject getTimeSync() {
        return mTimeSync;
    }

    /**
     * The account changed: the device is registered again with the new header. On the log thread
     * this comes from a registration's own answer, which starts no new one.
     */
    protected void onUserChanged() {
        // From any other thread a REGISTER is queued; on the log thread nothing happens.
        if (!(Thread.currentThread() instanceof LogThread)) {
            enqueue(new LogAction(ActionQueueType.REGISTER));
        }
    }

    public void enqueue(LogAction action) {
        // Null actions, and all actions before mInitOk is set, are dropped without notice. offer
        // on this unbounded queue always succeeds.
        if (action != null && mInitOk) {
            mQueue.offer(action);
        }
    }

    public void onActivityResumed(Activity activity) {
        long now = System.currentTimeMillis();
        // For example, paused at t and resumed at t+31000 gives a new key, while t+20000 keeps the
        // old one. mPauseTime is 0 when no pause came since the last resume.
        if (sSessionKey == null || (mPauseTime > 0 && now - mPauseTime > SESSION_INTERVAL_MS)) {
            sSessionKey = UUID.randomUUID().toString();
            enqueue(new LogAction(ActionQueueType.SESSION_START));
            List<LogListener> listeners;
            synchronized (sListeners) {
                // The listeners are copied under the lock and called outside it.
                listeners = new ArrayList<LogListener>(sListeners);
            }
            for (LogListener l : listeners) {
                l.scheduleRefresh();
            }
        }
        mPauseTime = 0;
    }

    public void onActivityPaused(Activity activity) {
        // Every pause queues a SESSION_END, and handling it also forces a send attempt.
        mPauseTime = System.currentTimeMillis();
        LogAction action = new LogAction(ActionQueueType.SESSION_END);
        action.tag = activity != null ? activity.getClass().getSimpleName() : null;
        enqueue(action);
    }

    public void onEvent(String category, String tag, String label, long value, long extValue,
            boolean isAd, JSONObject extJson) {
        JSONObject event = new JSONObject();
        try {
            event.put("category", category);
            event.put("tag", tag);
            if (label != null) {
                event.put("label", label);
            }
            event.put("value", value);
            event.put("ext_value", extValue);
            if (isAd) {
                event.put("is_ad_event", 1);
            }
            // extJson keys are copied last, so they override the standard fields of the same name.
            // If a put throws, the partly filled event is still queued.
            LogStore.copy(extJson, event);
        } catch (Exception ignored) {
        }
        LogAction action = new LogAction(ActionQueueType.EVENT);
        action.data = event;
        enqueue(action);
    }

    /** Records the crash, then hands it to the handler that was there before. */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            JSONObject crash = new JSONObject();
            crash.put("log_type", "crash");
            crash.put("thread", thread != null ? thread.getName() : null);
            // The crash is written straight to the store, since the process may end before the log
            // thread would run.
            crash.put("data", android.util.Log.getStackTraceString(ex));
            crash.put("datetime", System.currentTimeMillis());
            store().save(crash);
        } catch (Throwable ignored) {
        }
        // The previous handler is skipped when it is this instance, which avoids calling itself
        // again.
        if (mPrevHandler != null && mPrevHandler != this) {
            mPrevHandler.uncaughtException(thread, ex);
        }
    }

    private synchronized LogStore store() {
        if (mStore == null) {
            mStore = getLogStore(mContext);
        }
        return mStore;
    }

    /** Works through the queued actions: registration, entries to store, batches to send. */
    public class LogThread extends Thread {
        public LogThread() {
            super("AppLogThread");
            // As a daemon thread it does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            // Registration comes first when no device id is known, before any queued action is
            // handled.
            if (mDeviceId == null || mDeviceId.length() == 0) {
                register();
            }
            // The flag is checked only between actions. take blocks, so a change is seen only
            // after the next action arrives; an interrupt ends the thread at once.
            while (!sLogDisabled) {
                LogAction action;
                try {
                    action = mQueue.take();
                } catch (InterruptedException e) {
                    return;
                }
                handle(action);
            }
        }

        private void register() {
            JSONObject header;
            try {
                // The header is copied through its string form, so the task posts a snapshot that
                // later changes to mHeader do not touch.
                header = new JSONObject(mHeader.toString());
            } catch (Exception e) {
                return;
            }
            // A null result, when every try failed, leaves the ids unchanged.
            onRegisterResult(createRegisterTask(header).register(), true);
        }

        private void handle(LogAction action) {
            try {
                JSONObject entry = new JSONObject();
                // REGISTER and UA_UPDATE return before anything is stored.
                switch (action.type) {
                    case REGISTER:
                        register();
                        return;
                    case UA_UPDATE:
                        sUserAgent = String.valueOf(action.data);
                        mHeader.put("user_agent", sUserAgent);
                        return;
                    case EVENT:
                        LogStore.copy((JSONObject) action.data, entry);
                        entry.put("log_type", "event");
                        break;
                    case SAVE_MISC_LOG:
                        LogStore.copy((JSONObject) action.data, entry);
                        entry.put("log_type", action.tag);
                        break;
                    default:
                        // This branch covers SESSION_START ("launch") and SESSION_END
                        // ("terminate"). A page is added only when the action has a tag, which
                        // onActivityPaused sets.
                        entry.put("log_type", action.type == ActionQueueType.SESSION_START ? "launch" : "terminate");
                        if (action.tag != null) {
                            entry.put("page", action.tag);
                        }
                        break;
                }
                // session_id and datetime overwrite any keys of the same name that came from the
                // action's data.
                entry.put("session_id", sSessionKey);
                entry.put("datetime", System.currentTimeMillis());
                LogStore store = store();
                store.save(entry);
                // With 20 or more entries stored, or on any pause, the whole store is sent as one
                // batch.
                if (store.size() >= BATCH_SIZE || action.type == ActionQueueType.SESSION_END) {
                    send(store);
                }
            } catch (Exception ignored) {
                // a malformed action is dropped
            }
        }

        private void send(LogStore store) {
            String url = getLogUrl();
            if (url == null) {
                return;
            }
            // takeBatch empties the store before the post. On failure, restore puts the entries
            // back ahead of newer ones.
            JSONObject batch = store.takeBatch(mHeader);
            if (batch == null) {
                return;
            }
            try {
                // post throws on any status other than 200, so that also restores the batch; the
                // response body is ignored.
                new DeviceRegisterTask(mContext, null, url, 1, 0).post(url, batch.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                store.restore(batch);
            }
        }
    }
}

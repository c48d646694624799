/*
 * Builds one JSON record per video playback session and sends it as the misc log event
 * video_playq. Callers open a session with restart or retry, stamp wall-clock times with
 * markPrepare, setPlaying, onInfo and markVideoStart, and close it with end, finish or
 * setPlaying(false). Each close runs flush, which hands the record to SendStatsTask and clears it,
 * so stamps made before the next fillBaseInfo are dropped. Depending on AppData's flag bits, the
 * task first adds the operator DNS pair, cached statically and refreshed on connectivity changes,
 * and the video server address.
 */
package com.ss.android.sdk.minusscreen.control.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.minusscreen.app.AppData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoStatistics {

    private Context context;

    /**
     * The record of the current session; it is null between flush and the next fillBaseInfo, and
     * every put helper then does nothing.
     */
    private JSONObject stats;
    /**
     * Counts MEDIA_INFO_BUFFERING_START events. restart and retry set it to -1, so the first
     * buffering start of the new session only brings it to 0: after three starts it is 2. flush
     * resets it to 0.
     */
    private int bufferCount = 0;
    /**
     * True on API 17 and later, where MEDIA_INFO_VIDEO_RENDERING_START exists; it decides which
     * event stamps vt.
     */
    private boolean useNewApi = false;

    private NetworkReceiver receiver;
    private AppData appConfig;

    /**
     * Shared by every instance and task: DnsRefreshTask fills them, and so does the first
     * SendStatsTask that finds dns empty; later records reuse the values.
     */
    private static String ip;
    private static String dns;

    /**
     * Held apart from stats because flush hands it to SendStatsTask for the server lookup.
     */
    private String videoUrl;

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Registering for CONNECTIVITY_ACTION delivers the current sticky broadcast at
                // once. That first delivery is skipped, and only later changes refresh the cached
                // addresses.
                if (networkChanged) {
                    new DnsRefreshTask().execute();
                }
            }
            networkChanged = true;
        }
    }

    // 解析运营商dns
    private static void fetchDnsIp(String[] result) {
        // Follows two nested iframes: in each page, the text between the first double quote after
        // the first <iframe and the next quote becomes the next URL, fetched only if it is http,
        // each download capped at 200 * 1024. In the last page the first IPv4 address goes to
        // result[0] and the second to result[1]. Any exception ends the chain, and result[2] gets
        // ERR: plus the code only when that code is above 0.
        try {
            String url = NetworkUtils.executeGet(200 * 1024, "http://tools.fastweb.com.cn/Index/Diag", false, false);
            if (!StringUtils.isEmpty(url)) {
                int start = url.indexOf("<iframe");
                start = url.indexOf("\"", start);
                int end = url.indexOf("\"", start + 1);
                url = url.substring(start + 1, end);
                if (AppUtil.isHttpUrl(url)) {
                    url = NetworkUtils.executeGet(200 * 1024, url, false, false);
                    if (!StringUtils.isEmpty(url)) {
                        start = url.indexOf("<iframe");
                        start = url.indexOf("\"", start);
                        end = url.indexOf("\"", start + 1);
                        url = url.substring(start + 1, end);
                        if (AppUtil.isHttpUrl(url)) {
                            url = NetworkUtils.executeGet(200 * 1024, url, false, false);
                            if (!StringUtils.isEmpty(url)) {
                                Matcher matcher = matchIp(url);
                                if (matcher.find()) {
                                    result[0] = matcher.group();
                                }
                                if (matcher.find()) {
                                    result[1] = matcher.group();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "error fetch DNSIP : " + e.toString());
            int code = NetworkUtils.getErrorCode(e, null);
            if (code > 0) {
                result[2] = "ERR:" + code;
            }
        }
    }

    private static void fetchServerIp(String url, String[] result) {
        if (!AppUtil.isHttpUrl(url)) {
            return;
        }
        String str = url;
        String sip = "";
        int code = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(str)).openConnection();
            // Redirects are not followed, so with GET the Location header of the redirect is what
            // gets read.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5 * 1000);
            int state = AppData.getInstance().getVideoStatisticsFlag();
            // HEAD is used only when FLAG_SIP_HEAD is set and the URL contains HeadSiHost; then
            // the address comes from the Fw-Via header and str keeps the original URL.
            if ((state & FLAG_SIP_HEAD) > 0 && str.contains(HeadSiHost)) {
                Logger.d(TAG, "Get SI by HEAD");
                conn.setRequestMethod("HEAD");
                conn.connect();
                String via = conn.getHeaderField("Fw-Via");
                if (!StringUtils.isEmpty(via)) {
                    Matcher mat = matchIp(via);
                    if (mat.find()) {
                        sip = mat.group();
                    }
                }
            } else {
                Logger.d(TAG, "Get SI by GET");
                conn.setRequestMethod("GET");
                conn.connect();
                // str becomes the redirect target; its first IPv4 address is taken as the server
                // address.
                str = conn.getHeaderField("location");
                if (!StringUtils.isEmpty(str)) {
                    Matcher matcher = matchIp(str);
                    if (matcher.find()) {
                        sip = matcher.group();
                    }
                }
            }
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            code = NetworkUtils.getErrorCode(e, null);
        } catch (ProtocolException e) {
            e.printStackTrace();
            code = NetworkUtils.getErrorCode(e, null);
        } catch (IOException e) {
            e.printStackTrace();
            code = NetworkUtils.getErrorCode(e, null);
        }
        // Written even on failure: result[0] stays empty and result[1] keeps whatever str held at
        // that point.
        result[0] = sip;
        result[1] = str;
        if (code > 0) {
            result[2] = "ERR:" + code;
        }
    }

    /**
     * Gets the record from flush, which drops its own reference right after, so later stamps
     * cannot change the object this task sends.
     */
    public static class SendStatsTask extends JsonApiThread {
        private JSONObject stats;
        private String url;
        private Context context;
        private int bufferCount;

        public SendStatsTask(Context context, JSONObject stats, String url, int bufferCount) {
            this.context = context;
            this.stats = stats;
            this.url = url;
            this.bufferCount = bufferCount;
        }

        @Override
        public void run() {
            boolean parseDnsIP = (AppData.getInstance().getVideoStatisticsFlag() & FLAG_DNSIP) > 0;
            // The lookups run only for sessions that buffered (bufferCount above 0) or were closed
            // with an lt stamp; a clean finish without buffering sends the record as it is.
            if ((parseDnsIP) && (bufferCount > 0 || hasEntry("lt"))) {
                String[] result = new String[3]; // ip, dns, err
                // When dns is already cached, the stored pair is reused, result stays unfilled and
                // no DNS_ERR is written.
                if (StringUtils.isEmpty(dns)) {
                    Logger.d(TAG, "fetchDNSIP");
                    fetchDnsIp(result);
                    ip = result[0];
                    dns = result[1];
                }
                try {
                    if (stats != null && !StringUtils.isEmpty(ip)) {
                        stats.put("ip", ip);
                    }
                    if (stats != null && !StringUtils.isEmpty(dns)) {
                        stats.put("dns", dns);
                    }
                    if (stats != null && !StringUtils.isEmpty(result[2])) {
                        putNested(stats, "error", "DNS_ERR", result[2]);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "error when fetch DNSIP : " + e.toString());
                }
            }

            try {
                // FLAG_SIP is the value 2: with flag 3 both lookups may run, while flag 4 alone
                // runs neither, since FLAG_SIP_HEAD only chooses the request method.
                boolean parseServerIP = (AppData.getInstance().getVideoStatisticsFlag() & FLAG_SIP) > 0;
                if ((parseServerIP) && (bufferCount > 0 || hasEntry("lt"))) {
                    // fetch sip/vu/err
                    Logger.d(TAG, "fetch ServerIP");
                    String[] result = new String[3];
                    fetchServerIp(url, result);
                    if (stats != null && !StringUtils.isEmpty(result[0])) {
                        stats.put("si", result[0]);
                    }
                    if (stats != null && !StringUtils.isEmpty(result[1])) {
                        // vu is replaced by the redirect target, or by the same URL after a HEAD
                        // request.
                        stats.put("vu", result[1]);
                    }
                    if (stats != null && !StringUtils.isEmpty(result[2])) {
                        putNested(stats, "error", "SIP_ERR", result[2]);
                    }
                }
            } catch (Exception e) {
                //ignore
            }

            // The record is sent even when the lookups were skipped or failed; their errors sit
            // under ex.error.
            logStats(stats);
            if (stats != null) {
                AppLogManager.onMiscLog(context, "video_playq", stats);
            }
        }

        private boolean hasEntry(String key) {
            return stats != null && !StringUtils.isEmpty(key) && stats.has(key);
        }
    }

    /**
     * Overwrites both cached values with whatever the fetch found, which may be empty after a
     * failure.
     */
    public static class DnsRefreshTask extends JsonApiThread {
        @Override
        public void run() {
            Logger.d(TAG, "parse new DNSIP");
            String[] result = new String[3]; // ip, dns, err
            fetchDnsIp(result);
            ip = result[0];
            dns = result[1];
        }
    }

    public VideoStatistics(Context context, String version) {
        appConfig = AppData.getInstance();
        // The application context is kept because the connectivity receiver registered through it
        // outlives a single screen until flush unregisters it.
        this.context = context.getApplicationContext();
        // Opens the first record and registers the receiver, so each instance needs a flush to
        // unregister it again.
        fillBaseInfo(version);
        useNewApi = Build.VERSION.SDK_INT >= 17;
    }

    /**
     * Replaces any current record without sending it, so callers flush first, as restart and retry
     * do; it also registers the receiver again, paired with the unregister in flush.
     */
    public void fillBaseInfo(String version) {
        stats = new JSONObject();
        putString("sv", MINOR_VERSION);
        putString("v", version);
        putString("n", NetworkUtils.getNetworkTypeString(context));
        putString("m", NetworkUtils.getMobileOperator(context));
        registerReceiver();
    }

    public void markPrepare() {
        markTime("pt");
    }

    public void restart(String version, String url) {
        // Closes the current record with et when the video was shown (vt present) and with lt
        // otherwise, then opens a new record stamped st for the new url. Example: vt, et and
        // bufferCount 3 add bc 3; without vt, lt is stamped and bc is left out.
        boolean end = hasKey("vt");
        String name;
        if (end) {
            name = "et";
        } else {
            name = "lt";
        }
        markTime(name);
        if (hasKey("vt") && hasKey("et") && bufferCount > 0) {
            putLong("bc", bufferCount);
        }
        flush();
        // Overrides the 0 set by flush, so the new session starts counting at -1.
        bufferCount = -1;
        stats = null;
        // So the sticky broadcast delivered on the coming registration is skipped again.
        networkChanged = false;
        fillBaseInfo(version);
        markTime("st");
        setVideoUrl(url);
    }

    /**
     * With force no closing stamp is added, so SendStatsTask runs its lookups only if the session
     * buffered or already holds lt; bc is never written here.
     */
    public void end(boolean force) {
        if (!force) {
            boolean positive = hasKey("vt");
            String name;
            if (positive) {
                name = "et";
            } else {
                name = "lt";
            }
            markTime(name);
        }
        flush();
    }

    public void retry(String version, String url) {
        // Read before flush clears the record; 0 when there is no record.
        long pt = stats == null ? 0 : stats.optLong("pt");
        markTime("lt");
        flush();
        bufferCount = -1;
        stats = null;
        networkChanged = false;
        fillBaseInfo(version);
        markTime("st");
        setVideoUrl(url);
        markPrepare();
        if (stats != null) {
            // The failed attempt's prepare time ends up as ex.retry.pt in the new record, next to
            // the new pt stamp.
            putNested(stats, "retry", "pt", pt);
        }
    }

    public void setPlaying(boolean playing) {
        if (playing) {
            markTime("at");
        } else {
            // Leaving playback closes the session at once, so a later setPlaying(true) stamps
            // nothing until a new record exists.
            markTime("lt");
            flush();
        }
    }

    public void finish(boolean force) {
        // force stamps lt, otherwise et; bc is added only when both vt and et exist, so after a
        // forced finish it appears only if et was stamped before.
        markTime(force ? "lt" : "et");
        if (hasKey("vt") && hasKey("et") && bufferCount > 0) {
            putLong("bc", bufferCount);
        }
        flush();
    }

    public void recordError(String key, Object value) {
        try {
            // Stored under ex.error; nothing happens when no record is open.
            putNested(stats, "error", key, value);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Creates ex and the named child object when they are missing, then sets key there while
     * keeping earlier entries: on an empty record, putNested(stats, "error", "DNS_ERR", "ERR:5")
     * gives ex.error.DNS_ERR = "ERR:5", and a later SIP_ERR lands beside it. If ex or the child
     * exists but is not an object, getJSONObject throws and nothing is written.
     */
    public static void putNested(JSONObject root, String ex, String key, Object value) {
        if (root == null || StringUtils.isEmpty(ex) || StringUtils.isEmpty(key)) {
            return;
        }
        try {
            JSONObject nEx = (root.has("ex") ? root.getJSONObject("ex") : null);
            if (nEx == null) {
                nEx = new JSONObject();
                root.put("ex", nEx);
            }
            JSONObject nErr = (nEx.has(ex) ? nEx.getJSONObject(ex) : null);
            if (nErr == null) {
                nErr = new JSONObject();
                nEx.put(ex, nErr);
            }
            nErr.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onInfo(int infoType, int extValue) {
        // On API 17 and later, vt is stamped at rendering start and again at each buffering end,
        // and the latest time wins because put replaces the value; on older versions vt comes only
        // from markVideoStart.
        if (infoType == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            bufferCount++;
        } else if (infoType == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (useNewApi) {
                markTime("vt");
            }
        } else if (useNewApi && infoType == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            markTime("vt");
        }
    }

    public void markVideoStart() {
        if (!useNewApi) {
            markTime("vt");
        }
    }

    public void markTime(String key) {
        // Wall-clock milliseconds; calling it again with the same key replaces the earlier time.
        putLong(key, System.currentTimeMillis());
    }

    public void putString(String key, String value) {
        if (StringUtils.isEmpty(key) || value == null) {
            return;
        }
        if (stats == null) {
            return;
        }
        try {
            stats.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putLong(String key, long value) {
        // Negative values are dropped, and nothing is written when no record is open.
        if (StringUtils.isEmpty(key) || value < 0) {
            return;
        }
        if (stats == null) {
            return;
        }
        try {
            stats.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean hasKey(String key) {
        return stats != null && !StringUtils.isEmpty(key) && stats.has(key);
    }

    public void setVideoUrl(String url) {
        // Non-http URLs are ignored and leave videoUrl as it was, which is null after a flush.
        if (!AppUtil.isHttpUrl(url)) {
            return;
        }
        if (stats == null) {
            return;
        }
        videoUrl = url;
        putString("vu", url);
    }

    /**
     * Debug dump with one key:value pair per line; any failure while reading drops the whole dump.
     */
    private static void logStats(JSONObject stats) {
        if (stats == null) {
            return;
        }
        Iterator<?> keys = stats.keys();
        StringBuffer sb = new StringBuffer();
        String key;
        try {
            while (keys.hasNext()) {
                key = (String) keys.next();
                if (key != null) {
                    sb.append(key).append(':');
                    sb.append(String.valueOf(stats.get(key))).append("\n");
                }
            }
        } catch (Exception e) {
            sb = null;
        }
        if (sb != null) {
            Logger.d(TAG, "video statistics: \n" + sb.toString());
        }
    }

    public void flush() {
        // Runs even when there is no record, so a second flush finds receiver null and skips it.
        unregisterReceiver();
        if (stats == null) {
            return;
        }
        // 发送
        new SendStatsTask(context, stats, videoUrl, bufferCount).execute();
        // Cleared after the hand-off, so stamps made before the next fillBaseInfo are dropped and
        // do not change the record being sent.
        stats = null;
        bufferCount = 0;
        videoUrl = null;
    }

    private void registerReceiver() {
        Logger.d(TAG, "registerConnectivityReceiver");
        // Registration depends on FLAG_DNSIP, because the cached DNS pair is the only thing a
        // network change refreshes.
        boolean registerNetChanged = (appConfig.getVideoStatisticsFlag()
                & FLAG_DNSIP) > 0;
        if (!registerNetChanged) {
            return;
        }

        if (receiver == null) {
            receiver = new NetworkReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Reuses the same receiver object; flush unregisters it and drops the reference.
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        Logger.d(TAG, "unregisterConnectivityReceiver");
        //receiver == null means it may never get called
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private static Matcher matchIp(String text) {
        String regex = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
        Pattern pat = Pattern.compile(regex);
        return pat.matcher(text);
    }

    private static final String TAG = "VideoStatistics";

    public static final String MINOR_VERSION = "1.0";
    public static final String HeadSiHost = "v2.pstatp.com";

    /**
     * Bits of AppData's video statistics flag: bit 0 turns on the DNS lookup and the receiver, bit
     * 1 the server lookup, and bit 2 chooses HEAD for HeadSiHost URLs.
     */
    public static final int FLAG_DNSIP = 1;
    public static final int FLAG_SIP = 1 << 1;
    public static final int FLAG_SIP_HEAD = 1 << 2;

    /**
     * Set by every broadcast and reset by restart and retry before they register again.
     */
    private boolean networkChanged = false; //first receiving is to be ignored

}

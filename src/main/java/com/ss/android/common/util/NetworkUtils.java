/*
 * Holds two groups of static helpers: connectivity queries built on ConnectivityManager's active
 * NetworkInfo, and HTTP requests that all open through open(), which appends the common parameters
 * and applies prepareConnection's timeouts and user agent. Every response passes through
 * responseStream, which rejects any status but 200 and unwraps gzip. The body then goes either to
 * readResponse, which buffers and decodes text, or to downloadFile, which streams into a temporary
 * file and renames it into place. Until setCommonParams is called, requests go out without the
 * common parameters and without a custom User-Agent.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.ss.android.common.CommonParams;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The SDK's HTTP (java.net.HttpURLConnection) and network-state checks. A response other than
 * 200 throws HttpResponseException; a body over the caller's size limit (when the limit is
 * positive) throws IOException.
 */
public class NetworkUtils {
    /**
     * getValue() differs from the ordinal: MOBILE_4G is 5, though it is declared after WIFI, which
     * is 4.
     */
    public enum NetworkType {
        NONE(0), MOBILE(1), MOBILE_2G(2), MOBILE_3G(3), WIFI(4), MOBILE_4G(5);

        private final int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CompressType {
        NONE, GZIP
    }

    /**
     * Both are milliseconds and reach every connection through prepareConnection.
     */
    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 15000;

    /**
     * volatile so a source set on one thread is seen by requests on others; each user reads it
     * once into a local, so a concurrent change cannot switch sources midway.
     */
    private static volatile CommonParams sCommonParams;

    /** The source of the parameters every request to the SDK's server carries; set by the SDK's start. */
    public static void setCommonParams(CommonParams params) {
        sCommonParams = params;
    }

    // ------------------------------------------------------------------ network state

    private static NetworkInfo activeInfo(Context context) {
        // Any failure, such as a SecurityException without the network-state permission, counts as
        // no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        return getNetworkType(context) == NetworkType.WIFI;
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = activeInfo(context);
        // A network that exists but is not yet connected counts as NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        // Connected types that are neither wifi nor cellular, such as ethernet, all fall back to
        // plain MOBILE.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.MOBILE;
        }
        // Cellular subtypes are grouped by radio generation, with NR counted as MOBILE_4G;
        // unlisted or unknown subtypes read as MOBILE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_4G;
            default:
                return NetworkType.MOBILE;
        }
    }

    /** The access type as the server's "ac" parameter spells it: wifi, 2g, 3g, 4g, mobile, or "" offline. */
    public static String getNetworkAccessType(NetworkType type) {
        // Both null and NONE give the empty string.
        if (type == null) {
            return "";
        }
        switch (type) {
            case WIFI: return "wifi";
            case MOBILE_2G: return "2g";
            case MOBILE_3G: return "3g";
            case MOBILE_4G: return "4g";
            case MOBILE: return "mobile";
            default: return "";
        }
    }

    public static String getNetworkAccessType(Context context) {
        return getNetworkAccessType(getNetworkType(context));
    }

    /** The connection's type and subtype names, e.g. "WIFI" or "MOBILE-LTE"; "" when offline. */
    public static String getNetworkTypeString(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        String sub = info.getSubtypeName();
        // Without a subtype name only the type name is returned, e.g. "WIFI".
        return StringUtils.isEmpty(sub) ? info.getTypeName() : info.getTypeName() + "-" + sub;
    }

    /** The mobile operator's name, or "" when unknown. */
    public static String getMobileOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm != null ? tm.getNetworkOperatorName() : null;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps a failure to the SDK's error codes: 13 connect timeout, 14 read timeout, 15 socket or
     * other IO failure, 21 SSL, 16 server error (19 for 503), 18 anything else. errorInfo[0], when
     * given, receives a description of the failure.
     */
    public static int getErrorCode(Throwable t, String[] errorInfo) {
        // The description is the class's simple name and the message, e.g.
        // "SocketTimeoutException: timeout", and it is written whatever code follows.
        if (errorInfo != null && errorInfo.length > 0 && t != null) {
            errorInfo[0] = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        // Order matters: SocketException, SSLPeerUnverifiedException and HttpResponseException are
        // all IOExceptions, so they must be tested before the generic IOException branch. An
        // HttpResponseException with status 503 gives 19, while 404 gives 16.
        if (t instanceof ConnectTimeoutException) {
            return 13;
        } else if (t instanceof SocketTimeoutException) {
            return 14;
        } else if (t instanceof SocketException) {
            return 15;
        } else if (t instanceof SSLPeerUnverifiedException) {
            return 21;
        } else if (t instanceof HttpResponseException) {
            return ((HttpResponseException) t).getStatusCode() == 503 ? 19 : 16;
        } else if (t instanceof IOException) {
            return 15;
        }
        return 18;
    }

    // ------------------------------------------------------------------ parameters

    /** Appends the common parameters to a URL being built, with '?' or '&' as the URL needs. */
    public static void appendCommonParams(StringBuilder sb) {
        appendCommonParams(sb, true, false);
    }

    /**
     * Appends the common parameters; without hasDid the device id stays out. gpsPriority is passed
     * on to the parameter source.
     */
    public static void appendCommonParams(StringBuilder sb, boolean hasDid, boolean gpsPriority) {
        // Read once; without a builder or a source nothing is appended.
        CommonParams source = sCommonParams;
        if (sb == null || source == null) {
            return;
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The source fills the list, and gpsPriority is only forwarded to it.
        source.addCommonParams(params, gpsPriority);
        for (BasicNameValuePair p : params) {
            // device_id is dropped by name, and only when hasDid is false.
            if (!hasDid && "device_id".equals(p.getName())) {
                continue;
            }
            sb.append(sb.indexOf("?") < 0 ? '?' : '&');
            sb.append(UrlUtils.encode(p.getName())).append('=').append(UrlUtils.encode(p.getValue()));
        }
    }

    /** Splits a Content-Type value into its mime type and charset (either may be null). */
    public static Pair<String, String> parseContentType(String contentType) {
        if (StringUtils.isEmpty(contentType)) {
            return null;
        }
        String mime = null;
        String charset = null;
        // Example: text/html; Charset="gbk" gives mime text/html and charset gbk. The charset key
        // matches in any case, its quotes are removed, and 8 skips "charset=". An empty first part
        // gives a null mime.
        String[] parts = contentType.split(";");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (i == 0) {
                mime = part.length() > 0 ? part : null;
            } else if (part.toLowerCase().startsWith("charset=")) {
                charset = part.substring(8).trim().replace("\"", "");
            }
        }
        return new Pair<String, String>(mime, charset);
    }

    // ------------------------------------------------------------------ requests

    public static void prepareConnection(HttpURLConnection conn) {
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Redirects are followed by HttpURLConnection itself, which does not follow a redirect
        // that switches between http and https.
        conn.setInstanceFollowRedirects(true);
        CommonParams source = sCommonParams;
        // Without a source, or with an empty user agent, the platform's default User-Agent stays.
        String ua = source != null ? source.getUserAgent() : null;
        if (!StringUtils.isEmpty(ua)) {
            conn.setRequestProperty("User-Agent", ua);
        }
    }

    private static HttpURLConnection open(String url, boolean addCommonParams, boolean acceptGzip) throws IOException {
        // open() only configures the connection; nothing is sent until a stream or the response
        // code is requested.
        StringBuilder sb = new StringBuilder(url);
        if (addCommonParams) {
            appendCommonParams(sb);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
        prepareConnection(conn);
        if (acceptGzip) {
            // Requesting gzip explicitly means HttpURLConnection leaves the body compressed, so
            // responseStream unwraps it by the server's Content-Encoding.
            conn.setRequestProperty("Accept-Encoding", "gzip");
        }
        return conn;
    }

    /** GET with the common parameters, accepting gzip. */
    public static String executeGet(int maxLength, String url) throws Exception {
        return executeGet(maxLength, url, true, true);
    }

    public static String executeGet(int maxLength, String url, boolean addCommonParams, boolean acceptGzip) throws Exception {
        // An empty URL yields null rather than an exception.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = open(url, addCommonParams, acceptGzip);
        try {
            // disconnect in finally releases the connection even when readResponse throws for a
            // bad status or an overlong body.
            return readResponse(conn, maxLength);
        } finally {
            conn.disconnect();
        }
    }

    /** POSTs the pairs form-encoded (UTF-8), with the common parameters on the URL. */
    public static String executePost(int maxLength, String url, List<? extends NameValuePair> params) throws Exception {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            // Pairs are joined as name=value with '&', both sides encoded; a null or empty list
            // gives an empty body.
            for (NameValuePair p : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(UrlUtils.encode(p.getName())).append('=').append(UrlUtils.encode(p.getValue()));
            }
        }
        // The common parameters go on the URL inside postData; the body is UTF-8, matching the
        // declared charset.
        return postData(maxLength, url, body.toString().getBytes("UTF-8"), CompressType.NONE,
                "application/x-www-form-urlencoded; charset=utf-8");
    }

    /** POSTs raw bytes, gzip-compressed first when asked, under the given content type. */
    public static String postData(int maxLength, String url, byte[] data, CompressType compress, String contentType) throws Exception {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // A null payload is sent as an empty body with Content-Length 0.
        byte[] body = data != null ? data : new byte[0];
        // POSTs always carry the common parameters and accept a gzip response.
        HttpURLConnection conn = open(url, true, true);
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (compress == CompressType.GZIP) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Compression is done in memory so the final length is known; closing the
                // GZIPOutputStream writes its trailer, which is why toByteArray is read only after
                // close.
                GZIPOutputStream gz = new GZIPOutputStream(bos);
                gz.write(body);
                gz.close();
                body = bos.toByteArray();
                conn.setRequestProperty("Content-Encoding", "gzip");
            }
            // Fixed-length mode sends Content-Length up front and streams the body without
            // buffering it again; writing a different number of bytes fails.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            // The response goes through the same status and gzip checks as GET.
            return readResponse(conn, maxLength);
        } finally {
            conn.disconnect();
        }
    }

    private static InputStream responseStream(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if it has not gone out yet. Any status but 200, other
        // 2xx and 304 included, throws HttpResponseException with that status, which getErrorCode
        // maps to 16 or 19.
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new HttpResponseException(status, conn.getResponseMessage());
        }
        InputStream is = conn.getInputStream();
        // Decided by the response's Content-Encoding, so a gzip body is unwrapped whether or not
        // gzip was asked for.
        return "gzip".equalsIgnoreCase(conn.getContentEncoding()) ? new GZIPInputStream(is) : is;
    }

    private static String readResponse(HttpURLConnection conn, int maxLength) throws IOException {
        InputStream is = responseStream(conn);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The limit is checked after each chunk: with maxLength 10000 and full 4096-byte reads
            // the throw comes on the third chunk, at 12288 bytes.
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
                if (maxLength > 0 && bos.size() > maxLength) {
                    throw new IOException("response longer than " + maxLength + " bytes: " + conn.getURL());
                }
            }
            Pair<String, String> type = parseContentType(conn.getContentType());
            // Uses the charset from the Content-Type header, or UTF-8; an unknown charset name
            // makes new String throw UnsupportedEncodingException, an IOException.
            String charset = type != null && type.second != null ? type.second : "UTF-8";
            return new String(bos.toByteArray(), charset);
        } finally {
            // Closing here covers the throwing paths as well; disconnecting is left to the
            // caller's finally.
            CommonUtils.closeQuietly(is);
        }
    }

    /**
     * Downloads url into saveDir/fileName, through a temporary file in tmpDir (or saveDir). Reports
     * progress (0-100) under taskKey and stops when cancel is signalled. Returns false on
     * cancellation or a body over maxLength, with errorInfo[0] saying why; contentLength[0]
     * receives the declared length. Network failures are thrown.
     */
    public static boolean downloadFile(int maxLength, String url, String saveDir, String tmpDir, String fileName,
                                       ResultCallback<String> progress, String taskKey, CancelSignal cancel,
                                       List<? extends NameValuePair> headers, String[] errorInfo,
                                       int[] contentLength) throws IOException {
        // A missing URL, directory or file name returns false without writing errorInfo.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(saveDir) || StringUtils.isEmpty(fileName)) {
            return false;
        }
        // Downloads get neither the common parameters nor gzip, so the body bytes are the file
        // bytes and the declared length counts them.
        HttpURLConnection conn = open(url, false, false);
        InputStream is = null;
        OutputStream os = null;
        // The temporary file is fileName plus ".tmp"; the finally deletes it on every path, so
        // only a successful rename leaves a file behind.
        File tmp = new File(StringUtils.isEmpty(tmpDir) ? saveDir : tmpDir, fileName + ".tmp");
        try {
            // Headers have to be set here, before responseStream sends the request.
            if (headers != null) {
                for (NameValuePair h : headers) {
                    conn.setRequestProperty(h.getName(), h.getValue());
                }
            }
            is = responseStream(conn);
            // -1 when the server declares no length; that value still goes to contentLength[0],
            // skips the up-front limit check and turns progress off.
            int total = conn.getContentLength();
            if (contentLength != null && contentLength.length > 0) {
                contentLength[0] = total;
            }
            // Rejects before any byte is written, e.g. a limit of 1000000 against a declared
            // 2500000.
            if (maxLength > 0 && total > maxLength) {
                setInfo(errorInfo, "content length " + total + " over limit " + maxLength);
                return false;
            }
            File dir = tmp.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(tmp);
            byte[] buf = new byte[4096];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = is.read(buf)) > 0) {
                // Checked once per chunk after its read returns, so a blocked read can delay
                // cancellation by up to the read timeout.
                if (cancel != null && cancel.isCanceled()) {
                    setInfo(errorInfo, "canceled");
                    return false;
                }
                os.write(buf, 0, n);
                done += n;
                // The byte count also catches bodies whose length was missing or understated.
                if (maxLength > 0 && done > maxLength) {
                    setInfo(errorInfo, "content over limit " + maxLength);
                    return false;
                }
                if (progress != null && total > 0) {
                    // long math keeps done * 100 from overflowing; progress is posted only when
                    // the whole percent changes, so any download posts at most 101 times (0 to
                    // 100).
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.postProgress(percent, taskKey);
                    }
                }
            }
            // Closed and set to null before the rename, so the data is complete on disk and the
            // finally does not close it twice.
            os.close();
            os = null;
            File target = new File(saveDir, fileName);
            File targetDir = target.getParentFile();
            if (targetDir != null && !targetDir.exists()) {
                targetDir.mkdirs();
            }
            // An existing target is deleted first, since File.renameTo onto an existing file
            // depends on the platform.
            if (target.exists()) {
                target.delete();
            }
            // If the rename fails, the finally still deletes the temporary copy, so the downloaded
            // data is gone.
            if (!tmp.renameTo(target)) {
                setInfo(errorInfo, "cannot move download to " + target);
                return false;
            }
            return true;
        } finally {
            CommonUtils.closeQuietly(is);
            CommonUtils.closeQuietly(os);
            if (tmp.exists()) {
                tmp.delete();
            }
            conn.disconnect();
        }
    }

    /**
     * Writes only when the caller passed a non-empty array.
     */
    private static void setInfo(String[] errorInfo, String info) {
        if (errorInfo != null && errorInfo.length > 0) {
            errorInfo[0] = info;
        }
    }
}

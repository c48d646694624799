/*
 * Static helpers for URL-encoding text and for lower-case hex MD5 digests, either of a string used
 * as an image cache key or of a file's bytes read in 8 KB chunks.
 */
package com.ss.android.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class UrlUtils {
    /** URL-encodes with UTF-8; null becomes "". */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, the text is returned unencoded rather than dropped.
            return s;
        }
    }

    /** The cache key (file name) of an image uri or url: the lower-case hex MD5 of its UTF-8 bytes. */
    public static String getCacheKey(String url) {
        if (url == null) {
            return null;
        }
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /** Lower-case hex MD5 of the file's contents, or null when it cannot be read. */
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            // Stops at end of stream, where read returns -1; a failed read goes to the catch and
            // gives null instead of a partial digest.
            while ((n = is.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        } finally {
            CommonUtils.closeQuietly(is);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf after the shift removes the sign bits of negative bytes, so byte
            // 0xAB yields "ab" and every byte gives exactly two digits, 32 for an MD5.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

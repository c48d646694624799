/*
 * Keeps every entry in memory as one JSONArray and writes the whole array back to preferences as a
 * string after each change. All methods lock the instance, so the log thread and a crashing thread
 * can both save. save appends and trims, takeBatch empties the array into a batch, and restore
 * puts a failed batch back; together they keep the count at MAX_ENTRIES or below.
 */
package com.ss.android.common.applog;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The process's store of log entries (events, misc logs, crashes) waiting to be sent, kept in
 * the preferences file "applog_store" (at most MAX_ENTRIES; the oldest go first). A batch carries
 * the header fields named by getHeaderKeys.
 */
public abstract class LogStore {
    static final int MAX_ENTRIES = 500;
    private final SharedPreferences prefs;
    /**
     * Ordered oldest first.
     */
    private JSONArray entries;

    protected LogStore(Context context) {
        prefs = context.getSharedPreferences("applog_store", Context.MODE_PRIVATE);
        try {
            // If the stored value cannot be read, the store starts empty.
            entries = new JSONArray(prefs.getString("entries", "[]"));
        } catch (Exception e) {
            entries = new JSONArray();
        }
    }

    /** The header keys that go with every batch. */
    protected abstract String[] getHeaderKeys();

    public synchronized void save(JSONObject entry) {
        if (entry == null) {
            return;
        }
        entries.put(entry);
        if (entries.length() > MAX_ENTRIES) {
            JSONArray kept = new JSONArray();
            // Keeps the newest entries: with 501 stored, copying starts at index 1 and drops the
            // oldest.
            for (int i = entries.length() - MAX_ENTRIES; i < entries.length(); i++) {
                kept.put(entries.opt(i));
            }
            entries = kept;
        }
        // apply writes to disk asynchronously.
        prefs.edit().putString("entries", entries.toString()).apply();
    }

    public synchronized int size() {
        return entries.length();
    }

    /** Takes out every stored entry as one batch {"header": ..., "entries": [...]}, or null when empty. */
    public synchronized JSONObject takeBatch(JSONObject header) {
        if (entries.length() == 0) {
            return null;
        }
        JSONObject batch = new JSONObject();
        try {
            JSONObject h = new JSONObject();
            if (header != null) {
                // Only the listed header keys with non-null values go into the batch header.
                for (String key : getHeaderKeys()) {
                    Object value = header.opt(key);
                    if (value != null) {
                        h.put(key, value);
                    }
                }
            }
            batch.put("header", h);
            // The array itself moves into the batch and the store gets a new empty one, so later
            // saves do not touch the batch.
            batch.put("entries", entries);
        } catch (Exception e) {
            return null;
        }
        entries = new JSONArray();
        prefs.edit().putString("entries", "[]").apply();
        return batch;
    }

    /** Puts a batch that could not be sent back in front of newer entries. */
    public synchronized void restore(JSONObject batch) {
        JSONArray old = batch != null ? batch.optJSONArray("entries") : null;
        if (old == null) {
            return;
        }
        JSONArray merged = new JSONArray();
        // Old entries come first, then newer ones, cut to the newest 500: 480 old plus 30 newer
        // makes 510, so the first 10 old entries are dropped.
        for (int i = 0; i < old.length(); i++) merged.put(old.opt(i));
        for (int i = 0; i < entries.length(); i++) merged.put(entries.opt(i));
        entries = new JSONArray();
        for (int i = Math.max(0, merged.length() - MAX_ENTRIES); i < merged.length(); i++) {
            entries.put(merged.opt(i));
        }
        prefs.edit().putString("entries", entries.toString()).apply();
    }

    static void copy(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                // The copy is shallow, so nested objects are shared rather than duplicated. A key
                // whose put fails is skipped.
                to.put(key, from.opt(key));
            } catch (Exception ignored) {
            }
        }
    }
}

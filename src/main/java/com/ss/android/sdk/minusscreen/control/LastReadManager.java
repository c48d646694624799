/*
 * Remembers, for each category, the last read cell key and its read time. These are kept in an
 * in-memory map keyed by category id, and the whole map is mirrored as one JSON array string in
 * SharedPreferences under sp_key_last_read. The single instance loads that string once when it is
 * created, and every set or clear rewrites the full array. Records without a positive time, a cell
 * key or a category id are dropped both when parsing and when serializing.
 */
package com.ss.android.sdk.minusscreen.control;

import android.content.SharedPreferences;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 记录每个分类最后一次阅读的条目。
 */
public class LastReadManager {
    /**
     * Held weakly, so the manager and its cache can be collected once no caller keeps them; the
     * next getInstance then builds a new instance that reloads from preferences.
     */
    private static WeakReference<LastReadManager> instance;
    private static Object lock = new Object();
    private SharedPreferences preferences;
    private HashMap<String, ReadRecord> cache;

    private LastReadManager(SharedPreferences config){
        preferences = config;
        loadCache();
    }

    /**
     * Uses double-checked creation under lock; the SharedPreferences argument is used only when a
     * new instance is built, and later calls reuse the existing one whatever they pass.
     */
    public static LastReadManager getInstance(SharedPreferences sp){
        if (instance == null || instance.get() == null){
            synchronized (lock){
                if (instance == null || instance.get() == null){
                    instance = new WeakReference<LastReadManager>(new LastReadManager(sp));
                }
            }
        }
        return instance.get();
    }

    public static class ReadRecord{
        public long time;
        public String cellKey;
        private String categoryId;

        /**
         * Returns null for a missing object or for any record without a positive time, a non-empty
         * key and a category, so bad entries are skipped rather than failing the whole parse.
         */
        private static ReadRecord fromJson(JSONObject obj){
            if (obj == null){
                return null;
            }
            long t = obj.optLong("time");
            String key = obj.optString("cellKey");
            String cateId = obj.optString("categoryId");
            if (t > 0 && !StringUtils.isEmpty(key) && !StringUtils.isEmpty(cateId)){
                ReadRecord record = new ReadRecord();
                record.time = t;
                record.cellKey = key;
                record.categoryId = cateId;
                return record;
            } else {
                return null;
            }
        }

        private static JSONObject toJson(ReadRecord record){
            if (record == null || record.time <= 0 || StringUtils.isEmpty(record.cellKey) || StringUtils.isEmpty(record.categoryId)){
                return null;
            } else {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("time", record.time);
                    obj.put("cellKey", record.cellKey);
                    obj.put("categoryId", record.categoryId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                return obj;
            }
        }
    }

    /**
     * Null entries left by clearLastReadCell and invalid records produce null from toJson and are
     * left out, so a cleared category disappears from storage.
     */
    private static String serializeAll(HashMap<String, ReadRecord> all){
        if (all == null || all.size() == 0){
            return "";
        } else {
            JSONArray arr = new JSONArray();
            Collection<ReadRecord> values = all.values();
            for (ReadRecord record : values){
                JSONObject json = ReadRecord.toJson(record);
                if (json != null){
                    arr.put(json);
                }
            }
            String ret = arr.toString();
            Logger.i("LastReadDataManager", "serilizeAll:" + ret);
            return ret;
        }
    }

    /**
     * Returns null for empty input, an empty array or malformed JSON, including an element that is
     * not an object, and loadCache turns that null into an empty map. Entries are keyed by
     * category id, so if two entries share a category the later one wins.
     */
    private static HashMap<String, ReadRecord> parseAll(String all){
        Logger.i("LastReadDataManager", "parseAll:" + all);
        if (StringUtils.isEmpty(all)){
            return null;
        }
        try {
            JSONArray arr = new JSONArray(all);
            int count = arr.length();
            if (count == 0){
                return null;
            } else {
                HashMap ret = new HashMap<String, ReadRecord>();
                for (int i = 0; i < count; i++){
                    JSONObject obj = arr.getJSONObject(i);
                    ReadRecord record = ReadRecord.fromJson(obj);
                    if (record != null){
                        ret.put(record.categoryId, record);
                    }
                }
                Logger.i("LastReadDataManager", "解析成功,有 " + ret.size() + " 个元素");
                return ret;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ReadRecord getLastRead(String category){
        if (StringUtils.isEmpty(category)){
            return null;
        } else {
            return cache.get(category);
        }
    }

    /**
     * Ignores an empty category or key and any negative time; otherwise it replaces that
     * category's record and writes the whole map back through SharedPrefsEditorCompat.apply.
     */
    public void setLastReadCell(String category, long time, String cellKey){
        if (!StringUtils.isEmpty(category) && !StringUtils.isEmpty(cellKey) && time >= 0){
            Logger.i("LastReadDataManager", "setLastestReadCell;category:" + category + ";readTime:" + time + ";cellKey:" + cellKey);
            ReadRecord record = new ReadRecord();
            record.time = time;
            record.cellKey = cellKey;
            record.categoryId = category;
            cache.put(category, record);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sp_key_last_read", serializeAll(cache));
            SharedPrefsEditorCompat.apply(editor);
        }
    }

    public void clearLastReadCell(String category){
        if (StringUtils.isEmpty(category)){
            return;
        }
        Logger.i("LastReadDataManager", "clearLastReadCell:" + category);
        // The key stays in the map with a null value, so getLastRead returns null for it and
        // serializeAll skips it.
        if (cache.containsKey(category)){
            cache.put(category, null);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sp_key_last_read", serializeAll(cache));
        SharedPrefsEditorCompat.apply(editor);
    }

    private void loadCache(){
        String mess = preferences.getString("sp_key_last_read", "");
        cache = parseAll(mess);
        if (cache == null){
            cache = new HashMap<String, ReadRecord>();
        }
    }
}

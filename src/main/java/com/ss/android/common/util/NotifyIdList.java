/*
 * Keeps a bounded, duplicate-free list of positive ids. fromString fills it from a comma-separated
 * string and toStorageString writes it back the same way, both holding the instance's lock.
 */
package com.ss.android.common.util;

import java.util.LinkedList;

/**
 * The ids of the last few notification messages, oldest first, at most maxSize of them; stored
 * as a comma-separated string.
 */
public class NotifyIdList {
    private final int maxSize;
    private final LinkedList<Long> ids = new LinkedList<Long>();

    public NotifyIdList(int maxSize) {
        this.maxSize = maxSize;
    }

    /** Replaces the contents with the ids in the string; bad entries are skipped. */
    public synchronized void fromString(String s) {
        ids.clear();
        if (StringUtils.isEmpty(s)) {
            return;
        }
        for (String part : s.split(",")) {
            long id = CommonUtils.parseLongOrDefault(part.trim(), -1);
            // Only positive ids are kept, and a repeat keeps its first position, so "5,3,5" gives
            // [5, 3].
            if (id > 0 && !ids.contains(id)) {
                ids.add(id);
                // Past the limit the oldest entry drops: with maxSize 2, "1,2,3" keeps [2, 3].
                if (ids.size() > maxSize) {
                    ids.removeFirst();
                }
            }
        }
    }

    public synchronized String toStorageString() {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }
}

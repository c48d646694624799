/*
 * Per-entry display state holding the entry, its id, title, update time, count and pinned flag;
 * the entry must be non-null because its id is read at construction.
 */
package com.ss.android.sdk.minusscreen.model.entry;

public class EntryState {
    public final EntryItem entry;
    public final long entryId;
    public String title;
    public long lastUpdate;
    public int count;
    public boolean pinned;

    private final String idString;

    public EntryState(EntryItem entry) {
        this.entry = entry;
        this.entryId = entry.id;
        idString = String.valueOf(entryId);
    }
}

/*
 * Carries one item with a string key, a timestamp, its channel list and the outcome of sending an
 * action for it. key, time, item and channels are fixed at construction. All remaining fields are
 * public and filled in by callers.
 */
package com.ss.android.sdk.article.base.account.model;

import java.util.List;

public class ItemHolder {
    public final String key;

    public String label;

    public String extra;

    public int type;

    public final long time;

    public int rank;

    public int position;

    public int count;

    public int version;

    public boolean flag;

    public long lastUpdate;

    public int status;

    public boolean visible;

    public int level;

    public int order;

    /** Outcome of sending the action: 1005 on success; counts stay -1 when the server sent none. */
    public int resultCode;
    public boolean hasCountInfo;
    public int diggCount = -1;
    public int buryCount = -1;
    public int likeCount = -1;
    public int repinCount = -1;
    public int commentCount = -1;
    public boolean platformSucceeded;
    public int platformErrorCode;
    public String expiredPlatforms;

    public final SpipeItem item;
    public final List<Channel> channels;

    public ItemHolder(String key, long time, SpipeItem item, List<Channel> channels)
    {
        // rank, position, count, version and order start at -1. level, status and the flags keep
        // their zero defaults.
        this.rank = -1;
        this.position = -1;
        this.count = -1;
        this.version = -1;
        this.order = -1;
        this.key = key;
        this.time = time;
        this.item = item;
        this.channels = channels;
    }
}

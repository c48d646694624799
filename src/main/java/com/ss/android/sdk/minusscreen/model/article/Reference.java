/*
 * Points at a group, item and type, with a title and url that callers may attach later.
 */
package com.ss.android.sdk.minusscreen.model.article;

public class Reference {
    public final long groupId;
    public final long itemId;
    public final int type;
    public String title;
    public String url;
    public Reference(long groupId, long itemId, int type) {
        this.groupId = groupId;
        this.itemId = itemId;
        this.type = type;
    }
}

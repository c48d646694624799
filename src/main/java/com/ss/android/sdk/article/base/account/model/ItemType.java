/*
 * Maps the three item kinds to their stored integer codes and back.
 */
package com.ss.android.sdk.article.base.account.model;

/**
 * Kind of a social item, stored as op_item_type in the action tables. 4 is the article, the
 * value CommentActivity falls back to when no type is passed.
 */
public enum ItemType {
    IMAGE(2), ESSAY(3), ARTICLE(4);

    private final int value;

    ItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Returns null for an unknown value. */
    public static ItemType fromValue(int value) {
        // Linear scan of values(): fromValue(4) gives ARTICLE and fromValue(1) gives null, so
        // callers must handle null.
        for (ItemType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}

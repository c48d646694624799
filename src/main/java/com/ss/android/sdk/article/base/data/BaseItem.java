/*
 * An id-bearing list entry that reads the signed-in user's relation and block flags into a
 * BaseUser keyed by the same id.
 */
package com.ss.android.sdk.article.base.data;

import org.json.JSONObject;

/**
 * An entry of a list that the server sends with an id and, for people, the relation of the
 * signed-in user to it.
 */
public class BaseItem {
    public final long id;
    public BaseUser userRelation;

    public BaseItem(long id) {
        this.id = id;
    }

    /** Reads the relation flags; returns false when the object can't be used. */
    public boolean extractFields(JSONObject obj) {
        if (obj == null) {
            return false;
        }
        // Created once and then reused, so a later object that lacks some flag leaves that flag as
        // the earlier object set it.
        if (userRelation == null) {
            userRelation = new BaseUser(id);
        }
        userRelation.parseRelationInfo(obj);
        userRelation.parseStatusInfo(obj);
        return true;
    }
}

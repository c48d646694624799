package com.ss.android.common.popup;

import android.graphics.drawable.Drawable;

/**
 * One entry of an ActionMenu: the action id reported when it is tapped, its title and an optional
 * icon.
 */
public class ActionItem {
    private final int actionId;
    private String title;
    private Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

}

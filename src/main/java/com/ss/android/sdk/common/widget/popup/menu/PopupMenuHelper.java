/*
 * Wraps the platform PopupMenu so callers use one small class. create builds the menu against an
 * anchor view, inflate or getMenu fills it, and show displays whatever items it holds at that
 * moment, so fill it before calling show. The helper's own listener interface is adapted to the
 * platform one.
 */
package com.ss.android.sdk.common.widget.popup.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A drop-down menu anchored to a view, filled from a menu resource.
 */
public class PopupMenuHelper {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final PopupMenu popupMenu;

    private PopupMenuHelper(Context context, View anchor) {
        popupMenu = new PopupMenu(context, anchor);
    }

    public static PopupMenuHelper create(Context context, View anchor) {
        return new PopupMenuHelper(context, anchor);
    }

    public void inflate(int menuRes) {
        popupMenu.inflate(menuRes);
    }

    public Menu getMenu() {
        return popupMenu.getMenu();
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        // A null listener clears the platform listener rather than wrapping null, so the
        // forwarding call below never runs against a null listener.
        popupMenu.setOnMenuItemClickListener(listener == null ? null : new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        popupMenu.show();
    }

}

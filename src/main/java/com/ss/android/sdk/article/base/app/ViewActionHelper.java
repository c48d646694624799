/*
 * Makes itself the view's click listener at construction, replacing any listener the view had, so
 * subclasses only implement onAction. A null view is kept but never clicked.
 */
package com.ss.android.sdk.article.base.app;

import android.view.View;

/** Runs onAction when its view is tapped. */
public abstract class ViewActionHelper implements View.OnClickListener {
    protected final View view;

    public ViewActionHelper(View view) {
        this.view = view;
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        onAction();
    }

    protected abstract void onAction();
}

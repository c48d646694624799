package com.ss.android.sdk.article.base.app;

import android.content.DialogInterface;

/** Listens to a dialog being shown, dismissed and cancelled. */
public interface DialogStateListener extends DialogInterface.OnShowListener,
        DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
}

/*
 * Forwards dialog show, dismiss and cancel callbacks to a DialogStateListener held only through a
 * WeakReference, so the wrapper does not keep that listener alive; once the listener is collected,
 * each callback does nothing.
 */
package com.ss.android.sdk.article.base.app;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

public class WeakDialogListener implements DialogStateListener {
   private final WeakReference<DialogStateListener> listenerRef;

   public WeakDialogListener(DialogStateListener listener) {
      this.listenerRef = new WeakReference(listener);
   }

   public void onShow(DialogInterface dialog) {
      DialogStateListener listener = this.listenerRef.get();
      if(listener != null) {
         listener.onShow(dialog);
      }

   }

   public void onDismiss(DialogInterface dialog) {
      DialogStateListener listener = this.listenerRef.get();
      if(listener != null) {
         listener.onDismiss(dialog);
      }

   }

   public void onCancel(DialogInterface dialog) {
      DialogStateListener listener = this.listenerRef.get();
      if(listener != null) {
         listener.onCancel(dialog);
      }

   }
}

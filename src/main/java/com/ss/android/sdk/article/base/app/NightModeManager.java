/*
 * Holds process-wide night-mode state in static fields: a map from color resource ids to their
 * night variants, an enabled flag and a list of listeners. resolveColorId and getThemedColor
 * consult the map only when asked for night, and notifyNightChange2 passes the new mode to each
 * non-null listener.
 */
package com.ss.android.sdk.article.base.app;

import android.content.Context;

import com.ss.android.common.util.ListenerList;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class NightModeManager {
   /**
    * Stays null until setColorOverrides is called; a null or empty map makes night lookups return
    * the id unchanged.
    */
   public static ConcurrentHashMap<Integer, Integer> colorOverrides = null;
   public static boolean nightModeEnabled = false;
   public static ListenerList<NightModeManager.NightModeListener> listeners = new ListenerList();

   public static void addListener(NightModeManager.NightModeListener listener) {
      listeners.add(listener);
   }

   public static void removeListener(NightModeManager.NightModeListener listener) {
      listeners.remove(listener);
   }

   public static void notifyNightChange2(boolean isNight) {
      if(listeners != null && listeners.size() > 0) {
         Iterator iterator = listeners.iterator();

         while(iterator.hasNext()) {
            NightModeManager.NightModeListener listener = (NightModeManager.NightModeListener)iterator.next();
            if(listener != null) {
               listener.notifyNightChange(isNight);
            }
         }
      }

   }

   public static void setColorOverrides(ConcurrentHashMap<Integer, Integer> overrides) {
      colorOverrides = overrides;
   }

   // Returns the night variant of a color resource if one is registered.
   public static int resolveColorId(int colorId, boolean isNight) {
      // Example: with map {a→b}, (a, true) gives b, (a, false) gives a, and an unmapped c gives c
      // either way.
      if(!isNight) {
         return colorId;
      } else {
         if(colorOverrides != null && !colorOverrides.isEmpty()) {
            Integer override = colorOverrides.get(Integer.valueOf(colorId));
            if(override != null) {
               colorId = override.intValue();
            }
         }

         return colorId;
      }
   }

   public static int getThemedColor(Context context, int colorId, boolean isNight) {
      return context.getResources().getColor(resolveColorId(colorId, isNight));
   }

   public interface NightModeListener {
      void notifyNightChange(boolean isNight);
   }
}

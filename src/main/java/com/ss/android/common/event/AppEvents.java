package com.ss.android.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App-wide events, each sent under a key with some data to the listeners registered for that
 * key. Listeners run on the thread that sends the event.
 */
public class AppEvents {

    public interface Listener {
        void onEvent(Object key, Object data);
    }

    private static final HashMap<Object, List<Listener>> listeners = new HashMap<Object, List<Listener>>();

    public static void onEvent(Object key, Object data) {
        if (key == null) {
            return;
        }
        List<Listener> list;
        synchronized (AppEvents.class) {
            List<Listener> registered = listeners.get(key);
            if (registered == null || registered.isEmpty()) {
                return;
            }
            list = new ArrayList<Listener>(registered);
        }
        for (Listener listener : list) {
            listener.onEvent(key, data);
        }
    }
}

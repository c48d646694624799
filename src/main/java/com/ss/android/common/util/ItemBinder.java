/*
 * Caches a NetworkUtils.NetworkType that is read at construction and on each onResume, and
 * refreshed by a CONNECTIVITY_ACTION receiver while registered; the query methods only read that
 * cached value. onResume registers the receiver at most once and onDestroy removes it, with the
 * registered flag guarding both. The receiver is bound to the application context when there is
 * one.
 */
package com.ss.android.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * The network state as a screen sees it: read once, then kept current by a connectivity
 * receiver between onResume() and onDestroy().
 */
public class ItemBinder {
    private final Context context;
    /**
     * volatile because the receiver writes it on the main thread while queries may come from any
     * thread.
     */
    private volatile NetworkUtils.NetworkType networkType;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            update();
        }
    };

    public ItemBinder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        update();
    }

    private void update() {
        networkType = NetworkUtils.getNetworkType(context);
    }

    public void onResume() {
        // Refreshed here as well, since changes that happened while unregistered were missed.
        update();
        if (!registered) {
            try {
                // If registering throws, the flag stays false and the next onResume tries again.
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                registered = true;
            } catch (Exception e) {
                Logger.w("ItemBinder", "cannot watch the network: " + e);
            }
        }
    }

    public void onDestroy() {
        if (registered) {
            registered = false;
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                // already gone
            }
        }
    }

    public NetworkUtils.NetworkType getNetworkType() {
        return networkType;
    }

    public boolean isNetworkAvailable() {
        return networkType != NetworkUtils.NetworkType.NONE;
    }

    public boolean isWifi() {
        return networkType == NetworkUtils.NetworkType.WIFI;
    }

    public boolean isMobile() {
        // Any connected type other than wifi counts, including non-cellular types that
        // NetworkUtils reports as MOBILE.
        return isNetworkAvailable() && !isWifi();
    }
}

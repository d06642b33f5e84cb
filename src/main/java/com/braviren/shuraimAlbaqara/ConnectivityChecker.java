/*
 * Tracks network connectivity from system broadcasts in a volatile static flag, so code on any
 * thread can read the latest value through isConnected.
 */
package com.braviren.shuraimAlbaqara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Declared in the manifest for android.net.conn.CONNECTIVITY_CHANGE; remembers whether the last
 * broadcast said there is a connection. Connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}

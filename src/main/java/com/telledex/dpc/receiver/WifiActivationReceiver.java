/*
 * Lets a thread wait for Wi-Fi to come on: the constructor registers the receiver on the
 * application context, and the first broadcast reporting the enabled state wakes every thread
 * waiting on the shared lock and unregisters the receiver.
 */
package com.telledex.dpc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiActivationReceiver extends BroadcastReceiver {

    private final Object lockObject;

    public WifiActivationReceiver(Context context, Object lockObject) {
        IntentFilter wifiStatusChangedFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        context.getApplicationContext().registerReceiver(this, wifiStatusChangedFilter);
        this.lockObject = lockObject;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 0, which is not WIFI_STATE_ENABLED, so such broadcasts are
        // ignored.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            synchronized (lockObject) {
                lockObject.notifyAll();
                context.getApplicationContext().unregisterReceiver(this);
            }
        }
    }
}

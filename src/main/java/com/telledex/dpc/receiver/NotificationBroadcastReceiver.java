/*
 * Starts the dedicated-device-mode check right away when a notification's pending intent delivers
 * the matching action. Every other action is only logged.
 */
package com.telledex.dpc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telledex.dpc.workers.CheckDedicatedDeviceModeWorker;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Receiver triggered by pending intents created from notifications
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Must equal the action set on the pending intent for this receiver to act on it.
     */
    public static final String ACTION_START_DEDICATED_DEVICE_MODE =
            "ACTION_START_DEDICATED_DEVICE_MODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("NotificationBroadcastReceiver called with: " + intent.getAction());
        if (ACTION_START_DEDICATED_DEVICE_MODE.equals(intent.getAction())) {
            // Uses the four-argument overload with true, unlike the boot receiver's three-argument
            // call to the same worker.
            CheckDedicatedDeviceModeWorker.scheduleUniqueWork(context, 0, TimeUnit.SECONDS, true);
        }
    }
}

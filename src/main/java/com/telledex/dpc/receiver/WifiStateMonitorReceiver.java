/*
 * Keeps the stored POLLING_STATE flag in line with network connectivity: every received broadcast
 * recomputes whether a network connection exists and saves the result, while the intent itself is
 * only read for logging.
 */
package com.telledex.dpc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telledex.dpc.common.ConnectivityUtils;
import com.telledex.dpc.common.PreferencesUtil;

import org.tinylog.Logger;

public class WifiStateMonitorReceiver extends BroadcastReceiver {

    public static boolean arePollingConstrainsFulfilled(Context context) {
        boolean haveConstrainsBeenFulfilled = false;
        // Any exception from the connectivity check is logged and treated as no connection, so the
        // method returns false instead of throwing.
        try {
            haveConstrainsBeenFulfilled = ConnectivityUtils.hasNetworkConnection(
                    context.getApplicationContext());
        } catch (Exception e) {
            Logger.warn("Could not retrieve connectivity status polling-constraint check.");
        }
        Logger.debug("checking if polling constrains are fulfilled. Result: "
                + haveConstrainsBeenFulfilled);
        return haveConstrainsBeenFulfilled;
    }

    public void checkAndSetPollingState(Context context) {
        //Check if all requirements (constraints) are fulfilled to start Polling
        boolean arePollingConstrainsFulfilled = arePollingConstrainsFulfilled(context);
        //Set the polling state flag
        PreferencesUtil preferencesUtil = new PreferencesUtil(context);
        // The flag is overwritten on every call, so it reflects only the most recent check.
        preferencesUtil.saveBoolean("POLLING_STATE",
                arePollingConstrainsFulfilled);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Below Android P the supplicant state extra is read for the log line only; a null extra
        // is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            if (supl_state != null) {
                Logger.debug("Current Wifi state: " + supl_state.name());
            }
        } else {
            Logger.debug("WifiStateMonitorReceiver onReceive()");
        }
        checkAndSetPollingState(context);
    }
}

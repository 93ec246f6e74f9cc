/*
 * Handles the managed-profile-provisioned broadcast. It clears four enrollment values to empty
 * strings, then disables this app's whole package in the current user. The intent action is not
 * checked, so any delivery to this receiver runs both steps.
 */
package com.telledex.dpc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telledex.dpc.common.PreferencesUtil;

import org.tinylog.Logger;

public class ProfileProvisionedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("Received ACTION_MANAGED_PROFILE_PROVISIONED - A Work Profile was just added");

        // Reset enrollment data
        PreferencesUtil prefs = new PreferencesUtil(context);
        prefs.save("server_address", "");
        prefs.save("one_time_token", "");
        prefs.save("server_ssl_thumbprint", "");
        prefs.save("enrollment_mode", "");

        // Disable DPC in personal profile
        Logger.info("Disabling personal DPC now");
        // Flag 0 is passed, so no extra disable options apply, and the package's components are
        // disabled in this user.
        context.getPackageManager().setApplicationEnabledSetting(context.getPackageName(),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }
}

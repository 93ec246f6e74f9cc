package com.telledex.dpc.receiver;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.model.EnrollmentMode;

import org.tinylog.Logger;

/**
 * On shutdown disable lock task packages (only relevant for dedicated device mode)
 * and mark the next start of the dedicated device mode as a clean start.
 */

public class ShutdownBroadcastReceiver extends BroadcastReceiver {
    /**
     * Runs on every broadcast the receiver is registered for, so the action check below keeps
     * other intents from resetting the lock task state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Logger.info("ShutdownBroadcastReceiver called.");
            // disable lock task packages when device is shutting down
            if(ProvisioningStateUtil.getEnrollmentMode(context) == EnrollmentMode.DedicatedDevice) {
                // The flag is written before the lock task list is cleared, so it is set even if
                // the policy call below throws.
                new PreferencesUtil(context).saveBoolean("DEDICATED_DEVICE_MODE_CLEAN_START_BOOLEAN", true);
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                String[] packages = new String[0];
                // An empty array clears every allowed lock task package, so no app stays pinned
                // when the device comes back up.
                devicePolicyManager.setLockTaskPackages(DeviceAdminReceiver.getComponentName(context.getApplicationContext()), packages);
                Logger.info("Keyguard: Reset of locktask packages on device shutdown");
            }
        }
    }
}

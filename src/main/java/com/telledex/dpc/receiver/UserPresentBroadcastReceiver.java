/*
 * Handles the user-present broadcast in two stages: with the keyguard unlocked it refreshes
 * password notifications and parent profile policy through the device admin receiver, and in
 * dedicated device enrollment it decides whether to schedule the dedicated device mode worker now.
 * Each skipped start is logged with its reason.
 */
package com.telledex.dpc.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.workers.CheckDedicatedDeviceModeWorker;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("UserPresentBroadcastReceiver: " + intent.getAction());
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A null keyguard service skips the password stage entirely; isKeyguardLocked
            // returning false means the device is unlocked.
            if (keyguardManager != null && !keyguardManager.isKeyguardLocked()) {
                if (DeviceAdminReceiver.doUpdatePasswordNotification(context)) {
                    Logger.info("Keyguard: user present and unlocked: update password policy notification");
                    DeviceAdminReceiver.sendPasswordRequirementsChanged(context);
                }

                // Short-circuit order matters: the parent profile policy is applied only when an
                // update is due, and the notification is sent only if applying it returned false.
                if (DeviceAdminReceiver.doUpdateParentProfilePolicy(context)
                        && !DeviceAdminReceiver.setParentProfilePolicy(context)) {
                    DeviceAdminReceiver.updatePasswordQualityNotification(context, "CALLER_PASSWORD_CHANGED");
                }
            }

            //only start DD mode if
            // setup is finished
            // and keyguard is unlocked --> To prevent DD mode start before user entered the password
            // and at least 5 seconds have passed since the last stop
            if (ProvisioningStateUtil.getEnrollmentMode(context) == EnrollmentMode.DedicatedDevice) {
                String msg;
                // Branch order sets priority: a locked keyguard is reported before missing
                // provisioning, and a null keyguard service returns without logging anything.
                if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                    msg = "Keyguard: user present but not unlocked: skipping start of dedicated device mode";
                }else if(!ProvisioningStateUtil.isDeviceProvisioned(context)){
                    msg = "User present but device not provisioned: Delaying start of dedicated device mode until device is provisioned.";
                } else if (keyguardManager == null) {
                    return;
                } else {
                    PreferencesUtil preferences = new PreferencesUtil(context);
                    long timestamp = preferences.getLong("DEDICATED_DEVICE_ADMIN_MODE_START_TIMESTAMP");
                    // Example: a stored 10,000 and a current 14,000 give 4,000 ms, so the start is
                    // skipped; at 16,000 the gap is 6,000 and the worker is scheduled.
                    if(System.currentTimeMillis() - timestamp > 5*1000) {
                        // start is not immediately after exit
                        Logger.info("Keyguard: user present and unlocked: starting dedicated device mode");
                        CheckDedicatedDeviceModeWorker.scheduleUniqueWork(context, 0, TimeUnit.SECONDS);
                        // Returning here keeps the skip message below from being logged after a
                        // successful schedule.
                        return;
                    }
                    msg = "Keyguard: user present and unlocked: skipping dedicated device mode start (under 5 seconds after stop)";
                }

                Logger.info(msg);
            }
        }
    }
}

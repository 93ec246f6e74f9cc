/*
 * Applies Android user restrictions through this agent's device admin component and logs each
 * change. toggleUserRestriction reads the current restrictions and passes the opposite state to
 * setUserRestriction.
 */
package com.telledex.dpc.util;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;

import com.telledex.dpc.DeviceAdminReceiver;

import org.tinylog.Logger;

public class DeviceAdminReceiverUtil {

    /**
     * The log line starts with a line separator so that each entry begins on its own line.
     */
    public static void setUserRestriction(Context context, DevicePolicyManager dpm, String key, boolean active) {
        if (active) {
            Logger.info(System.lineSeparator() + "Restriction with name " + key + " is added (active).");
            dpm.addUserRestriction(DeviceAdminReceiver.getComponentName(context), key);
        } else {
            Logger.info(System.lineSeparator() + "Restriction with name " + key + " is removed.");
            dpm.clearUserRestriction(DeviceAdminReceiver.getComponentName(context), key);
        }
    }

    /**
     * A key missing from the bundle reads as false, so toggling an unset restriction adds it.
     */
    public static void toggleUserRestriction(Context context, DevicePolicyManager dpm, String key) {
        Bundle restrictions = dpm.getUserRestrictions(DeviceAdminReceiver.getComponentName(context));
        boolean active = restrictions.getBoolean(key);
        setUserRestriction(context, dpm, key, !active);
    }
}

/*
 * Holds debug and reset helpers for the device policy app. Static methods undo enrollment, device
 * ownership and the account restriction, and an instance method checks this device's serial
 * against a fixed list. resetEnrollment is the main path. It first commits cleared enrollment
 * values and shows a toast. It then undoes device-owner settings, cancels background work, wipes
 * all default preferences and lifts the account restriction through clearDisallowModifyAccounts.
 * Last, it removes work accounts, deletes the push token and deletes the log file in chained
 * callbacks.
 */
package com.telledex.dpc.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.FirebaseMessagingService;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.wrapper.WorkManagerWrapper;

import java.io.IOException;
import java.util.Arrays;

import org.tinylog.Logger;

public class DebugHelperUtil
{
    /**
     * Serials compared by exact, case-sensitive match in the serial check at the bottom of this
     * class.
     */
    private static final String[] telledexTestDevices =
            {
                    "RF1D51NC96M",
                    "ZY322D27CP",
                    "ZY322DB4VG",
                    "3100ce3a1124c269",
                    "52108176ee03b43d",
                    "R58MA68DZ5W",
                    "R58MA5VWNSP",
                    "ce11171b7a5a492204",
                    "9WV7N18428028737",
                    "801KPHG1346969",
                    "96PAY0YM97",
                    "96KAY0Y3M4",
                    "ZY323PDSZP",
                    "320097215ad6c559",
                    "CO2BA80704008039",
                    "CQ3001G09Y",
                    "HT4ANJT00957",
                    "R52M7027FNN",
                    "0C031JECB03605",
                    "21171FDF600860",
                    "21181FDF600AAD",
                    "21191FDF600D8B",
                    "21111FDF600488",
                    "22111FDF60019M",
                    "22141FDF6000PS",
                    "ZY227MSC69",
                    "RZ8R41AB3XB",
                    "R58N84ZWRTJ",
                    "ZY22BZRR37",
                    "R58T70D2C5N",
                    "R52TA0DYRED",
                    "RZCTC0XWJ8W",
                    "ZY22G8LSVS",
                    "28031FDH300DUD",
                    "29061FDH2000L6",
                    "29051FDH200687",
                    "R9WN81EXCLJ",
                    "3B061JEHN02805",
                    "3B071JEHN10763",
                    "3B061JEHN03470",
                    "3B071JEHN09755",
                    "3B061JEHN02932",
                    "3C261JEKB15887",
                    "3C201JEKB13486",
                    "3C261JEKB16344",
                    "3C231JEKB04195",
                    "39281JEHN17191"
            };

    /**
     * Built from the constructor's context and used only to reach Util for the serial lookup.
     */
    private final Factory factory;

    public DebugHelperUtil(Context context) {
        factory = new Factory(context);
    }

    /**
     * Lifts the DISALLOW_MODIFY_ACCOUNTS user restriction and re-enables account management for
     * the "com.google.work" account type, both through this app's admin component. A null
     * DevicePolicyManager skips both calls. A SecurityException, thrown when the app lacks the
     * needed owner rights, is only logged, and if the first call throws the second never runs.
     */
    public static void clearDisallowModifyAccounts(Context context)
    {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicyManager != null) {
            try {
                devicePolicyManager.clearUserRestriction(DeviceAdminReceiver.getComponentName(context), UserManager.DISALLOW_MODIFY_ACCOUNTS);
                devicePolicyManager.setAccountManagementDisabled(DeviceAdminReceiver.getComponentName(context), "com.google.work", false);
            } catch (SecurityException e) {
                Logger.error(e, "Can not clear DISALLOW_MODIFY_ACCOUNTS flag.");
            }
        }
    }

    /**
     * Gives up device-owner status for this app's own package. Nothing is caught, so a
     * SecurityException from the platform, for instance when the app is not the device owner,
     * reaches the caller.
     */
    public static void removeDeviceOwner(Context context)
    {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager != null) {
            devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
        }
    }

    public static void resetEnrollment(Activity activity)
    {
        TelledexDPCApplication application = (TelledexDPCApplication) activity.getApplication();

        // Runs first, so the enrollment values are committed synchronously and the toast shows
        // even if a later step throws.
        resetEnrollmentFlag(activity);

        // Dedicated-mode settings and app suspension are undone only when this app is device
        // owner; otherwise both calls are skipped.
        if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(activity)) {
            new ManageDedicatedDeviceLogic(activity).disableDedicatedDeviceModeSettings();
            DeviceAdminReceiver.suspendOrHideAllApps(activity.getApplicationContext());
        }

        WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(activity);
        // Cancelling and pruning are skipped when the wrapper reports WorkManager as not
        // initialized.
        if (workManagerWrapper.isInitialized()) {
            workManagerWrapper.cancelAllWork();
            workManagerWrapper.pruneWork();
        }

        // Wipes every default preference, including the ones resetEnrollmentFlag just committed;
        // apply() writes to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().apply();

        clearDisallowModifyAccounts(activity);

        // The push token is deleted only after work accounts are removed, and the log file only
        // after token deletion calls back, so logging stays available for all earlier steps.
        Util.removeWorkAccounts(activity, () -> {
            try {
                FirebaseMessagingService.forcePushTokenDeletionFirebaseAsync(new PreferencesUtil(activity.getApplicationContext()), activity.getApplicationContext(), () -> {
                    application.deleteLogfile();
                });
            } catch (IOException e) {
                e.printStackTrace();
            }});
    }

    /**
     * commit() writes synchronously, so the values are stored before the toast appears; the
     * annotation silences the lint hint that prefers apply().
     */
    @SuppressLint("ApplySharedPref")
    private static void resetEnrollmentFlag(Activity activity) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

        prefsEditor.putBoolean("enrollment_successful", false);
        prefsEditor.putString("one_time_token", "");
        prefsEditor.putString("server_address", "");
        prefsEditor.putBoolean("PUSH_TOKEN_TRANSMITTED", false);
        prefsEditor.putString("PUSH_TOKEN", "");
        prefsEditor.putString("GOOGLE_SENDER_ID", "");

        prefsEditor.commit();

        Toast.makeText(activity, "Enrollment flag reset", Toast.LENGTH_SHORT).show();
    }

    public boolean isDebugBuildConfig() {
        return false;
    }

    /**
     * True when the serial from Util.getSerialSafe(false) equals a list entry, or, with
     * includeEmulator set, contains "EMULATOR" anywhere (case-sensitive). With includeEmulator
     * false, an emulator matches only if its serial is listed.
     */
    public boolean isTelledexTestDevice(boolean includeEmulator) {
        String serialSafe = factory.getUtil().getSerialSafe(false);
        return (Arrays.asList(telledexTestDevices).contains(serialSafe)) || (includeEmulator && serialSafe.contains("EMULATOR"));
    }
}

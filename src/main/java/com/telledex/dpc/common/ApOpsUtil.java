/*
 * Reads and watches this app's mode for the change-Wi-Fi-state app op, and uses it to show or
 * clear a missing-permission notification. Mode reads use checkOpNoThrow up to P and
 * unsafeCheckOpNoThrow from Q on. When no AppOpsManager is available, the result is MODE_IGNORED.
 * The watch listener is kept in a field on the application object: registering twice adds only one
 * watch, and unregistering can only remove what a register call stored. MODE_IGNORED is the one
 * mode that shows the notification; any other mode seen by the listener cancels it.
 */
package com.telledex.dpc.common;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.telledex.dpc.R;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.main.TelledexDPCApplication;

import org.tinylog.Logger;

public class ApOpsUtil {

    /**
     * Used for system-service lookups and the package name; register and unregister cast its
     * application context to TelledexDPCApplication, so it must belong to that application.
     */
    Context context;

    public ApOpsUtil(Context context) {
        this.context = context;
    }

    /**
     * Up to SDK 28 AppOpsManager#checkOpNoThrow(String, int, String) is used,
     * from SDK 29 on AppOpsManager#unsafeCheckOpNoThrow(String, int, String) is used.
     *
     * @param PermissionNamespace the app op to check
     * @return the AppOpsManager's mode for a specific Permission
     */
    public int getModeForSpecificPermission(String PermissionNamespace) {
        // The mode is looked up for the calling process uid and this context's package, so it
        // describes this app only.
        AppOpsManager appOps = (AppOpsManager) this.context
                .getSystemService(Context.APP_OPS_SERVICE);

        if (appOps != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                return appOps.checkOpNoThrow(PermissionNamespace, android.os.Process.myUid(), this.context.getPackageName());
            }
            return appOps.unsafeCheckOpNoThrow(PermissionNamespace, android.os.Process.myUid(), this.context.getPackageName());
        }

        return AppOpsManager.MODE_IGNORED; //return ignored mode, when appOps is null
    }

    public int getModeOfWifiControlPermission() {
        // Up to O_MR1 the method reports allowed without asking AppOpsManager at all.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
            return AppOpsManager.MODE_ALLOWED;

        AppOpsManager appOps = (AppOpsManager) this.context
                .getSystemService(Context.APP_OPS_SERVICE);

        if (appOps != null)
        {
            // P still uses checkOpNoThrow; Q and later use unsafeCheckOpNoThrow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return appOps.unsafeCheckOpNoThrow("android:change_wifi_state", android.os.Process.myUid(), this.context.getPackageName());
            } else {
                return appOps.checkOpNoThrow("android:change_wifi_state", android.os.Process.myUid(), this.context.getPackageName());
            }
        } else {
            // triggerNotificationIfNecessary treats this fallback the same as a denied op and
            // shows the notification.
            return AppOpsManager.MODE_IGNORED;
        }
    }

    /**
     * Below P this returns true without any check. From P on, MODE_ALLOWED and MODE_DEFAULT count
     * as allowed. Any other mode, including the MODE_IGNORED fallback for a missing AppOpsManager,
     * gives false.
     */
    public boolean isSpecialWifiControlPermissionAllowedOrDefault() {
        boolean isAllowed = true;
        int mode;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mode = getModeOfWifiControlPermission();

            if (mode != AppOpsManager.MODE_ALLOWED && mode != AppOpsManager.MODE_DEFAULT) {
                isAllowed = false;
            }
        }
        return isAllowed;
    }

    public void registerWatchForSpecialWifiControlPermission() {
        TelledexDPCApplication telledexDPCApplication = (TelledexDPCApplication) this.context.getApplicationContext();

        // StartWatch with WifiControl
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The stored listener doubles as a registered flag, so repeated calls install at most
            // one watch.
            if (telledexDPCApplication.CallbackForSpecialWifiControlPermissionSet != null)
                return;

            AppOpsManager appOps = (AppOpsManager) telledexDPCApplication.getSystemService(Context.APP_OPS_SERVICE);

            if (appOps == null) {
                Logger.error("Could not register watch for special wifi control permission. AppOps Service not available!");
                return;
            }

            // Re-reads the mode on each change using checkOp or unsafeCheckOp. These throw
            // SecurityException for MODE_ERRORED rather than returning it.
            AppOpsManager.OnOpChangedListener changedListener = (op, packageName) -> {
                int mode;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mode = appOps.unsafeCheckOp("android:change_wifi_state", android.os.Process.myUid(), telledexDPCApplication.getPackageName());
                } else {
                    mode = appOps.checkOp("android:change_wifi_state", android.os.Process.myUid(), telledexDPCApplication.getPackageName());
                }

                // Only MODE_IGNORED raises the notification; allowed, default or any other
                // returned mode cancels it.
                if (mode == AppOpsManager.MODE_IGNORED) {
                    showNotification(telledexDPCApplication);
                } else {
                    NotificationUtil.cancel(telledexDPCApplication, NotificationEnum.PERMISSION_NOTIFICATIONS.getId());
                }
            };

            // The listener is stored only after startWatchingMode returns, so if that call throws,
            // no callback is recorded and a later register tries again.
            appOps.startWatchingMode("android:change_wifi_state", telledexDPCApplication.getApplicationContext().getPackageName(), changedListener);
            telledexDPCApplication.CallbackForSpecialWifiControlPermissionSet = changedListener;

            Logger.info("Registered callback for wifi permission!");
        }
    }

    /**
     * The parameter is only used to build the notification; the mode itself is read through the
     * instance context.
     */
    public void triggerNotificationIfNecessary(Context context) {
        if (getModeOfWifiControlPermission() == AppOpsManager.MODE_IGNORED) {
            showNotification(context);
        }
    }

    private void showNotification(Context context) {
        Intent notificationIntent = new Intent();

        notificationIntent.setAction(Settings.ACTION_SETTINGS);
        // Tapping opens the system settings screen. Request code 0 with FLAG_UPDATE_CURRENT reuses
        // one PendingIntent, and FLAG_IMMUTABLE keeps its intent fixed.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Posted under the PERMISSION notification id, the same id the listener and unregister
        // cancel. The last argument passes whether this app is the device owner.
        NotificationUtil.showNotification(context,
                context.getString(R.string.titel_missing_permission_notification),
                context.getString(R.string.text_missing_permission_notification),
                NotificationEnum.PERMISSION_NOTIFICATIONS,
                NotificationUtil.Channel.PERMISSION,
                pendingNotificationIntent,
                false,
                ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context));
    }

    public void unregisterWatchForSpecialWifiControlPermission() {
        TelledexDPCApplication telledexDPCApplication = (TelledexDPCApplication) this.context.getApplicationContext();

        if (telledexDPCApplication.CallbackForSpecialWifiControlPermissionSet != null) {
            // Cancelling happens before the AppOpsManager lookup, so the notification goes away
            // even when that lookup fails and the stored callback is kept.
            NotificationUtil.cancel(telledexDPCApplication, NotificationEnum.PERMISSION_NOTIFICATIONS.getId());
            AppOpsManager appOps = (AppOpsManager) telledexDPCApplication.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) {
                Logger.error("Could not unregister watch for special wifi control permission. AppOps Service not available!");
                return;
            }

            appOps.stopWatchingMode(telledexDPCApplication.CallbackForSpecialWifiControlPermissionSet);
            // Clearing the field lets a later register call install a fresh listener.
            telledexDPCApplication.CallbackForSpecialWifiControlPermissionSet = null;

            Logger.info("Unregistered callback for wifi permission!");
        } else {
            Logger.debug("Could not unregister watch for special wifi control permission. nothing to unregister!");
        }
    }

}

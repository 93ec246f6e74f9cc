/*
 * Reacts to package install, update and removal broadcasts. On a fresh install it applies any
 * stored permission config for the package. On a managed device it suspends or hides all apps
 * again when the password is insufficient, must change, or dedicated mode is active. On an update
 * it hides the package again if it is listed in "HIDDEN_APPS_SET". While dedicated mode is active,
 * each change to a package listed in "DEDICATED_DEVICE_MODE_APPS" sends an in-process broadcast so
 * the dedicated view refreshes.
 */
package com.telledex.dpc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.controller.logic.AppPermissionsLogic;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppPermissionConfig;

import java.util.HashMap;
import java.util.Set;

import org.tinylog.Logger;

public class PackageMonitorReceiver extends BroadcastReceiver {

    /**
     * Package broadcasts carry a "package:" URI. For "package:com.example.app" the scheme-specific
     * part is "com.example.app". With no data, null is returned.
     */
    private String getPackageNameFromIntent(Intent intent) {
        if (intent.getData() == null) {
            return null;
        }
        return intent.getData().getSchemeSpecificPart();
    }

    /**
     * Only packages in the dedicated app set trigger the local broadcast. The boolean extra is
     * true for an install or update and false for a removal.
     */
    private void refreshDedicatedDeviceView(boolean installedOrUpdated, String packageName, Context context) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        Set<String> installedAppsList = prefs.getStringSetDontModify("DEDICATED_DEVICE_MODE_APPS");
        if (installedAppsList.contains(packageName)) {
            Intent packageChangesIntent = new Intent("com.telledex.dpc.ui.activities.INTENT_ACTION_RECEIVE_PACKAGE_CHANGES");
            packageChangesIntent.putExtra("com.telledex.dpc.ui.activities.INTENT_EXTRA_REFRESH_DEDICATED_DEVICE_VIEW", true);
            packageChangesIntent.putExtra("com.telledex.dpc.ui.activities.INTENT_EXTRA_APP_INSTALLED_OR_UPDATED", installedOrUpdated);
            LocalBroadcastManager.getInstance(context).sendBroadcast(packageChangesIntent);
        }
    }

    private void setPermissions(Context context, String packageName) {
        AppPermissionsLogic appPermissionsLogic = new AppPermissionsLogic(context);
        // readPermissions returns configs keyed by package name. A package with no entry is left
        // untouched.
        HashMap<String, AndroidAppPermissionConfig> permissions = appPermissionsLogic.readPermissions();

        AndroidAppPermissionConfig permissionConfig = permissions.get(packageName);
        if (permissionConfig != null) {
            Logger.info("Setting permissions (ACTION_PACKAGE_ADDED)");
            appPermissionsLogic.setPermissions(permissionConfig);
        }
    }

    /**
     * Removal only refreshes the dedicated view, and only while dedicated mode is active. Any
     * other action just gets logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String pkg = getPackageNameFromIntent(intent);

        Logger.debug("PackageMonitorReceiver: onReceive: " + action + " for app " + pkg);

        PreferencesUtil prefs = new PreferencesUtil(context);

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // EXTRA_REPLACING is true when an existing package is reinstalled, so this flag splits
            // installs from updates.
            boolean isUpdateAction = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!isUpdateAction) {
                // Install
                Logger.info("A new app was installed: " + pkg);
                // Permissions are skipped when the package name is null or empty.
                if (!TextUtils.isEmpty(pkg)) {
                    setPermissions(context, pkg);
                }
                // The suspend-or-hide is applied only if the device is managed and at least one of
                // three conditions holds: the password is insufficient, it needs a change, or
                // dedicated mode is active.
                if (ProvisioningStateUtil.isManagedByTelledexDPC(context) &&
                        (!ProvisioningStateUtil.isActivePasswordSufficientForDeviceAndWP(context)
                               || ProvisioningStateUtil.passwordNeedsChange(context)
                                || prefs.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE"))) {
                    Logger.info("Active password is not sufficient, password needs change, or kiosk mode is active. Suspend or hide all apps.");
                    DeviceAdminReceiver.suspendOrHideAllApps(context);
                }
            } else {
                // Update
                Logger.info("An existing app was updated: " + pkg);
                Factory factory = new Factory(context);

                Set<String> hiddenAppsSet = prefs.getStringSetDontModify("HIDDEN_APPS_SET");
                // An updated package listed in the hidden set is hidden again.
                if (hiddenAppsSet.contains(pkg)) {
                    factory.getAppsUtil().setApplicationHidden(pkg, true);
                }
            }
            // Both installs and updates refresh the view with true.
            if (prefs.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE")) {
                // An app was installed or updated. Update the view.
                refreshDedicatedDeviceView(true, pkg, context);
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            //Removed successfully
            if (prefs.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE")) {
                // An app was removed. Update the view.
                refreshDedicatedDeviceView(false, pkg, context);
            }
        }
    }
}

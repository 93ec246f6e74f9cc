/*
 * Handles MY_PACKAGE_REPLACED after this app is updated. A version name containing "999" stops all
 * handling with a toast, for any action. Otherwise it runs the upgrade checks against the version
 * stored at enrollment. It then re-grants requested permissions and queues their removal 10
 * seconds later. It re-enables broadcast receivers and shows the background location notification.
 * After that it applies one migration chosen by version name: 19.2 clears the installed-apps
 * cache, and 20.1 stores the enrollment mode. Last, on a managed device, it unsuspends and unhides
 * the Settings app once, guarded by "DO_ONCE_ENABLE_SETTINGS_APP".
 */
package com.telledex.dpc.receiver;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.AppsUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.common.Version;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.main.UpgradeManagement;
import com.telledex.dpc.workers.RemoveRequestedPermissionsWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Triggers the re-enabling of broadcast receivers after an app update
 */
public class MyPackageReplacedReceiver extends BroadcastReceiver {

    /**
     * First logs whether the Settings package is suspended or hidden, then clears both states. It
     * then drops the package from the app cache so the next listing reads it again. Any exception
     * is caught, and only its message is logged.
     */
    private void enableSettingsApp(Context context) {
        try {
            String settingsApp = "com.android.settings";

            // output IsPackageSuspended and IsApplicationHidden for "com.android.settings" once

            String suspendedPackages[] = {settingsApp};
            boolean isPackageSuspended;
            boolean isApplicationHidden;

            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // The following prints the current value:
            ComponentName adminName = DeviceAdminReceiver.getComponentName(context);
            isPackageSuspended = dpm.isPackageSuspended(adminName, settingsApp);
            Logger.info(String.format("isPackageSuspended(%s): %s", settingsApp, isPackageSuspended));
            isApplicationHidden = dpm.isApplicationHidden(adminName, settingsApp);
            Logger.info(String.format("isApplicationHidden(%s): %s", settingsApp, isApplicationHidden));

            // The following tries to set them
            String[] notUnsuspendedPackages = dpm.setPackagesSuspended(adminName, suspendedPackages, false);
            // setPackagesSuspended returns the packages it could not change, so an empty array
            // means the unsuspend worked.
            Logger.info("Unsuspending " + settingsApp + " " + (notUnsuspendedPackages.length == 0 ? "successful" : "NOT successful"));
            boolean isUnHidden = dpm.setApplicationHidden(adminName, settingsApp, false);
            // setApplicationHidden returns true when the hidden state was changed.
            Logger.info("Unhiding " + settingsApp + " " + (isUnHidden ? "successful" : "NOT successful"));
            AppsUtil.removeAppFromAppCache(context, settingsApp);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String versionString = HelperUtils.getVersionNameString(context);
        // The check runs before the action test, so a development build returns here for every
        // intent. The toast shows a fixed epoch-millisecond value formatted in local time.
        if (versionString != null && versionString.contains("999")) {
            long buildDateMillis = 1731492375260L;
            // development versions skip the update handling
            ToastUtil.showToastLong(context,
                    String.format("MY_PACKAGE_REPLACED is skipped due to development version: %s (%s)", versionString,
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(buildDateMillis))));
            return;
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Logger.info("Received " + Intent.ACTION_MY_PACKAGE_REPLACED + " - App was just updated");

            Factory factory = new Factory(context);
            IPreferencesUtil prefs = factory.getPreferencesUtil();
            // Both versions are parsed from strings: the current version name and the app version
            // saved under "ENROLLMENT_APP_VERSION". UpgradeManagement compares them.
            Version versionCode = Version.StringToVersion(versionString);
            PreferencesUtil preferencesUtil = new PreferencesUtil(context);
            Version enrollmentApkVersion = Version.StringToVersion(preferencesUtil.get("ENROLLMENT_APP_VERSION"));

            UpgradeManagement upgradeManagement = new UpgradeManagement(context, preferencesUtil);
            upgradeManagement.checkUpgradeManagement(versionCode, enrollmentApkVersion);

            // Same grant-then-remove sequence as the boot receiver, but here it runs on every
            // update without a version comparison.
            factory.getPermissionUtil().autoGrantRequestedPermissionsToSelf();

            // start worker to remove the requested permissions again
            OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(RemoveRequestedPermissionsWorker.class)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build();
            WorkManager.getInstance(context).enqueue(workerRequest);

            factory.getUtil().enableBroadcastReceivers();
            NotificationUtil.showBackgroundLocationNotification(context);

            // version 19.2 on a managed device: clear the installed apps cache
            if (HelperUtils.getVersionNameString(context).contains("19.2") && ProvisioningStateUtil.isManagedByTelledexDPC(context)) {
                // When the password is sufficient and needs no change, only the cache file is
                // deleted.
                if (ProvisioningStateUtil.isActivePasswordSufficientForDeviceAndWP(context) && !ProvisioningStateUtil.passwordNeedsChange(context)) {
                    Logger.info("Clearing installed apps cache. (Version is 19.2.x)");
                    context.deleteFile("AppsWithLaunchIntent.json");
                } else {
                    Logger.info("Clearing installed apps cache and suspend or hide all apps again. (Version is 19.2.x)");
                    // enable all apps first
                    DeviceAdminReceiver.suspendOrHideAllApps(context, false, AppsUtil.getAppsWithLauncherPlusFallback(context));
                    context.deleteFile("AppsWithLaunchIntent.json");
                    DeviceAdminReceiver.suspendOrHideAllApps(context);
                }
            } else if (HelperUtils.getVersionNameString(context).contains("20.1") && ProvisioningStateUtil.getEnrollmentMode(context) != EnrollmentMode.DedicatedDevice) {
                // version 20.1: set the EnrollmentMode now
                if (ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context)) {
                    EnrollmentMode enrollmentMode = EnrollmentMode.FullyManagedDevice;
                    prefs.save("enrollment_mode", enrollmentMode.toString());
                } else if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
                    EnrollmentMode enrollmentMode = EnrollmentMode.WorkProfile;
                    prefs.save("enrollment_mode", enrollmentMode.toString());
                }
            }

            // re-enable the Settings app once
            if (ProvisioningStateUtil.isManagedByTelledexDPC(context)
                    && !preferencesUtil.getBoolean("DO_ONCE_ENABLE_SETTINGS_APP")) {
                // The flag is saved after the attempt even if enableSettingsApp caught an
                // exception, so the attempt is made once.
                enableSettingsApp(context);
                // save this that it will only run once
                preferencesUtil.saveBoolean("DO_ONCE_ENABLE_SETTINGS_APP", true);
            }
        }
    }
}

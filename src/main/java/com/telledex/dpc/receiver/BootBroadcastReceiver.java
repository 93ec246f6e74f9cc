/*
 * Runs the post-boot work once BOOT_COMPLETED arrives, in a fixed order inside onReceive. First it
 * tells the device-owner service in another user that this user is unlocked, if this app is the
 * profile owner. Then, for an enrolled device, it restarts periodic job polling and sends a root
 * check. After that it re-grants requested permissions if the Android version rose, and shows
 * pending Wi-Fi and location notifications. It also queues the dedicated-device-mode check when
 * that mode is configured but not yet active. The steps share state only through PreferencesUtil
 * keys such as "enrollment_successful", "ANDROID_VERSION" and "DEDICATED_DEVICE_MODE_ACTIVE".
 */
package com.telledex.dpc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.SettingsConstants;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl.LocationCommandsImpl;
import com.telledex.dpc.controller.logic.WiFiConfigurationLogic;
import com.telledex.dpc.services.BindDeviceAdminServiceHelper;
import com.telledex.dpc.services.DeviceOwnerService;
import com.telledex.dpc.services.IDeviceOwnerService;
import com.telledex.dpc.util.rootcheck.RootCheckUtil;
import com.telledex.dpc.workers.CheckDedicatedDeviceModeWorker;
import com.telledex.dpc.workers.GetJobWorker;
import com.telledex.dpc.workers.RemoveRequestedPermissionsWorker;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Handles BOOT_COMPLETED: reschedules jobs and runs the post-boot checks.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Does nothing unless this app is the profile owner, and nothing when the list of bind target
     * users is empty.
     */
    private void bindDeviceOwner(Context context) {
        if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
            // only applies when this app is the profile owner
            List<UserHandle> bindDeviceAdminTargetUsers = Util.getBindDeviceAdminTargetUsers(context);
            if (bindDeviceAdminTargetUsers.size() != 0) {
                // Only the first target user is contacted, even when the list holds several.
                UserHandle targetUser = bindDeviceAdminTargetUsers.get(0);
                BindDeviceAdminServiceHelper<IDeviceOwnerService> serviceHelper =
                        createBindDeviceOwnerServiceHelper(context, targetUser);

                // Sends the current process's user handle over the cross-user binding, so the
                // device-owner side learns which user just unlocked.
                serviceHelper.crossUserCall(deviceOwnerService -> deviceOwnerService
                        .notifyUserIsUnlocked(Process.myUserHandle()));
            }
        }
    }

    private BindDeviceAdminServiceHelper<IDeviceOwnerService> createBindDeviceOwnerServiceHelper(Context context, UserHandle targetUser) {
        return new BindDeviceAdminServiceHelper<>(
                context,
                DeviceOwnerService.class,
                IDeviceOwnerService.Stub::asInterface,
                targetUser
        );
    }

    /**
     * Compares the SDK level saved under "ANDROID_VERSION" with the running one. On first run the
     * stored value is 0: it saves, say, 34, and because 0 < 34 the grant-and-remove branch also
     * runs once. A stored 33 with a running 34 re-grants and saves 34. An equal stored value does
     * nothing.
     */
    private void handlePermissionRemoval(Context context, PreferencesUtil prefs) {
        // after a change of the Android version we request all permissions and remove them again later
        int androidVersionUsedBefore = prefs.getInt("ANDROID_VERSION", 0);
        // Without braces, only the save below belongs to this if; the version check that follows
        // still uses the old local value 0.
        if (androidVersionUsedBefore == 0)
            // initially store the current version; the permissions are still claimed and removed once below
            prefs.saveInt("ANDROID_VERSION", Build.VERSION.SDK_INT);

        if (androidVersionUsedBefore < Build.VERSION.SDK_INT) {
            // Android Version has changed, get and remove requested permissions again
            Logger.info("Requesting all permissions after a reboot with suspected Android version change:");
            prefs.saveInt("ANDROID_VERSION", Build.VERSION.SDK_INT);

            // Permissions are granted right away, and RemoveRequestedPermissionsWorker takes them
            // back about 10 seconds later.
            new Factory(context).getPermissionUtil().autoGrantRequestedPermissionsToSelf();

            // start worker to remove the requested permissions again
            OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(RemoveRequestedPermissionsWorker.class)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build();
            WorkManager.getInstance(context).enqueue(workerRequest);
        }
    }

    /**
     * Only the root-check part of the inventory runs. The callback sends its result asynchronously
     * and logs the outcome.
     */
    private void performMiniInventory(Context context) {
        // we only use this method to check the root

        RootCheckUtil rootCheckUtil = new RootCheckUtil(context);

        rootCheckUtil.RequestRootCheck(result -> {
            result.sendResultToServerAsync(context)
                    .subscribe(httpResult -> {
                        // A null, empty or whitespace-only server reply counts as a failed send,
                        // and the logged detail comes from result.lastOccurredError.
                        if (!Strings.isEmptyOrWhitespace(httpResult)) {
                            Logger.info("Root check update after boot broadcast receiver notice has been sent to the server successfully.");
                        } else {
                            Logger.warn("Failed to send root check update after broadcast receiver notice:"
                                    + result.lastOccurredError.toString());
                        }
                    }, error -> {
                        // Network exceptions reach this error consumer instead of the success
                        // branch.
                        Logger.error(error, "Mini inventory failed because of networking exception.");
                    });
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Logger.info("BootBroadcastReceiver called.");
            bindDeviceOwner(context);
            PreferencesUtil prefs = new PreferencesUtil(context);

            // Polling and the root check run only after enrollment has succeeded. The polling
            // interval falls back to POLLING_INTERVAL_SECONDS_DEFAULT when no value is stored.
            if (prefs.getBoolean("enrollment_successful")) {
                GetJobWorker.schedulePeriodic(context, new PreferencesUtil(context).getInt("POLLING_INTERVAL", SettingsConstants.POLLING_INTERVAL_SECONDS_DEFAULT));
                // A stored server version of 0 means no job has reported it yet, so the root check
                // waits.
                if (prefs.getInt("server_version_int") == 0) {
                    // skip mini inventory because we do not know the version of the server yet
                    Logger.warn("Mini inventory in broadcast receiver is skipped until server version is known via job execution.");
                } else {
                    performMiniInventory(context);
                }
            }

            // Runs whether or not enrollment succeeded.
            handlePermissionRemoval(context, prefs);
            // The Wi-Fi check runs on an IO thread and completes on the main thread. The subscribe
            // call passes no error handler.
            Completable.fromAction(() -> WiFiConfigurationLogic.showNotificationIfConfigPending(context))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();

            // Schedules the check with zero delay, only for the DedicatedDevice mode while the
            // mode is not yet marked active.
            if (ProvisioningStateUtil.getEnrollmentMode(context) == EnrollmentMode.DedicatedDevice && !prefs.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE")) {
                CheckDedicatedDeviceModeWorker.scheduleUniqueWork(context, 0, TimeUnit.SECONDS);
            }

            LocationCommandsImpl locationCommands = new LocationCommandsImpl(context, new Factory(context));
            locationCommands.showImproveLocationAccuracyNotificationAfterReboot();
        }
    }
}

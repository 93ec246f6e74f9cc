/*
 * Keeps a device enrolled in dedicated-device mode inside lock task mode. It schedules a one-off
 * unique check, and when the check runs, it starts dedicated-device mode once the keyguard is
 * unlocked and the device is provisioned. Scheduling is refused unless the enrollment mode is
 * DedicatedDevice; the request carries a clicked-notification flag as input data and replaces any
 * pending check. doTryStartLockTaskForDedicatedMode is static, so it can also be called directly
 * with any Data. It returns retry when the ActivityManager is missing, the keyguard is locked, the
 * device is unprovisioned, or startup throws. Before starting, it applies an allowed-package set
 * and a feature bitmask read from preferences.
 */
package com.telledex.dpc.workers;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.wrapper.WorkManagerWrapper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

public class CheckDedicatedDeviceModeWorker extends Worker {
    /**
     * Unique work name and request tag. REPLACE below relies on this name being shared by every
     * scheduling call.
     */
    private static final String TAG_DEDICATED_DEVICE_WORKER = "TAG_DEDICATED_DEVICE_WORKER";
    /**
     * Input-data key. When the key is absent, it reads as false.
     */
    private static final String KEY_CLICKED_NOTIFICATION = "KEY_CLICKED_NOTIFICATION";
    public CheckDedicatedDeviceModeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Defaults clickedNotification to false.
     */
    public static void scheduleUniqueWork(Context context, long initialDelay, TimeUnit timeUnit) {
        scheduleUniqueWork(context, initialDelay, timeUnit, false);
    }

    public static void scheduleUniqueWork(Context context, long initialDelay, TimeUnit timeUnit, boolean clickedNotification) {
        // Logs an error and returns without scheduling, so no check runs on devices in any other
        // enrollment mode.
        if (ProvisioningStateUtil.getEnrollmentMode(context) != EnrollmentMode.DedicatedDevice) {
            Logger.error("Can not start DD mode since this device is not enrolled in DD mode.");
            return;
        }

        Logger.info("Starting Dedicated Device Mode Watchdog with initialDelay: " + initialDelay);
        try {
            WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);
            if (workManagerWrapper.isInitialized()) // if WorkManager isInitialized()
            {
                Data.Builder dataBuilder = new Data.Builder()
                        .putBoolean(KEY_CLICKED_NOTIFICATION, clickedNotification);

                OneTimeWorkRequest.Builder checkDedicatedModeRequestBuilder = new OneTimeWorkRequest.Builder(CheckDedicatedDeviceModeWorker.class)
                        .addTag(TAG_DEDICATED_DEVICE_WORKER)
                        .setInputData(dataBuilder.build());

                // A delay of zero or less sets no delay, and timeUnit is ignored; the work becomes
                // eligible to run at once.
                if (initialDelay > 0) {
                    checkDedicatedModeRequestBuilder.setInitialDelay(initialDelay, timeUnit);
                }

                // A later call cancels an earlier pending check. For example, a check scheduled
                // for 10 minutes, followed by a call with delay 0, leaves only the immediate run.
                workManagerWrapper.beginUniqueWork(TAG_DEDICATED_DEVICE_WORKER,
                        ExistingWorkPolicy.REPLACE,
                        checkDedicatedModeRequestBuilder.build()).enqueue();
            }
        } catch (Exception e) {
            Logger.error(e, "An exception occurred while enqueuing the Dedicated Device Mode Watchdog.");
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        return doTryStartLockTaskForDedicatedMode(getApplicationContext(), getInputData());
    }

    public static Result doTryStartLockTaskForDedicatedMode(Context context, Data inputData) {
        Logger.info("Dedicated Device Mode Watchdog: Checking for active DD mode now");

        // Check if (still) in locktask
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            Logger.error("Could not get ActivityManager instance");
            return Result.retry();
        }

        Logger.debug("is LOCK_TASK_MODE_NONE: " + (activityManager.getLockTaskModeState() == android.app.ActivityManager.LOCK_TASK_MODE_NONE));

        int lockTaskModeState = activityManager.getLockTaskModeState();
        // True only when the device is enrolled as DedicatedDevice and no lock task is active.
        // LOCKED or PINNED makes it false.
        boolean notInLockTaskMode = ProvisioningStateUtil.getEnrollmentMode(context) == EnrollmentMode.DedicatedDevice && lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE;
        boolean clickedNotification = inputData.getBoolean(KEY_CLICKED_NOTIFICATION, false);

        // A click while already locked or pinned is only logged here; the OR below still lets it
        // go on to start the mode.
        if (!notInLockTaskMode && clickedNotification){
            Logger.warn("DD Notification was clicked, but lock task mode was: " + (lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE ? "LOCK_TASK_MODE_NONE" : lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED ? "LOCK_TASK_MODE_LOCKED" : lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED ? "LOCK_TASK_MODE_PINNED" : "unknown"));
        }

        // When the device is already in lock task mode and no click is flagged, nothing is done
        // and the method returns success.
        if (notInLockTaskMode || clickedNotification) {
            // Check if keyguard is still locked
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A null KeyguardManager is treated as unlocked. The keyguard check comes before the
            // provisioning check, so a locked device retries without ever consulting provisioning
            // state.
            if (km != null && km.isKeyguardLocked()) {
                Logger.info("Keyguard: Delaying start of dedicated device mode, since keyguard is still locked.");
                return Result.retry();
            }

            // Keyguard unlocked, i.e. user entered password, so we can start DD mode now (if device is provisioned)
            if (!ProvisioningStateUtil.isDeviceProvisioned(context)) {
                Logger.info("Device not provisioned: Delaying start of dedicated device mode until device is provisioned.");
                return Result.retry();
            }

            Logger.info("Keyguard is not locked. Starting dedicated device mode.");
            ManageDedicatedDeviceLogic ddm = new ManageDedicatedDeviceLogic(context);

            // Lock task packages and features are applied before startDedicatedDeviceMode, because
            // Android only lets allowlisted packages enter lock task mode. Any exception in these
            // three steps yields retry, so the whole sequence runs again on the next attempt.
            try {
                setLockTaskApps(ddm, context);
                setLockTaskFeature(ddm, context);
                ddm.startDedicatedDeviceMode();
            } catch (Exception e) {
                Logger.error(e);
                return Result.retry();
            }
        }

        // Also reached when no start was needed, so the check ends here without rescheduling
        // itself.
        return Result.success();
    }

    private static void setLockTaskApps(ManageDedicatedDeviceLogic ddm, Context context) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        // A copy of the stored package set. It goes through addLockTaskExceptions together with
        // the webapp compatibility flag, and the returned set replaces it.
        Set<String> appPackageNames = prefs.getStringSetCopy("DEDICATED_DEVICE_MODE_APPS");
        boolean enableWebappCompatibilityMode = prefs.getBoolean("DEDICATED_DEVICE_MODE_WEBAPP_COMPATIBILITY_MODE");

        appPackageNames = ManageDedicatedDeviceLogic.addLockTaskExceptions(appPackageNames, enableWebappCompatibilityMode, context);

        // An empty result skips the call, leaving the current lock task package list as it is.
        if(!appPackageNames.isEmpty()) {
            Logger.debug("Keyguard: Set locktask apps, since they were empty before.");
            ddm.setLockTaskApps(appPackageNames);
        }
    }

    private static void setLockTaskFeature(ManageDedicatedDeviceLogic ddm, Context context) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        int lockTaskFeatureBitmask = prefs.getInt("DEDICATED_DEVICE_MODE_LOCKTASK_FEATURE_BITMASK");

        // A bitmask of 0 skips the call, so the existing lock task features stay unchanged.
        if (lockTaskFeatureBitmask != 0) {
            ddm.setLockTaskFeaturesWithBitmask(lockTaskFeatureBitmask);
        } else {
            Logger.info("No LockTask-Feature must be set");
        }
    }
}

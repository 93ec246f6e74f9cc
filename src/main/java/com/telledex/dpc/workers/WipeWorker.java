package com.telledex.dpc.workers;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.FirebaseMessagingService;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.wrapper.WorkManagerWrapper;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * This worker will attempt to wipe the device in a consistent interval.
 * It is designed to run indefinitely and will attempt to wipe the device in the minimal interval possible.
 * Once all data on the phone is deleted this worker wont run anymore.
 */
public class WipeWorker extends Worker {

    public static final String UNIQUE_WIPE_WORKER_NAME = "UNIQUE_WIPE_WORKER";
    private Context context;

    public WipeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * This method starts the worker that is designed to WIPE the phone indefinitely.
     *
     * @param context Simple app wide needed context.
     */
    public static void initializeIndefinitePeriodicWipeWorker(Context context) {
        try {
            Logger.info("Starting wipe worker which will attempt wiping the device indefinitely in the minimal possible interval.");
            //schedule the worker to run indefinitely in the minimal possible interval
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                    WipeWorker.class, 15, TimeUnit.MINUTES)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build();
            WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);

            if (workManagerWrapper.isInitialized()) {
                // UPDATE keeps one wipe worker under this name and replaces its request instead of
                // adding a second one.
                workManagerWrapper.enqueueUniquePeriodicWork(UNIQUE_WIPE_WORKER_NAME, ExistingPeriodicWorkPolicy.UPDATE, workRequest);
            }
        } catch (Exception e) {
            Logger.error(e, "Could not enqueue periodic wipe work request.");
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Factory factory = new Factory(getApplicationContext());
        final DevicePolicyManager devicePolicyManager = factory.getDevicePolicyManager();
        try {
            // revert the disallow factory reset flag before wiping the device
            if (factory.getProvisioningStateUtil().isDeviceOwnerTelledexDPC()) {
                devicePolicyManager.clearUserRestriction(
                        DeviceAdminReceiver.getComponentName(getApplicationContext()),
                        UserManager.DISALLOW_FACTORY_RESET
                );
            }
        } catch (Exception e) {
            Logger.error(e, "Wipe worker: Could not reset disallow factory reset flag.");
        }

        // unregister fcm token prior wiping the device
        try {
            FirebaseMessagingService.unregisterPushTokenBeforeWipe();
        } catch (Exception e) {
            Logger.error(e, "Could not delete push token prior to wipe, wipe will continue anyway...");
        }

        Logger.info("Wipe worker: Trying to wipe device now!");

        // from Android 14 on, wipeDevice is used unless the app is profile owner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !ProvisioningStateUtil.isProfileOwnerTelledexDPC(context)) {
            devicePolicyManager.wipeDevice(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
        } else {
            devicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
        }

        return Result.success();
    }
}

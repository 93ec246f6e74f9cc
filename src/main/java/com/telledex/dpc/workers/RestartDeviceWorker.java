/*
 * Reboots the device through the DevicePolicyManager, guarded by a timestamp kept in preferences.
 * A run with no recent timestamp saves the current time and reboots. A run that finds a timestamp
 * under an hour old clears it and does nothing else, so a second run after the reboot resets the
 * marker instead of rebooting again. Both paths return success.
 */
package com.telledex.dpc.workers;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;

import org.tinylog.Logger;

/**
 *  This Worker is responsible for restarting the device on specific tasks.
 *  It will not restart the device if the last restart took place in the last 60min.
 */
public class RestartDeviceWorker extends Worker {

    public static final String TAG = "RestartDeviceWorker";
    protected final Context context;
    protected final Factory factory;

    public RestartDeviceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.factory = new Factory(context);
    }

    /**
     * Takes the Factory from the caller instead of building one, so the preferences, policy
     * manager and admin component can be supplied from outside.
     */
    public RestartDeviceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams, Factory factory){
            super(context, workerParams);
            this.context = context;
            this.factory = factory;
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("Starting RestartDeviceWorker.");
        IPreferencesUtil preferencesUtil = factory.getPreferencesUtil();
        long deviceRestartedTimestamp = preferencesUtil.getLong("DEVICE_WAS_RESTARTED_TIMESTAMP_LONG");
        // One hour is 3,600,000 ms. A timestamp saved 20 minutes earlier gives 1,200,000 ms and
        // skips the reboot, while 0 means none is stored. Clearing the timestamp lets the
        // following run reboot again.
        if(deviceRestartedTimestamp > 0 && System.currentTimeMillis() - deviceRestartedTimestamp < 60 * 60 * 1000){
            Logger.info("Device was rebooted in the last hour, ending restart device worker now." );
            preferencesUtil.saveLong("DEVICE_WAS_RESTARTED_TIMESTAMP_LONG",0);
        }else{
            Logger.info("Device not jet rebooted, setting timestamp to: "+System.currentTimeMillis());
            preferencesUtil.saveLong("DEVICE_WAS_RESTARTED_TIMESTAMP_LONG",System.currentTimeMillis());
            final DevicePolicyManager devicePolicyManager = factory.getDevicePolicyManager();
            devicePolicyManager.reboot(factory.getAdminComponentName());
        }
        return Result.success();
    }
}

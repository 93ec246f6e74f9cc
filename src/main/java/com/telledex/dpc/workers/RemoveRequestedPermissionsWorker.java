/*
 * Runs one background pass that removes requested permissions no longer needed, through the
 * PermissionUtil of a fresh Factory.
 */
package com.telledex.dpc.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.common.Factory;

import org.tinylog.Logger;

public class RemoveRequestedPermissionsWorker extends Worker {
    public RemoveRequestedPermissionsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("*** starting RemoveRequestedPermissionsWorker doWork() ***");
        new Factory(getApplicationContext()).getPermissionUtil().autoRemoveRequestedPermissionsNoLongerNeeded();
        Logger.info("*** finished RemoveRequestedPermissionsWorker doWork() ***");
        // Success is returned whenever the cleanup call returns normally; nothing from it is
        // checked.
        return Result.success();
    }
}

package com.telledex.dpc.wrapper;

import androidx.lifecycle.LiveData;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;

import java.util.List;

/**
 * The part of WorkManager the job step controllers use.
 */
public interface IWorkManagerWrapper {

    /**
     * False when WorkManager could not be obtained. The other methods must then not be called.
     */
    boolean isInitialized();

    WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy, OneTimeWorkRequest work);

    LiveData<List<WorkInfo>> getStatusesForUniqueWork(String uniqueWorkName);

    void cancelUniqueWork(String uniqueWorkName);
}

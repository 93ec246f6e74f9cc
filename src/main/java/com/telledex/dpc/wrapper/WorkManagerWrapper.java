package com.telledex.dpc.wrapper;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.tinylog.Logger;

/**
 * WorkManager behind an interface. WorkManager is set up on demand through the application's
 * Configuration.Provider, so the instance is asked for here and isInitialized() tells whether that
 * worked.
 */
public class WorkManagerWrapper implements IWorkManagerWrapper {

    /**
     * Null when getInstance threw, and it stays null for the wrapper's lifetime.
     */
    private WorkManager workManager;

    public WorkManagerWrapper(Context context) {
        try {
            workManager = WorkManager.getInstance(context.getApplicationContext());
        } catch (IllegalStateException e) {
            Logger.error(e, "WorkManager is not available.");
        }
    }

    @Override
    public boolean isInitialized() {
        return workManager != null;
    }

    @Override
    public WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy, OneTimeWorkRequest work) {
        // This and the methods below need isInitialized(). With no WorkManager they throw
        // NullPointerException.
        return workManager.beginUniqueWork(uniqueWorkName, existingWorkPolicy, work);
    }

    @Override
    public LiveData<List<WorkInfo>> getStatusesForUniqueWork(String uniqueWorkName) {
        // The LiveData emits again whenever the state of that unique work changes.
        return workManager.getWorkInfosForUniqueWorkLiveData(uniqueWorkName);
    }

    @Override
    public void cancelUniqueWork(String uniqueWorkName) {
        workManager.cancelUniqueWork(uniqueWorkName);
    }

    public void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy, PeriodicWorkRequest periodicWork) {
        workManager.enqueueUniquePeriodicWork(uniqueWorkName, existingPeriodicWorkPolicy, periodicWork);
    }

    public void pruneWork() {
        workManager.pruneWork();
    }

    public void cancelAllWork() {
        workManager.cancelAllWork();
    }
}

/*
 * Base for controllers that drive job steps through WorkManager. It holds the application,
 * WorkManager wrapper, preferences and data-transfer controller passed to its constructor. It
 * keeps the current job's record in preferences: instance ID, step ID, executor worker ID and two
 * failure counters. Reads and writes of that record run under a lock object supplied by the
 * caller, so controllers built with the same lock see a consistent record. init runs the subclass
 * hook for work-status observation, and the last reported WorkInfo state decides whether the
 * worker counts as busy.
 */
package com.telledex.dpc.main;

import android.content.Context;
import android.os.PowerManager;

import androidx.work.WorkInfo;

import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.model.CurrentJobInformation;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.wrapper.IWorkManagerWrapper;

import java.util.UUID;

import org.tinylog.Logger;

public abstract class AbstractJobStepController {
    /**
     * Wake locks from acquireWakeLock release themselves after this many milliseconds: 60 * 60 *
     * 1000 = 3,600,000.
     */
    private static final long WAKELOCK_TIMEOUT = 60L * 60 * 1000; // == 1 hour

    /**
     * Global lock used to synchronize access to shared resources like Job execution results. This
     * object must not be recreated during the lifetime of the application.
     */
    private final Object lockObject;

    /**
     * Last state passed to setCurrentWorkerState; it is null until then, which isCurrentWorkerBusy
     * treats as idle.
     */
    private WorkInfo.State currentWorkerState;

    ITelledexDPCApplication telledexDPCApplication;
    IWorkManagerWrapper mWorkManagerWrapper;
    DataTransferController dtc;
    private IPreferencesUtil prefsUtil;

    /**
     * Stores the collaborators as given. Controllers that share the job record must receive the
     * identical lock instance, or their preference reads and writes would no longer exclude each
     * other.
     */
    AbstractJobStepController(ITelledexDPCApplication telledexDPCApplication, Object lock, IWorkManagerWrapper workManagerWrapper, IPreferencesUtil preferencesUtil, DataTransferController dataTransferController) {
        lockObject = lock;
        this.telledexDPCApplication = telledexDPCApplication;
        this.prefsUtil = preferencesUtil;
        this.dtc = dataTransferController;
        this.mWorkManagerWrapper = workManagerWrapper;
    }

    /**
     * Acquires the wake lock.
     *
     * @return The obtained wake lock object. null if no lock could be acquired.
     */
    PowerManager.WakeLock acquireWakeLock() {
        Logger.trace("acquireWakeLock() called");
        Context context = telledexDPCApplication.getApplicationContext();
        // Returns null, with no lock taken, when there is no context, no power service, or no
        // support for partial wake locks; callers must handle null.
        if (context == null) {
            return null;
        }

        PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powermanager == null) {
            return null;
        }

        if (!powermanager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) {
            Logger.error("Wakelock level is not supported.");
            return null;
        }
        // The tag is the runtime class's toString, so each subclass gets its own tag. The timed
        // acquire releases the lock after an hour even if the caller never calls release.
        PowerManager.WakeLock wakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().toString());
        wakeLock.acquire(WAKELOCK_TIMEOUT);
        return wakeLock;
    }

    CurrentJobInformation getCurrentJobInfo() {
        Logger.trace("getCurrentJobInfo() called - outside lock obj");
        // All five preferences are read as one snapshot under the shared lock, so a concurrent
        // setCurrentJobInfo is never seen half written.
        synchronized (lockObject) {
            Logger.trace("getCurrentJobInfo() called");
            String currentJobInstanceID = this.prefsUtil.get("CURRENT_JOBINSTANCE_ID");
            String currentJobStepID = this.prefsUtil.get("CURRENT_JOBSTEP_ID");
            String currentJobStepExecutorWorkerID = this.prefsUtil.get("CURRENT_JOBSTEP_EXECUTOR_WORKER_ID");
            int executionFailed = this.prefsUtil.getInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED");
            int transmissionFailed = this.prefsUtil.getInt("CURRENT_JOBINSTANCE_TRANSMISSION_FAILED");
            UUID executorWorkerID = null;
            // An empty or whitespace worker ID, as written by setCurrentJobInfoEmpty, becomes
            // null. Any other stored value must parse as a UUID, or fromString throws
            // IllegalArgumentException.
            if (!Strings.isEmptyOrWhitespace(currentJobStepExecutorWorkerID)) executorWorkerID = UUID.fromString(currentJobStepExecutorWorkerID);
            return new CurrentJobInformation(currentJobInstanceID, currentJobStepID, executorWorkerID, executionFailed, transmissionFailed);
        }
    }

    WorkInfo.State getCurrentWorkerState() {
        return currentWorkerState;
    }

    /**
     * The only step is the subclass hook; until init runs, the worker state stays null and the
     * worker reads as not busy.
     */
    public void init() {
        initializeWorkStatusLiveData();
    }

    abstract void initializeWorkStatusLiveData();

    public boolean isCurrentWorkerBusy() {
        boolean result = false;
        // True only for ENQUEUED or RUNNING. Null, BLOCKED, SUCCEEDED, FAILED and CANCELLED all
        // give false.
        if(currentWorkerState != null ) {
            result = currentWorkerState == WorkInfo.State.ENQUEUED
                    || currentWorkerState == WorkInfo.State.RUNNING;
        }
        Logger.trace(": {} [CurrentWorkerState: '{}']", result, currentWorkerState);
        return result;
    }

    void setCurrentJobInfo(String currentJobInstanceID, String currentJobStepID, UUID currentJobStepExecutorWorkerID, int currentJobExecutionFailed, int currentJobTransmissionFailed) {
        Logger.trace("setCurrentJobInfo() called with: " + "currentJobInstanceID = [" + currentJobInstanceID + "], currentJobStepID = [" + currentJobStepID + "], " + "currentJobStepExecutorWorkerID = [" + currentJobStepExecutorWorkerID + "] " + "- outside lock obj");
        // All five values are written inside the lock, so readers see either the whole old record
        // or the whole new one. The worker ID must not be null because toString is called on it.
        synchronized (lockObject) {
            Logger.trace("setCurrentJobInfo() called with: " + "currentJobInstanceID = [" + currentJobInstanceID + "], currentJobStepID = [" + currentJobStepID + "], " + "currentJobStepExecutorWorkerID = [" + currentJobStepExecutorWorkerID + "]");
            this.prefsUtil.save("CURRENT_JOBINSTANCE_ID", currentJobInstanceID);
            this.prefsUtil.save("CURRENT_JOBSTEP_ID", currentJobStepID);
            this.prefsUtil.save("CURRENT_JOBSTEP_EXECUTOR_WORKER_ID", currentJobStepExecutorWorkerID.toString());
            this.prefsUtil.saveInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED", currentJobExecutionFailed);
            this.prefsUtil.saveInt("CURRENT_JOBINSTANCE_TRANSMISSION_FAILED", currentJobTransmissionFailed);
        }
    }

    void setCurrentJobInfoEmpty() {
        Logger.trace("setCurrentJobInfoEmpty() - outside lock obj");
        // Resets the record to empty strings and zero counters. getCurrentJobInfo then yields a
        // null worker ID, and its instance ID reads back empty.
        synchronized (lockObject) {
            Logger.trace("setCurrentJobInfoEmpty()");
            this.prefsUtil.save("CURRENT_JOBINSTANCE_ID", "");
            this.prefsUtil.save("CURRENT_JOBSTEP_ID", "");
            this.prefsUtil.save("CURRENT_JOBSTEP_EXECUTOR_WORKER_ID", "");
            this.prefsUtil.saveInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED", 0);
            this.prefsUtil.saveInt("CURRENT_JOBINSTANCE_TRANSMISSION_FAILED", 0);
        }
    }

    /**
     * Not guarded by the lock: it only replaces the state field, and the trace names the subclass
     * that reported it.
     */
    void setCurrentWorkerState(WorkInfo.State state) {
        Logger.trace("currentWorkerState set to '{}'. Source class '{}'", state, this.getClass().getSimpleName());
        currentWorkerState = state;
    }

    /**
     * Outcomes that a result controller returns from handleJobResult.
     */
    enum JobStepControllerState {
        NewJobAccepted, NewJobRejected, RecoverFromInvalidState
    }
}

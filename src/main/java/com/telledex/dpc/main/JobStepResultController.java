/*
 * Turns a finished job step's ExecutionResultContainer into a WorkManager request that transfers
 * the result, then restarts the job cycle once that transfer succeeds. handleJobResult serializes
 * the container with generateInputData and enqueues JobStepResultTransferWorker as the unique work
 * "UNIQUE_JOBSTEP_RESULT_TRANSFER". It rejects the result while a previous transfer is still busy.
 * The observer attached by initializeWorkStatusLiveData records each state change. When a transfer
 * succeeds for the current job instance, it asks the job step controller to enqueue a new GetJob
 * run and clears the current job info. cancelResultTransfer drops a queued transfer when
 * JobStepController replaces a job.
 */
package com.telledex.dpc.main;

import android.os.PowerManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkRequest;

import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.TestOptionsUtil;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResultContainer;
import com.telledex.dpc.util.JobTimestamp;
import com.telledex.dpc.workers.JobStepResultTransferWorker;
import com.telledex.dpc.wrapper.IWorkManagerWrapper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

public class JobStepResultController extends AbstractJobStepController implements IJobStepResultController {


    /**
     * Null until initializeWorkStatusLiveData runs with an initialized wrapper; while null, no
     * observer is registered.
     */
    private LiveData mJobResultWorkerStatus;


    public static final String KEY_JOB_RESULT_JSON = "KEY_JOB_RESULT_JSON";


    JobStepResultController(ITelledexDPCApplication telledexDPCApplication, Object applicationContext, IWorkManagerWrapper workManagerWrapper, IPreferencesUtil preferencesUtil, DataTransferController dataTransferController) {
        super(telledexDPCApplication, applicationContext, workManagerWrapper, preferencesUtil, dataTransferController);
    }


    /**
     * @param executionResultContainer complete {@link ExecutionResultContainer} to be processed.
     * @return input data for the result transfer worker
     */
    private Data generateInputData(ExecutionResultContainer executionResultContainer) {
        // The whole container goes to the worker as one JSON string.
        String jobResultJsonString = GsonUtil.toJson(executionResultContainer, ExecutionResultContainer.class);
        Logger.debug("InputData for Worker:\n{}", jobResultJsonString);

        Data.Builder dataBuilder = new Data.Builder();
        // The job instance id is also stored separately under the key that onWorkStatusChanged
        // reads from the worker's output.
        dataBuilder.putString("RESULT_JOBINSTANCE_ID_STRING", executionResultContainer.JobInstanceId);
        dataBuilder.putString(KEY_JOB_RESULT_JSON, jobResultJsonString);
        // Each transfer request gets a fresh timestamp under JobStepController's key.
        dataBuilder.putString(JobStepController.KEY_JOB_TIMESTAMP, JobTimestamp.getNewTimestampUTCFromDate());

        return dataBuilder.build();
    }

    private void onWorkStatusChanged(List<WorkInfo> workInfos) {
        if (workInfos != null && !workInfos.isEmpty()) {

            WorkInfo workInfo = workInfos.get(0);
            WorkInfo.State newState = workInfo.getState();
            // The recorded state is what isCurrentWorkerBusy checks here and in
            // JobStepController.processJobData.
            setCurrentWorkerState(newState);

            switch (newState) {

                case SUCCEEDED:
                    Data output = workInfo.getOutputData();
                    String jobInstanceId = "";
                    if (output != null) {
                        jobInstanceId = output.getString("RESULT_JOBINSTANCE_ID_STRING");
                    }

                    // Only a success for the current job restarts the cycle; for example, with
                    // current job "J1" and output "J0", only a warning is logged.
                    if (getCurrentJobInfo().getCurrentJobInstanceId().equals(jobInstanceId)) {
                        Logger.info("Received success in JobStepResultController observer for current jobInstanceId. Will try to get a new job");

                        if (telledexDPCApplication.getJobStepController() != null) {
                            // A new GetJob is enqueued before the job info is cleared.
                            telledexDPCApplication.getJobStepController().enqueueNewGetJobWorker();
                        }

                        Logger.debug("Set current jobInstanceId empty.");
                        setCurrentJobInfoEmpty();
                    } else { // scenario for old job
                        Logger.warn("Received success in JobStepResultController observer for an old job result, this will be ignored.");
                    }

                    break;

                default:
                    // Failed, cancelled and running states are only logged, so the current job
                    // info stays set.
                    Logger.debug("Received state '{}' in JobStepResultController observer", newState);
            }
        } else {
            setCurrentWorkerState(null);
        }
    }

    private void registerWorkStatusObserver() {
        if (mJobResultWorkerStatus != null) {
            Logger.debug("mJobResultWorkerStatus hasObservers: {} hasActiveObservers: {}", mJobResultWorkerStatus.hasObservers(), mJobResultWorkerStatus.hasActiveObservers());
            // Attaches the observer only once, even if initialization is repeated.
            if (!mJobResultWorkerStatus.hasObservers()) {
                mJobResultWorkerStatus.observeForever(workStatusObserver);
            }
        }
    }

    Observer workStatusObserver = (Observer<List<WorkInfo>>) JobStepResultController.this::onWorkStatusChanged;

    /**
     * Method removes all pending job result transfer workers from the work-manager queue.
     */
    @Override
    public void cancelResultTransfer() {
        // Cancels the queued or running transfer with this unique name; the wrapper is used
        // without a null check here.
        mWorkManagerWrapper.cancelUniqueWork("UNIQUE_JOBSTEP_RESULT_TRANSFER");
    }

    @Override
    public JobStepControllerState handleJobResult(ExecutionResultContainer executionResultContainer) {
        PowerManager.WakeLock wakelock = acquireWakeLock();
        if (wakelock == null) {
            Logger.error("JobStepController could not acquire Wakelock.");
        }

        // This check runs outside the try block, so the wake lock is released here before
        // returning.
        if (isCurrentWorkerBusy()) {
            Logger.error("The JobStepResultController received a new handleJobResult but is still busy.");
            if (wakelock != null && wakelock.isHeld()) {
                wakelock.release();
            }
            return JobStepControllerState.NewJobRejected;
        }

        try {
            WorkRequest.Builder resultTransferRequestBuilder = new OneTimeWorkRequest.Builder(JobStepResultTransferWorker.class)
                    .addTag("JOB_STEP_RESULT_TAG")
                    .setInputData(generateInputData(executionResultContainer));

            Constraints.Builder constraints = new Constraints.Builder();
            // The transfer waits for a connected network.
            constraints.setRequiredNetworkType(NetworkType.CONNECTED);
            resultTransferRequestBuilder.setConstraints(constraints.build());

            // Use a shorter linear backoff when the shorter delays test option is enabled.
            TestOptionsUtil testOptionsUtil = new TestOptionsUtil(telledexDPCApplication.getApplicationContext());
            if (telledexDPCApplication.getApplicationContext() != null && testOptionsUtil.isTestOptionEnabled(TestOptionsUtil.TEST_OPTIONS.SHORTER_DELAYS)) {
                // A linear 1000 ms backoff replaces WorkManager's default retry backoff.
                resultTransferRequestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 1000, TimeUnit.MILLISECONDS);
            }

            // The builder was created as OneTimeWorkRequest.Builder, so build returns a
            // OneTimeWorkRequest.
            OneTimeWorkRequest jobStepResultTransferRequest = (OneTimeWorkRequest) resultTransferRequestBuilder.build();

            // REPLACE cancels an earlier transfer with the same name; any exception here is logged
            // and the method returns NewJobRejected.
            mWorkManagerWrapper.beginUniqueWork("UNIQUE_JOBSTEP_RESULT_TRANSFER", ExistingWorkPolicy.REPLACE, jobStepResultTransferRequest).enqueue();
            return JobStepControllerState.NewJobAccepted;

        } catch (Exception e) {
            Logger.error(e, "An exception occurred while enqueuing JobStepResult.");
        } finally {
            if (wakelock != null && wakelock.isHeld()) {
                wakelock.release();
            }
        }

        // Reached only after an exception while building or enqueuing the request.
        return JobStepControllerState.NewJobRejected;
    }

    @Override
    void initializeWorkStatusLiveData() {
        if (mWorkManagerWrapper != null && mWorkManagerWrapper.isInitialized()) {
            mJobResultWorkerStatus = mWorkManagerWrapper.getStatusesForUniqueWork("UNIQUE_JOBSTEP_RESULT_TRANSFER");
        }
        // Registers the observer, or does nothing if the LiveData is still null.
        registerWorkStatusObserver();
    }

}

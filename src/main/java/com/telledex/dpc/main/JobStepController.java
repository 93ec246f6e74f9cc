/*
 * Fetches job definitions from the server and runs their first step through WorkManager, passing
 * each finished step's outcome on to the result controller. enqueueNewGetJobWorker schedules
 * GetJobWorker as the unique work "UNIQUE_GETJOB_EXECUTION". getNewJob performs the HTTP request
 * and stores the body in latestJobData. When that work succeeds, getJobStatusObserver calls
 * doProcessJobData, which runs processJobData on the stored body. processJobData compares the body
 * with the persisted current job and may call startJobExecutor, which enqueues
 * JobStepDispatchWorker as "UNIQUE_JOBSTEP_EXECUTION". workStatusObserver watches that work and
 * forwards a matching finished job to the IJobStepResultController. The observers are attached
 * only after initializeWorkStatusLiveData runs while the work manager wrapper is initialized.
 */
package com.telledex.dpc.main;

import android.os.PowerManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.FirebaseMessagingService;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.model.CurrentJobInformation;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResultContainer;
import com.telledex.dpc.util.JobTimestamp;
import com.telledex.dpc.workers.GetJobWorker;
import com.telledex.dpc.workers.JobStepDispatchWorker;
import com.telledex.dpc.wrapper.IWorkManagerWrapper;

import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.tinylog.Logger;

public class JobStepController extends AbstractJobStepController implements IJobStepController {

    /**
     * Input-data key for the dispatch worker's timestamp; JobStepResultController reuses the same
     * key for its transfer requests.
     */
    public static final String KEY_JOB_TIMESTAMP = "KEY_JOB_TIMESTAMP";

    /**
     * LiveData for the job step and GetJob unique work; both stay null until
     * initializeWorkStatusLiveData finds an initialized wrapper, and registerWorkStatusObserver
     * then skips them.
     */
    private LiveData mSavedWorkStatus;
    private LiveData mGetJobWorkStatus;
    private IPreferencesUtil prefUtil;

    JobStepController(ITelledexDPCApplication telledexDPCApplication, Object applicationContext, IWorkManagerWrapper workManagerWrapper, IPreferencesUtil preferencesUtil, DataTransferController dataTransferController) {
        super(telledexDPCApplication, applicationContext, workManagerWrapper, preferencesUtil, dataTransferController);

        prefUtil = preferencesUtil;
    }

    /**
     * @return input data for the JobStep worker, containing a new job timestamp
     */
    private Data generateInputData() {
        Data.Builder dataBuilder = new Data.Builder();
        // A fresh timestamp is generated on every call, so each dispatch request carries its own.
        dataBuilder.putString(KEY_JOB_TIMESTAMP, JobTimestamp.getNewTimestampUTCFromDate());
        return dataBuilder.build();
    }

    private void registerWorkStatusObserver() {
        if (mSavedWorkStatus != null) {
            Logger.debug("mSavedWorkStatus hasObservers: {} hasActiveObservers: {}", mSavedWorkStatus.hasObservers(), mSavedWorkStatus.hasActiveObservers());
            // observeForever is not bound to a lifecycle, so the observer stays attached; the
            // hasObservers check keeps repeated initialization from attaching a second copy.
            if (!mSavedWorkStatus.hasObservers()) {
                mSavedWorkStatus.observeForever(workStatusObserver);
            }
        }

        if (mGetJobWorkStatus != null) {
            Logger.debug("mGetJobWorkStatus hasObservers: {} hasActiveObservers: {}", mGetJobWorkStatus.hasObservers(), mGetJobWorkStatus.hasActiveObservers());
            if (!mGetJobWorkStatus.hasObservers()) {
                mGetJobWorkStatus.observeForever(getJobStatusObserver);
            }
        }
    }


    /**
     * Reacts to state changes of the job step dispatch work, and on a finished state reports the
     * result of the current job.
     */
    Observer workStatusObserver = new Observer<List<WorkInfo>>() {
        @Override
        public synchronized void onChanged(List<WorkInfo> workInfos) {
            Logger.debug("HashCode of Observer: {}", hashCode());

            if (workInfos != null && !workInfos.isEmpty()) {
                // Only the first WorkInfo of the unique work chain is read.
                WorkInfo workInfo = workInfos.get(0);

                boolean isFinished = workInfo.getState().isFinished();
                // The state is recorded before the finished check, so intermediate states such as
                // RUNNING are visible to processJobData's busy checks.
                setCurrentWorkerState(workInfo.getState());

                if (isFinished) {
                    // If the worker set no id, getString returns null, and the equals check below
                    // then fails.
                    String jobInstanceId = "";
                    Data output = workInfo.getOutputData();
                    if (output != null) {
                        Logger.info("JobInstanceID of finished Job: {}", output.getString("RESULT_JOBINSTANCE_ID_STRING"));
                        jobInstanceId = output.getString("RESULT_JOBINSTANCE_ID_STRING");
                    }

                    Logger.info("Synchronous Job finished, enqueueing result transfer");
                    CurrentJobInformation currentJobInfo = getCurrentJobInfo();

                    // Only a result whose job instance id matches the persisted current job is
                    // forwarded; a result from a job that has since been replaced is logged and
                    // dropped.
                    if (currentJobInfo.hasCurrentJobInstanceId() && currentJobInfo.getCurrentJobInstanceId().equals(jobInstanceId)) {
                        ExecutionResultContainer executionResultContainer = new ExecutionResultContainer();
                        executionResultContainer.JobInstanceId = currentJobInfo.getCurrentJobInstanceId();
                        // Only SUCCEEDED counts as success; FAILED and CANCELLED are both reported
                        // as not succeeded.
                        executionResultContainer.IsSucceeded = workInfo.getState() == WorkInfo.State.SUCCEEDED;
                        executionResultContainer.JobStepInstanceId = currentJobInfo.getCurrentJobStepId();
                        IJobStepResultController jobStepResultController = telledexDPCApplication.getJobStepResultController();
                        if (jobStepResultController != null) {
                            jobStepResultController.handleJobResult(executionResultContainer);
                        } else {
                            Logger.error("JobStepResultController is not initialized.");
                        }
                    } else {
                        Logger.warn("Invalid state of the {} class: A job result was registered in the callback although no job should run according to the persisted job data. The result of this unknown job will be ignored", getClass().getSimpleName());
                    }
                } else {
                    Logger.debug("observer: NOT finished ({})", workInfo.getState());
                }
            } else {
                // A null or empty list clears the recorded worker state, which no longer counts as
                // running.
                setCurrentWorkerState(null);
            }
        }
    };

    // temporary save for latest job json data
    private String latestJobData = "";

    /**
     * Processes the latest received job data once the GetJob worker has finished.
     */
    Observer getJobStatusObserver = new Observer<List<WorkInfo>>() {
        @Override
        public synchronized void onChanged(List<WorkInfo> workInfos) {
            Logger.debug("HashCode of GetJob observer: {}", hashCode());

            // Only the first WorkInfo is checked, and only its SUCCEEDED state triggers
            // processing.
            if (workInfos != null && !workInfos.isEmpty()) {
                WorkInfo workInfo = workInfos.get(0);
                Logger.debug("current GetJob worker state set to '{}'. Source class '{}'", workInfo.getState(), getClass().getSimpleName());

                // Job data is processed only when the GetJob worker succeeded. A failed or
                // cancelled fetch leaves the current job untouched.
                if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    Logger.info("GetJob observer: finished");
                    try {
                        doProcessJobData();
                    } catch (JSONException e) {
                        // Malformed job JSON is logged and dropped, so no job is started and the
                        // current job info is unchanged.
                        Logger.error("Error while trying to process job: " + e.getMessage());
                        Logger.debug(e);
                    }
                }
            }
        }
    };

    /**
     * Processes the latest job data received by {@link #getNewJob()}.
     */
    @Override
    public void doProcessJobData() throws JSONException {
        processJobData(latestJobData);
    }

    /**
     * Enqueues a GetJob request as unique work, replacing any pending one.
     */
    @Override
    public void enqueueNewGetJobWorker() {
        Logger.info("Enqueuing GetJob work.");
        // The GetJob work waits for any connected network before it runs.
        Constraints workRequestConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest getJobRequest = new OneTimeWorkRequest.Builder(GetJobWorker.class)
                .setConstraints(workRequestConstraints)
                .addTag("GET_JOB_WORK_TAG").build();

        // If the wrapper is missing or not initialized, no request is enqueued and nothing is
        // logged.
        if (mWorkManagerWrapper != null && mWorkManagerWrapper.isInitialized()) {
            // REPLACE cancels any pending or running GetJob work with the same name, so at most
            // one fetch is active.
            WorkContinuation workContinuation = mWorkManagerWrapper.beginUniqueWork("UNIQUE_GETJOB_EXECUTION", ExistingWorkPolicy.REPLACE, getJobRequest);
            if (workContinuation != null) {
                workContinuation.enqueue();
            }
        }
    }

    /**
     * Requests new job data and stores it in a temporary variable for further processing
     */
    @Override
    public synchronized boolean getNewJob() {
        Logger.info("Getting new job");

        // The wake lock keeps the device awake during the blocking request; if it cannot be
        // acquired, the request still runs without it.
        PowerManager.WakeLock wakelock = acquireWakeLock();
        if (wakelock == null) {
            Logger.error("JobStepController could not acquire Wakelock.");
        }

        try {
            // executeForOkHttpResponse runs synchronously, so the calling thread blocks until the
            // response arrives; synchronized serializes concurrent calls.
            ANResponse<Response> anResponse = dtc.getJobRequest().executeForOkHttpResponse();

            if (anResponse.isSuccess()) {
                Response okHttpResponse = anResponse.getOkHttpResponse();

                // Cleared first so that a response without a body leaves null instead of the
                // previous job's data.
                latestJobData = null;
                ResponseBody body = okHttpResponse.body();
                if (body != null){
                    latestJobData = body.string();
                }

                // The server can announce a new push sender ID in the SenderId response header.
                String googleSenderId = okHttpResponse.header("SenderId");
                triggerPushTokenRefreshIfNecessary(googleSenderId);
            } else {
                Logger.error("Error while trying to get job, HTTP status code: " + anResponse.getError().getErrorCode() + " ErrorDetail: "
                        + anResponse.getError().getErrorDetail());
                Logger.debug("ErrorBody: " + anResponse.getError().getErrorBody());
            }

            // Released before returning; the isHeld check in finally then skips a second release.
            if (wakelock != null && wakelock.isHeld()) {
                wakelock.release();
            }

            // Reports only whether the HTTP call succeeded, even when the body was empty.
            return anResponse.isSuccess();

        } catch (Exception e) {
            Logger.error(e, "An exception occurred while trying to get new job");
        } finally {
            if (wakelock != null && wakelock.isHeld()) {
                wakelock.release();
            }
        }

        // Reached only when the request threw an exception.
        return false;
    }

    private void triggerPushTokenRefreshIfNecessary(String googleSenderId) {
        // Acts only on a non-empty header that differs from the stored value; for example, stored
        // "A" and header "B" saves "B" and forces deletion of the push token.
        if(googleSenderId != null && !googleSenderId.isEmpty() && !prefUtil.get("GOOGLE_SENDER_ID").equals(googleSenderId)) {
            prefUtil.save("GOOGLE_SENDER_ID", googleSenderId);

            Logger.info("Triggering new push token generation with the new sender ID.");

            FirebaseMessagingService.forcePushTokenDeletionFirebase(prefUtil, telledexDPCApplication.getApplicationContext(), null);
        }
    }


    @Override
    void initializeWorkStatusLiveData() {
        if (mWorkManagerWrapper != null && mWorkManagerWrapper.isInitialized()) {
            // Both names must match those used by startJobExecutor and enqueueNewGetJobWorker, or
            // the observers watch the wrong work.
            mSavedWorkStatus = mWorkManagerWrapper.getStatusesForUniqueWork("UNIQUE_JOBSTEP_EXECUTION");
            mGetJobWorkStatus = mWorkManagerWrapper.getStatusesForUniqueWork("UNIQUE_GETJOB_EXECUTION");
        }

        registerWorkStatusObserver();
    }

    /**
     * Decides whether received job JSON starts a job step and returns NewJobAccepted or
     * NewJobRejected; a missing JobInstanceId or JobSteps entry throws JSONException.
     */
    synchronized JobStepControllerState processJobData(String jobData) throws JSONException {
        Logger.debug("getJobAsync: '{}'", jobData);

        // An empty body means the server has no job for this device.
        if (Strings.isEmptyOrWhitespace(jobData)) {
            Logger.info("No new job for execution available");
            return JobStepControllerState.NewJobRejected;
        }

        Logger.info("Received new job for execution");

        JSONObject rootobj = new JSONObject(jobData);
        String jobInstanceId = rootobj.getString("JobInstanceId");

        CurrentJobInformation currentJobInfo = getCurrentJobInfo();

        // 1. No current job is known
        if (!currentJobInfo.hasCurrentJobInstanceId()) {
            // New job, nothing executed yet.
            Logger.info("JobStepController is IDLE. Executing received job now...");
            // Only the first entry of JobSteps is used for the step id.
            String jobStepInstanceId = rootobj.getJSONArray("JobSteps").getJSONObject(0).getString("JobStepId");

            startJobExecutor(jobData, jobInstanceId, jobStepInstanceId);

            Logger.info("Starting job with job instance id '{}' and jobstep id '{}'", jobInstanceId, jobStepInstanceId);
            return JobStepControllerState.NewJobAccepted;
        }

        // 2. The new received job is different from the current one
        // this means the server canceled the old job and queued a new one
        // (old) current job id != new id of the job
        if (!currentJobInfo.getCurrentJobInstanceId().equals(jobInstanceId)) {
            // Only RUNNING blocks the replacement; a job with a new id while the old work is
            // ENQUEUED, finished or unknown takes the replace path below.
            if (getCurrentWorkerState() == WorkInfo.State.RUNNING) {
                Logger.info("New job received. Waiting for the current job step to be finished.");
                // ignore current job with different id.
                return JobStepControllerState.NewJobRejected;
            } else {
                Logger.info("Old job seems to be canceled (different id) and not running. Replacing old job with new one. All results which are not transmitted yet will be deleted.");
                IJobStepResultController jobStepResultController = telledexDPCApplication.getJobStepResultController();
                if (jobStepResultController != null) {
                    // Pending result transfers of the old job are cancelled so they are not sent
                    // after the new job starts.
                    jobStepResultController.cancelResultTransfer();
                } else {
                    Logger.error("JobStepResultController is not initialized.");
                }
                String jobStepInstanceId = rootobj.getJSONArray("JobSteps").getJSONObject(0).getString("JobStepId");
                startJobExecutor(jobData, jobInstanceId, jobStepInstanceId);

                Logger.info("Starting job with job instance id '{}' and jobstep id '{}'", jobInstanceId, jobStepInstanceId);
                return JobStepControllerState.NewJobAccepted;
            }
        }

        // 3. New job but the same as the previous one
        if (isCurrentWorkerBusy() || (telledexDPCApplication.getJobStepResultController() != null && telledexDPCApplication.getJobStepResultController().isCurrentWorkerBusy())) {
            // Still executing job.
            Logger.info("Still executing job with ID '{}' and job step ID '{}'", currentJobInfo.getCurrentJobInstanceId(), getCurrentJobInfo().getCurrentJobStepId());
            return JobStepControllerState.NewJobRejected;
        } else {
            // Same JobInstance ID.
            // 4. current job seems to be already executed (fully or partially) and we received the same job again
            setCurrentJobInfoEmpty();
            Logger.info("Starting new job");
            String jobStepInstanceId = rootobj.getJSONArray("JobSteps").getJSONObject(0).getString("JobStepId");

            startJobExecutor(jobData, jobInstanceId, jobStepInstanceId);

            Logger.info("Starting job with job instance id '{}' and jobstep id '{}'", jobInstanceId, jobStepInstanceId);
            return JobStepControllerState.NewJobAccepted;
        }

    }

    /**
     * Saves the job data and enqueues a new JobStep execution.
     */
    void startJobExecutor(String jobData, String jobInstanceId, String jobStepInstanceId) {

        // The full job JSON is written to GetJob.json before the dispatch work is enqueued.
        FileUtil.saveToFile(telledexDPCApplication.getApplicationContext(), "GetJob.json", jobData);

        OneTimeWorkRequest jobStepExecutionRequest = new OneTimeWorkRequest.Builder(JobStepDispatchWorker.class)
                .addTag("JOB_STEP_WORK_TAG")
                .setInputData(generateInputData()).build();

        Logger.debug("currentJobStepExecutorWorkerID: {}", jobStepExecutionRequest.getId());

        // The new job info, including the request id, is stored before enqueuing, so the
        // finished-state observer compares against this job.
        setCurrentJobInfo(jobInstanceId, jobStepInstanceId, jobStepExecutionRequest.getId(), 0, 0);

        if (mWorkManagerWrapper != null && mWorkManagerWrapper.isInitialized()) {
            // REPLACE cancels any previous dispatch work, so only the newest job step runs.
            WorkContinuation workContinuation = mWorkManagerWrapper.beginUniqueWork("UNIQUE_JOBSTEP_EXECUTION", ExistingWorkPolicy.REPLACE, jobStepExecutionRequest);
            if (workContinuation != null) {
                workContinuation.enqueue();
            }
        }
    }
}

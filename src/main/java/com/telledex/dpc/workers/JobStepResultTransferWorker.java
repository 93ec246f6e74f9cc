/*
 * Sends a job's serialized execution results to the server and reports the outcome to WorkManager.
 * doWork first stops with failure when the job timestamp is missing, invalid or outside its frame,
 * or the transmission-failure counter has reached its maximum. It then deserializes the result
 * JSON from input data, builds a DataTransferController from the stored server address and the
 * client certificate in the private key store, and posts. A rejected response increments the
 * shared transmission counter and asks for a retry, so repeated rejections eventually trip the
 * first check; success returns the job instance id.
 */
package com.telledex.dpc.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResultContainer;
import com.telledex.dpc.wrapper.AndroidJobstepResultWrapper;

import java.security.KeyStore;

import org.tinylog.Logger;

/**
 * Transfers the result of a job step (or all job steps included by Job) to the backend API
 */
public class JobStepResultTransferWorker extends JobStepWorker {

    public JobStepResultTransferWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PreferencesUtil preferencesUtil = new PreferencesUtil(getApplicationContext());

        String jobTimestamp = getInputData().getString("KEY_JOB_TIMESTAMP");
        // Checked before any work, so a job past its limits is not sent again.
        if (isTimestampOrErrorCounterExceeded(preferencesUtil, jobTimestamp, "CURRENT_JOBINSTANCE_TRANSMISSION_FAILED")) {
            Logger.error("Transfer of job results canceled. Timestamp or error counter exceeded.");
            return Result.failure();
        }

        String jsonFromInputData = null;
        ExecutionResultContainer executionResultContainer = null;
        try {
            Logger.trace("### doTransferResults ###");
            jsonFromInputData = getInputData().getString("KEY_JOB_RESULT_JSON");
        } catch (Exception e) {
            Logger.error(e, "An error occurred while initializing input data for the Worker. Returning failure result.");
            return Result.failure();
        }

        try {
            try {
                executionResultContainer = GsonUtil.fromJson(jsonFromInputData, ExecutionResultContainer.class);
            } catch (Exception e) {
                // send a failed result instead, so the job can still finish on the server
                Logger.error(e, "Failed to deserialize the (light weight) ExecutionResultContainer object, the worker cannot send the result and therefore this job cannot finish.");
                executionResultContainer = new ExecutionResultContainer();
                executionResultContainer.IsSucceeded = false;
                // The placeholder cannot name the real job, so "ERROR" is sent as its id.
                executionResultContainer.JobInstanceId = "ERROR";
                executionResultContainer.PostResult = new AndroidJobstepResultWrapper(ErrorCode.JobHasFailedSteps,
                        "Failed to deserialize the (light weight) ExecutionResultContainer object, the worker cannot send the result and therefore this job cannot finish.");
            }

            ANResponse response;
            CertificateInstallLogicPrivate certLogic = new CertificateInstallLogicPrivate(getApplicationContext());
            KeyStore.Entry clientCert = certLogic.loadClientCertEntryFromPrivateKeyStore();

            // The server address is passed as a supplier, so it is read from preferences when the
            // controller asks for it rather than here.
            DataTransferController ctrl = new DataTransferController(
                    () -> preferencesUtil.get("server_address"),
                    clientCert);
            response = ctrl.transferExecutionStates(getApplicationContext(), executionResultContainer);

            Logger.trace("Response from bServer: Success: {}", response.isSuccess());
            Logger.trace("### doTransferResults Finished ###");
            if (response.isSuccess()) {
                Logger.info("State of Job '{}' successfully transferred to bServer", executionResultContainer.JobInstanceId);
                // Puts the job id under the same key that JobStepDispatchWorker uses for its
                // output.
                Data result = new Data.Builder()
                        .putString(JobStepDispatchWorker.RESULT_JOBINSTANCE_ID_STRING, executionResultContainer.JobInstanceId)
                        .build();
                return Result.success(result);
            } else {
                Logger.info("State of Job '{}' could NOT be transferred to bServer. Retry will be triggered. Transmission error counter will be incremented", executionResultContainer.JobInstanceId);
                Logger.warn("Detail Error: {} ; Code: {}", response.getError(), response.getError().getErrorCode());
                // Only a rejected response counts toward the transmission limit; exceptions below
                // end in failure without touching the counter.
                preferencesUtil.incrementInt("CURRENT_JOBINSTANCE_TRANSMISSION_FAILED");
                return Result.retry();
            }
        } catch (Exception e) {
            // Exceptions from certificate loading, the transfer or response handling end here; the
            // job id is logged only when a container exists.
            if (executionResultContainer != null) {
                Logger.error("State of Job '{}' could NOT be transferred to bServer:\n {}", executionResultContainer.JobInstanceId, e.getMessage());
                Logger.debug(e);
            } else {
                Logger.error(e, "Unknown error in JobStepResultTransfer Worker");
            }
        }
        // Reached only after an exception, since every other path has already returned.
        return Result.failure();
    }
}

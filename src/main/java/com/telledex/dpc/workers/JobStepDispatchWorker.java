/*
 * Runs one job read from stored JSON: doWork hands the JSON and the job timestamp to
 * parseAndExecute, which parses it into a JobInstanceAndroid, runs each job step through the
 * controller that FactoryForController returns for the step's class, stopping at the first failed
 * step, and then installs standalone certificates. Every outcome, including parse errors and
 * caught exceptions, ends in setOutputAndReturn. That method records failed results and bumps the
 * shared execution-failure counter for retriable failures. It then uses the base class's timestamp
 * and counter check to turn the outcome into success, retry or failure. parseAndExecute must set
 * the preferences field before setOutputAndReturn runs.
 */
package com.telledex.dpc.workers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.jobStepExecutionController.AbstractController;
import com.telledex.dpc.controller.jobStepExecutionController.FactoryForController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicSystem;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.JobInstanceIdObject;
import com.telledex.dpc.rest.UnknownProperyException;

import org.json.JSONObject;
import org.tinylog.Logger;

/**
 * Parses the current job and dispatches its job steps to the matching controllers,
 * then maps the execution result to the worker result.
 */
public class JobStepDispatchWorker extends JobStepWorker {
    /**
     * Output Data key for the error message; a successful result carries it too.
     */
    public static final String RESULT_ERROR_MESSAGE_STRING = "RESULT_ERROR_MESSAGE_STRING";
    /**
     * Output Data key for the job instance id; JobStepResultTransferWorker reuses this key for its
     * own success output.
     */
    public static final String RESULT_JOBINSTANCE_ID_STRING = "RESULT_JOBINSTANCE_ID_STRING";

    /**
     * Null until parseAndExecute assigns it; setOutputAndReturn reads it to update and check the
     * execution-failure counter.
     */
    private IPreferencesUtil preferencesUtil;
    /**
     * Created lazily on first use and then reused for every job step of this worker instance.
     */
    private FactoryForController factoryForController;

    public JobStepDispatchWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private FactoryForController getFactoryForController() {
        // A null context is only logged; the factory is still built with it.
        if (getApplicationContext() == null) {
            Logger.error("getApplicationContext() method in " + this.getClass().getSimpleName() + " returned null.");
        }
        if (factoryForController == null) {
            factoryForController = new FactoryForController(getApplicationContext());
        }
        return factoryForController;
    }

    private String getOnlyJobInstanceIdFromJson(String json) {
        // Returns null when Gson yields no object; otherwise whatever JobInstanceId holds, which
        // may itself be null or empty.
        JobInstanceIdObject jobInstanceIdObject = GsonUtil.fromJson(json, JobInstanceIdObject.class);
        if (jobInstanceIdObject != null) {
            return jobInstanceIdObject.JobInstanceId;
        }
        return null;
    }

    private boolean saveFailedAndroidJobStepResult(Context context, ControllerExecutionResult controllerExecutionResult) {
        // Only the error code and message of the controller result are copied, and the upsert's
        // boolean is returned so the caller can log a failed save.
        AndroidJobstepResult jobStepResult = new AndroidJobstepResult();
        jobStepResult.ErrorCodeForStep = controllerExecutionResult.getErrorCode();
        jobStepResult.DetailedError = controllerExecutionResult.getErrorMessage();

        return this.factory.getExecutionResultDB().upsert(jobStepResult);
    }

    @SuppressLint("RestrictedApi")
    private Result setOutputAndReturn(ControllerExecutionResult controllerExecutionResult, String jobInstanceId, String jobTimestamp) {
        // Failure is the default: a null result returns it without output data, and a failed
        // result that is not retriable keeps it.
        Result workerResult = Result.failure();
        if (controllerExecutionResult != null) {
            if (!controllerExecutionResult.isSuccess()) {
                // A failed save is only logged; the worker result is still computed.
                if (!saveFailedAndroidJobStepResult(getApplicationContext(), controllerExecutionResult)) {
                    Logger.error("Could not save JobStepResult for failed JobStep to filesystem.");
                }
                // a retriable failure increases the error counter, unless the result asks to ignore it
                if (controllerExecutionResult.isRetriable()) {
                    // Results flagged to ignore the counter can keep retrying without moving the
                    // counter toward its maximum, so only the time frame or an already reached
                    // maximum stops them.
                    if (!controllerExecutionResult.isIgnoreErrorCounterOnRetry()) {
                        Logger.debug("Job is retriable, incrementing error counter.");
                        preferencesUtil.incrementInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED");
                    } else {
                        Logger.debug("Job is retriable indefinitely (The error counter will be ignored).");
                    }
                }
                // Checked for every failed result, retriable or not. Example with a maximum of 3:
                // a retriable failure that lifts the counter from 2 to 3 ends as failure instead
                // of retry, as does any failure once the job timestamp is missing, unparsable or
                // outside its time frame.
                if (isTimestampOrErrorCounterExceeded(preferencesUtil, jobTimestamp, "CURRENT_JOBINSTANCE_EXECUTION_FAILED")) {
                    Logger.error("Job result: FAILED. Timestamp or error counter exceeded.");
                    workerResult = Result.failure();
                } else if (controllerExecutionResult.isRetriable()) {
                    Logger.info("Job result: RETRY. Timestamp and error counter within limits.");
                    workerResult = Result.retry();
                }
            }
            // Built for both outcomes: a failure gets it below and a success gets it as output,
            // while a retry carries no data.
            Data failureData = new Data.Builder()
                    .putString(RESULT_ERROR_MESSAGE_STRING, controllerExecutionResult.getErrorMessage())
                    .putString(RESULT_JOBINSTANCE_ID_STRING, jobInstanceId)
                    .build();
            // The @SuppressLint on this method covers this check against WorkManager's
            // Result.Failure class.
            if (workerResult instanceof Result.Failure) {
                workerResult = Result.failure(failureData);
            }
            // A success never passes through the counter or timestamp checks.
            if (controllerExecutionResult.isSuccess()) {
                workerResult = Result.success(failureData);
            }
        }
        return workerResult;
    }

    /**
     * WorkManager calls this method from a background thread
     *
     * @return The result of {@code doWork()} is reflected in the ListenableFuture Worker's result
     */
    @NonNull
    @Override
    public Result doWork() {
        Logger.trace("### JobStepDispatchWorker doWork() ###");

        PreferencesUtil preferencesUtil = new PreferencesUtil(getApplicationContext());
        // A missing or blank timestamp makes any failed outcome final in setOutputAndReturn.
        String jobTimestamp = getInputData().getString("KEY_JOB_TIMESTAMP");
        String jobJson = FileUtil.readFromFile(getApplicationContext(), "GetJob.json");

        // parseAndExecute takes its inputs as parameters, so it can be driven with any JSON string
        // and IPreferencesUtil.
        return parseAndExecute(jobTimestamp, jobJson, preferencesUtil);
    }

    protected Result parseAndExecute(String jobTimestamp, String jobJson, IPreferencesUtil preferencesUtil) {
        ControllerExecutionResult controllerExecutionResult = null;
        JobInstanceAndroid jobInstance;
        // Starts empty so output built before an id is found carries an empty id.
        String jobInstanceId = "";
        // Counts only steps that had a controller; zero after the loop means nothing ran.
        int numberOfExecutedSteps = 0;
        this.preferencesUtil = preferencesUtil; // set for calls of setOutputAndReturn()
        try {
            // parse the originating job
            try {
                // Parsed with the extra flag set to true; an UnknownProperyException from this
                // call is reported as ErrorCode.UnknownDtoProperty.
                jobInstance = GsonUtil.fromJson(jobJson, JobInstanceAndroid.class, true);
            } catch (UnknownProperyException unknownProperyException) {
                Logger.error(unknownProperyException.getMessage());
                // Read with org.json so the output still names the job; if the key is missing,
                // getString throws a JSONException that lands in the outer catch.
                jobInstanceId = new JSONObject(jobJson).getString("JobInstanceId");
                controllerExecutionResult = new ControllerExecutionResult();
                controllerExecutionResult.setSuccess(false);
                controllerExecutionResult.setErrorCode(ErrorCode.UnknownDtoProperty);
                return setOutputAndReturn(controllerExecutionResult, jobInstanceId, jobTimestamp);
            }

            // iterate over all jobsteps in the cs object and depending on their type, forward to the corresponding controller
            if (jobInstance != null) {
                // The server version is saved before any step runs, whether or not the steps later
                // succeed.
                new Util(context, factory).saveServerVersion(preferencesUtil, jobInstance.ServerVersion);
                jobInstanceId = jobInstance.JobInstanceId;
                if (TextUtils.isEmpty(jobInstanceId)) {
                    // Falls back to a second, minimal parse when the full object has an empty id.
                    jobInstanceId = getOnlyJobInstanceIdFromJson(jobJson);
                }

                // A null JobSteps list throws here and ends in the outer catch as a failed job.
                for (JobStepInstanceAndroid jobStep : jobInstance.JobSteps) {

                    // The controller is chosen by the step's runtime class, so each concrete step
                    // subtype maps to its own controller.
                    AbstractController abstractController = getFactoryForController().getController(jobStep.getClass());

                    // Steps without a controller are neither counted nor allowed to change the
                    // result.
                    if (abstractController == null) {
                        continue; // no controller for this type of jobstep
                    }

                    // Each controller receives the job timestamp before it executes.
                    abstractController.setJobTimestampString(jobTimestamp);

                    controllerExecutionResult = abstractController.executeJobStep(jobStep);
                    ++numberOfExecutedSteps;

                    if (!controllerExecutionResult.isSuccess()) {
                        // Later steps are not run, so controllerExecutionResult keeps the failed
                        // step's result.
                        break; // stop executing other controllers/jobsteps
                    }
                }
                // iterate steps end

                // after executing all jobsteps, also process certificates
                ControllerExecutionResult privateCertificateInstallResult = CertificateInstallLogicSystem.installStandaloneCertificates(getApplicationContext());
                // Runs even after a failed step; a failed install replaces the step result, while
                // a successful one leaves the last step result in place.
                if (!privateCertificateInstallResult.isSuccess()) {
                    controllerExecutionResult = privateCertificateInstallResult;
                }
            }
            // jobInstance != null END

            if (numberOfExecutedSteps == 0) {
                // Reached when parsing gave no job, the job had no steps, or no step had a
                // controller; this result also replaces any certificate install outcome.
                String message = "Agent is missing JobStepExecutionController for all jobstep types";
                if (jobInstance != null && jobInstance.JobSteps.size() == 1) {
                    message = "Agent is missing JobStepExecutionController for this jobstep type.";
                }
                Logger.info(message);
                controllerExecutionResult = new ControllerExecutionResult();
                controllerExecutionResult.setSuccess(false);
                controllerExecutionResult.setErrorCode(ErrorCode.UnknownJobstepDPC);
                return setOutputAndReturn(controllerExecutionResult, jobInstanceId, jobTimestamp);
            }

            Logger.trace("### JobStepDispatchWorker doWork() finished ###");
        } catch (Exception e) {
            Logger.error(e, "The JobStepDispatchWorker encountered an error, the JobStepExecution-Errorcounter will be incremented.");
            controllerExecutionResult = new ControllerExecutionResult();
            controllerExecutionResult.setSuccess(false);
            controllerExecutionResult.setErrorMessage(e.getMessage());
            controllerExecutionResult.setErrorCode(ErrorCode.JobHasFailedSteps);

            // Any exception, including JSON and null-pointer errors from above, counts once
            // against the execution-failure counter here.
            preferencesUtil.incrementInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED");
        }

        // After a normal run this passes the last step's or the certificate result; after an
        // exception, the one built in the catch.
        return setOutputAndReturn(controllerExecutionResult, jobInstanceId, jobTimestamp);
    }

}

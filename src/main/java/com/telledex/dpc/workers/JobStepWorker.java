/*
 * Shared base for the job workers: holds the context and a Factory built from it, and provides the
 * precondition check both job workers run. isTimestampOrErrorCounterExceeded combines a time-frame
 * check on the job timestamp with a comparison of the failure counter stored in preferences under
 * the given tag, and callers treat true as a final failure.
 */
package com.telledex.dpc.workers;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.SettingsConstants;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.util.JobTimestamp;

import java.text.ParseException;

import org.tinylog.Logger;

public abstract class JobStepWorker extends Worker {
    protected final Context context;
    protected final Factory factory;

    /**
     * Package-private, so only workers in this package can extend it; a new Factory is built for
     * every worker instance.
     */
    JobStepWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.factory = new Factory(context);
    }

    /**
     * Checks if the timestamp for the beginning of the job is outside the allowed time frame.
     */
    private boolean isJobExecutionTimeFrameExceeded(String jobTimestamp, String tag) {
        try {
            // Missing or whitespace-only timestamps count as exceeded, so a job without one fails
            // instead of retrying.
            if (Strings.isEmptyOrWhitespace(jobTimestamp)) {
                Logger.error("Job result workload does not contain a timestamp. The job will fail on purpose.");
                return true;
            } else {
                try {
                    if (!JobTimestamp.isJobWithinExecutionTimeFrame(jobTimestamp, tag)) {
                        Logger.error("Job result Timestamp is invalid, the time frame for execution has been exceeded. " +
                                "job will fail on purpose.");
                        return true;
                    } else {
                        Logger.debug("Job result Timestamp is valid, job is within execution " +
                                "time frame.");
                        return false;
                    }
                } catch (ParseException e) {
                    // An unparsable timestamp is treated the same as an expired one.
                    Logger.error(e, "Job result workload timestamp could not be parsed. The job will fail on purpose.");
                    return true;
                }
            }
        } catch (Exception e) {
            // Any other exception is only logged and falls through to false, so the job is treated
            // as within its frame.
            Logger.error(e, " Unexpected exception occurred while checking job timestamp.");
        }
        return false;
    }

    private boolean isJobFailCounterExceeded(IPreferencesUtil preferencesUtil, String tag) {
        // Only the two known tags are checked, each against its own maximum in SettingsConstants;
        // any other tag never counts as exceeded. Example with a maximum of 5: a stored count of 5
        // or more returns true.
        if (tag.equals("CURRENT_JOBINSTANCE_EXECUTION_FAILED")) {
            final int executionFailedCount = preferencesUtil.getInt("CURRENT_JOBINSTANCE_EXECUTION_FAILED");
            Logger.debug("executionFailedCount: " + executionFailedCount);
            return (executionFailedCount >= SettingsConstants.CURRENT_JOBINSTANCE_EXECUTION_FAILED_MAX) ? true : false;
        } else if (tag.equals("CURRENT_JOBINSTANCE_TRANSMISSION_FAILED")) {
            final int transmissionFailedCount = preferencesUtil.getInt("CURRENT_JOBINSTANCE_TRANSMISSION_FAILED");
            Logger.debug("transmissionFailedCount: " + transmissionFailedCount);
            return (transmissionFailedCount >= SettingsConstants.CURRENT_JOBINSTANCE_TRANSMISSION_FAILED_MAX) ? true : false;
        }
        return false;
    }


    /**
     * Checks whether the job's execution time frame or the error counter for the given tag is exceeded.
     */
    boolean isTimestampOrErrorCounterExceeded(IPreferencesUtil preferencesUtil, String jobTimestamp, String tag) {
        try {
            // The time frame is checked before the counter, so an expired job fails without
            // reading preferences; any exception in either check yields false.
            if (isJobExecutionTimeFrameExceeded(jobTimestamp, tag)) {
                return true;
            }
            if (isJobFailCounterExceeded(preferencesUtil, tag)) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(e, "JobStepWorker encountered an unexpected error while " +
                    "checking the preconditions for the current job.");
        }
        return false;
    }
}

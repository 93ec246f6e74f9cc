/*
 * Fetches and processes jobs through the job step controller held by the application object,
 * either as a periodic poll or as a run that retries until a job arrives. The KEY_POLLING_MODE
 * input flag selects the behaviour. Without it, a failed fetch returns retry, and a successful
 * fetch ends the run without processing. With it, a failed fetch returns success so the periodic
 * schedule simply continues, and a successful fetch also processes the job data, logging JSON
 * errors. schedulePeriodic normalizes the interval and flex and enqueues one polling request under
 * a fixed unique name, replacing any existing one.
 */
package com.telledex.dpc.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.main.IJobStepController;
import com.telledex.dpc.wrapper.WorkManagerWrapper;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.tinylog.Logger;

public class GetJobWorker extends Worker {

    /**
     * Input-data key. Only the periodic request built below sets it, to true.
     */
    private static final String KEY_POLLING_MODE = "KEY_POLLING_MODE";

    public GetJobWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // When the key is absent, it reads as false, which means non-polling mode.
        Boolean pollingMode = getInputData().getBoolean(KEY_POLLING_MODE, false);
        Logger.info("GetJob worker started. Polling mode: {}", pollingMode);

        TelledexDPCApplication telledexDPCApplication = (TelledexDPCApplication) getApplicationContext();
        IJobStepController jobController = telledexDPCApplication.getJobStepController();

        // A null controller yields retry in both modes.
        if (jobController != null) {
            // A false result from getNewJob is the "no job" case. Only non-polling runs retry on
            // it.
            if (!jobController.getNewJob()) {
                // only retry when not in polling mode
                if(pollingMode){
                    return Result.success();
                }
                else {
                    return Result.retry();
                }
            }
            else if(pollingMode){
                // A JSONException is logged but not propagated, and the run still reports success.
                try {
                    jobController.doProcessJobData();
                } catch (JSONException e) {
                    Logger.error(e, "Error while trying to process job data");
                }
            }
        } else {
            Logger.debug("JobStepController could not be retrieved via dpc application context ... THIS SHOULD NEVER HAPPEN!!!!");
            return Result.retry();
        }
        return Result.success();
    }

    /**
     * Worked values: 0 becomes 3600 s with flex 720 s; 600 becomes 900 s, whose flex of 180 s is
     * raised to 300 s; 7200 s keeps 7200 s with flex 1440 s.
     */
    public static void schedulePeriodic(Context context, int seconds) {
        Logger.debug("schedulePeriodic() called with: seconds = [" + seconds + "]");
        if (seconds == 0) {
            seconds = 60 * 60;
        }
        else if (seconds < 900) {
            Logger.info("Polling interval corrected to 900 Seconds. Interval < 900 seconds (15 Minutes) is not allowed");
            seconds = 900;
        }

        //use interval/5 as flex time, but at least 5 minutes for allow execution to be more flexible
        int flexIntervalInSeconds = seconds / 5;

        // The flex floor of 300 s applies to every interval below 1500 s.
        if(flexIntervalInSeconds < 300){
            flexIntervalInSeconds = 300;
        }

        Logger.debug("Flex interval calculated (seconds): {}", flexIntervalInSeconds);

        schedulePeriodic(context, seconds, flexIntervalInSeconds);
    }

    private static void schedulePeriodic(Context context, int intervalInSeconds, int flexIntervalInSeconds) {
        // Each periodic run waits for a connected network before it executes.
        Constraints downloadBandwidth = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Marks requests from this path as polling runs, which take the polling branches in
        // doWork.
        Data inputData = new Data.Builder()
                .putBoolean(KEY_POLLING_MODE, true)
                .build();

        WorkRequest getJobWorkRequest =
                new PeriodicWorkRequest.Builder(GetJobWorker.class, intervalInSeconds, TimeUnit.SECONDS,  flexIntervalInSeconds, TimeUnit.SECONDS)
                        .setConstraints(downloadBandwidth)
                        .setInputData(inputData)
                        .build();


        WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);
        // CANCEL_AND_REENQUEUE cancels the current polling work and enqueues this request, so each
        // call installs the new interval. If WorkManager is not initialized, nothing is scheduled.
        if(workManagerWrapper.isInitialized()) {
            // if workmanager is initialized
            workManagerWrapper.enqueueUniquePeriodicWork(
                    "POLLING_WORK_UNIQUE",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    (PeriodicWorkRequest) getJobWorkRequest);
        }
    }
}

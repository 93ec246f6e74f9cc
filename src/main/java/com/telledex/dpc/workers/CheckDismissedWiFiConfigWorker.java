package com.telledex.dpc.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.controller.logic.WiFiConfigurationLogic;
import com.telledex.dpc.wrapper.WorkManagerWrapper;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Periodic worker that shows the pending WiFi-configuration notification again after the user
 * dismissed it.
 */
public class CheckDismissedWiFiConfigWorker extends Worker {


    public CheckDismissedWiFiConfigWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Enqueue periodic work to regularly check for pending wifi configurations and - if there is one - show our notification again.
     *
     *
     * @param context The application context
     * @param interval Interval-Durations in seconds must be greater than PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS
     */
    public static void schedulePeriodic(Context context, int interval) {
        // Seconds are normalized: 0 becomes 3600, and 1 to 899 become 900. Negative values are
        // also raised to 900.
        Logger.debug("schedulePeriodic() called with: seconds = [" + interval + "]");
        if (interval == 0) {
            interval = 60 * 60;
        }
        else if (interval < 900) {
            Logger.info("Interval corrected to 900" +
                    " Seconds. Interval < 900 seconds (15 Minutes) is not allowed");
            interval = 900;
        }
        //use interval/5 as flex time, but at least 5 minutes for allow execution to be more flexible
        int flexIntervalInSeconds = interval / 5;

        if(flexIntervalInSeconds < 300){
            flexIntervalInSeconds = 300;
        }

        Logger.debug("Flex interval calculated (seconds): {}", flexIntervalInSeconds);

        schedulePeriodic(context,
                interval, TimeUnit.SECONDS,
                flexIntervalInSeconds, TimeUnit.SECONDS
        );
    }

    /**
     * Enqueue periodic work to regularly check for pending wifi configurations and - if there is one - show our notification again.
     *
     * Warning: a small flex interval can cause a work request to be run immediately
     * @param context The application context
     * @param intervalDuration Interval-Durations must be greater than PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS
     * @param intervalTimeUnit TimeUnit of Interval-Duration
     * @param flexIntervalDuration Flex-Interval-Durations must be greater or equal PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS
     * @param flexIntervalTimeUnit TimeUnit of Flex-Interval-Duration,
     */
    private static void schedulePeriodic(Context context, int intervalDuration,
                                         TimeUnit intervalTimeUnit,int flexIntervalDuration,
                                         TimeUnit flexIntervalTimeUnit) {
        // The request is built even when WorkManager is not initialized. In that case it is simply
        // dropped.
        WorkRequest verifyConfigurationRequest = new PeriodicWorkRequest.Builder(
                        CheckDismissedWiFiConfigWorker.class,
                            intervalDuration, intervalTimeUnit,
                            flexIntervalDuration, flexIntervalTimeUnit)
                        .build();

        WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);
        if(workManagerWrapper.isInitialized()) {
            // if workmanager is initialized
            workManagerWrapper.enqueueUniquePeriodicWork(
                    "DISMISSED_WIFI_CONFIG_WORK_UNIQUE",
                    ExistingPeriodicWorkPolicy.KEEP,
                    (PeriodicWorkRequest) verifyConfigurationRequest

            );
        }
    }

    /**
     * Cancel the dismissed-wifi-config-periodic WorkRequest by Name without specifying the work ID
     *
     * @param context The application context
     */
    public static void stopPeriodicWork(Context context) {

        WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);

        if (workManagerWrapper.isInitialized()) {
            // if workmanager is initialized
            workManagerWrapper.cancelUniqueWork("DISMISSED_WIFI_CONFIG_WORK_UNIQUE");
            Logger.info("stopPeriodicWork() called.");
        }
    }


    @NonNull
    @Override
    public Result doWork() {
        Logger.info("CheckDismissedWiFiConfigWorker: doWork()");
        WiFiConfigurationLogic.showNotificationIfConfigPending(getApplicationContext());
        return Result.success();
    }
}

/*
 * Schedules a delayed, network-gated background check of the device's stored compliance state, and
 * when it runs, either posts a notification that leads to the compliance screen or withdraws that
 * notification. scheduleUniqueWork enqueues one request under a fixed unique name with REPLACE, so
 * each call restarts the five-minute wait instead of adding another run. doWork reads the state
 * through ComplianceUtil. It posts only when the state is NOT_COMPLIANT and the application
 * reports itself not visible, and it cancels a showing compliance notification when the state is
 * COMPLIANT. It always returns success, so WorkManager never retries a run.
 */
package com.telledex.dpc.workers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telledex.dpc.R;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.ui.activities.MainToolbarActivity;
import com.telledex.dpc.util.ComplianceUtil;
import com.telledex.dpc.wrapper.WorkManagerWrapper;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

public class CheckComplianceWorker extends Worker {
    /**
     * Used both as the unique work name and as the request tag.
     */
    private static final String TAG_COMPLIANCE_WORKER = "TAG_COMPLIANCE_WORKER";

    public CheckComplianceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Any exception from building or enqueuing is logged and swallowed, so callers never see a
     * scheduling failure. When WorkManager is not initialized, nothing is scheduled and nothing is
     * logged.
     */
    public static void scheduleUniqueWork(Context context) {
        try {
            WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(context);
            if (workManagerWrapper.isInitialized()) // if WorkManager isInitialized()
            {
                // Requires a connected network, so after the delay the run still waits until
                // connectivity exists.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                OneTimeWorkRequest checkComplianceRequest = new OneTimeWorkRequest.Builder(CheckComplianceWorker.class)
                        .setInitialDelay(5, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .addTag(TAG_COMPLIANCE_WORKER)
                        .setInitialDelay(5, TimeUnit.MINUTES)
                        .build();

                // REPLACE cancels any unfinished request under this name. For example, calls one
                // minute apart leave a single run about five minutes after the second call.
                workManagerWrapper.beginUniqueWork(TAG_COMPLIANCE_WORKER,
                        ExistingWorkPolicy.REPLACE,
                        checkComplianceRequest).enqueue();
            }
        } catch (Exception e) {
            Logger.error(e, "An exception occurred while enqueuing the retrieval of compliance data.");
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.debug("Check compliance");

        Context context = getApplicationContext();
        ComplianceUtil.ComplianceState complianceData = ComplianceUtil.loadComplianceData(context);
        // The cast assumes the application context is the app's own application class; any other
        // type throws ClassCastException here.
        TelledexDPCApplication telledexDPCApplication = (TelledexDPCApplication) getApplicationContext();

        // Any other combination matches neither branch and changes nothing: for example,
        // NOT_COMPLIANT while the app is visible, or any state that is neither value.
        if (complianceData == ComplianceUtil.ComplianceState.NOT_COMPLIANT
            && !telledexDPCApplication.isVisible()) {
            // if app is not visible, trigger a notification that opens compliance page when clicked
            Intent intent = new Intent(context, MainToolbarActivity.class);
            // This extra travels with the intent to MainToolbarActivity and names the screen to
            // open when the notification is tapped.
            intent.putExtra("FRAGMENT_TO_OPEN", "FRAGMENT_TO_OPEN_COMPLIANCE");
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated runs reuse one PendingIntent
            // and refresh its extras. Android 12 and later require an explicit mutability flag,
            // which FLAG_IMMUTABLE provides.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationUtil.showNotification(
                    context,
                    context.getString(R.string.compliance_violation_title),
                    context.getString(R.string.compliance_violation_content),
                    NotificationEnum.COMPLIANCE,
                    NotificationUtil.Channel.COMPLIANCE,
                    pIntent,
                    true,
                    false
            );
        }

        else if(complianceData == ComplianceUtil.ComplianceState.COMPLIANT) {
            // if a non-compliant notification is currently showing, cancel it
            if (NotificationUtil.isNotificationShowing(context, NotificationEnum.COMPLIANCE)) {
                // Cancels by the COMPLIANCE id, the same enum value used when posting above.
                NotificationUtil.cancel(
                        context,
                        NotificationEnum.COMPLIANCE.getId()
                );
            }
        }

        // Both branches end here, so every run reports success.
        return Result.success();
    }
}

/*
 * What the application exposes to controllers: its context, both job controllers, and log file
 * deletion.
 */
package com.telledex.dpc.main;

import android.content.Context;

public interface ITelledexDPCApplication {
    void deleteLogfile();
    Context getApplicationContext();
    IJobStepController getJobStepController();
    IJobStepResultController getJobStepResultController();
}

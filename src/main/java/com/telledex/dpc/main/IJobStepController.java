/*
 * Operations to fetch, schedule and process job data, plus a busy check.
 */
package com.telledex.dpc.main;

import org.json.JSONException;

public interface IJobStepController {

    void doProcessJobData() throws JSONException;
    void enqueueNewGetJobWorker();
    boolean getNewJob();
    boolean isCurrentWorkerBusy();

}

/*
 * Handles a job's execution result, cancels a result transfer, and reports whether its worker is
 * busy.
 */
package com.telledex.dpc.main;

import com.telledex.dpc.rest.DataTransferObjects.ExecutionResultContainer;

public interface IJobStepResultController {
    void cancelResultTransfer();

    AbstractJobStepController.JobStepControllerState handleJobResult(ExecutionResultContainer executionResultContainer);

    boolean isCurrentWorkerBusy();
}

/*
 * Answers a software inventory job step with the inventory data from the factory's logic and
 * queues a compliance check each time it runs. Uninstalling such a step is not supported and
 * throws UnsupportedOperationException.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.AndroidSoftwareInventory;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepSoftwareInventory;
import com.telledex.dpc.workers.CheckComplianceWorker;

public class ControllerSwInventory extends AbstractController {

    public final static Class SUPPORTED_JOBSTEP_CLASS = JobstepSoftwareInventory.class;

    public ControllerSwInventory(Context context) {
        super(context);
    }

    public ControllerSwInventory(Context context, Factory factory) {
        super(context, factory);
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStepInstance) {
        AndroidSoftwareInventory androidSWInventoryResult = factory.getSoftwareInventoryLogic().getSoftwareInventoryData();

        // if we have to send SW Inventory -> run compliance check
        CheckComplianceWorker.scheduleUniqueWork(context);

        // The compliance check is scheduled before the inventory result is converted and saved, so
        // it is queued even if that conversion fails.
        return convertAndSaveResult(androidSWInventoryResult, false);
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStepInstance) {
        // uninstalling a SW Inventory is not supported
        throw new UnsupportedOperationException("uninstallJobStep not Implemented");
    }
}

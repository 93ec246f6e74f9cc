/*
 * Placeholder controller for DummyJobStep: install casts the step, logs and returns success
 * without doing any device work, and uninstall throws UnsupportedOperationException.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.model.DummyJobStep;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;

import org.tinylog.Logger;

public class ControllerDummy extends AbstractController {
    public static final Class SUPPORTED_JOBSTEP_CLASS = DummyJobStep.class;

    public ControllerDummy(Context context) {
        super(context);
    }

    /**
     * Passes the given factory to AbstractController instead of relying on the single-argument
     * constructor.
     */
    public ControllerDummy(Context context, Factory factory) {
        super(context, factory);
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        Logger.info("installJobStep() called with: jobStep = [" + jobStep + "]");

        // The cast throws ClassCastException if the step is not a DummyJobStep, so only that type
        // reaches the success result.
        DummyJobStep step = (DummyJobStep) castJobStepType(jobStep);

        // SIMULATE WORK
        Logger.warn("### Doing Dummy Work... ###");
        // SIMULATE WORK
        Logger.info("installJobStep() processed");

        // Success is returned directly instead of through convertAndSaveResult.
        return ControllerExecutionResult.success();
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        throw new UnsupportedOperationException("uninstallJobStep not Implemented");
    }
}

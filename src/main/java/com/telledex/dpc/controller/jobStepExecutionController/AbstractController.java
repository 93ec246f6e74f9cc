/*
 * Provides the shared run sequence for job step controllers: executeJobStep calls the overridable
 * preCheck, then dispatches to installJobStep or uninstallJobStep according to the stored job step
 * type. That type starts as INSTALL and changes only through setJobStepType. Subclasses report
 * outcomes through the convertAndSaveResult overloads, which adapt Android step results through
 * the Factory's utility and turn non-OK codes into failed results. Otherwise these overloads
 * upsert the result into the execution result database. The context, FileUtil and Factory are
 * created in the constructor and shared by all these calls.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.constants.JobStepTypeEnum;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;

import org.tinylog.Logger;

/**
 * Defines the typical workflow and functionality for JobStepInstances controllers.
 */
public abstract class AbstractController {
    /**
     * Supplies the utility, software inventory logic and execution result database used by
     * convertAndSaveResult.
     */
    protected Factory factory;

    /**
     * Selects the branch taken in executeJobStep; a subclass that uninstalls must call
     * setJobStepType before executeJobStep runs.
     */
    private JobStepTypeEnum jobStepType = JobStepTypeEnum.INSTALL;
    Context context;
    FileUtil fileUtil;

    public void setJobTimestampString(String jobTimestampString) {
        this.jobTimestampString = jobTimestampString;
    }

    String jobTimestampString;

    /**
     * Builds a default FileUtil and Factory from the context; the other constructors call this one
     * first, so they always start from these defaults before swapping one in.
     */
    public AbstractController(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        this.context = context;
        fileUtil = new FileUtil(context);
        factory = new Factory(context);
    }

    /**
     * Replaces the default Factory with the given one.
     */
    public AbstractController(Context context, Factory factory) {
        // Delegation runs first, so a default Factory is built and then overwritten, while the
        // FileUtil stays the default one.
        this(context);
        this.factory = factory;
    }

    public AbstractController(Context context, FileUtil fileUtil) {
        // As with the Factory variant, the default FileUtil is created first and then replaced,
        // and the Factory keeps its default.
        this(context);
        this.fileUtil = fileUtil;
    }

    @Deprecated
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs the pre check and then installs or uninstalls the job step, depending on the job step type.
     */
    public ControllerExecutionResult executeJobStep(JobStepInstanceAndroid jobStep) {
        // A failed pre check is returned unchanged, and neither install nor uninstall runs.
        ControllerExecutionResult controllerExecutionResult = preCheck(jobStep);
        if (!controllerExecutionResult.isSuccess()) {
            return controllerExecutionResult;
        }

        // If the type matches neither case, the successful pre check result is returned as is.
        switch (jobStepType) {
            case INSTALL:
                Logger.info("installJobStep() called with: jobStep = [" + jobStep + "]");
                controllerExecutionResult = installJobStep(jobStep);
                Logger.info("installJobStep() processed");
                break;
            case UNINSTALL:
                Logger.info("uninstallJobStep() called with: jobStep = [" + jobStep + "]");
                controllerExecutionResult = uninstallJobStep(jobStep);
                Logger.info("uninstallJobStep() processed");
                break;
            default:
                break;
        }

        return controllerExecutionResult;
    }

    /**
     * This method gets called before installation or uninstallation takes place.
     * Should contain consistency checks and a possible error result.
     */
    protected ControllerExecutionResult preCheck(JobStepInstanceAndroid jobStep) {
        // The default passes every step; subclasses override it to reject inconsistent input
        // before any work is done.
        return ControllerExecutionResult.success();
    }

    protected abstract ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep);

    protected abstract ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep);

    protected void setJobStepType(JobStepTypeEnum jobStepType) {
        this.jobStepType = jobStepType;
    }

    /**
     * Casts JobStep to expected type. Is only for code cleanness and convenience reasons.
     *
     * @param jobStep base type to cast
     */
    protected <T extends JobStepInstanceAndroid> T castJobStepType(JobStepInstanceAndroid jobStep) {
        return (T) jobStep;
    }

    /**
     * Utility function to write an AndroidJobStepResult to ExecutionResultDatabase.
     */
    protected ControllerExecutionResult convertAndSaveResult(ErrorCode errorCode, String errorText) {
        // Wraps a bare code and text into an Android step result, then delegates with inventory,
        // error conversion and user hint all off. An OK code leads to an upsert, and any other
        // code leads to a failed result.
        AndroidJobstepResult result = new AndroidJobstepResult();
        result.ErrorCodeForStep = errorCode;
        result.DetailedError = errorText;
        return convertAndSaveResult(result, false);
    }

    protected ControllerExecutionResult convertAndSaveResult(ExecutionResult executionResult,
                                                             boolean withSoftwareInventory) {
        return convertAndSaveResult(executionResult, withSoftwareInventory, false, false);
    }

    /**
     * @param convertAndroidError   Should be true for all Jobstep Results produced on the Android side
     * @param userHint              Should be true in special cases. If true, DetailText is sent to the User.
     */
    protected ControllerExecutionResult convertAndSaveResult(ExecutionResult executionResult,
                                                             boolean withSoftwareInventory, boolean convertAndroidError, boolean userHint) {
        // A missing result is treated as success: an OK Android step result is substituted, so it
        // still passes through adaptation and is upserted.
        if (executionResult == null) {
            AndroidJobstepResult androidJobstepResult = new AndroidJobstepResult();
            executionResult = androidJobstepResult;
            androidJobstepResult.ErrorCodeForStep = ErrorCode.OK;
        }

        if (executionResult instanceof AndroidJobstepResult) {
            AndroidJobstepResult androidJobstepResult = (AndroidJobstepResult) executionResult;
            // The adapted result replaces the original reference, so the error check below and the
            // saved record both use the adapted code and text.
            androidJobstepResult = factory.getUtil().adaptErrorCodeAndTextToServerVersion(androidJobstepResult);
            executionResult = androidJobstepResult;

            // Non-OK results return early as failures carrying the adapted code; they are never
            // upserted, and no software inventory is collected for them.
            if (androidJobstepResult.ErrorCodeForStep != ErrorCode.OK) {
                // Error
                ControllerExecutionResult result = ControllerExecutionResult.failed(androidJobstepResult.DetailedError, convertAndroidError, userHint);
                result.setErrorCode(androidJobstepResult.ErrorCodeForStep);
                return result;
            }

            if (withSoftwareInventory) {
                // Write software inventory
                androidJobstepResult.AndroidSoftwareInventory = factory.getSoftwareInventoryLogic().getSoftwareInventoryData();
            }
        }

        // Results that are not Android step results skip adaptation and the error check and reach
        // this upsert directly.
        boolean upsertSuccess = factory.getExecutionResultDB().upsert(executionResult);
        if (upsertSuccess) {
            return ControllerExecutionResult.success();
        } else {
            // This failure uses the two-argument form, so userHint is not passed on here.
            return ControllerExecutionResult.failed("Could not save execution result.", convertAndroidError);
        }
    }
}

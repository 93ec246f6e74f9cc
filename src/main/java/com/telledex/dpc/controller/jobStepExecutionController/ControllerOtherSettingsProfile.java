/*
 * Applies and removes the "other settings" part of an Android Enterprise configuration profile by
 * delegating to OtherSettingsProfileLogic. Installing picks the first
 * AndroidEnterpriseOtherSettingsSpecificConfiguration from the step's generic configuration list
 * and applies it. When none is present, nothing is applied and a null result is passed on. Any
 * exception becomes a SecurityConfigurationFailed result, and a still-running managed Google Play
 * account renewal worker is flagged separately through the last two convertAndSaveResult
 * arguments. The extra constructors let tests supply the logic object, a Factory or a FileUtil.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.logic.OtherSettingsProfileLogic;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseOtherSettingsSpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepOtherSettingsConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.SpecificConfiguration;
import com.telledex.dpc.workers.RenewManagedGooglePlayUserAccountWorker;

import java.util.ArrayList;

import org.tinylog.Logger;

public class ControllerOtherSettingsProfile extends AbstractProfileInstallController {


    // ====================
    // Static Attributes
    // ====================

    /** type of JobStep this controller is for.  */
    static public final Class<JobstepOtherSettingsConfiguration> SUPPORTED_JOBSTEP_CLASS_INSTALL = JobstepOtherSettingsConfiguration.class;

    // ====================
    // Attributes
    // ====================
    private OtherSettingsProfileLogic otherSettingsProfileLogic;

    // ====================
    // Constructors
    // ====================
    public ControllerOtherSettingsProfile(Context context) {
        super(context);
        otherSettingsProfileLogic = new OtherSettingsProfileLogic(context);
    }

    /**
     * Constructor for dependency injection for testing and mocking.
     * @param context
     */
    public ControllerOtherSettingsProfile(Context context, OtherSettingsProfileLogic otherSettingsProfileLogic) {
        super(context);
        this.otherSettingsProfileLogic = otherSettingsProfileLogic;
    }

    /**
     * Constructor for dependency injection for testing and mocking.
     * @param context
     */
    public ControllerOtherSettingsProfile(Context context, OtherSettingsProfileLogic otherSettingsProfileLogic, Factory factory) {
        super(context, factory);
        this.otherSettingsProfileLogic = otherSettingsProfileLogic;
    }

    /**
     * Constructor for dependency injection for testing and mocking.
     * @param context
     */
    public ControllerOtherSettingsProfile(Context context, OtherSettingsProfileLogic otherSettingsProfileLogic, FileUtil fileUtil) {
        super(context, fileUtil);
        this.otherSettingsProfileLogic = otherSettingsProfileLogic;
    }

    // ====================
    // Overrides
    // ====================
    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        // A direct cast, unlike the castJobStepType helper used by the other controllers; a step
        // of another type throws ClassCastException here, outside the try block.
        JobstepOtherSettingsConfiguration specificJobstep = (JobstepOtherSettingsConfiguration) jobStep;
        // Stays null when no exception occurs, and that null is what gets passed to
        // convertAndSaveResult.
        AndroidJobstepResult result = null;
        boolean renewWorkerRunning = false;
        try {
            // A null specificConfigurations list makes the lookup loop throw NullPointerException,
            // which the generic catch turns into a SecurityConfigurationFailed result.
            AndroidEnterpriseOtherSettingsSpecificConfiguration otherSettingsConfig = getOtherSettingsSpecificConfiguration(specificJobstep.GenericOtherConfig.specificConfigurations);
            if(otherSettingsConfig != null) {
                // The job step id is passed along with the configuration, so the logic can tie the
                // applied settings to this step.
                otherSettingsProfileLogic.setSpecificAndroidEnterpriseSettings(otherSettingsConfig, jobStep.JobStepId);
            }

        } catch (RenewManagedGooglePlayUserAccountWorker.WorkerNotFinishedException ex){
            // renewal of the account information is still in progress.
            Logger.info(ex, "install-JobStep for other settings profile failed because the " +
                    "RenewManagedGooglePlayUserAccount Worker has not finished yet. ");
            // This branch sets no DetailedError, unlike the generic catch, and marks the renewal
            // as still running.
            result = new AndroidJobstepResult();
            result.ErrorCodeForStep = ErrorCode.SecurityConfigurationFailed;
            renewWorkerRunning = true;
        } catch (Exception ex) {
            Logger.error(ex, "install-JobStep for other settings profile failed with exception: ");
            Logger.error(HelperUtils.getStackTraceAsString(ex));

            result = new AndroidJobstepResult();
            result.ErrorCodeForStep = ErrorCode.SecurityConfigurationFailed;
            result.DetailedError = ex.getMessage();
        }
        // renewWorkerRunning fills both trailing flags, so they are true together only for the
        // renewal case.
        return this.convertAndSaveResult(result, false, renewWorkerRunning, renewWorkerRunning);
    }

    /**
     * Uninstalls/Removes Profile from device.
     * @param jobStep Profile to Remove
     */
    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        AndroidJobstepResult result = null;
        try {
            // Resets the settings without reading the step's contents, so any uninstall step of
            // this type clears the same settings.
            otherSettingsProfileLogic.resetSpecificAndroidEnterpriseSettings();
        } catch (Exception ex) {
            Logger.error(ex, "uninstall-JobStep for other settings profile failed with exception: ");
            Logger.error(HelperUtils.getStackTraceAsString(ex));
            result = new AndroidJobstepResult();
            result.ErrorCodeForStep = ErrorCode.SecurityConfigurationFailed;
            result.DetailedError = ex.getMessage();
        }
        return this.convertAndSaveResult(result, false);
    }

    // ====================
    // Private
    // ====================

    private AndroidEnterpriseOtherSettingsSpecificConfiguration getOtherSettingsSpecificConfiguration(ArrayList<SpecificConfiguration> specificConfigurations){
        // Returns the first matching entry in list order, and null for an empty list or one with
        // no match.
        for(SpecificConfiguration specificConfiguration: specificConfigurations){
          if(specificConfiguration instanceof AndroidEnterpriseOtherSettingsSpecificConfiguration){
              return (AndroidEnterpriseOtherSettingsSpecificConfiguration) specificConfiguration;
          }
        }
        return null;
    }
}

/*
 * Applies and resets the restriction settings carried by a restriction job step. installJobStep
 * casts the step to JobstepRestrictionConfiguration, takes the first Android Enterprise
 * restriction entry from its generic configuration's specific configurations and passes it to a
 * new RestrictionProfileLogic. Any exception in that sequence becomes a step result with
 * SecurityConfigurationFailed. uninstallJobStep resets the settings through its own
 * RestrictionProfileLogic. Both methods hand their result to convertAndSaveResult, with null when
 * no error was recorded.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.logic.RestrictionProfileLogic;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseRestrictionSpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepRestrictionConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.SpecificConfiguration;

import java.util.ArrayList;

import org.tinylog.Logger;

public class ControllerRestrictionProfile extends AbstractProfileInstallController {

    /**
     * Defines which JobStep can be installed
     */
    public static final Class SUPPORTED_JOBSTEP_CLASS_INSTALL = JobstepRestrictionConfiguration.class;

    public ControllerRestrictionProfile(Context context) {
        super(context);
    }

    /**
     * Scans the list in order and returns the first
     * AndroidEnterpriseRestrictionSpecificConfiguration. It returns null for an empty list or when
     * no element matches, and a null list throws NullPointerException in the for-each.
     */
    private AndroidEnterpriseRestrictionSpecificConfiguration getSecuritySpecificConfiguration(ArrayList<SpecificConfiguration> jobStep) {
        for (SpecificConfiguration currentSpecificConfiguration : jobStep) {
            if (currentSpecificConfiguration instanceof AndroidEnterpriseRestrictionSpecificConfiguration) {
                return (AndroidEnterpriseRestrictionSpecificConfiguration) currentSpecificConfiguration;
            }
        }
        return null;
    }



    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStepInstanceAndroid) {
        // The cast sits outside the try, so a step of another type throws ClassCastException
        // instead of producing an error result.
        JobstepRestrictionConfiguration jobStep = (JobstepRestrictionConfiguration) jobStepInstanceAndroid;
        AndroidJobstepResult jsResult = null;

        try {
            RestrictionProfileLogic logic = new RestrictionProfileLogic(context);
            AndroidEnterpriseRestrictionSpecificConfiguration androidEnterpriseRestrictionSC = getSecuritySpecificConfiguration(jobStep.genericRestrictionConfiguration.specificConfigurations);

            // With no matching entry nothing is applied and jsResult stays null, which takes the
            // same path as a successful install.
            if (androidEnterpriseRestrictionSC != null) {
                logic.setSpecificAndroidEnterpriseSettings(androidEnterpriseRestrictionSC);
            }
        } catch (Exception e) {
            Logger.error(e, "installJobStep for restriction profile failed with exception: ");
            Logger.error(HelperUtils.getStackTraceAsString(e));
            // The catch covers the logic constructor, the lookup (including a null generic
            // configuration) and the apply call.
            jsResult = new AndroidJobstepResult();
            jsResult.ErrorCodeForStep = ErrorCode.SecurityConfigurationFailed;
            jsResult.DetailedError = e.getMessage();
        }

        return convertAndSaveResult(jsResult, false);

    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {

        RestrictionProfileLogic logic = new RestrictionProfileLogic(context);
        logic.resetSpecificAndroidEnterpriseSettings();

        return convertAndSaveResult(null, false);
    }
}

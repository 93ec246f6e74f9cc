/*
 * Handles profile-uninstall job steps. It looks up every stored job-step configuration recorded
 * under the given profile identifier and uninstalls each one through the controller that
 * FactoryForController returns for its configuration class. Entries that uninstall successfully
 * are deleted from the local JobStepConfigurationWrapper database, failed ones stay stored, and
 * the failures are merged into a single result. A profile with no stored entries counts as OK. A
 * configuration type without a controller stops the loop at once with ErrorUninstallingProfile.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.persistence.daos.JobStepConfigurationWrapperDao;
import com.telledex.dpc.persistence.databases.JobStepConfigurationWrapperDatabase;
import com.telledex.dpc.persistence.entities.JobStepConfigurationWrapper;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.JobstepProfileUninstall;

import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * Controller to execute ProfileUninstall-JobSteps
 */
public class ControllerProfileUninstall extends AbstractController {

    // ----------------------------------------------------------
    // Fields
    // ----------------------------------------------------------

    /** type of JobStep this controller is for. */
    static public final Class<JobstepProfileUninstall> SUPPORTED_JOBSTEP_CLASS_UNINSTALL = JobstepProfileUninstall.class;

    /**
     * Maps a stored configuration's class to the controller that can uninstall it.
     */
    private FactoryForController factoryForController;
    /**
     * Local store of installed job-step configurations, queried by profile identifier; successful
     * uninstalls delete entries from it.
     */
    private JobStepConfigurationWrapperDao jobStepConfigurationWrapperDao;

    // ----------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------

    public ControllerProfileUninstall(Context context) {
        super(context);
        factoryForController = new FactoryForController(context);
        // Uses the shared database instance obtained from getInstance for this context.
        jobStepConfigurationWrapperDao = JobStepConfigurationWrapperDatabase.getInstance(context).jobStepConfigurationWrapperDao();
    }

    public ControllerProfileUninstall(Context context, FactoryForController factoryForController, JobStepConfigurationWrapperDao jobStepConfigurationWrapperDao) {
        super(context);
        this.factoryForController = factoryForController;
        this.jobStepConfigurationWrapperDao = jobStepConfigurationWrapperDao;
    }

    // ----------------------------------------------------------
    // Overrides
    // ----------------------------------------------------------

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        // This controller only removes profiles, so install is rejected.
        throw new UnsupportedOperationException("installJobStep not Implemented");
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        JobstepProfileUninstall specificJobstep = (JobstepProfileUninstall) castJobStepType(jobStep);
        Logger.info("uninstallJobStep() called with: jobStep [profileIdentifier '{}']", specificJobstep.profileIdentifier);

        return uninstallProfile(specificJobstep.profileIdentifier);
    }

    // ----------------------------------------------------------
    // Private
    // ----------------------------------------------------------

    private ControllerExecutionResult uninstallProfile(String profileIdentifier) {
        // Every stored entry for the identifier is returned; the list is used directly, so it must
        // not be null.
        List<JobStepConfigurationWrapper> jobSteps = jobStepConfigurationWrapperDao.getByProfileIdentifier(profileIdentifier);

        if(!jobSteps.isEmpty()) {
            // Iterate over all JobSteps found in DB by the ProfileIdentifier
            List<ControllerExecutionResult> uninstallFailResults = new ArrayList<>();

            // Entries are processed in the order the DAO returns them, and each one is deleted as
            // soon as its own uninstall succeeds.
            for (JobStepConfigurationWrapper jobStepDBEntry : jobSteps) {
                // unbox into JobStep
                JobstepConfiguration jobStep = jobStepDBEntry.unbox();
                // find the right executionController and uninstall the JobStep
                AbstractController jobStepExecutionController = factoryForController.getController(jobStep.getClass());

                if(jobStepExecutionController != null) {
                    // Pass the current job timestamp to the controller, so it can be added to error results.
                    jobStepExecutionController.setJobTimestampString(this.jobTimestampString);

                    ControllerExecutionResult uninstallResult = jobStepExecutionController.uninstallJobStep(jobStep);
                    // When every entry succeeds the failure list stays empty and execution falls
                    // through to ControllerExecutionResult.success() at the end.
                    if (!uninstallResult.isSuccess()) {
                        // Collect errors if any uninstall failed
                        uninstallFailResults.add(uninstallResult);
                    } else {
                        // Remove the profile/JobStep entry from local DB if uninstall was successful
                        jobStepConfigurationWrapperDao.delete(jobStepDBEntry);
                    }
                } else {
                    // no execution controller exists for this JobStep type
                    AndroidJobstepResult result = new AndroidJobstepResult();
                    result.ErrorCodeForStep = ErrorCode.ErrorUninstallingProfile;
                    result.DetailedError = "Execution controller for profile not found.";
                    // Returns at once. Entries already uninstalled stay deleted, later entries are
                    // not tried, and failures collected so far are not reported.
                    return this.convertAndSaveResult(result, false);
                }
            }

            // make return result
            if ((uninstallFailResults.size() == 1) && uninstallFailResults.get(0).getErrorCode() != ErrorCode.JobHasFailedSteps) {
                // return result with appropriate ErrorCode
                return uninstallFailResults.get(0);
            } else if (!uninstallFailResults.isEmpty()) {
                // add errors as details if multiple errors occurred
                StringBuilder errorDetails = new StringBuilder();
                // Joins the failure messages. For example, messages "A" and "B" give "A; B; ",
                // which is trimmed to "A; B". A single failure with JobHasFailedSteps also takes
                // this path and is rewrapped.
                for (ControllerExecutionResult errorResult : uninstallFailResults) {
                    errorDetails.append(errorResult.getErrorMessage())
                                .append("; ");
                }

                // remove the trailing "; "
                if (uninstallFailResults.size() > 0) {
                    // Cuts the two characters of the final separator.
                    errorDetails.setLength(errorDetails.length() - "; ".length());
                }

                // Several failures, or one failure coded JobHasFailedSteps, are reported together
                // as a single profile-uninstall failure.
                return ControllerExecutionResult.profileUninstallFailed(errorDetails.toString());
            }
        } else {
            // Nothing is stored under this identifier, so there is nothing to remove and the step
            // reports OK.
            Logger.info("No profile with identifier '{}' installed - no need to uninstall", profileIdentifier);

            AndroidJobstepResult result = new AndroidJobstepResult();
            result.ErrorCodeForStep = ErrorCode.OK;
            return this.convertAndSaveResult(result, false);
        }

        // return by default
        return ControllerExecutionResult.success();
    }
}

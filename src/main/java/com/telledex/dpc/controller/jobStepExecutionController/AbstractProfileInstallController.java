/*
 * Extends the base controller so that a configuration job step that runs successfully is stored as
 * a profile record in the job step configuration database. Before the insert, any stored records
 * with the same profile identifier and profile entry id are deleted, so the new record replaces
 * them. A static helper derives an installed-profile file name from the same identifier and entry
 * id pair.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;
import android.util.Base64;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.persistence.databases.JobStepConfigurationWrapperDatabase;
import com.telledex.dpc.persistence.entities.JobStepConfigurationWrapper;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepConfiguration;

import org.tinylog.Logger;

import java.util.List;

public abstract class AbstractProfileInstallController extends AbstractController {
    public AbstractProfileInstallController(Context context) {
        super(context);
    }

    public AbstractProfileInstallController(Context context, FileUtil fileUtil) {
        super(context, fileUtil);
    }

    /**
     * Replaces the default Factory with the given one.
     */
    public AbstractProfileInstallController(Context context, Factory factory) {
        super(context, factory);
    }

    /**
     * Narrows the stored records by profile identifier in the query, then deletes only those whose
     * entry id also equals the given one; records with the same identifier but another entry id
     * are kept.
     */
    private void deleteExistingProfilesWithSameProfileEntryId(final JobstepConfiguration jobstepConfiguration) {
        final JobStepConfigurationWrapperDatabase jobStepConfigurationWrapperDatabase = JobStepConfigurationWrapperDatabase.getInstance(context);
        final List<JobStepConfigurationWrapper> jobStepconfigurations = JobStepConfigurationWrapperDatabase
                .getInstance(context).
                        jobStepConfigurationWrapperDao().
                        getByProfileIdentifier(jobstepConfiguration.profileIdentifier);

        for (JobStepConfigurationWrapper jobStepConfigurationWrapper : jobStepconfigurations) {
            if (jobStepConfigurationWrapper.getProfileEntryId().equals(jobstepConfiguration.profileEntryId)) {
                Logger.debug("Deleting existing profile with profileIdentifier '{}' and profileEntryId '{}'",
                        jobstepConfiguration.profileIdentifier,
                        jobstepConfiguration.profileEntryId);
                jobStepConfigurationWrapperDatabase.jobStepConfigurationWrapperDao().delete(jobStepConfigurationWrapper);
            }
        }
    }

    @Override
    public ControllerExecutionResult executeJobStep(JobStepInstanceAndroid jobStep) {
        // Persistence happens only after the base sequence succeeds and only for configuration
        // steps, whichever job step type was run; failures are returned without touching the
        // database.
        ControllerExecutionResult controllerExecutionResult = super.executeJobStep(jobStep);
        // Save profile
        if (controllerExecutionResult.isSuccess()
                && jobStep instanceof JobstepConfiguration) {
            JobstepConfiguration jobstepConfiguration = (JobstepConfiguration) jobStep;
            final JobStepConfigurationWrapper jobStepConfigurationWrapper = JobStepConfigurationWrapper.fromJobStepConfiguration(jobstepConfiguration);
            final JobStepConfigurationWrapperDatabase jobStepConfigurationWrapperDatabase = JobStepConfigurationWrapperDatabase.getInstance(context);

            // Delete any existing Profiles with the same profileEntryId
            deleteExistingProfilesWithSameProfileEntryId(jobstepConfiguration);

            // Insert profile
            jobStepConfigurationWrapperDatabase.jobStepConfigurationWrapperDao().insert(jobStepConfigurationWrapper);
            Logger.info("Profile '{}' saved to database", jobstepConfiguration.profileIdentifier);
        }

        return controllerExecutionResult;
    }

    /**
     * @return "InstalledProfile-[60 char B64(id)]-profileEntryId" or empty string if input is invalid.
     */
    public static String getProfileFileName(String profileIdentifier, String profileEntryId) {
        // An empty or whitespace-only identifier or entry id yields an empty string instead of a
        // name.
        if (Strings.isEmptyOrWhitespace(profileIdentifier) || Strings.isEmptyOrWhitespace(profileEntryId))
            return "";
        final int MAX_PROFILE_LENGTH = 60;
        // NO_WRAP keeps the encoding on one line, and the identifier is turned into bytes with the
        // platform default charset.
        String hash = Base64.encodeToString(profileIdentifier.getBytes(), Base64.NO_WRAP);
        // Truncation caps this segment at 60 characters, which covers the first 45 input bytes.
        // For example, identifier "abc" encodes to "YWJj", and with entry id "7" the result is
        // "InstalledProfile-YWJj-7".
        hash = hash.substring(0, Math.min(MAX_PROFILE_LENGTH, hash.length()));
        return "InstalledProfile-" + hash + "-" + profileEntryId;
    }
}

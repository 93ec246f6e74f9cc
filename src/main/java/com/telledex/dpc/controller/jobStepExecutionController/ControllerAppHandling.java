/*
 * Installs and uninstalls application job steps. Install sets flags, applies app configurations,
 * stores permission configs, writes configuration files, blocks uninstallation of the listed apps
 * and checks that they are installed. It then applies permissions and per-app VPN entries, each
 * only if the previous stage left ErrorCode.OK. Uninstall unblocks the apps, checks that they are
 * gone and resets their flags; once the retry window measured from jobTimestampString has passed,
 * it uninstalls or hides the apps that remain. The booleans passed to convertAndSaveResult come
 * from the final error code, the configuration file result and the retry window.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.logic.AppFlagsLogic;
import com.telledex.dpc.controller.logic.AppHandlingLogic;
import com.telledex.dpc.controller.logic.AppPermissionsLogic;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.ApplicationInformationContainer;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepApplicationInstall;
import com.telledex.dpc.rest.DataTransferObjects.JobstepApplicationUninstall;
import com.telledex.dpc.util.JobTimestamp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.tinylog.Logger;

public class ControllerAppHandling extends AbstractController {
    public static final Class SUPPORTED_JOBSTEP_CLASS_INSTALL = JobstepApplicationInstall.class;
    public static final Class SUPPORTED_JOBSTEP_CLASS_UNINSTALL = JobstepApplicationUninstall.class;

    public ControllerAppHandling(Context context) {
        super(context);
    }

    /**
     * Collects the appPackageLabel of each entry in order; null or empty input gives an empty
     * list. These labels are what blockUninstallationOfApps and the installed or uninstalled
     * checks receive as package names.
     */
    private ArrayList<String> convertToStringArrayList(ArrayList<ApplicationInformationContainer> apps){
        ArrayList<String> appPackageLabels = new ArrayList<>();
        if (apps == null || apps.size() <= 0) {
            return appPackageLabels;
        }

        for (ApplicationInformationContainer app : apps) {
            appPackageLabels.add(app.appPackageLabel);
        }

        return appPackageLabels;
    }

    /**
     * Checks if the retry time window for jobstep has exceeded.
     *
     * @return {@code true} if the retry time has exceeded; {@code false} otherwise.
     */
    private boolean retryTimeExceeded() {
        // Defaults to true, so a timestamp that fails to parse counts as an exceeded window after
        // the ParseException is logged.
        boolean result = true;
        try {
            // Only logs elapsed seconds, but a ParseException thrown here skips the window check
            // below and leaves result true.
            Logger.debug("Seconds since job was started: " + ((System.currentTimeMillis() - JobTimestamp.parseTimestampUTC(jobTimestampString).getTime()) / 1000));

            // The window check receives the stored timestamp string and the key
            // "CURRENT_JOBINSTANCE_EXECUTION_TIMER"; the result is inverted because the helper
            // answers whether the job is still within its time frame.
            result = !JobTimestamp.isJobWithinExecutionTimeFrame(
                    jobTimestampString, "CURRENT_JOBINSTANCE_EXECUTION_TIMER");
        } catch (ParseException e) {
            Logger.error(e);
        }

        return result;
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        AndroidJobstepResult step = new AndroidJobstepResult();
        step.ErrorCodeForStep = ErrorCode.OK;
        JobstepApplicationInstall install = (JobstepApplicationInstall) castJobStepType(jobStep);

        if (install.ListOfGeneralFlagConfigs.size() > 0){
            AppFlagsLogic flagsLogic = new AppFlagsLogic(context);
            flagsLogic.setAndroidFlags(install.ListOfGeneralFlagConfigs);
        }

        AppHandlingLogic appHandlingLogic = new AppHandlingLogic(context);
        appHandlingLogic.handleAndroidAppConfiguration(install.ListOfConfigurations);

        AppPermissionsLogic permissionsLogic = new AppPermissionsLogic(context);
        boolean addedAllAppsInDatabase = permissionsLogic.addToSavedPermissions(install.ListOfPermissionConfigs);

        // Stays false unless the configuration files were written with OK; a later stage failing
        // does not reset it.
        boolean noInstallConfigurationFilesFailed = false;
        // Always true at this point, since step was just set to OK; it keeps the stage chain
        // uniform.
        if (step.ErrorCodeForStep == ErrorCode.OK) {
            step = FileUtil.createConfigurationFiles(install.ListOfConfigurationFiles);
            noInstallConfigurationFilesFailed = step.ErrorCodeForStep == ErrorCode.OK;
        }

        if (step.ErrorCodeForStep == ErrorCode.OK) {
            // blocking the uninstallation for the app being installed to prevent to remove the app
            // while installation of this step is not finished
            ArrayList<String> packageNamesOfApps = convertToStringArrayList(install.ListOfApplications);
            // The block is set before the installed check, so it stays in place even when
            // areAllAppsInstalled reports a missing app.
            appHandlingLogic.blockUninstallationOfApps(packageNamesOfApps, true);
            step = appHandlingLogic.areAllAppsInstalled(packageNamesOfApps);
        }

        if (step.ErrorCodeForStep == ErrorCode.OK){
            Logger.info("Setting permissions (App install jobstep)");
            step = permissionsLogic.setPermissions(install.ListOfPermissionConfigs);
        }

        // The size check short-circuits for an empty list; otherwise at least one config must have
        // PerAppVpn.Enabled, and each config inspected must have a non-null PerAppVpn.
        if (step.ErrorCodeForStep == ErrorCode.OK && install.ListOfNetworkingConfigs.size() > 0
                && install.ListOfNetworkingConfigs.stream().anyMatch(config -> config.PerAppVpn.Enabled)) {
            step = appHandlingLogic.alterVPNAllowedEntries(install.ListOfNetworkingConfigs);
        }

        if (step.ErrorCodeForStep == ErrorCode.OK && !addedAllAppsInDatabase) {
            step.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
        }

        // Example: files written with OK and final code JobHasFailedSteps gives true; files OK but
        // code AppIsDeviceAdmin or AppIsSystemAppUninstall gives false; failed configuration files
        // give false whatever the code.
        ErrorCode errorCode = step.ErrorCodeForStep;
        boolean wantsUninstallOfOldApp = errorCode != ErrorCode.AppIsSystemAppUninstall
                && errorCode != ErrorCode.AppIsDeviceAdmin && noInstallConfigurationFilesFailed;

        return convertAndSaveResult(step, true, wantsUninstallOfOldApp, true);
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        JobstepApplicationUninstall uninstall = (JobstepApplicationUninstall) castJobStepType(jobStep);
        final ArrayList<ApplicationInformationContainer> apps = uninstall.ListOfApplications;
        final AppHandlingLogic appHandlingLogic = new AppHandlingLogic(context);

        // unblocking the uninstallation for the apps being uninstalled in order to allow that these apps
        // can be removed from the device
        ArrayList<String> packageNamesOfApps = convertToStringArrayList(apps);
        // Unblocking comes first so that the apps can actually be removed before the uninstalled
        // check runs.
        appHandlingLogic.blockUninstallationOfApps(packageNamesOfApps, false);

        AndroidJobstepResult step = appHandlingLogic.areAllAppsUninstalled(apps);

        AppFlagsLogic appFlagsLogic = new AppFlagsLogic(context);
        // Flags are reset whatever the uninstalled check returned.
        appFlagsLogic.resetAndroidFlags(apps);

        // uninstall or hide the apps once the retry time frame is over
        if (step.ErrorCodeForStep != ErrorCode.OK && retryTimeExceeded()){
            step = appHandlingLogic.uninstallOrHideApps(apps);
        }

        // remove the apps' entries from the VPN allowed list once they are gone
        if (step.ErrorCodeForStep == ErrorCode.OK) {
            // Runs when the apps were already gone or when uninstalling or hiding them returned
            // OK.
            step = appHandlingLogic.removeAllVPNAllowedEntriesForApps(apps.stream().map(e -> e.appPackageLabel).collect(Collectors.toList()));
        }

        // The window is evaluated again here; the third argument is true while the job is still
        // within its time frame.
        return convertAndSaveResult(step, true, !retryTimeExceeded(), true);
    }
}

/*
 * Applies and removes an app configuration job step. Install sets Android flags, hands the app
 * configurations to AppHandlingLogic, stores and then applies permission configs, writes
 * configuration files, adjusts VPN allowed entries and runs app-specific configuration. After the
 * permission stage, each stage runs only while the running AndroidJobstepResult is still
 * ErrorCode.OK, so the first failing stage decides the reported code. Uninstall builds one
 * configuration that carries only the product id, resets that product's permissions and flags, and
 * clears its VPN entries. Both paths end by handing the final result to convertAndSaveResult.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.logic.AppFlagsLogic;
import com.telledex.dpc.controller.logic.AppHandlingLogic;
import com.telledex.dpc.controller.logic.AppPermissionsLogic;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidAppPermissionConfig;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepAppConfigAndPermissions;
import com.telledex.dpc.rest.DataTransferObjects.JobstepRemoveConfigAndPermissions;

import java.util.ArrayList;
import java.util.Collections;

import org.tinylog.Logger;

public class ControllerAppConfigAndPermissions extends AbstractController {
    /**
     * The two job step classes handled here: this one is applied by installJobStep, the removal
     * class below by uninstallJobStep.
     */
    public static final Class SUPPORTED_JOBSTEP_CLASS = JobstepAppConfigAndPermissions.class;
    public static final Class SUPPORTED_JOBSTEP_CLASS_UNINSTALL = JobstepRemoveConfigAndPermissions.class;

    public ControllerAppConfigAndPermissions(Context context) {
        super(context);
    }

    /**
     * Collects the PackageName of each permission config in list order, keeping duplicates; null
     * or empty input yields a new empty list, so callers can pass the result on without a null
     * check.
     */
    private ArrayList<String> convertToStringArrayList(ArrayList<AndroidAppPermissionConfig> apps){
        ArrayList<String> appPackageNames = new ArrayList<String>();
        if (apps == null || apps.size() <= 0) {
            return appPackageNames;
        }

        for (AndroidAppPermissionConfig app : apps) {
            appPackageNames.add(app.PackageName);
        }

        return appPackageNames;
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        AndroidJobstepResult step = new AndroidJobstepResult();
        // Starting at OK lets the chained checks below run until one stage reports another code.
        step.ErrorCodeForStep = ErrorCode.OK;
        JobstepAppConfigAndPermissions uninstall = (JobstepAppConfigAndPermissions) castJobStepType(jobStep);

        // ListOfGeneralFlagConfigs must not be null here because size() is called on it; flags are
        // only set when it has entries.
        if (uninstall.ListOfGeneralFlagConfigs.size() > 0){
            AppFlagsLogic flagsLogic = new AppFlagsLogic(context);
            flagsLogic.setAndroidFlags(uninstall.ListOfGeneralFlagConfigs);
        }

        AppHandlingLogic appHandlingLogic = new AppHandlingLogic(context);
        appHandlingLogic.handleAndroidAppConfiguration(uninstall.ListOfConfigurations);

        AppPermissionsLogic permissionsLogic = new AppPermissionsLogic(context);
        // This outcome is not acted on here; it only turns an otherwise OK result into
        // JobHasFailedSteps at the end.
        boolean addedAllAppsInDatabase = permissionsLogic.addToSavedPermissions(uninstall.ListOfPermissionConfigs);

        ArrayList<String> packageNamesOfApps = convertToStringArrayList(uninstall.ListOfPermissionConfigs);

        // Permissions are applied only when every package named in the permission configs is
        // installed; otherwise step keeps the OK set above, so a missing app does not fail this
        // job step and the later stages still run.
        if (appHandlingLogic.areAllAppsInstalled(packageNamesOfApps).ErrorCodeForStep == ErrorCode.OK){
            Logger.info("Setting permissions (App config jobstep)");
            step = permissionsLogic.setPermissions(uninstall.ListOfPermissionConfigs);
        }

        if (step.ErrorCodeForStep == ErrorCode.OK){
            step = FileUtil.createConfigurationFiles(uninstall.ListOfConfigurationFiles);
        }

        // The networking list must not be null; VPN entries are only altered when it has entries.
        if (step.ErrorCodeForStep == ErrorCode.OK && uninstall.ListOfNetworkingConfigs.size() > 0) {
            step = appHandlingLogic.alterVPNAllowedEntries(uninstall.ListOfNetworkingConfigs);
        }

        if (step.ErrorCodeForStep == ErrorCode.OK) {
            step = appHandlingLogic.handleSpecificApplicationConfigurations(packageNamesOfApps);
        }

        // Example: every stage returns OK but addToSavedPermissions returned false, so the code
        // becomes JobHasFailedSteps; a code from a failed stage is kept as it is.
        if (step.ErrorCodeForStep == ErrorCode.OK && !addedAllAppsInDatabase) {
            step.ErrorCodeForStep = ErrorCode.JobHasFailedSteps;
        }

        return convertAndSaveResult(step, false);
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        JobstepRemoveConfigAndPermissions uninstall = (JobstepRemoveConfigAndPermissions) castJobStepType(jobStep);
        final AppHandlingLogic appHandlingLogic = new AppHandlingLogic(context);

        // The configuration list holds one entry with only productId set; its other fields keep
        // their defaults when passed to the same handleAndroidAppConfiguration used by install.
        final ArrayList<AndroidAppConfiguration> appConfigsToUninstall = new ArrayList<>();
        final AndroidAppConfiguration appConfigToUninstall = new AndroidAppConfiguration();
        appConfigToUninstall.productId = uninstall.ProductId;
        appConfigsToUninstall.add(appConfigToUninstall);

        appHandlingLogic.handleAndroidAppConfiguration(appConfigsToUninstall);

        Logger.info("Reset permissions (App config uninstall jobstep)");
        AppPermissionsLogic appPermissionsLogic = new AppPermissionsLogic(context);
        // The permission reset becomes the running result; the flag reset below returns nothing
        // that is checked.
        AndroidJobstepResult step = appPermissionsLogic.resetPermissionsToDefault(uninstall.ProductId);

        AppFlagsLogic appFlagsLogic = new AppFlagsLogic(context);
        appFlagsLogic.resetAndroidFlags(uninstall.ProductId);

        // VPN entries are removed only when the permission reset returned OK.
        if (step.ErrorCodeForStep == ErrorCode.OK) {
            step = new AppHandlingLogic(context).removeAllVPNAllowedEntriesForApps(Collections.singletonList(uninstall.ProductId));
        }

        // The third argument is false only for AppPermissionsError; for example a failed VPN
        // removal with another code passes true.
        return convertAndSaveResult(step, false, step.ErrorCodeForStep != ErrorCode.AppPermissionsError, false);
    }
}

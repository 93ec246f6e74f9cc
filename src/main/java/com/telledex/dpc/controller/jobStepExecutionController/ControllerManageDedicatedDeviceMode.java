/*
 * Applies a dedicated-device (lock task) job step. It writes the step's settings to preferences,
 * encrypted preferences and an HTML template file, then hands the app list and feature flags to
 * ManageDedicatedDeviceLogic and starts the mode. The constructors pick the logic object
 * differently, but installJobStep fetches it again from the factory, so the factory's instance is
 * the one used during installation. Settings are stored before they are applied. A key-combination
 * or encryption failure during admin-mode setup returns before the general settings are written or
 * anything is applied.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.SharedPreferenceCryptoHandler;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepManageDedicatedDeviceMode;
import com.google.android.gms.common.util.Base64Utils;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.tinylog.Logger;

/**
 * Controller to execute ManageDedicatedMode-JobSteps
 */
public class ControllerManageDedicatedDeviceMode extends AbstractProfileInstallController {

    /** type of JobStep this controller is for. */
    static public final Class<JobstepManageDedicatedDeviceMode> SUPPORTED_JOBSTEP_CLASS = JobstepManageDedicatedDeviceMode.class;

    private IPreferencesUtil prefsUtil;
    /**
     * Replaced with the factory's instance at the start of installJobStep, whichever constructor
     * set it.
     */
    private ManageDedicatedDeviceLogic manageDedicatedDeviceModeLogic;
    private SharedPreferenceCryptoHandler securePrefs;

    /**
     * Builds its own Factory from the context but creates the logic object directly rather than
     * through that factory.
     */
    public ControllerManageDedicatedDeviceMode(Context context) {
        super(context, new Factory(context));
        prefsUtil = factory.getPreferencesUtil();
        manageDedicatedDeviceModeLogic = new ManageDedicatedDeviceLogic(context);
        securePrefs = factory.getSharedPrefCryptoHandler();
    }

    public ControllerManageDedicatedDeviceMode(Context context, Factory factory) {
        super(context, factory);
        prefsUtil = factory.getPreferencesUtil();
        manageDedicatedDeviceModeLogic = factory.getManageDedicatedDeviceLogic();
        securePrefs = factory.getSharedPrefCryptoHandler();
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStep) {
        Logger.info("installJobStep() called with: jobStep = [" + jobStep + "]");

        // get the jobstep info from the received JobStepInstance parameter
        JobstepManageDedicatedDeviceMode specificJobstep = (JobstepManageDedicatedDeviceMode) castJobStepType(jobStep);

        // Re-fetched here so an injected Factory controls the logic used for the whole
        // installation.
        manageDedicatedDeviceModeLogic = factory.getManageDedicatedDeviceLogic();
        // whitelist jobstep apps
        Set<String> appsToAllowSet = new HashSet<>(specificJobstep.AppIdentifierList);

        // get feature flags
        int lockTaskFeatureflags = ManageDedicatedDeviceLogic.getLockTaskFeatureBitmaskFromDTO(specificJobstep);


        Logger.info("Saving preferences for dedicated mode..");
        //save Admin Mode Settings
        if(specificJobstep.EnableAdminMode) {
            // In tap mode the key combination is not validated, so an invalid one passes here and
            // is then simply not saved by the check further down.
            if (!specificJobstep.TapMode &&
                    !manageDedicatedDeviceModeLogic.isKeyCombinationValid(specificJobstep.KeyCombination)) {
                return ControllerExecutionResult.failed("Jobstep failed because the configured key combination is not valid. ", false, false);
            }

            try {
                // The admin password hash is stored only in encrypted form; any exception aborts
                // the step before the remaining settings are saved.
                securePrefs.saveSharedPrefEncrypted("DEDICATED_DEVICE_MODE_HASHED_PW_ENCRYPTED", specificJobstep.AdminPasswordHash);
            } catch (Exception e){
                Logger.error(e, "Could not encrypt and save admin password hash.");
                return ControllerExecutionResult.failed("Jobstep failed because the admin password could not be encrypted: " + e.getMessage(), false, false);
            }

            if (manageDedicatedDeviceModeLogic.isKeyCombinationValid(specificJobstep.KeyCombination))
                prefsUtil.save("DEDICATED_DEVICE_MODE_KEY_COMBINATION", specificJobstep.KeyCombination);

            // These admin-mode values are written only when admin mode is enabled. When it is
            // disabled they keep whatever an earlier step stored; only the enable flag below
            // changes.
            prefsUtil.saveBoolean("DEDICATED_DEVICE_MODE_ENABLE_TAP_MODE", specificJobstep.TapMode);
            prefsUtil.saveInt("DEDICATED_DEVICE_MODE_ADMIN_MODE_DURATION", specificJobstep.AdminModeDuration);
        }

        // Save general settings
        prefsUtil.saveStringSet("DEDICATED_DEVICE_MODE_APPS", appsToAllowSet);
        // The general settings are saved on every successful path, whether or not admin mode is
        // enabled.
        prefsUtil.saveBoolean("DEDICATED_DEVICE_MODE_WEBAPP_COMPATIBILITY_MODE", specificJobstep.WebAppCompatibilityMode);
        prefsUtil.saveBoolean("DEDICATED_DEVICE_MODE_LOCKTASK_KEEP_SCREEN_ON", specificJobstep.KeepScreenOn);
        prefsUtil.saveBoolean("DEDICATED_DEVICE_MODE_ENABLE_ADMIN_MODE", specificJobstep.EnableAdminMode);
        prefsUtil.saveInt("DEDICATED_DEVICE_MODE_LOCKTASK_FEATURE_BITMASK", lockTaskFeatureflags);

        // save the custom html template
        String customTemplate = specificJobstep.CustomHtmlTemplate;
        // A non-null template is Base64-decoded and stored as UTF-8 text, and a null decode result
        // writes an empty file. A null template deletes any earlier file, so leaving it out of the
        // step removes the previous template.
        if(customTemplate != null){
            // decode and convert to string
            byte[] customTemplateEncoded = Base64Utils.decode(customTemplate);
            String text = (customTemplateEncoded != null)? new String(customTemplateEncoded, StandardCharsets.UTF_8): "";

            // save it
            FileUtil.saveToFile(context, "DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE.html", text);
        } else {
            new FileUtil(context).deleteFile("DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE.html");
        }

        // apply global settings
        manageDedicatedDeviceModeLogic.setStayOnWhilePluggedInGlobalSettings(specificJobstep.StayOnWhilePluggedIn);


        // get whitelist including exceptions for web apps, if enabled
        Set<String> appsToAllowSetCompat = ManageDedicatedDeviceLogic.addLockTaskExceptions(
                appsToAllowSet, specificJobstep.WebAppCompatibilityMode, this.context);

        Logger.info("Apply new preferences dedicated mode..");
        // old settings are overwritten.
        manageDedicatedDeviceModeLogic.setLockTaskFeatures(specificJobstep);
        // Passes the list with the web-app exceptions added, not the plain set saved to
        // preferences, so the lock task whitelist can hold more packages than are stored.
        manageDedicatedDeviceModeLogic.setLockTaskApps(appsToAllowSetCompat);


        // start dedicated device mode
        manageDedicatedDeviceModeLogic.startDedicatedDeviceMode();

        // return result
        return convertAndSaveResult(ErrorCode.OK, null);
    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStep) {
        // Dedicated mode is not removed through this controller; uninstall is rejected.
        throw new UnsupportedOperationException("uninstallJobStep not Implemented");
    }
}

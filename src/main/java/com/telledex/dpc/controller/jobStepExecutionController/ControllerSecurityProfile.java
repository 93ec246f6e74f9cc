/*
 * Applies and removes a password and lock-screen security policy that arrives as a job step.
 * installJobStep runs the permission and Android version checks first, then migrates the first
 * specific configuration to the V2 layout, then hands over to prepareConfigsAndInstall. On a
 * device owner one policy is reset and installed. On a profile owner both the parent device policy
 * and the work profile policy are reset first. Work profile values are then copied onto the common
 * and unprefixed fields for the profile install, and the untouched device policy is applied at
 * once or saved as pending. uninstallJobStep clears the same policies and notifies the user. All
 * of these steps share one securityProfileLogic whose mode and active controller persist between
 * calls, so the order of switchToParentController, setCurrentMode and restoreOriginalController
 * decides which policy each reset or install touches.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.logic.SecurityProfileLogic;
import com.telledex.dpc.controller.logic.SecurityProfileLogic.ECurrentMode;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseSecuritySpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityDeviceOption;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSecurityWorkProfileOption;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.GenericSecurityConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.JobStepInstanceAndroid;
import com.telledex.dpc.rest.DataTransferObjects.JobstepSecurityConfiguration;

import org.tinylog.Logger;

public class ControllerSecurityProfile extends AbstractProfileInstallController {

    public final static Class SUPPORTED_JOBSTEP_CLASS_INSTALL = JobstepSecurityConfiguration.class;

    /**
     * Created on first use by installJobStep or uninstallJobStep and reused afterwards, so its
     * current mode and controller carry over from the previous call.
     */
    private SecurityProfileLogic securityProfileLogic;

    public ControllerSecurityProfile(Context context) {
        super(context);
    }

    /**
     * Migrates legacy configurations to the 19R2 style.
     * Legacy configurations are marked as V2, fully managed and set to use the common and specific settings.
     * An empty list of specific configurations gets a new V2 configuration that uses the common settings.
     *
     * @param genericSecurityConfiguration input
     */
    private void migrateLegacyConfigTo19R2Style(GenericSecurityConfiguration genericSecurityConfiguration) {
        if (genericSecurityConfiguration.specificConfigurations != null) {
            if (!genericSecurityConfiguration.specificConfigurations.isEmpty()) {
                // Only the first specific configuration is inspected and migrated; further entries
                // are left unchanged, and prepareConfigsAndInstall also reads only index 0.
                AndroidEnterpriseSecuritySpecificConfiguration securityConfiguration = (AndroidEnterpriseSecuritySpecificConfiguration) genericSecurityConfiguration.specificConfigurations.get(0);
                if (!securityConfiguration.AndroidEnterpriseProfileV2) {
                    // old legacy config so migrate password settings into specific ones if any left.

                    Logger.info("Migrating legacy AE specific security config to 19R2 style");

                    // A legacy entry keeps its own values but is marked fully managed and set to
                    // combine common and specific settings.
                    securityConfiguration.AndroidEnterpriseProfileV2 = true;
                    securityConfiguration.FullyManagedIsActive = true;
                    securityConfiguration.AndroidEnterpriseSecurityDeviceOption = AndroidEnterpriseSecurityDeviceOption.UseFromCommandAndSpecific;
                } else {
                    Logger.debug("Not a legacy AE specific security config, no need to migrate");
                }
            } else {
                // no specific configuration given, add one that uses the common settings
                AndroidEnterpriseSecuritySpecificConfiguration securityConfiguration = new AndroidEnterpriseSecuritySpecificConfiguration();
                // Appending this entry ensures index 0 exists when prepareConfigsAndInstall reads
                // it; every field other than these two keeps its default.
                securityConfiguration.AndroidEnterpriseProfileV2 = true;
                securityConfiguration.AndroidEnterpriseSecurityDeviceOption = AndroidEnterpriseSecurityDeviceOption.UseFromCommon;
                genericSecurityConfiguration.specificConfigurations.add(securityConfiguration);
            }
        }
    }

    /**
     * Mutates the passed configuration and returns the result of the one install that counts: the
     * device policy on a device owner, the work profile policy on a profile owner. It returns null
     * when neither owner check matches, or on a profile owner whose WorkProfileIsActive is false.
     * The result of the direct parent install near the end is not returned.
     */
    private AndroidJobstepResult prepareConfigsAndInstall(GenericSecurityConfiguration genericSecurityConfiguration) {
        AndroidEnterpriseSecuritySpecificConfiguration securityConfiguration = (AndroidEnterpriseSecuritySpecificConfiguration) genericSecurityConfiguration.specificConfigurations.get(0);
        AndroidJobstepResult androidJobstepResult = null;
        // Resetting before the install removes settings of an earlier policy that the new
        // configuration does not set again.
        if (isDeviceOwnerTelledexDPC()) {
            if (ProvisioningStateUtil.getEnrollmentMode(context) == EnrollmentMode.DedicatedDevice) {
                securityProfileLogic.setCurrentMode(ECurrentMode.DedicatedDevice);
            } else {
                securityProfileLogic.setCurrentMode(ECurrentMode.DeviceOwner);
            }
            securityProfileLogic.resetGenericSecuritySettings();
            securityProfileLogic.resetAndroidEnterpriseSpecificPasswordPolicies();
            androidJobstepResult = securityProfileLogic.installConfigInner(genericSecurityConfiguration.securitySettings, securityConfiguration);

        } else if (isProfileOwnerTelledexDPC()) {
            // deep clone via JSON, kept unchanged for the device policy
            GenericSecurityConfiguration logicalGenericSecurityConfiguration = GsonUtil.fromJson(GsonUtil.toJson(genericSecurityConfiguration, GenericSecurityConfiguration.class), GenericSecurityConfiguration.class);

            // The clone made just above is not touched by the work profile copying below, so it
            // keeps the server's device settings for the parent policy applied or saved at the
            // end. First the parent policy is cleared, then the original controller is restored
            // and the profile policy is cleared, so both start empty.
            securityProfileLogic.switchToParentController();
            securityProfileLogic.setCurrentMode(ECurrentMode.ProfileOwnerDevice);
            securityProfileLogic.resetGenericSecuritySettings();
            securityProfileLogic.resetAndroidEnterpriseSpecificPasswordPolicies();

            // flush the temp controllers from the securityController to avoid working with old controllers
            securityProfileLogic.restoreOriginalController();

            securityProfileLogic.setCurrentMode(ECurrentMode.ProfileOwner);
            securityProfileLogic.resetGenericSecuritySettings();
            securityProfileLogic.resetAndroidEnterpriseSpecificPasswordPolicies();

            // Profile Owner
            if (securityConfiguration.WorkProfileIsActive) {
                // Only for servers newer than 21R1 are the unprefixed length and quality replaced
                // by the work profile values; on older servers they stay as sent.
                if (factory.getUtil().getServerVersion() > Util.SERVER_VERSION_21R1) {
                    securityConfiguration.MinimalPasswordLength = securityConfiguration.WPMinimalPasswordLength;
                    securityConfiguration.PasswordQuality = securityConfiguration.WPPasswordQuality;
                }
                // With UseCustom the WP values overwrite the common settings. For example,
                // WPMinimalPasswordLength 8 makes securitySettings.minimalPasswordLength 8 before
                // the install, and the option is switched to combine common and specific values.
                // Any other option installs from the common settings only.
                if (securityConfiguration.AndroidEnterpriseSecurityWorkProfileOption == AndroidEnterpriseSecurityWorkProfileOption.UseCustom) {
                    // copy the work profile custom values into the common settings
                    genericSecurityConfiguration.securitySettings.minimalPasswordLength = securityConfiguration.WPMinimalPasswordLength;
                    genericSecurityConfiguration.securitySettings.passwordValidity = securityConfiguration.WPPasswordValidity;
                    genericSecurityConfiguration.securitySettings.passwordHistory = securityConfiguration.WPPasswordHistory;
                    genericSecurityConfiguration.securitySettings.displayLockTimeout = securityConfiguration.WPDisplayLockTimeout;
                    genericSecurityConfiguration.securitySettings.maximalFailedRetries = securityConfiguration.WPMaximalFailedRetries;
                    securityConfiguration.AndroidEnterpriseSecurityDeviceOption = AndroidEnterpriseSecurityDeviceOption.UseFromCommandAndSpecific;
                    genericSecurityConfiguration.securitySettings.passwordQuality = securityConfiguration.WPPasswordQuality;
                } else {
                    securityConfiguration.AndroidEnterpriseSecurityDeviceOption = AndroidEnterpriseSecurityDeviceOption.UseFromCommon;
                }

                // These fields are copied from their WP counterparts whatever the option is, so
                // the profile install reads work profile values under the unprefixed names.
                securityConfiguration.keyguardDisableFingerprint = securityConfiguration.WPKeyguardDisableFingerprint;
                securityConfiguration.keyguardDisableFace = securityConfiguration.WPKeyguardDisableFace;
                securityConfiguration.keyguardDisableIris = securityConfiguration.WPKeyguardDisableIris;
                securityConfiguration.password = securityConfiguration.WPPassword;
                securityConfiguration.passwordStrategy = securityConfiguration.WPPasswordStrategy;
                securityConfiguration.minimalQuantityLetters = securityConfiguration.WPMinimalQuantityLetters;
                securityConfiguration.minimalQuantitySmallLetters = securityConfiguration.WPMinimalQuantitySmallLetters;
                securityConfiguration.minimalQuantityLargeLetters = securityConfiguration.WPMinimalQuantityLargeLetters;
                securityConfiguration.minimalQuantityNonLetters = securityConfiguration.WPMinimalQuantityNonLetters;
                securityConfiguration.minimalQuantityNumbers = securityConfiguration.WPMinimalQuantityNumbers;
                securityConfiguration.minimalQuantitySpecialCharacters = securityConfiguration.WPMinimalQuantitySpecialCharacters;
                // Runs in ProfileOwner mode on the original controller, as set after
                // restoreOriginalController above.
                androidJobstepResult = securityProfileLogic.installConfigInner(genericSecurityConfiguration.securitySettings, securityConfiguration);
            } else {
                Logger.debug("Only device specific settings contained. No work profile specific configured!");
            }

            // Read from the clone, so it holds the device option and values as sent, not the
            // WP-overwritten ones.
            AndroidEnterpriseSecuritySpecificConfiguration save_securityConfiguration = (AndroidEnterpriseSecuritySpecificConfiguration) logicalGenericSecurityConfiguration.specificConfigurations.get(0);

            PreferencesUtil util = new PreferencesUtil(context);

            // Cleared first so an old pending flag does not survive when the device policy is
            // applied directly or its option is DoNotUse.
            util.saveBoolean("PENDING_PARENT_PROFILE_POLICY", false);

            // apply the device policy directly if the active password is sufficient, otherwise keep it pending
            if (securityProfileLogic.isActivePasswordSufficient()) {
                securityProfileLogic.switchToParentController();
                securityProfileLogic.setCurrentMode(ECurrentMode.ProfileOwnerDevice);
                securityProfileLogic.installConfigInner(logicalGenericSecurityConfiguration.securitySettings, save_securityConfiguration);
            } else {
                // otherwise save the original config as pending device policy
                if (save_securityConfiguration.AndroidEnterpriseSecurityDeviceOption != AndroidEnterpriseSecurityDeviceOption.DoNotUse) {
                    FileUtil.saveToFile(context, "SecurityProfile", logicalGenericSecurityConfiguration, GenericSecurityConfiguration.class);
                    util.saveBoolean("PENDING_PARENT_PROFILE_POLICY", true);
                    NotificationUtil.cancel(context, NotificationEnum.POLICY_DEVICE_DELETED.getId());
                }
            }
        }
        return androidJobstepResult;
    }

    /**
     * Posts a notification on the password policy channel whose tap opens the system screen to set
     * a new password. On a profile owner, a removed device policy opens the parent profile
     * password screen; every other case opens the normal one.
     */
    private void showPolicyDeletedNotification(Context context, NotificationEnum notificationEnum) {
        Intent pwIntent;

        if (ProvisioningStateUtil.isProfileOwnerTelledexDPC(context) && notificationEnum.equals(NotificationEnum.POLICY_DEVICE_DELETED)) {
            pwIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);

        } else {
            pwIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        }

        // Required because the activity is started through a PendingIntent from a notification,
        // outside any existing activity task.
        pwIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String title;
        NotificationEnum oppositeNotification;
        // Every value other than POLICY_PROFILE_DELETED is treated as the device case, both for
        // the title and for the change-password notification to cancel.
        if (notificationEnum == NotificationEnum.POLICY_PROFILE_DELETED) {
            title = context.getString(R.string.lockscreen_notification_profile_policy_removed_title);
            oppositeNotification = NotificationEnum.CHANGE_PROFILE_PASSWORD;
        } else {
            title = context.getString(R.string.lockscreen_notification_device_policy_removed_title);
            oppositeNotification = NotificationEnum.CHANGE_DEVICE_PASSWORD;
        }

        // Cancel opposite notification (if existing)
        NotificationUtil.cancel(context, oppositeNotification.getId());

        String content = context.getString(R.string.lockscreen_notification_policy_removed_content);

        // Using the notification id as request code keeps the device and profile PendingIntents
        // distinct, so one does not replace the other.
        PendingIntent pwChangePendingIntent = PendingIntent.getActivity(context, notificationEnum.getId(), pwIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationUtil.showNotification(context, title, content, notificationEnum, NotificationUtil.Channel.PASSWORD_POLICY, pwChangePendingIntent, true, false);
    }

    @Override
    protected ControllerExecutionResult installJobStep(JobStepInstanceAndroid jobStepInstance) {
        // The cast sits outside the try block, so a step of another type throws instead of
        // becoming a SecurityConfigurationFailed result.
        JobstepSecurityConfiguration jobstepSecurityConfiguration = (JobstepSecurityConfiguration) jobStepInstance;
        AndroidJobstepResult androidJobstepResult = null;

        try {

            if (securityProfileLogic == null) {
                securityProfileLogic = new SecurityProfileLogic(context);
            }
            // Each check returns null when it passes; a non-null result describes the failure and
            // skips the remaining steps.
            androidJobstepResult = securityProfileLogic.checkPermissions();
            if (androidJobstepResult == null) {
                androidJobstepResult = securityProfileLogic.checkAndroidVersion(jobstepSecurityConfiguration);
            }

            if (androidJobstepResult == null) {

                migrateLegacyConfigTo19R2Style(jobstepSecurityConfiguration.genericSecurityConfiguration);

                androidJobstepResult = prepareConfigsAndInstall(jobstepSecurityConfiguration.genericSecurityConfiguration);
            }

        } catch (Exception e) {
            // Any exception from the checks, the migration or the install is turned into a
            // SecurityConfigurationFailed result carrying the exception message.
            Logger.error(e, "installJobStep for SecurityProfile failed with exception: ");
            Logger.error(HelperUtils.getStackTraceAsString(e));
            androidJobstepResult = new AndroidJobstepResult();
            androidJobstepResult.ErrorCodeForStep = ErrorCode.SecurityConfigurationFailed;
            androidJobstepResult.DetailedError = e.getMessage();
        }

        // The third flag is true only for a SecurityConfigurationFailed result, whether it comes
        // from the catch block or from the logic; a null result gives false.
        return convertAndSaveResult(androidJobstepResult, false, androidJobstepResult != null && androidJobstepResult.ErrorCodeForStep == ErrorCode.SecurityConfigurationFailed, false);
    }

    /**
     * Thin wrappers over ProvisioningStateUtil, shared by the install and uninstall paths.
     */
    boolean isDeviceOwnerTelledexDPC() {
        return ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context);
    }

    boolean isProfileOwnerTelledexDPC() {
        return ProvisioningStateUtil.isProfileOwnerTelledexDPC(context);

    }

    @Override
    protected ControllerExecutionResult uninstallJobStep(JobStepInstanceAndroid jobStepInstance) {

        AndroidJobstepResult androidJobstepResult = null;
        try {

            if (securityProfileLogic == null) {
                securityProfileLogic = new SecurityProfileLogic(context);
            }

            androidJobstepResult = securityProfileLogic.checkPermissions();

            if (androidJobstepResult == null) {
                // In each branch the notification check runs before the reset, since it asks
                // whether a policy is defined in the mode just selected.
                if (isDeviceOwnerTelledexDPC()) {
                    if (ProvisioningStateUtil.getEnrollmentMode(context) == EnrollmentMode.DedicatedDevice) {
                        securityProfileLogic.setCurrentMode(ECurrentMode.DedicatedDevice);
                    } else {
                        securityProfileLogic.setCurrentMode(ECurrentMode.DeviceOwner);
                    }

                    if (securityProfileLogic.isPasswordPolicyDefined()) {
                        showPolicyDeletedNotification(context, NotificationEnum.POLICY_DEVICE_DELETED);
                    }

                    securityProfileLogic.resetGenericSecuritySettings();
                    securityProfileLogic.resetAndroidEnterpriseSpecificPasswordPolicies();

                } else if (isProfileOwnerTelledexDPC()) {

                    // switch to parentController
                    securityProfileLogic.switchToParentController();

                    // The parent device policy is handled first; its notification uses
                    // POLICY_DEVICE_DELETED, which opens the parent profile password screen.
                    securityProfileLogic.setCurrentMode(ECurrentMode.ProfileOwnerDevice);

                    // create policy removed notification
                    if (securityProfileLogic.isPasswordPolicyDefined()) {
                        showPolicyDeletedNotification(context, NotificationEnum.POLICY_DEVICE_DELETED);
                    }

                    // remove password policy
                    securityProfileLogic.resetGenericSecuritySettings();
                    securityProfileLogic.resetAndroidEnterpriseSpecificPasswordPolicies();

                    // -------------
                    // switch back to ProfileOwner DPC
                    // flush the temp controllers from the securityController to avoid working with old controllers
                    securityProfileLogic.restoreOriginalController();

                    // After restoring the original controller, the work profile policy gets its
                    // own check, notification and reset.
                    securityProfileLogic.setCurrentMode(ECurrentMode.ProfileOwner);

                    // create policy removed notification
                    if (securityProfileLogic.isPasswordPolicyDefined()) {
                        showPolicyDeletedNotification(context, NotificationEnum.POLICY_PROFILE_DELETED);
                    }

                    // remove password policy
                    securityProfileLogic.resetGenericSecuritySettings();
                    securityProfileLogic.resetAndroidEnterpriseSpecificPasswordPolicies();
                }
                // notify that the password requirements have changed
                DeviceAdminReceiver.sendPasswordRequirementsChanged(context);
            }

        } catch (Exception e) {
            // An exception here skips the password-requirements broadcast when thrown before it
            // and yields ErrorUninstallingProfile with the exception message.
            Logger.info(e, "Uninstall of JobstepSecurityConfiguration failed with exception");
            androidJobstepResult = new AndroidJobstepResult();
            androidJobstepResult.ErrorCodeForStep = ErrorCode.ErrorUninstallingProfile;
            androidJobstepResult.DetailedError = e.getMessage();
        }

        // When the permission check passes and nothing throws, the result passed on is null.
        return convertAndSaveResult(androidJobstepResult, false);
    }

}

package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The security (password) profile step on a fully managed device, and its removal by a profile uninstall step. */
@RunWith(RobolectricTestRunner.class)
public class ControllerSecurityProfileTest {
    /**
     * displayLockTimeout is in seconds (300 → 300,000 ms) and passwordValidity in days (30 → 30 ×
     * 86,400,000 ms). The %s slot appends password fields, so a non-empty argument starts with a
     * comma.
     */
    private static final String STEP = "{'__type':'JobstepSecurityConfiguration:#Telledex.Bms.Endpoints.Android','JobStepId':'p1',"
            + "'profileIdentifier':'security','profileEntryId':'1','genericSecurityConfiguration':{'__type':'GenericSecurityConfiguration:#Telledex.Bms.Common.Profile',"
            + "'securitySettings':{'displayLockTimeout':300,'maximalFailedRetries':10,'passwordHistory':3,'passwordValidity':30,'minimalPasswordLength':-1},"
            + "'specificConfigurations':[{'__type':'AndroidEnterpriseSecuritySpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions',"
            + "'AndroidEnterpriseProfileV2':true,'FullyManagedIsActive':true,'AndroidEnterpriseSecurityDeviceOption':'UseFromCommandAndSpecific',"
            + "'PasswordQualityAndroid12':'medium','keyguardDisableFingerprint':true,'keyguardDisableSecureCamera':true%s}]}}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(context);

    @Before
    public void enrollFullyManaged() {
        shadowOf(dpm).setDeviceOwner(admin);
        new PreferencesUtil(context).save("enrollment_mode", "FullyManagedDevice");
    }

    @Test
    public void securityProfileSetsThePasswordPolicyAndTheUninstallRemovesIt() throws Exception {
        // With an empty argument the step carries no password, so only the policy is applied.
        assertTrue(JobSteps.run(context, String.format(STEP, "")).get(0).isSuccess());
        // PasswordQualityAndroid12 'medium' becomes the medium complexity requirement.
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM, dpm.getRequiredPasswordComplexity());
        assertEquals(300_000L, dpm.getMaximumTimeToLock(admin));
        assertEquals(10, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(3, dpm.getPasswordHistoryLength(admin));
        assertEquals(30 * 86_400_000L, dpm.getPasswordExpirationTimeout(admin));
        // Both keyguard flags are applied together as one bitmask.
        assertEquals(DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT | DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA,
                dpm.getKeyguardDisabledFeatures(admin));

        assertTrue(JobSteps.run(context, JobSteps.profileUninstall("security")).get(0).isSuccess());
        // The uninstall resets complexity to none and the timeout and keyguard features to 0.
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE, dpm.getRequiredPasswordComplexity());
        assertEquals(0, dpm.getMaximumTimeToLock(admin));
        assertEquals(0, dpm.getKeyguardDisabledFeatures(admin));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The uninstall also posts the policy-deleted notification.
        assertNotNull(shadowOf(notificationManager).getNotification(NotificationEnum.POLICY_DEVICE_DELETED.getId()));
    }

    @Test
    public void passwordIsSetOnlyWithAnActiveResetToken() throws Exception {
        // Without a secure lock screen feature the platform refuses a password reset with token.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        // 32 bytes is the shortest token setResetPasswordToken accepts.
        byte[] token = "0123456789abcdef0123456789abcdef".getBytes();
        String step = String.format(STEP, ",'password':'4711abcd','passwordStrategy':'reset','resetPasswordTokenBase64':'"
                + Base64.getEncoder().encodeToString(token) + "'");

        // While no token is registered with the DevicePolicyManager, the step fails with
        // SetPasswordFailed instead of skipping the password.
        ControllerExecutionResult inactive = JobSteps.run(context, step).get(0);
        assertFalse(inactive.isSuccess());
        assertEquals(ErrorCode.SetPasswordFailed, inactive.getErrorCode());

        // the token the server hands out (GetResetPasswordTokenWorker), active at once on a device without a password
        dpm.setResetPasswordToken(admin, token);
        assertTrue(JobSteps.run(context, step).get(0).isSuccess());
        assertEquals("4711abcd", shadowOf(dpm).getLastSetPassword());
        // A password set by the step is flagged for the user to change.
        assertTrue(new PreferencesUtil(context).getBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER"));
        // The complexity policy still applies alongside the password.
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM, dpm.getRequiredPasswordComplexity());
    }
}

package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The restriction profile step as device owner and as profile owner, and its removal by a profile uninstall step. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRestrictionProfileTest {
    /**
     * Every flag is true. Which flags end up as user restrictions depends on whether the app is
     * device owner or profile owner.
     */
    private static final String STEP = "{'__type':'JobstepRestrictionConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps',"
            + "'JobStepId':'r1','profileIdentifier':'restrictions','profileEntryId':'1','genericRestrictionConfiguration':{"
            + "'__type':'GenericRestrictionConfiguration:#Telledex.Bms.Common.Profile','specificConfigurations':[{"
            + "'__type':'AndroidEnterpriseRestrictionSpecificConfiguration:#Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions',"
            + "'AndroidEnterpriseIsActive':true,'FullyManagedIsActive':true,'WorkProfileIsActive':true,'CameraDisabled':true,'SmsDisabled':true,"
            + "'ConfigWifiDisabled':true,'AppsControlDisabled':true,'DisallowCrossProfileCopyPaste':true}]}}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(context);
    private final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

    @Test
    public void restrictionProfileSetsTheUserRestrictionsAndTheUninstallLiftsThem() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // The enrollment mode is saved next to the owner state, and the tests expect different
        // restrictions for the two modes.
        new PreferencesUtil(context).save("enrollment_mode", "FullyManagedDevice");

        assertTrue(JobSteps.run(context, STEP).get(0).isSuccess());
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
        // The step has no flag of this name, yet a fully managed device gets this restriction.
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
        // Outgoing calls stay allowed, because SmsDisabled restricts only SMS.
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS));
        // Cross-profile copy-paste is not applied as device owner, although the flag is true. The
        // work-profile test expects it there.
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE));
        assertTrue(dpm.getCameraDisabled(admin));

        // The uninstall lifts the user restrictions and turns the camera back on.
        assertTrue(JobSteps.run(context, JobSteps.profileUninstall("restrictions")).get(0).isSuccess());
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_SMS));
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(dpm.getCameraDisabled(admin));
    }

    @Test
    public void workProfileGetsOnlyTheRestrictionsAProfileOwnerCanSet() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        new PreferencesUtil(context).save("enrollment_mode", "WorkProfile");

        assertTrue(JobSteps.run(context, STEP).get(0).isSuccess());
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE));
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL));
        // As profile owner, SMS stays allowed although SmsDisabled is true.
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_SMS));
    }
}

package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.SharedPreferenceCryptoHandler;
import com.telledex.dpc.ui.activities.DedicatedDeviceModeActivity;
import com.telledex.stub.device.AndroidKeyStoreProvider;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dedicated device mode step: the kiosk settings are kept and the kiosk starts with the apps and features the step names. */
@RunWith(RobolectricTestRunner.class)
public class ControllerManageDedicatedDeviceModeTest {
    /**
     * %s is the key combination. AdminPasswordHash is a JSON string nested in the step and is kept
     * unchanged. CustomHtmlTemplate is base64 and is stored decoded. Overview is false, so it must
     * be left out of the features.
     */
    private static final String STEP = "{'__type':'JobstepManageDedicatedDeviceMode:#Telledex.Bms.Endpoints.Android','JobStepId':'d1',"
            + "'AppIdentifierList':['com.example.kiosk'],'LockTaskFeatureHome':true,'LockTaskFeatureNotifications':true,'LockTaskFeatureOverview':false,"
            + "'EnableAdminMode':true,'AdminModeDuration':5,'AdminPasswordHash':'{\\'AdminPasswordHashBcrypt\\':\\'aGFzaA==\\'}',"
            + "'KeyCombination':'%s','KeepScreenOn':true,'StayOnWhilePluggedIn':true,'CustomHtmlTemplate':'"
            + Base64.getEncoder().encodeToString("<html>kiosk</html>".getBytes()) + "'}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesUtil prefs = new PreferencesUtil(context);
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(context);

    @Before
    public void enrollDedicated() {
        // Needed before the encrypted preference holding the password hash can be written.
        AndroidKeyStoreProvider.install();
        shadowOf(dpm).setDeviceOwner(admin);
        // The step assumes a device enrolled as dedicated.
        prefs.save("enrollment_mode", "DedicatedDevice");
    }

    @Test
    public void dedicatedDeviceModeStartsTheKioskWithTheStepsAppsAndFeatures() throws Exception {
        assertTrue(JobSteps.run(context, String.format(STEP, "[VolumeUp][Back]")).get(0).isSuccess());

        // The DPC's own package is added to the lock task packages, while the saved app list holds
        // only the step's apps.
        assertTrue(Arrays.asList(dpm.getLockTaskPackages(admin)).containsAll(Arrays.asList("com.example.kiosk", "com.telledex.dpc")));
        // Home and notifications only; Overview was false in the step.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS, dpm.getLockTaskFeatures(admin));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, DedicatedDeviceModeActivity.class)));
        assertTrue(prefs.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE"));
        assertEquals(new HashSet<>(Arrays.asList("com.example.kiosk")), prefs.getStringSetDontModify("DEDICATED_DEVICE_MODE_APPS"));
        assertEquals("[VolumeUp][Back]", prefs.get("DEDICATED_DEVICE_MODE_KEY_COMBINATION"));
        assertEquals("{\"AdminPasswordHashBcrypt\":\"aGFzaA==\"}",
                new SharedPreferenceCryptoHandler(context).getEncryptedSharedPref("DEDICATED_DEVICE_MODE_HASHED_PW_ENCRYPTED"));
        assertEquals("<html>kiosk</html>", FileUtil.readFromFile(context, "DEDICATED_DEVICE_MODE_CUSTOMTEMPLATE.html"));

        Intent kiosk = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DedicatedDeviceModeActivity.class.getName(), context.getPackageManager().resolveActivity(kiosk, 0).activityInfo.name);
        // The extra makes a running kiosk activity rebuild its view.
        assertTrue(kiosk.getBooleanExtra("com.telledex.dpc.ui.activities.INTENT_EXTRA_REFRESH_DEDICATED_DEVICE_VIEW", false));
    }

    @Test
    public void invalidKeyCombinationFailsTheStepBeforeTheKioskChanges() throws Exception {
        // "[Home]" is rejected before anything changes: the mode stays inactive and no lock task
        // package is set.
        assertFalse(JobSteps.run(context, String.format(STEP, "[Home]")).get(0).isSuccess());
        assertFalse(prefs.getBoolean("DEDICATED_DEVICE_MODE_ACTIVE"));
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }
}

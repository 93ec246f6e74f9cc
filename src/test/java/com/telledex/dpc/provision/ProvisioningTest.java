package com.telledex.dpc.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.telledex.dpc.DeviceHost;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.ui.activities.EnrollmentActivity;
import com.telledex.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The system's provisioning entry points, each reached through its intent filter in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        DeviceHost.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void provisioningModeFollowsTheEnrollmentModeOfTheAdminExtras() throws Exception {
        // WorkProfileOnCompanyOwned must map to the managed profile mode, returned with RESULT_OK.
        Activity activity = start(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, extras("WorkProfileOnCompanyOwned", null)).create().get();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                shadowOf(activity).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
    }

    @Test
    public void provisioningSuccessfulOpensTheEnrollmentScreenWithTheAdminExtras() throws Exception {
        // The extras bundle is passed on unchanged, and this activity finishes itself.
        Activity activity = start(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL, extras("DedicatedDevice", null)).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("DedicatedDevice", started.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class).getString("enrollmentMode"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adminPolicyComplianceEnrollsWithTheAdminExtrasAndReturnsOk() throws Exception {
        StubServer server = new StubServer(0, "ABCDEFGHIJKLMN", null, null);
        try {
            // code() has the form token-thumbprint, and the two parts go into the enrollment URL
            // as token and sslThumbprint.
            String[] code = server.code().split("-");
            String enrollmentUrl = "bara://enroll?server=" + server.address() + "&platform=GoogleAndroid&token=" + code[0] + "&sslThumbprint=" + code[1];
            // setup() takes the activity through create, start and resume, and that starts the
            // enrollment screen.
            ActivityController<? extends Activity> finalize = start(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, extras("FullyManagedDevice", enrollmentUrl)).setup();

            // The enrollment screen opens with the admin extras and enrolls without user input.
            Robolectric.buildActivity(EnrollmentActivity.class, shadowOf(finalize.get()).getNextStartedActivity()).setup();
            PreferencesUtil prefs = new PreferencesUtil(context);
            // Enrollment runs in the background, so the test waits for its stored success flag.
            assertTrue(DeviceHost.idleUntil(() -> prefs.getBoolean("enrollment_successful")));
            // This is the managed state the server receives for FullyManagedDevice.
            assertEquals("3", server.received("changeManagedState"));

            // Resuming makes the activity check again, and now that enrollment has finished it
            // answers OK.
            finalize.pause().resume();
            assertEquals(Activity.RESULT_OK, shadowOf(finalize.get()).getResultCode());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    private static PersistableBundle extras(String enrollmentMode, String enrollmentUrl) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("enrollmentMode", enrollmentMode);
        // A null URL is still stored under the key, with a null value.
        extras.putString("enrollment_url", enrollmentUrl);
        return extras;
    }

    /** The activity the manifest gives the action, as the system starts it. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> start(String action, PersistableBundle extras) throws ClassNotFoundException {
        // setPackage limits resolution to this app's own activities, and a missing intent filter
        // makes resolveActivity return null.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        String activity = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(context, activity).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        // The class named in the manifest is loaded and cast to an activity.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(activity), intent);
    }
}

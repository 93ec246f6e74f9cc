package com.telledex.dpc.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;

import com.telledex.dpc.DeviceHost;
import com.telledex.dpc.R;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Enrollment typed into the enrollment screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    /**
     * The server is rebuilt for every test in setUp, so no test depends on another test's
     * enrollment state.
     */
    private Context context;
    private PreferencesUtil prefs;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = new PreferencesUtil(context);
        DeviceHost.setUp();
        // The fourth argument must equal the zero_touch_profile_key extra in
        // zeroTouchEnrollmentEndsEnrolled. "ABCDEFGHIJKLMN" is the token part of server.code(),
        // which the thumbprint test reuses.
        server = new StubServer(0, "ABCDEFGHIJKLMN", null, "zero-touch-secret");
    }

    @After
    public void tearDown() {
        // @After runs even when an assertion failed, so each test's server is stopped either way.
        server.stop();
    }

    @Test
    public void enrollmentWithServerAddressAndCodeEndsEnrolled() {
        Activity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        type(activity, R.id.editTextServerAddress, server.address());
        type(activity, R.id.editTextOneTimeToken, server.code());
        activity.findViewById(R.id.buttonStartEnrollment).performClick();

        // Enrollment completes after the click returns, so the test waits on DeviceHost.idleUntil
        // instead of checking the preference right away.
        assertTrue(DeviceHost.idleUntil(() -> prefs.getBoolean("enrollment_successful")));
        assertFalse(prefs.get("CLIENT_CERT_THUMBPRINT").isEmpty());
        // The zero-touch test expects the same "3", so both paths must end with the same
        // managed-state call.
        assertEquals("3", server.received("changeManagedState"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCodeIsAnsweredWithTheUnknownCodeError() {
        Activity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        type(activity, R.id.editTextServerAddress, server.address());
        // The code has the form token-thumbprint. Keeping the second part and swapping only the
        // first means only the token is wrong. For example, "ABCDEFGHIJKLMN-<thumbprint>" becomes
        // "WRONGCODE12345-<thumbprint>", with 14 characters in both tokens.
        type(activity, R.id.editTextOneTimeToken, "WRONGCODE12345-" + server.code().split("-")[1]);
        activity.findViewById(R.id.buttonStartEnrollment).performClick();

        String unknownCode = activity.getString(R.string.enrollment_package_download_code_404);
        assertTrue(DeviceHost.idleUntil(() -> dialogMessage().contains(unknownCode)));
        assertFalse(prefs.getBoolean("enrollment_successful"));
    }

    @Test
    public void serverWithAnotherThumbprintIsRefused() {
        Activity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        type(activity, R.id.editTextServerAddress, server.address());
        // The token matches the server's, and only the 40 hex digits after the dash differ from
        // server.code().
        type(activity, R.id.editTextOneTimeToken, "ABCDEFGHIJKLMN-0123456789abcdef0123456789abcdef01234567");
        activity.findViewById(R.id.buttonStartEnrollment).performClick();

        String mismatch = activity.getString(R.string.error_thumbprint_mismatch);
        assertTrue(DeviceHost.idleUntil(() -> dialogMessage().contains(mismatch)));
        // null means the server never received changeManagedState, so the refusal has to happen
        // before the managed state is changed.
        assertEquals(null, server.received("changeManagedState"));
    }

    @Test
    public void emptyServerFieldShowsItsErrorAndStartStaysOff() {
        Activity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        // Only the code is typed, so the server address field stays empty.
        type(activity, R.id.editTextOneTimeToken, server.code());

        assertEquals(activity.getString(R.string.server_address_must_not_be_empty),
                ((TextInputLayout) activity.findViewById(R.id.editTextServerAddressInputLayout)).getError());
        assertFalse(activity.findViewById(R.id.buttonStartEnrollment).isEnabled());
    }

    @Test
    public void zeroTouchEnrollmentEndsEnrolled() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("enrollment_url", server.address());
        extras.putString("ca_public_key_base64", server.caBase64());
        extras.putString("zero_touch_profile_key", "zero-touch-secret");
        // No address or code is typed in this test. The server comes from the provisioning extras,
        // and the user name and password are typed instead.
        Intent intent = new Intent(context, EnrollmentActivity.class).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        Activity activity = Robolectric.buildActivity(EnrollmentActivity.class, intent).setup().get();
        type(activity, R.id.editTextUserName, "user@example.com");
        type(activity, R.id.editTextUserPassword, "password");
        activity.findViewById(R.id.buttonStartEnrollment).performClick();

        assertTrue(DeviceHost.idleUntil(() -> prefs.getBoolean("enrollment_successful")));
        assertEquals("3", server.received("changeManagedState"));
    }

    @Test
    public void scannedQrCodeFillsServerAndCode() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // With checkActivities on, Robolectric throws on an intent that no activity resolves, so
        // the scan button must find a real scanner activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // the scanner resolves as on a device
        Activity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        activity.findViewById(R.id.buttonReadQRCode).performClick();

        String[] code = server.code().split("-");
        // The JSON carries the parts of server.code() as token and sslThumbprint. For example,
        // "ABCDEFGHIJKLMN-<t>" gives token=ABCDEFGHIJKLMN&sslThumbprint=<t>, and the fields must
        // rebuild the same code.
        String qrCode = "{\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":{\"enrollment_url\":\"bara://enroll?server=" + server.address()
                + "&platform=GoogleAndroid&token=" + code[0] + "&sslThumbprint=" + code[1] + "\",\"enrollmentMode\":\"DedicatedDevice\"}}";
        // This answers the request the click started, as if the scanner had returned RESULT_OK
        // with this text.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, qrCode));
        // Handling the result takes a main-looper pass before the fields can be read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(server.address(), ((TextView) activity.findViewById(R.id.editTextServerAddress)).getText().toString());
        assertEquals(server.code(), ((TextView) activity.findViewById(R.id.editTextOneTimeToken)).getText().toString());
        assertEquals("DedicatedDevice", prefs.get("enrollment_mode"));
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // Lets the work posted by the text change run before the next field is typed or checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, or "" when that is no alert. */
    private static String dialogMessage() {
        // getLatestDialog gives null before any dialog exists. instanceof is false for null, so ""
        // is returned and idleUntil keeps polling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog instanceof AlertDialog ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }
}

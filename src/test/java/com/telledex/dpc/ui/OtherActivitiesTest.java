package com.telledex.dpc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.R;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.jobStepExecutionController.executeCommandsImpl.LocationCommandsImpl;
import com.telledex.dpc.ui.activities.DummyActivity;
import com.telledex.dpc.ui.activities.ImproveLocationAccuracyActivity;
import com.telledex.dpc.ui.activities.SecurityPasswordInfoDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activities that notifications and intents open outside the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OtherActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Returns the intent a tap on the notification would start. It throws a NullPointerException
     * if no notification with that id is posted.
     */
    private Intent tapOn(int notificationId) {
        return shadowOf(shadowOf(notifications).getNotification(notificationId).contentIntent).getSavedIntent();
    }

    @Test
    public void passwordNotificationOpensThePasswordRequirements() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        // 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647), hence the
        // long literal 30L.
        dpm.setPasswordExpirationTimeout(new ComponentName(app, DeviceAdminReceiver.class), 30L * 24 * 60 * 60 * 1000);
        new PreferencesUtil(app).saveBoolean("PASSWORD_NEEDS_TO_BE_CHANGED_BY_USER", true);
        DeviceAdminReceiver.updatePasswordQualityNotification(app, "test");

        // The activity is opened with the notification's own tap intent.
        Activity activity = Robolectric.buildActivity(SecurityPasswordInfoDialogActivity.class, tapOn(NotificationEnum.CHANGE_DEVICE_PASSWORD.getId())).setup().get();

        assertEquals(app.getString(R.string.notification_change_device_password_title),
                ((TextView) activity.findViewById(R.id.passwordInfoTitle)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textViewPasswordInfoDialogMessage)).getText().toString()
                .contains(app.getString(R.string.pw_info_validity, 30)));
        activity.findViewById(R.id.passwd_ok).performClick();
        // The OK button sends the user to the system screen for setting a new password.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void improveLocationAccuracyNotificationLeadsToTheLocationSettings() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so the accuracy notification has a reason to be shown.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new PreferencesUtil(app).saveBoolean("IMPROVE_LOCATION_ACCURACY_COMMAND", true);
        new LocationCommandsImpl(app, new Factory(app)).showImproveLocationAccuracyNotificationAfterReboot();

        ImproveLocationAccuracyActivity activity = Robolectric.buildActivity(ImproveLocationAccuracyActivity.class, tapOn(NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND.getId())).setup().get();
        // Idling lets the activity start the location settings it opens on creation.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Opening the settings alone does not cancel the notification.
        assertNotNull(shadowOf(notifications).getNotification(NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND.getId()));
        // Both providers are turned on before the result arrives. The activity then cancels the
        // notification and finishes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, null);
        assertNull(shadowOf(notifications).getNotification(NotificationEnum.IMPROVE_LOCATION_ACCURACY_COMMAND.getId()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dummyActivityOpensFromItsIntent() {
        Intent intent = new Intent(app, DummyActivity.class);
        // The activity has to be declared so that its intent resolves.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));

        Activity activity = Robolectric.buildActivity(DummyActivity.class, intent).setup().get();

        // A single child shows the activity set its own content view.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}

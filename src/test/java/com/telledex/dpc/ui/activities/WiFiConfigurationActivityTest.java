package com.telledex.dpc.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.telledex.dpc.R;
import com.telledex.dpc.controller.jobStepExecutionController.JobSteps;
import com.telledex.dpc.controller.jobStepExecutionController.WiFiProfileJobTest;
import com.telledex.dpc.persistence.databases.WiFiConfDataWrapperDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WiFiConfigurationActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordEnteredOnTheScreenInstallsThePendingNetwork() throws Exception {
        WiFiProfileJobTest.prepare(context, true);
        JobSteps.run(context, WiFiProfileJobTest.PEAP_STEP);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Opens the screen with the intent of the first active notification, as tapping it would.
        // This throws if the PEAP step posted no notification.
        Intent intent = shadowOf(notificationManager.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();

        WiFiConfigurationActivity activity = Robolectric.buildActivity(WiFiConfigurationActivity.class, intent).setup().get();
        assertEquals("Network: corp", ((TextView) activity.findViewById(R.id.wifi_configuration_ssid)).getText().toString());
        ((EditText) activity.findViewById(R.id.wifi_configuration_password)).setText("pa55");
        activity.findViewById(R.id.wifi_configuration_connect).performClick();
        // Polls up to 200 × 20 ms = 4 s for the activity to finish. If it never does, the
        // assertions below fail instead.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        WifiConfiguration network = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().get(0);
        // WifiConfiguration keeps a text SSID in double quotes, so "corp" is stored as "\"corp\"".
        assertEquals("\"corp\"", network.SSID);
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, network.enterpriseConfig.getEapMethod());
        // The identity and domain come from the PEAP step; only the password was typed on this
        // screen.
        assertEquals("alice", network.enterpriseConfig.getIdentity());
        assertEquals("pa55", network.enterpriseConfig.getPassword());
        assertEquals("corp.example", network.enterpriseConfig.getDomainSuffixMatch());
        // A completed install must also clear the notification, the stored pending entry and the
        // dismissal work.
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(JobSteps.offMainThread(() -> WiFiConfDataWrapperDatabase.getInstance(context).wiFiConfDataWrapperDAO().getAll().isEmpty()));
        // get(0) throws if the unique work was never enqueued, so this also proves it existed
        // before being cancelled.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("DISMISSED_WIFI_CONFIG_WORK_UNIQUE").get().get(0).getState());
    }
}

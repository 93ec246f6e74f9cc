package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.logic.WiFiConfigurationLogic;
import com.telledex.dpc.persistence.databases.WiFiConfDataWrapperDatabase;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.WifiConfigurationInventory;
import com.telledex.dpc.workers.CheckDismissedWiFiConfigWorker;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiFiProfileJobTest {

    /**
     * Defaults to profile P1, the one UNINSTALL_P1 removes.
     */
    static String wifiStep(String entry, String settings) {
        return wifiStep("P1", entry, settings);
    }

    static String wifiStep(String profile, String entry, String settings) {
        // JobStepId is 's' plus the entry, so steps with different entries get different ids.
        return "{'__type':'JobstepWifiSettingConfiguration:#Telledex.Bms.Server.Endpoints.Android.Jobsteps','JobStepId':'s" + entry
                + "','profileIdentifier':'" + profile + "','profileEntryId':'" + entry + "','genericWifiConfiguration':"
                + "{'__type':'GenericWifiConfiguration:#Telledex.Bms.Common.Profile','wifiSettings':{" + settings + "}}}";
    }

    static final String UNINSTALL_P1 = "{'__type':'JobstepProfileUninstall:#Telledex.Bms.Endpoints.Android','JobStepId':'u1','profileIdentifier':'P1'}";

    /**
     * A PEAP network with a user name but no password. It is public so other tests can use it.
     */
    public static final String PEAP_STEP = wifiStep("E3", "'ssid':'corp','networkSecurityType':5,'eapMethod':0,'eapUsername':'alice','eapDomain':'corp.example'");

    private final Application context = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    /** The app as device or profile owner, a test WorkManager, no pending WiFi configuration. */
    public static void prepare(Context context, boolean deviceOwner) throws Exception {
        ShadowDevicePolicyManager dpm = shadowOf(context.getSystemService(DevicePolicyManager.class));
        // Owner state is set before any step runs, and the step behaves differently for the two
        // owner kinds.
        if (deviceOwner) dpm.setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
        else dpm.setProfileOwner(DeviceAdminReceiver.getComponentName(context));
        // SynchronousExecutor runs work on the enqueuing thread, so WorkManager state can be read
        // right after a step.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        JobSteps.offMainThread(() -> {
            WiFiConfDataWrapperDatabase.getInstance(context).clearAllTables(); // the instance outlives a test
            return null;
        });
    }

    @Test
    public void openAndWpaNetworksAreInstalledAndRemovedWithTheirProfile() throws Exception {
        prepare(context, true);
        // Two steps in one job under P1: an open network (type 0) and a WPA one (type 3).
        List<ControllerExecutionResult> results = JobSteps.run(context,
                wifiStep("E1", "'ssid':'guest','networkSecurityType':0,'automaticConnect':true") + ","
                        + wifiStep("E2", "'ssid':'office','networkSecurityType':3,'password':'secret'"));
        assertTrue(results.get(0).isSuccess() && results.get(1).isSuccess());

        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        assertEquals(2, networks.size());
        // SSID and key are stored in double quotes, the WifiConfiguration form for plain strings.
        assertEquals("\"guest\"", networks.get(0).SSID);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("\"office\"", networks.get(1).SSID);
        assertEquals("\"secret\"", networks.get(1).preSharedKey);
        assertTrue(networks.get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // as the hardware inventory lists them
        WifiConfigurationInventory inventory = new WiFiConfigurationLogic(context).collectWifiConfigurations().get(1);
        assertEquals("\"office\"", inventory.SSID);
        // The inventory lists key management by name.
        assertEquals(List.of("WPA_PSK"), inventory.allowedKeyManagement);

        assertTrue(JobSteps.run(context, UNINSTALL_P1).get(0).isSuccess());
        // Both networks belong to P1, so one uninstall removes both.
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void deniedWiFiControlFailsTheStep() throws Exception {
        prepare(context, true);
        // The WiFi app op is set to ignored. The step must then fail with its own error code and
        // add no network.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode("android:change_wifi_state", Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        ControllerExecutionResult result = JobSteps.run(context, wifiStep("E2", "'ssid':'office','networkSecurityType':3,'password':'secret'")).get(0);
        assertEquals(ErrorCode.WiFiNoControlPermissionInstall, result.getErrorCode());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void profileOwnerSuggestsTheNetworkInstead() throws Exception {
        // As profile owner the step adds a network suggestion and records it in the database,
        // instead of configuring a network.
        prepare(context, false);
        assertTrue(JobSteps.run(context, wifiStep("E2", "'ssid':'office','networkSecurityType':3,'password':'secret'")).get(0).isSuccess());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertEquals("office", wifiManager.getNetworkSuggestions().get(0).getSsid());
        assertEquals("office", JobSteps.offMainThread(() -> new Factory(context).getWiFiSuggestionsInstalledDAO().getAll()).get(0).getSsid());

        assertTrue(JobSteps.run(context, UNINSTALL_P1).get(0).isSuccess());
        // The uninstall empties the recorded suggestions.
        assertTrue(JobSteps.offMainThread(() -> new Factory(context).getWiFiSuggestionsInstalledDAO().getAll()).isEmpty());
    }

    @Test
    public void peapNetworkWaitsForThePasswordAndItsNotificationComesBack() throws Exception {
        prepare(context, true);
        // The step succeeds although no network is configured yet: the password must still come
        // from the user.
        assertTrue(JobSteps.run(context, PEAP_STEP).get(0).isSuccess());

        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Exactly one notification asks for the password.
        assertEquals(1, notificationManager.getActiveNotifications().length);
        // The reminder work stays enqueued and does not run straight away.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("DISMISSED_WIFI_CONFIG_WORK_UNIQUE").get().get(0).getState());

        // dismissed by the user, shown again by the reminder worker
        notificationManager.cancelAll();
        // The reminder worker's doWork is called directly, off the main thread.
        assertEquals(ListenableWorker.Result.success(), JobSteps.offMainThread(
                () -> TestWorkerBuilder.from(context, CheckDismissedWiFiConfigWorker.class).build().doWork()));
        // The notification posted again has the WiFi configuration id.
        assertEquals(NotificationEnum.WIFI_CONFIGURATION.getId(), notificationManager.getActiveNotifications()[0].getId());
    }
}

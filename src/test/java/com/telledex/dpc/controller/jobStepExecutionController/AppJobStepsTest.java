package com.telledex.dpc.controller.jobStepExecutionController;

import static com.telledex.dpc.controller.jobStepExecutionController.JobSteps.offMainThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.model.results.ControllerExecutionResult;
import com.telledex.dpc.persistence.wrapper.ExecutionResultDB;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.AndroidSoftwareInventory;
import com.telledex.dpc.rest.DataTransferObjects.AppInformationHolder;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.services.IOpenVPNAPIService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;

/** The app steps of a job (install, uninstall, config and permissions, their removal) and the software inventory, run by their controllers. */
@RunWith(RobolectricTestRunner.class)
public class AppJobStepsTest {
    /**
     * Package of the managed app; CONFIG, VPN and APPS embed it, so changing it here changes every
     * step payload.
     */
    private static final String APP = "com.example.notes";
    private static final String CAMERA = "android.permission.CAMERA";
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(context);

    /**
     * Each fragment starts with a comma because run() appends it directly after 'JobStepId'. Grant
     * state 2 is the server's value that the tests expect to end as
     * PERMISSION_GRANT_STATE_GRANTED.
     */
    private static final String CONFIG = ",'ListOfConfigurations':[{'productId':'" + APP + "','managedProperty':[{'__type':"
            + "'ManagedStringProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android','key':'server','valueString':'notes.example.com'}]}]"
            + ",'ListOfPermissionConfigs':[{'PackageName':'" + APP + "','ListOfAppPermissionGrants':[{'Permission':'" + CAMERA + "','PermissionGrantState':2}]}]";
    /**
     * ProfileID 'office' must be one of the profiles that vpnApp() returns from getProfiles().
     */
    private static final String VPN = ",'ListOfNetworkingConfigs':[{'PackageName':'" + APP + "','PerAppVpn':{'Enabled':true,'ProfileID':'office'}}]";
    private static final String APPS = ",'ListOfApplications':[{'appLabel':'Notes','appPackageLabel':'" + APP + "'}]";

    /**
     * Every policy call needs the device owner. CAMERA is registered as a dangerous permission
     * because grant states apply only to runtime permissions.
     */
    @Before
    public void makeDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin);
        PermissionInfo camera = new PermissionInfo();
        camera.name = CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(camera);
    }

    private void install() {
        install(APP);
    }

    private void install(String packageName) {
        install(packageName, 34);
    }

    /**
     * The app requests CAMERA so that a grant state can be set for it. The target SDK defaults to
     * 34.
     */
    private void install(String packageName, int targetSdkVersion) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.requestedPermissions = new String[]{CAMERA};
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.targetSdkVersion = targetSdkVersion;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    /** The VPN app with one profile and the API service the DPC binds to; returns the apps allowed to use a profile. */
    private Map<String, String> vpnApp() {
        // The VPN app's package must match the package of the intent the DPC binds to.
        install("com.telledex.vpn");
        // A concurrent map because the binder stub writes to it from the controller's thread while
        // the test reads it.
        Map<String, String> allowed = new ConcurrentHashMap<>();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IOpenVPNAPIService.Stub.DESCRIPTOR).setPackage("com.telledex.vpn"),
                new ComponentName("com.telledex.vpn", "com.telledex.vpn.api.ExternalOpenVPNService"), new IOpenVPNAPIService.Stub() {
                    public List<String> getProfiles() { return List.of("office"); }
                    public List<String> getPerAppVPNApps() { return new ArrayList<>(allowed.keySet()); }
                    public void addAllowedApp(String profileId, String packageName) { allowed.put(packageName, profileId); }
                    public void removeAllowedApp(String packageName) { allowed.remove(packageName); }
                });
        return allowed;
    }

    private ControllerExecutionResult run(String type, String fields) throws Exception {
        return run(type, fields, new Date());
    }

    /**
     * jobStart is when the job began; steps that wait for a while measure from it. Only the first
     * result is returned.
     */
    private ControllerExecutionResult run(String type, String fields, Date jobStart) throws Exception {
        return JobSteps.run(context, "{'__type':'" + type + ":#Telledex.Bms.Endpoints.Android','JobStepId':'s1'" + fields + "}", jobStart).get(0);
    }

    private AndroidJobstepResult savedResult() throws Exception {
        return offMainThread(() -> (AndroidJobstepResult) new ExecutionResultDB(context).getLast());
    }

    @Test
    public void appInstallConfiguresGrantsAndBlocksUninstallOfTheInstalledApp() throws Exception {
        install();
        ControllerExecutionResult result = run("JobstepApplicationInstall", APPS + CONFIG);

        assertTrue(result.getErrorMessage(), result.isSuccess());
        assertEquals("notes.example.com", dpm.getApplicationRestrictions(admin, APP).getString("server"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(admin, APP, CAMERA));
        assertTrue(dpm.isUninstallBlocked(admin, APP));
        assertTrue(savedResult().AndroidSoftwareInventory.InstalledPackages.stream().anyMatch(app -> app.AppPackageName.equals(APP) && app.Configured));
    }

    @Test
    public void appInstallIsRetriedWithoutCountingErrorsUntilTheAppIsThere() throws Exception {
        // The app was never installed. The step stays retriable without counting errors, and the
        // uninstall block is already set before the app exists.
        ControllerExecutionResult result = run("JobstepApplicationInstall", APPS + CONFIG);

        assertTrue(!result.isSuccess() && result.isRetriable() && result.isIgnoreErrorCounterOnRetry());
        assertEquals(ErrorCode.AppInstallError, result.getErrorCode());
        assertTrue(dpm.isUninstallBlocked(admin, APP));
    }

    @Test
    public void appUninstallUnblocksTheAppAndRemovesItOnceTheJobWaitedAMinute() throws Exception {
        install();
        // The block is set first so the test can show that even a retried uninstall run lifts it.
        dpm.setUninstallBlocked(admin, APP, true);

        // the app is still there: the step is retried
        ControllerExecutionResult waiting = run("JobstepApplicationUninstall", APPS);
        assertTrue(!waiting.isSuccess() && waiting.isRetriable());
        assertFalse(dpm.isUninstallBlocked(admin, APP));

        // after a minute it is uninstalled through the package installer; the system removes it then
        ShadowPackageInstaller installer = shadowOf(context.getPackageManager().getPackageInstaller());
        // Stands in for the system: every 100 ms it removes APP once an uninstall status receiver
        // has been registered for it.
        ScheduledExecutorService system = Executors.newSingleThreadScheduledExecutor();
        system.scheduleWithFixedDelay(() -> {
            if (installer.getLastUninstalledStatusReceiver(APP) != null) {
                shadowOf(context.getPackageManager()).removePackage(APP);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        // A job start 120 s in the past is past the one-minute wait, so this run uninstalls
        // instead of retrying.
        ControllerExecutionResult result = run("JobstepApplicationUninstall", APPS, new Date(System.currentTimeMillis() - 120_000));
        system.shutdownNow();
        assertTrue(result.getErrorMessage(), result.isSuccess());
        assertFalse(savedResult().AndroidSoftwareInventory.InstalledPackages.stream().anyMatch(app -> app.AppPackageName.equals(APP)));
    }

    @Test
    public void appConfigAndPermissionsConfiguresGrantsAndAllowsThePerAppVpn() throws Exception {
        install();
        Map<String, String> vpn = vpnApp();
        ControllerExecutionResult result = run("JobstepAppConfigAndPermissions", CONFIG + VPN);

        assertTrue(result.getErrorMessage(), result.isSuccess());
        assertEquals("notes.example.com", dpm.getApplicationRestrictions(admin, APP).getString("server"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(admin, APP, CAMERA));
        assertEquals("office", vpn.get(APP));
    }

    @Test
    public void appTargetingMarshmallowIsGrantedItsPermissions() throws Exception {
        // M is the first level with runtime permissions; the grant must still be applied for such
        // an app.
        install(APP, Build.VERSION_CODES.M);
        ControllerExecutionResult result = run("JobstepAppConfigAndPermissions", CONFIG);

        assertTrue(result.getErrorMessage(), result.isSuccess());
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(admin, APP, CAMERA));
    }

    @Test
    public void bundleArrayItemKeepsAllItsProperties() throws Exception {
        install();
        // Template for one string property; two of them form the single bundle in the array.
        String property = "{'__type':'ManagedStringProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android','key':'%s','valueString':'%s'}";
        ControllerExecutionResult result = run("JobstepAppConfigAndPermissions", ",'ListOfConfigurations':[{'productId':'" + APP + "','managedProperty':[{'__type':"
                + "'ManagedBundleArrayProperty:#Telledex.Bms.Common.Data.AppConfiguration.Android','key':'accounts','valueBundleArray':[{'managedProperty':["
                + String.format(property, "user", "anna") + "," + String.format(property, "server", "notes.example.com") + "]}]}]}]");

        assertTrue(result.getErrorMessage(), result.isSuccess());
        // The bundle array comes back as a Parcelable array. Index 0 is its only bundle.
        Bundle account = (Bundle) dpm.getApplicationRestrictions(admin, APP).getParcelableArray("accounts")[0];
        assertEquals("anna", account.getString("user"));
        assertEquals("notes.example.com", account.getString("server"));
    }

    @Test
    public void removeConfigAndPermissionsUndoesTheConfig() throws Exception {
        install();
        Map<String, String> vpn = vpnApp();
        assertTrue(run("JobstepAppConfigAndPermissions", CONFIG + VPN).isSuccess());

        // This step names the app with 'ProductId', not the 'productId' used inside the
        // configurations.
        ControllerExecutionResult result = run("JobstepRemoveConfigAndPermissions", ",'ProductId':'" + APP + "'");
        assertTrue(result.getErrorMessage(), result.isSuccess());
        // Removal must also clear the grant back to default and take the app off the VPN allow
        // list, not just drop the restrictions.
        assertTrue(dpm.getApplicationRestrictions(admin, APP).isEmpty());
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT, dpm.getPermissionGrantState(admin, APP, CAMERA));
        assertTrue(vpn.isEmpty());
    }

    @Test
    public void softwareInventoryReportsHiddenConfiguredAndPerAppVpnApps() throws Exception {
        install();
        install("com.example.mail");
        // The app is placed on the allow list directly, with no config step, so only the inventory
        // reads it.
        vpnApp().put(APP, "office");
        Bundle configuration = new Bundle();
        configuration.putString("server", "notes.example.com");
        dpm.setApplicationRestrictions(admin, APP, configuration);
        // A hidden app must be reported as not Enabled.
        dpm.setApplicationHidden(admin, "com.example.mail", true);

        assertTrue(run("JobstepSoftwareInventory", "").isSuccess());
        Map<String, AppInformationHolder> apps = new HashMap<>();
        ((AndroidSoftwareInventory) offMainThread(() -> new ExecutionResultDB(context).getLast())).InstalledPackages.forEach(app -> apps.put(app.AppPackageName, app));
        assertTrue(apps.get(APP).Enabled && apps.get(APP).Configured && apps.get(APP).PerAppVPNEnabled);
        assertFalse(apps.get("com.example.mail").Enabled || apps.get("com.example.mail").Configured || apps.get("com.example.mail").PerAppVPNEnabled);
    }
}

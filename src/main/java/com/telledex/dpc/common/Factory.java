/*
 * Serves as a central source of platform services and helper objects built around one stored
 * Context. Every getter does its work on each call: system services are looked up again, and
 * helpers and builders are newly constructed. The two DAOs come from their database's getInstance
 * each time. Helpers that take the factory itself receive this same instance, so their own lookups
 * go through it.
 */
package com.telledex.dpc.common;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.PackagePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.telephony.data.ApnSetting;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.controller.logic.ManageDedicatedDeviceLogic;
import com.telledex.dpc.controller.logic.RestrictionProfileLogicHelper;
import com.telledex.dpc.controller.logic.SoftwareInventoryLogic;
import com.telledex.dpc.persistence.daos.JobStepConfigurationWrapperDao;
import com.telledex.dpc.persistence.daos.WiFiSuggestionsInstalledDAO;
import com.telledex.dpc.persistence.databases.JobStepConfigurationWrapperDatabase;
import com.telledex.dpc.persistence.databases.WiFiSuggestionsInstalledDatabase;
import com.telledex.dpc.persistence.wrapper.ExecutionResultDB;

import java.security.KeyStore;
import java.security.KeyStoreException;

public class Factory
{
    private final Context context;

    public Factory(Context context)
    {
        this.context = context;
    }

    public boolean isUnitTest()
    {
        return false;
    }

    /**
     * System-service getters cast the result of getSystemService, which can be null when the
     * service is not available on the device.
     */
    public ActivityManager getActivityManager()
    {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public ComponentName getAdminComponentName()
    {
        return DeviceAdminReceiver.getComponentName(context);
    }

    public ApnSetting.Builder getApnSettingBuilder() {
        return new ApnSetting.Builder();
    }

    /**
     * Both DAO getters call their database's getInstance with the stored context on every call and
     * return the DAO from it.
     */
    public JobStepConfigurationWrapperDao getJobStepConfigurationWrapperDao() {
        return JobStepConfigurationWrapperDatabase.getInstance(context).jobStepConfigurationWrapperDao();
    }

    public WiFiSuggestionsInstalledDAO getWiFiSuggestionsInstalledDAO() {
        return WiFiSuggestionsInstalledDatabase.getInstance(context).wiFiSuggestionsInstalledDAO();
    }

    /**
     * KeyStore.getInstance throws KeyStoreException when no provider supports the type, and the
     * keystore it returns is not loaded, so callers must call load before use.
     */
    public KeyStore getKeyStore(String type) throws KeyStoreException {
        return KeyStore.getInstance(type);
    }

    public WifiManager getWifiManager() {
        // Android expects WifiManager from the application context; fetching it through an
        // activity context can leak that activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiNetworkSuggestion.Builder getWifiNetworkSuggestionBuilder() {
        return new WifiNetworkSuggestion.Builder();
    }

    public WifiEnterpriseConfig getWifiEnterpriseConfig() {
        return new WifiEnterpriseConfig();
    }

    /**
     * Passes this factory, so the handler builds its own dependencies through it.
     */
    public SharedPreferenceCryptoHandler getSharedPrefCryptoHandler() {
        return new SharedPreferenceCryptoHandler(this);
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public AppsUtil getAppsUtil(){
        return new AppsUtil(context, this);
    }

    public Util getUtil() {
        return new Util(context, this);
    }

    public PermissionUtil getPermissionUtil() {
        return new PermissionUtil(context, this);
    }

    public RestrictionProfileLogicHelper.SystemUpdatePolicyProxy getSystemUpdatePolicyProxy() {
        return new RestrictionProfileLogicHelper.SystemUpdatePolicyProxy();
    }

    public ProvisioningStateUtil getProvisioningStateUtil(){
        return new ProvisioningStateUtil(context);
    }

    public PackagePolicy getPackagePolicy(int packageMode)
    {
        return new PackagePolicy(packageMode);
    }

    public DownloadManager getDownloadManager()
    {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public ExecutionResultDB getExecutionResultDB()
    {
        return new ExecutionResultDB(context);
    }

    public DevicePolicyManager getDevicePolicyManager()
    {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public LocationManager getLocationManager()
    {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public ManageDedicatedDeviceLogic getManageDedicatedDeviceLogic()
    {
        return new ManageDedicatedDeviceLogic(context);
    }

    public TestOptionsUtil getTestOptionsUtil()
    {
        return new TestOptionsUtil(context);
    }

    public SoftwareInventoryLogic getSoftwareInventoryLogic()
    {
        return new SoftwareInventoryLogic(context, this);
    }

    public ApOpsUtil getApOpsUtil() { return new ApOpsUtil(context); }

    public DebugHelperUtil getDebugHelperUtil() {
        return new DebugHelperUtil(context);
    }

    /**
     * Returned as the IPreferencesUtil interface, so callers depend only on that contract.
     */
    public IPreferencesUtil getPreferencesUtil() {
        return new PreferencesUtil(context);
    }
}

/*
 * Translates between a server's Android Enterprise restriction configuration and the device's
 * policy state, in both directions. A static table maps server field names to UserManager
 * restriction keys, inventory names and flags, and it is filled according to the running SDK
 * level. setSpecificAndroidEnterpriseSettings walks the configuration object's declared fields by
 * reflection, looks each name up in the table and sets or defaults the matching user restriction.
 * It then applies the settings that are not in the table (Wi-Fi, status bar, camera, cross-profile
 * access, backup and others) through DevicePolicyManager and a helper.
 * resetSpecificAndroidEnterpriseSettings restores defaults along the same paths, and
 * getSpecificAndroidEnterpriseSettings reads the current state back into a string map for
 * inventory. Owner type, enrollment mode and server version decide which branches run, and all
 * three are captured once in the constructor.
 */
package com.telledex.dpc.controller.logic;

import android.app.admin.DevicePolicyManager;
import android.app.admin.PackagePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import com.telledex.dpc.common.DebugHelperUtil;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.common.model.RestrictionsModel;
import com.telledex.dpc.rest.DataTransferObjects.AndroidEnterpriseRestrictionSpecificConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ScanningForDeceptiveAppsSetting;
import com.telledex.dpc.util.DeviceAdminReceiverUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.tinylog.Logger;

/**
 * This class manages restrictions required for user profile
 */

public class RestrictionProfileLogic {

    // the context which can be used to access system services
    private final Context context;

    // the factory which creates the supporting objects
    private final Factory factory;

    // mapping for all restrictions
    private static final Map<String, RestrictionsModel> restrictionsMap = new HashMap<>();

    // Supporting Classes
    private final DebugHelperUtil debugHelper;
    private final DevicePolicyManager mDPM;
    private final ComponentName mAdminName;
    private final IPreferencesUtil sharedPreferencesUtil;
    private final RestrictionProfileLogicHelper restrictionProfileLogicHelper;

    /**
     * Provisioning state and enrollment mode are read once in the constructor, so a change of
     * ownership or mode afterwards is not seen by this instance. The owner flags select the
     * owner-specific branches, and the three mode flags select which server activity flag gates a
     * restriction.
     */
    private final boolean isDeviceOwner;
    private final boolean isProfileOwner;
    private final boolean isFullyManagedDevice;
    private final boolean isWorkProfile;
    private final boolean isDedicatedDevice;
    /**
     * Compared against the Util.SERVER_VERSION_* constants, where a larger value means a newer
     * server. It decides which table entries are reported, which get their default instead of the
     * server's value, and where the backup service is handled.
     */
    private final int serverVersion;

    /**
     * Creates Restriction Profile Logic Object
     * @param context the context to access system services
     */
    public RestrictionProfileLogic(Context context){
        // Builds a fresh Factory from the same context. The two-argument constructor lets a
        // different factory supply every collaborator instead.
        this(context, new Factory(context));
    }

    /**
     * Creates Restriction Profile Logic Object
     * @param context the context to access system services
     * @param factory the factory to create the supporting objects
     */
    public RestrictionProfileLogic(Context context, Factory factory){
        // retrieve context and factory
        this.context = context;
        this.factory = factory;

        // retrieve supporting classes
        debugHelper = factory.getDebugHelperUtil();
        // Collaborators are fetched once from the factory and kept for the lifetime of the object.
        // The helper below gets the same context and factory.
        this.mDPM = factory.getDevicePolicyManager();
        this.mAdminName = factory.getAdminComponentName();
        this.sharedPreferencesUtil = factory.getPreferencesUtil();
        this.restrictionProfileLogicHelper = new RestrictionProfileLogicHelper(context, factory);

        // retrieve provisioning state
        final var provisioningStateUtil = factory.getProvisioningStateUtil();
        this.isDeviceOwner = provisioningStateUtil.isDeviceOwnerTelledexDPC();
        this.isProfileOwner = provisioningStateUtil.isProfileOwnerTelledexDPC();
        // getEnrollmentMode is called once per comparison. As long as it returns the same mode
        // each time, at most one of the three mode flags is true.
        this.isFullyManagedDevice = provisioningStateUtil.getEnrollmentMode() == EnrollmentMode.FullyManagedDevice;
        this.isWorkProfile = provisioningStateUtil.getEnrollmentMode() == EnrollmentMode.WorkProfile;
        this.isDedicatedDevice = provisioningStateUtil.getEnrollmentMode() == EnrollmentMode.DedicatedDevice;

        // read server version
        this.serverVersion = factory.getUtil().getServerVersion();
    }

    /**
     * Maps a disabled flag to a cross-profile access policy. True yields a factory-made blocklist
     * policy and false yields null, and both are passed straight to the managed-profile policy
     * setters. isDisallowedByPackagePolicy reads the same shape back, so true round-trips to
     * "disallowed".
     */
    private PackagePolicy getPackagePolicy( boolean isDisabled ){
        if( isDisabled ){
            return factory.getPackagePolicy(PackagePolicy.PACKAGE_POLICY_BLOCKLIST);
        } else {
            return null;
        }
    }

    static {

        // All devices
        restrictionsMap.put("ShareLocationDisabled", new RestrictionsModel(UserManager.DISALLOW_SHARE_LOCATION , false, "AllowShareLocation", true, true));
        // Each key must equal a field name of AndroidEnterpriseRestrictionSpecificConfiguration,
        // because setSpecificAndroidEnterpriseSettings looks fields up here by their reflected
        // name. A field with no key is skipped there. Each model takes the UserManager key, a
        // flag, the inventory name reported to the server and two more flags. An optional minimum
        // server version can follow as the last argument.
        restrictionsMap.put("TetheringDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_TETHERING, false, "AllowTethering", false, true));
        restrictionsMap.put("SmsDisabled", new RestrictionsModel(UserManager.DISALLOW_SMS, false, "AllowSms", false, true));
        restrictionsMap.put("NetworkResetDisabled", new RestrictionsModel(UserManager.DISALLOW_NETWORK_RESET, false, "AllowNetworkReset", false, true));
        restrictionsMap.put("OutgoingBeamDisabled", new RestrictionsModel(UserManager.DISALLOW_OUTGOING_BEAM, false, "AllowOutgoingBeam", true, true));
        restrictionsMap.put("OutgoingCallsDisabled", new RestrictionsModel(UserManager.DISALLOW_OUTGOING_CALLS, false, "AllowOutgoingCalls", false, true));
        restrictionsMap.put("MicrophoneDisabled", new RestrictionsModel(UserManager.DISALLOW_UNMUTE_MICROPHONE, false, "AllowMicrophone", false, true));
        restrictionsMap.put("AdjustVolumeDisabled", new RestrictionsModel(UserManager.DISALLOW_ADJUST_VOLUME, false, "AllowAdjustVolume", false, true));
        restrictionsMap.put("AppsControlDisabled", new RestrictionsModel(UserManager.DISALLOW_APPS_CONTROL, false, "AllowAppsControl", true, true));
        restrictionsMap.put("SDCardDisabled", new RestrictionsModel(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA , false, "AllowSDCard", false, true));
        restrictionsMap.put("UsbFileTransferDisabled", new RestrictionsModel(UserManager.DISALLOW_USB_FILE_TRANSFER, false, "AllowUsbFileTransfer", false, true));
        restrictionsMap.put("FactoryResetDisabled", new RestrictionsModel(UserManager.DISALLOW_FACTORY_RESET, false, "AllowFactoryReset", false, true));
        restrictionsMap.put("ConfigBluetoothDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_BLUETOOTH, false, "AllowConfigBluetooth", false, true));
        restrictionsMap.put("ConfigCellBroadcastsDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_CELL_BROADCASTS, false, "AllowConfigCellBroadcast", false, true));
        restrictionsMap.put("ConfigCredentialsDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_CREDENTIALS, false, "AllowConfigCredentials", true, true));
        restrictionsMap.put("ConfigMobileNetworksDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS, false, "AllowConfigMobileNetworks", false, true));
        restrictionsMap.put("ConfigVpnDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_VPN, false, "AllowConfigVpn", false, true));
        restrictionsMap.put("ConfigWifiDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_WIFI, false, "AllowConfigWifi", false, true));
        restrictionsMap.put("CreateWindowsDisabled", new RestrictionsModel(UserManager.DISALLOW_CREATE_WINDOWS, false, "AllowCreateWindows", false, true));
        // For entries with a final version argument, inventory reports them only when
        // serverVersion is at least that value. When the server is older, the set path writes
        // their default value instead of the received one.
        restrictionsMap.put("DisallowAccountModification", new RestrictionsModel(UserManager.DISALLOW_MODIFY_ACCOUNTS, true, "AllowModifyAccounts", true, true, Util.SERVER_VERSION_19R1));
        restrictionsMap.put("DisallowCrossProfileCopyPaste", new RestrictionsModel(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE, false, "AllowCrossProfileCopyPaste", true, false));
        restrictionsMap.put("DisallowInstallUnknownSources", new RestrictionsModel(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, true, "AllowUnknownSources", true, true, Util.SERVER_VERSION_20R2));
        restrictionsMap.put("DebuggingFeaturesDisabled", new RestrictionsModel(UserManager.DISALLOW_DEBUGGING_FEATURES, true, "AllowDebuggingFeatures", true, true, Util.SERVER_VERSION_24R1));
        restrictionsMap.put("DataRoamingDisabled", new RestrictionsModel(UserManager.DISALLOW_DATA_ROAMING, false, "AllowDataRoaming", false, true));
        restrictionsMap.put("SetUserIconDisabled", new RestrictionsModel(UserManager.DISALLOW_SET_USER_ICON, false, "AllowSetUserIcon", false, true));
        restrictionsMap.put("SetWallpaperDisabled", new RestrictionsModel(UserManager.DISALLOW_SET_WALLPAPER, false, "AllowSetWallpaper", false, true));

        // 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Restrictions whose UserManager constant exists only from a given SDK level are
            // registered inside a version check. On older devices they are absent from the map, so
            // they are not reported, reset or applied.
            restrictionsMap.put("BluetoothDisabled", new RestrictionsModel(UserManager.DISALLOW_BLUETOOTH, false, "AllowBluetooth", false, true));
            restrictionsMap.put("BluetoothSharingDisabled", new RestrictionsModel(UserManager.DISALLOW_BLUETOOTH_SHARING, false, "AllowBluetoothSharing", true, true));
            restrictionsMap.put("AutofillDisabled", new RestrictionsModel(UserManager.DISALLOW_AUTOFILL, false, "AllowAutofill", true, true));
            restrictionsMap.put("EnsureVerifyAppsDisabled", new RestrictionsModel(UserManager.ENSURE_VERIFY_APPS, true, "AllowEnsureVerifyApps", true, true, Util.SERVER_VERSION_19R1));
        }

        // 9.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            restrictionsMap.put("AirplaneModeDisabled", new RestrictionsModel(UserManager.DISALLOW_AIRPLANE_MODE, false, "AllowAirplaneMode", false, true));
            restrictionsMap.put("PrintingDisabled", new RestrictionsModel(UserManager.DISALLOW_PRINTING, false, "AllowPrinting", true, true));
            restrictionsMap.put("AmbientDisplayDisabled", new RestrictionsModel(UserManager.DISALLOW_AMBIENT_DISPLAY, false, "AllowAmbientDisplay", false, true));
            restrictionsMap.put("ConfigLocationDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_LOCATION, false, "AllowConfigLocation", true, true));
            restrictionsMap.put("ConfigDateTimeDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_DATE_TIME, false, "AllowConfigDateTime", false, true));
            restrictionsMap.put("ConfigLocaleDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_LOCALE, false, "AllowConfigLocale", false, true));
            restrictionsMap.put("ConfigBrightnessDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_BRIGHTNESS, false, "AllowConfigBrightness", false, true));
            restrictionsMap.put("ConfigScreenTimeoutsDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT, false, "AllowConfigScreenTimeout", false, true));
            restrictionsMap.put("SystemErrorDialogsDisabled", new RestrictionsModel(UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS, false, "AllowSystemErrorDialogs", false, true));
            restrictionsMap.put("DisallowShareIntoManagedProfile", new RestrictionsModel(UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE, false, "AllowShareIntoManagedProfile", true, false));
        }

        // 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            restrictionsMap.put("DisallowInstallUnknownSourcesGlobally", new RestrictionsModel(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY, false, "AllowUnknownSourcesGlobal", true, false));
            restrictionsMap.put("DisallowConfigPrivateDNS", new RestrictionsModel(UserManager.DISALLOW_CONFIG_PRIVATE_DNS, false, "AllowConfigPrivateDNS", false, true));
        }

        // 13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            restrictionsMap.put("AddWifiDisabled", new RestrictionsModel(UserManager.DISALLOW_ADD_WIFI_CONFIG, false, "AllowAddWifi", false, true));
            restrictionsMap.put("ShareWifiDisabled", new RestrictionsModel(UserManager.DISALLOW_SHARING_ADMIN_CONFIGURED_WIFI, false, "AllowShareWifi", true, true));
        }

        // 14
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The key starts with an underscore because it has to match a Java field name, and a
            // Java identifier cannot begin with a digit.
            restrictionsMap.put("_2GDisabled", new RestrictionsModel(UserManager.DISALLOW_CELLULAR_2G, false, "Allow2GNetworks", false, true, Util.SERVER_VERSION_24R1));
            restrictionsMap.put("UltraWideBandDisabled", new RestrictionsModel(UserManager.DISALLOW_ULTRA_WIDEBAND_RADIO, false, "AllowUltraWideband", false, true, Util.SERVER_VERSION_24R1));
            restrictionsMap.put("ConfigDefaultAppsDisabled", new RestrictionsModel(UserManager.DISALLOW_CONFIG_DEFAULT_APPS, false, "AllowConfigDefaultApps", true, true, Util.SERVER_VERSION_24R1));
        }

        // 15
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            restrictionsMap.put("DisallowAssistContent", new RestrictionsModel(UserManager.DISALLOW_ASSIST_CONTENT, false, "AllowAssistContent", true, true, Util.SERVER_VERSION_24R2));
        }
    }

    /**
     * returns a mapping of the restrictions map
     * NOTE: This method should be only used for unit tests
     * @return returns the restrictions map
     */
    public static Map<String, RestrictionsModel> getRestrictionsMapForUnitTest(){
        // Returns the live static map, not a copy, so a change made by a test is visible to every
        // instance in the same process.
        return restrictionsMap;
    }

    /**
     * Any blocklist policy counts as disallowed, whatever packages it lists; null or any other
     * policy type counts as allowed. Example: after CrossProfileCallerIdDisabled=true is set on
     * SDK 34 or newer, the blocklist read back here makes AllowCrossProfileCallerIdDisabled report
     * "false".
     */
    private boolean isDisallowedByPackagePolicy(PackagePolicy packagePolicy) {
        return (packagePolicy != null)
                && (packagePolicy.getPolicyType() == PackagePolicy.PACKAGE_POLICY_BLOCKLIST);
    }

    /**
     * Adds the settings that are not plain user restrictions to the inventory map as strings.
     * Which keys appear depends on owner type and SDK level. Most values are turned into the
     * "Allow..." sense, but "Camera Disabled" reports true when the camera is prohibited.
     */
    private void getSpecialSpecificAndroidEnterpriseSettings(HashMap<String, String> specificAndroidEnterpriseSettings){

        if(isDeviceOwner){
            // Reads the global setting directly with a default of 0, so a missing setting reports
            // "true" and a stored 1 reports "false".
            specificAndroidEnterpriseSettings.put(
                    "WifiDeviceOwnerConfigsNoLockdown",       //true, if additional wifi configurations can be created
                    String.valueOf(Settings.Global.getInt(context.getContentResolver(), "wifi_device_owner_configs_lockdown", 0) == 0));

            // the wifi sleep policy is only reported below Android 11
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // If the setting is absent, the default of 2 is reported.
                specificAndroidEnterpriseSettings.put(
                        "KeepWifiOnDuringSleepSetting",           //Wifi Sleep Policy (2 = Always)
                        String.valueOf(Settings.Global.getInt(context.getContentResolver(), "wifi_sleep_policy", 2)));
            }

            // the stored value is "AllowStatusBar" itself, not its inverse; defaults to "true"
            final var AllowStatusBar =
                    sharedPreferencesUtil.get("AllowStatusBar");
            // The preference is written only after setStatusBarDisabled returns true, in both the
            // set and the reset path. The reported value therefore reflects the last change the
            // platform accepted, not the last one requested.
            specificAndroidEnterpriseSettings.put("AllowStatusBar", (AllowStatusBar == null)||AllowStatusBar.isEmpty() ? "true" : AllowStatusBar);

            restrictionProfileLogicHelper.addSystemUpdatePolicy(specificAndroidEnterpriseSettings);
        } else if(isProfileOwner){

            // The DevicePolicyManager getters return "disabled" flags, so they are negated to
            // match the "Allow..." keys.
            specificAndroidEnterpriseSettings.put("AllowBluetoothContactSharing",
                    String.valueOf(!this.mDPM.getBluetoothContactSharingDisabled(mAdminName)));

            // Profile policies below
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Below SDK 34 the per-admin disabled flags are read. From SDK 34 on the package
                // policy getters are read instead, which mirrors how
                // setSpecialRestrictionsProfileOwner writes them.
                specificAndroidEnterpriseSettings.put("AllowCrossProfileCallerIdDisabled",
                        String.valueOf(!mDPM.getCrossProfileCallerIdDisabled(mAdminName)));
                specificAndroidEnterpriseSettings.put("AllowCrossProfileContactsSearch",
                        String.valueOf(!mDPM.getCrossProfileContactsSearchDisabled(mAdminName)));
            } else {
                specificAndroidEnterpriseSettings.put("AllowCrossProfileCallerIdDisabled",
                        String.valueOf(!isDisallowedByPackagePolicy(mDPM.getManagedProfileCallerIdAccessPolicy())));
                specificAndroidEnterpriseSettings.put("AllowCrossProfileContactsSearch",
                        String.valueOf(!isDisallowedByPackagePolicy(mDPM.getManagedProfileContactsAccessPolicy())));
            }
        }

        // From here on the settings are added regardless of owner type, including when the device
        // is neither owner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // stored backup setting, defaults to "false"
            final var AllowGoogleDriveBackup =
                    sharedPreferencesUtil.get("AllowGoogleDriveBackup");
            // The stored string is passed through unchanged; only a missing or empty value is
            // replaced by "false".
            specificAndroidEnterpriseSettings.put("AllowGoogleDriveBackup", (AllowGoogleDriveBackup == null)||AllowGoogleDriveBackup.isEmpty()?"false":AllowGoogleDriveBackup);
        }

        restrictionProfileLogicHelper.getAutoTimeRequired(specificAndroidEnterpriseSettings);

        // Unlike the neighbouring keys, this value is not inverted: "true" means the camera is
        // prohibited.
        specificAndroidEnterpriseSettings.put(
                "Camera Disabled",  //true, if camera is prohibited
                String.valueOf(mDPM.getCameraDisabled(mAdminName)));

        // Inverted from the screen-capture-disabled flag, so "true" means screenshots are
        // possible.
        specificAndroidEnterpriseSettings.put(
                "AllowScreenCapture",                                   //(true: screenshot possible, false: screenshot forbidden)
                String.valueOf(!mDPM.getScreenCaptureDisabled(mAdminName)));

        restrictionProfileLogicHelper.checkPersonalGoogleAccountsForbidden(specificAndroidEnterpriseSettings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // report the content protection policy; the raw policy value put last is the one that is sent
            switch (this.mDPM.getContentProtectionPolicy(mAdminName)){
                case DevicePolicyManager.CONTENT_PROTECTION_NOT_CONTROLLED_BY_POLICY:
                    specificAndroidEnterpriseSettings.put("ScanningForDeceptiveAppsSetting",ScanningForDeceptiveAppsSetting.notManaged.name());
                    break;
                case DevicePolicyManager.CONTENT_PROTECTION_DISABLED:
                    specificAndroidEnterpriseSettings.put("ScanningForDeceptiveAppsSetting",ScanningForDeceptiveAppsSetting.disabled.name());
                    break;
                case DevicePolicyManager.CONTENT_PROTECTION_ENABLED:
                    specificAndroidEnterpriseSettings.put("ScanningForDeceptiveAppsSetting",ScanningForDeceptiveAppsSetting.enabled.name());
                    break;
            }
            specificAndroidEnterpriseSettings.put("ScanningForDeceptiveAppsSetting",String.valueOf(this.mDPM.getContentProtectionPolicy(mAdminName)));
        }
    }

    /**
     * Returns true only for the debugging-features restriction, compared case-insensitively, on a
     * device the debug helper reports as a test device. The set and reset loops both use it to
     * leave that restriction as it is there.
     */
    private boolean isTestDeviceAndDebuggingFeaturesDisabled( String restrictionName ) {
        if ( restrictionName.equalsIgnoreCase(UserManager.DISALLOW_DEBUGGING_FEATURES) &&
                (debugHelper.isTelledexTestDevice(true))
        ){
            return true;
        }
        return false;
    }

    /**
     * Restores the defaults shared by both owner types. Auto time is no longer required, the
     * camera and screen capture are allowed, and setPrivateGoogleAccountAddingEnabled is called
     * with (false, true). From server 20R2 on the backup service is switched off here; for older
     * servers the device-owner reset does this instead.
     */
    private void resetSpecialRestrictionsBoth(){
        restrictionProfileLogicHelper.setAutoTimeRequired(false);
        this.mDPM.setCameraDisabled(mAdminName, false);
        this.mDPM.setScreenCaptureDisabled(mAdminName, false);
        restrictionProfileLogicHelper.setPrivateGoogleAccountAddingEnabled(false, true);

        if (serverVersion >= Util.SERVER_VERSION_20R2) {
            // disable the backup service
            restrictionProfileLogicHelper.setBackupServiceEnabled(false);
        }
    }

    /**
     * Runs from the full reset, and also from setSpecialSpecificAndroidEnterpriseSettings when the
     * device's enrollment mode is not active on the server. In both cases a device owner falls
     * back to these values.
     */
    private void resetSpecialRestrictionsDeviceOwner(){

        // do not lock Wi-Fi configurations down
        mDPM.setGlobalSetting(
                mAdminName,
                Settings.Global.WIFI_DEVICE_OWNER_CONFIGS_LOCKDOWN,
                String.valueOf(0));

        // the wifi sleep policy is only reset below Android 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mDPM.setGlobalSetting(
                    mAdminName,
                    Settings.Global.WIFI_SLEEP_POLICY,
                    String.valueOf(Settings.Global.WIFI_SLEEP_POLICY_NEVER));
        }

        // The preference is updated only when the call returns true. On failure the previously
        // stored AllowStatusBar value stays, and inventory keeps reporting it.
        if(mDPM.setStatusBarDisabled(mAdminName, false)) {  // enable the status bar again
            sharedPreferencesUtil.save("AllowStatusBar", String.valueOf("true"));
        } else {
            Logger.error("Can not revert disabling the status bar.");
        }

        // Backup handling is split by server version. Below 20R2 it belongs to the device-owner
        // methods, and from 20R2 on to the methods shared by both owner types, so one full reset
        // touches it once.
        if (serverVersion < Util.SERVER_VERSION_20R2) {
            // revert old value of restriction "no backup service" for older servers
            restrictionProfileLogicHelper.setBackupServiceEnabled(false);
        }

        // reset system update policy
        this.mDPM.setSystemUpdatePolicy(mAdminName, null);
    }

    /**
     * Resets the profile-owner settings. Unlike the other resets, it leaves Bluetooth contact
     * sharing disabled. Caller-ID and contacts-search access are allowed; on SDK 34 or newer this
     * is done by passing the null that getPackagePolicy(false) returns.
     */
    private void resetSpecialRestrictionsProfileOwner(){

        // disable contact sharing via bluetooth
        this.mDPM.setBluetoothContactSharingDisabled(mAdminName, true);

        // Profile policies below
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.mDPM.setCrossProfileCallerIdDisabled(mAdminName, false);
        } else {
            this.mDPM.setManagedProfileCallerIdAccessPolicy(getPackagePolicy(false));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.mDPM.setCrossProfileContactsSearchDisabled(mAdminName, false);
        } else {
            this.mDPM.setManagedProfileContactsAccessPolicy(getPackagePolicy(false));
        }
    }

    /**
     * The owner-specific reset runs first and the shared reset second. With neither ownership,
     * only the shared reset runs.
     */
    private void resetSpecialSpecificAndroidEnterpriseSettings() {

        if(isDeviceOwner){
            resetSpecialRestrictionsDeviceOwner();
        }
        else if (isProfileOwner){
            resetSpecialRestrictionsProfileOwner();
        }

        resetSpecialRestrictionsBoth();
    }

    /**
     * Applies the device-owner settings from the configuration. The lockdown boolean is written as
     * 1 or 0, and below SDK 30 KeepWifiOnDuringSleepSetting is written as its string form.
     */
    private void setSpecialRestrictionsDeviceOwner(AndroidEnterpriseRestrictionSpecificConfiguration specificAndroidEnterpriseSettings){
        mDPM.setGlobalSetting(
                mAdminName,
                Settings.Global.WIFI_DEVICE_OWNER_CONFIGS_LOCKDOWN,
                String.valueOf(specificAndroidEnterpriseSettings.WifiDeviceOwnerConfigsLockdown ? 1 : 0));

        // the wifi sleep policy is only set below Android 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mDPM.setGlobalSetting(
                    mAdminName,
                    Settings.Global.WIFI_SLEEP_POLICY,
                    String.valueOf(specificAndroidEnterpriseSettings.KeepWifiOnDuringSleepSetting));
        }

        if(mDPM.setStatusBarDisabled(mAdminName, specificAndroidEnterpriseSettings.SetStatusBarDisabled)){   // disable status bar, true means its completly disabled
            sharedPreferencesUtil.save("AllowStatusBar", String.valueOf(!specificAndroidEnterpriseSettings.SetStatusBarDisabled));  // save the inverted value "AllowStatusBar"
        } else {
            Logger.error("Can not disable the status bar.");
        }

        if (serverVersion < Util.SERVER_VERSION_20R2) {
            // apply old value of restriction "no backup service" for older servers
            restrictionProfileLogicHelper.setBackupServiceEnabled(!specificAndroidEnterpriseSettings.BackupDisabled);
        }

        // The helper reads the system update fields from the same configuration object.
        restrictionProfileLogicHelper.setSystemUpdatePolicy(specificAndroidEnterpriseSettings);
    }

    private void setSpecialRestrictionsProfileOwner(AndroidEnterpriseRestrictionSpecificConfiguration specificAndroidEnterpriseSettings){

        // Servers before 19R2 always get Bluetooth contact sharing disabled, the same value the
        // reset uses, whatever BluetoothContactSharingDisabled holds.
        if( serverVersion >= Util.SERVER_VERSION_19R2 )
            mDPM.setBluetoothContactSharingDisabled(mAdminName, specificAndroidEnterpriseSettings.BluetoothContactSharingDisabled);
        else
            mDPM.setBluetoothContactSharingDisabled(mAdminName, true);

        // Profile policies below
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Below SDK 34 the boolean is passed directly. From SDK 34 on it goes through
            // getPackagePolicy, so true installs a blocklist policy and false passes null.
            mDPM.setCrossProfileCallerIdDisabled(mAdminName, specificAndroidEnterpriseSettings.CrossProfileCallerIdDisabled);
        } else {
            mDPM.setManagedProfileCallerIdAccessPolicy(getPackagePolicy(specificAndroidEnterpriseSettings.CrossProfileCallerIdDisabled));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mDPM.setCrossProfileContactsSearchDisabled(mAdminName, specificAndroidEnterpriseSettings.CrossProfileContactsSearchDisabled);
        } else {
            mDPM.setManagedProfileContactsAccessPolicy(getPackagePolicy(specificAndroidEnterpriseSettings.CrossProfileContactsSearchDisabled));
        }
    }

    /**
     * Applies the shared settings for either owner type; it is reached only when
     * AndroidEnterpriseIsActive is true.
     */
    private void setSpecialRestrictionsBoth(AndroidEnterpriseRestrictionSpecificConfiguration specificAndroidEnterpriseSettings){

        restrictionProfileLogicHelper.setAutoTimeRequired( specificAndroidEnterpriseSettings.SetAutoTimeRequired );

        mDPM.setCameraDisabled(mAdminName, specificAndroidEnterpriseSettings.CameraDisabled);

        // apply the content protection policy as sent by the server
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The received value is handed to the platform unchanged, so it has to be one of the
            // DevicePolicyManager content protection constants.
            mDPM.setContentProtectionPolicy(mAdminName, specificAndroidEnterpriseSettings.ScanningForDeceptiveAppsSetting);
        }

        mDPM.setScreenCaptureDisabled(mAdminName, specificAndroidEnterpriseSettings.ScreenCaptureDisabled);

        // Both account flags are forwarded as received; how they combine is up to the helper.
        restrictionProfileLogicHelper.setPrivateGoogleAccountAddingEnabled(
                specificAndroidEnterpriseSettings.DisallowAccountModification,
                specificAndroidEnterpriseSettings.DisallowPersonalGoogleAccountModification
        );

        // Inverted before use. Example: BackupDisabled=true leads to
        // setBackupServiceEnabled(false).
        if (serverVersion >= Util.SERVER_VERSION_20R2) {
            // apply inverted value of restriction "backup disabled"
            restrictionProfileLogicHelper.setBackupServiceEnabled(!specificAndroidEnterpriseSettings.BackupDisabled);
        }
    }

    /**
     * Decides, per owner type, whether to apply or reset the special settings, based on whether
     * the server marks this device's enrollment mode active. Example: a device owner in
     * DedicatedDevice mode with DedicatedDeviceIsActive=false is reset even if
     * FullyManagedIsActive is true, because isFullyManagedDevice is false.
     */
    private void setSpecialSpecificAndroidEnterpriseSettings(AndroidEnterpriseRestrictionSpecificConfiguration specificAndroidEnterpriseSettings){
        // settings are only possible with device or profile owner

        // read which android enterprise modes are active
        final var isAndroidEnterpriseRestrictionSpecificConfigurationModelActive = specificAndroidEnterpriseSettings.AndroidEnterpriseIsActive;
        final var isFullyManagedIsActive = specificAndroidEnterpriseSettings.FullyManagedIsActive;
        final var isWorkProfileIsActive = specificAndroidEnterpriseSettings.WorkProfileIsActive;
        final var isDedicatedDeviceIsActive = specificAndroidEnterpriseSettings.DedicatedDeviceIsActive;

        if(isDeviceOwner){
            if( (isFullyManagedDevice && isFullyManagedIsActive)
                 || (isDedicatedDevice && isDedicatedDeviceIsActive)
            )
                setSpecialRestrictionsDeviceOwner(specificAndroidEnterpriseSettings);
            else {
                resetSpecialRestrictionsDeviceOwner(); // revert the special restrictions
            }
        } else if ( isProfileOwner ) {
            if( (isWorkProfile && isWorkProfileIsActive) ) {
                setSpecialRestrictionsProfileOwner(specificAndroidEnterpriseSettings);
            } else {
                resetSpecialRestrictionsProfileOwner(); // revert the special restrictions
            }
        }

        // The shared settings depend only on AndroidEnterpriseIsActive, independent of the
        // enrollment-mode checks above.
        if( isAndroidEnterpriseRestrictionSpecificConfigurationModelActive )
            setSpecialRestrictionsBoth(specificAndroidEnterpriseSettings);
        else
            resetSpecialRestrictionsBoth(); // revert the special restrictions
    }

    /**
     * Method to create the restrictions
     * Used to send the current restriction for server inventory
     * @param specificAndroidEnterpriseSettings Hashmap for all answers to the server. We will add our answers
     */
    public void getSpecificAndroidEnterpriseSettings(HashMap<String, String> specificAndroidEnterpriseSettings) {
        // settings are only possible with device or profile owner

        // check if restrictions can be read
        if(!mDPM.isAdminActive(mAdminName)){
            // Returning here leaves the map untouched, including the special settings.
            Logger.error("DeviceAdmin inactive, restriction settings cannot be requested");
            return;
        }

        // Restrictions are only collected once the preference key "server_version" is known.
        if( sharedPreferencesUtil.get("server_version") == null || sharedPreferencesUtil.get("server_version").isEmpty() ) {
            // An empty preference is treated like a missing one, and in both cases nothing is
            // added.
            Logger.info("The server is below 19R1. We don't send specific restrictions to server.");
            return;
        }

        /* reading user restrictions from DPC and storing them in the hashmap */
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // If the UserManager service is unavailable, the table restrictions are skipped but the
        // special settings below are still added.
        if(um != null){
            BaseBundle restrictions = um.getUserRestrictions();
            // HashMap iteration order is unspecified. That is harmless here because each entry
            // writes only its own inventory key.
            for ( Map.Entry<String,RestrictionsModel> mapElement : restrictionsMap.entrySet() ) {
                RestrictionsModel restrictionsElement =  mapElement.getValue();

                if( (isDeviceOwner && restrictionsElement.getWorksOnDeviceOwner())
                    || (isProfileOwner && restrictionsElement.getWorksOnProfileOwner())
                ){
                    // This is the same as getMinServerVersion() > serverVersion. Skipped entries
                    // are left out of the map entirely rather than reported with a default.
                    if ( ! (restrictionsElement.getMinServerVersion() <= serverVersion) ) {
                        // skip restrictions which require a newer server
                        Logger.debug("Skipping " + restrictionsElement.getRestrictionName() + " for inventory, since it requires at least server version " + restrictionsElement.getMinServerVersion());
                        continue; // Continue with next item
                    }
                    /* get the stored value from bundle and invert it
                    since inventory variable "hwInvName" means to "Allow that" and
                    the restrictions are stored internally as "Prohibit that" */
                    boolean restrictionDisabledIsActive = restrictions.getBoolean(restrictionsElement.getRestrictionName());
                    // Bundle.getBoolean returns false for a missing key, so a restriction that was
                    // never set is reported as "true" (allowed). Example: with DISALLOW_SMS set,
                    // AllowSms is reported as "false".
                    specificAndroidEnterpriseSettings.put(restrictionsElement.getHwInvName(), String.valueOf(!restrictionDisabledIsActive));
                }
            }
        }

        // store further special restrictions in hashmap
        getSpecialSpecificAndroidEnterpriseSettings(specificAndroidEnterpriseSettings);
    }

    /**
     * Method for resetting the user profile restrictions
     */
    public void resetSpecificAndroidEnterpriseSettings(){
        // check for all restrictions
        for ( Map.Entry<String,RestrictionsModel> mapElement : restrictionsMap.entrySet() ) {

            // The test-device check runs before the owner check, so the debugging restriction
            // keeps its current value on such devices.
            if ( isTestDeviceAndDebuggingFeaturesDisabled(mapElement.getValue().getRestrictionName()) ){
                // Print this warning for every single element to warn the tester at "any" time.
                Logger.warn("Ignoring restriction DebuggingFeaturesDisabled for telledex test device, because this is highly inconvenient for development and integration test purposes. Please use a NON-Whitelisted test device if you want to test this feature.");
                continue;
            }

            // check if restrictions can be reset for the given Android Enterprise setup
            if( (isDeviceOwner && mapElement.getValue().getWorksOnDeviceOwner())
                || (isProfileOwner && mapElement.getValue().getWorksOnProfileOwner())
            ){
                // Each eligible restriction gets its model's default value. Entries that do not
                // fit the owner type are not changed, and with neither ownership nothing from the
                // table is written.
                DeviceAdminReceiverUtil.setUserRestriction( context, mDPM, mapElement.getValue().getRestrictionName(), mapElement.getValue().getDefaultValue() );
            }
        }

        // call special methods
        resetSpecialSpecificAndroidEnterpriseSettings();
    }

    /**
     * Applies the user restrictions and invokes the special setter methods.
     * @param specificAndroidEnterpriseSettings - the android enterprise configuration as received from server.
     */
    public void setSpecificAndroidEnterpriseSettings(AndroidEnterpriseRestrictionSpecificConfiguration specificAndroidEnterpriseSettings) {
        // Servers older than 20R1 do not send the activity flags, so three of them are forced to
        // true. This writes into the caller's object, and DedicatedDeviceIsActive keeps the value
        // it was received with.
        if(serverVersion < Util.SERVER_VERSION_20R1) {
            // older server version do not send the settings
            // All Android Enterprise Settings are enabled by default there
            specificAndroidEnterpriseSettings.AndroidEnterpriseIsActive = true;
            specificAndroidEnterpriseSettings.FullyManagedIsActive = true;
            specificAndroidEnterpriseSettings.WorkProfileIsActive = true;
        }

        // The flags are read after the override so it takes effect for the whole loop.
        // setSpecialSpecificAndroidEnterpriseSettings reads them again from the same object.
        final var isAndroidEnterpriseRestrictionSpecificConfigurationModelActive = specificAndroidEnterpriseSettings.AndroidEnterpriseIsActive;
        final var isFullyManagedIsActive = specificAndroidEnterpriseSettings.FullyManagedIsActive;
        final var isWorkProfileIsActive = specificAndroidEnterpriseSettings.WorkProfileIsActive;
        final var isDedicatedDeviceIsActive = specificAndroidEnterpriseSettings.DedicatedDeviceIsActive;

        // getDeclaredFields returns only fields declared on the configuration class itself, in no
        // guaranteed order. Each field whose name is a table key is treated as a restriction flag,
        // where true means disallow.
        for(Field field : specificAndroidEnterpriseSettings.getClass().getDeclaredFields()){
            // find value for restriction
            if ( !restrictionsMap.containsKey(field.getName()) ) {
                Logger.debug("The restriction " + field.getName() + " is not mapped as UserManager restriction.");
                continue; // skip all fields that are no restrictions
            }
            final var currentModel = restrictionsMap.get(field.getName());

            // check if model is valid
            if( currentModel == null ) {
                // should not be null because of map structure above
                Logger.debug("The restriction " + field.getName() + " will not be applied because it is not possible for this enrollment type");
                continue;
            }

            // check if restriction can be set for the given Android Enterprise setup
            if ((!isDeviceOwner || !currentModel.getWorksOnDeviceOwner())
                    && (!isProfileOwner || !currentModel.getWorksOnProfileOwner())
                ) {
                // The condition above is the negation of the eligibility test used in the get and
                // reset loops: the restriction is kept only when this device is an owner type the
                // model supports.
                Logger.debug("The restriction " + field.getName() + " will not be applied because it is not possible for this enrollment type");
                continue;
            }

            // retrieve disallow-value for restriction
            Object disallowValueObject = null;
            try {
                // If reading fails, the exception is logged and the value stays null, and the
                // instanceof test below turns that into a skip.
                disallowValueObject = field.get(specificAndroidEnterpriseSettings);
            } catch (Exception e) {
                Logger.error(e, e.getMessage());
            }
            final boolean disallowValue;
            // A null value, or a mapped field that is not boolean, is skipped, so the device keeps
            // whatever value that restriction already had.
            if ( !(disallowValueObject instanceof Boolean) ) {
                Logger.error("Can not cast disallow-value to boolean from " + currentModel.getRestrictionName());
                continue;
            } else {
                disallowValue = (boolean) disallowValueObject;
            }

            // Skip this restriction on development devices.
            if ( isTestDeviceAndDebuggingFeaturesDisabled( currentModel.getRestrictionName() )){
                // Print this warning for every single element to warn the tester at "any" time.
                Logger.warn("Ignoring restriction DebuggingFeaturesDisabled for telledex test device, because this is highly inconvenient for development and integration test purposes. Please use a NON-Whitelisted test device if you want to test this feature.");
                continue;
            }

            // apply the received value only if the restriction's mode is active, otherwise the default value
            if ((isAndroidEnterpriseRestrictionSpecificConfigurationModelActive && currentModel.getWorksOnBoth())
                    || (isWorkProfile && isWorkProfileIsActive && currentModel.getWorksOnProfileOwnerOnly())
                    || (isFullyManagedDevice && isFullyManagedIsActive && currentModel.getWorksOnDeviceOwnerOnly())
                    || (isDedicatedDevice && isDedicatedDeviceIsActive && currentModel.getWorksOnDeviceOwnerOnly())
            ) {
                // restrictions requiring a newer server get their default value
                if (currentModel.getMinServerVersion() > serverVersion) {
                    // Example: an entry registered with SERVER_VERSION_24R1 on a server whose
                    // version is below that gets its default value, even if the field says
                    // disallow.
                    Logger.info("The restriction " + field.getName() + " is only supported for server version " + currentModel.getMinServerVersion() + " and newer. Setting default value now!");
                    DeviceAdminReceiverUtil.setUserRestriction( context, mDPM, currentModel.getRestrictionName(), currentModel.getDefaultValue() );
                } else {
                    // This is the only path where the value received from the server reaches the
                    // device.
                    DeviceAdminReceiverUtil.setUserRestriction( context, mDPM, currentModel.getRestrictionName(), disallowValue );
                }
            } else {
                // Reached when the restriction's mode is not active on the server. Example: in a
                // work profile, a profile-owner-only restriction with WorkProfileIsActive=false
                // gets the model's default, whatever the field carries.
                DeviceAdminReceiverUtil.setUserRestriction( context, mDPM, currentModel.getRestrictionName(), currentModel.getDefaultValue() );
            }
        }

        // also call special methods
        setSpecialSpecificAndroidEnterpriseSettings(specificAndroidEnterpriseSettings);
    }
}

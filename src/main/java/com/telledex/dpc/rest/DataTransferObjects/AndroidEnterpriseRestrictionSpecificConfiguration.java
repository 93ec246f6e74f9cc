/*
 * Describes device restrictions as a flat set of public fields, one per restriction, plus
 * enrollment-mode switches, a few integer settings and the system and app update policies with
 * their window values. Most booleans default to false, but a freshly created instance already has
 * BackupDisabled, DebuggingFeaturesDisabled and five other flags set to true.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseAppUpdatePolicy;
import com.telledex.dpc.rest.DataTransferObjects.Enums.AndroidEnterpriseSystemUpdatePolicy;

public class AndroidEnterpriseRestrictionSpecificConfiguration extends SpecificConfiguration {
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs." +
            "SpecificExtensions.AndroidEnterpriseRestrictionSpecificConfiguration, Telledex.Bms.Common";

    /**
     * Three separate booleans mark the dedicated, fully managed and work profile modes; nothing in
     * this class stops more than one from being true.
     */
    public boolean DedicatedDeviceIsActive;
    public boolean FullyManagedIsActive;
    public boolean WorkProfileIsActive;
    /**
     * One of seven fields with a true initializer; every other boolean here starts false.
     */
    public boolean BackupDisabled = true;
    public boolean FactoryResetDisabled;
    public boolean SystemErrorDialogsDisabled;
    public boolean DebuggingFeaturesDisabled = true;
    public boolean EnsureVerifyAppsDisabled = true;

    public boolean CameraDisabled;
    public boolean AirplaneModeDisabled;
    public boolean TetheringDisabled;
    public boolean DataRoamingDisabled;
    public boolean ScreenCaptureDisabled;
    public boolean MicrophoneDisabled;

    public boolean BluetoothDisabled;
    public boolean NetworkResetDisabled;
    public boolean OutgoingCallsDisabled;
    public boolean SDCardDisabled;
    public boolean SmsDisabled;
    public boolean ShareLocationDisabled;

    public boolean UsbFileTransferDisabled;
    public boolean UltraWideBandDisabled;
    public boolean ShareWifiDisabled;
    public boolean BluetoothSharingDisabled;
    public boolean BluetoothContactSharingDisabled = true;
    public boolean PrintingDisabled;
    /**
     * The leading underscore is needed because a Java identifier cannot begin with a digit.
     */
    public boolean _2GDisabled;
    public boolean AppsControlDisabled;
    public boolean ConfigVpnDisabled;
    public boolean AutofillDisabled;
    public boolean ConfigWifiDisabled;
    public boolean ConfigBluetoothDisabled;
    public boolean ConfigMobileNetworksDisabled;
    public boolean AmbientDisplayDisabled;
    public boolean AndroidEnterpriseIsActive;

    public boolean DisallowAccountModification = true;
    public boolean DisallowPersonalGoogleAccountModification = true;
    public boolean DisallowInstallUnknownSourcesGlobally;
    public boolean DisallowInstallUnknownSources = true;
    public boolean DisallowAssistContent;
    public boolean DisallowCrossProfileCopyPaste;
    public boolean AddWifiDisabled;

    public boolean ConfigCredentialsDisabled;

    /**
     * These two settings are ints, not flags, so an unset value is 0.
     */
    public int KeepWifiOnDuringSleepSetting;
    public int ScanningForDeceptiveAppsSetting;

    public boolean DisallowNearFieldCommunication;

    /**
     * The field shares its type's name, which Java allows; in expressions inside this class the
     * bare name means the field.
     */
    public AndroidEnterpriseSystemUpdatePolicy AndroidEnterpriseSystemUpdatePolicy;
    public AndroidEnterpriseAppUpdatePolicy AppUpdatePolicy;
    /**
     * The windowed policy bounds are strings, while the app update maintenance window values below
     * are longs.
     */
    public String SystemUpdatePolicyWindowedStart;
    public String SystemUpdatePolicyWindowedEnd;
    public long AppUpdatePolicyMaintenanceWindowStart;
    public long AppUpdatePolicyMaintenanceWindowDuration;

    public boolean ConfigDateTimeDisabled;
    public boolean ConfigLocaleDisabled;
    public boolean SetWallpaperDisabled;
    public boolean SetUserIconDisabled;
    public boolean ConfigScreenTimeoutsDisabled;
    public boolean ConfigBrightnessDisabled;
    public boolean ConfigLocationDisabled;
    public boolean ConfigDefaultAppsDisabled;
    public boolean SetAutoTimeRequired;

    public boolean CrossProfileContactsSearchDisabled;
    public boolean CrossProfileCallerIdDisabled;

    public boolean DisallowShareIntoManagedProfile;

    public boolean ConfigCellBroadcastsDisabled;

    public boolean OutgoingBeamDisabled;
    public boolean WifiDeviceOwnerConfigsLockdown;

    public boolean CreateWindowsDisabled;
    public boolean DisallowConfigPrivateDNS;

    public boolean SetStatusBarDisabled;

    public boolean AdjustVolumeDisabled;

    public transient String __type;

}

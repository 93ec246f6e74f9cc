/*
 * Restriction switches as a SpecificConfiguration subtype: fifteen booleans, all named as disable
 * flags and all false on construction.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class SSRestrictionSpecificConfiguration extends SpecificConfiguration {
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions.SSRestrictionSpecificConfiguration, Telledex.Bms.Common";
    public transient String __type;
    public boolean backupDisabled;
    public boolean bluetoothDisabled;
    public boolean clipboardDisabled;
    public boolean microphoneDisabled;
    /**
     * Names such as nFCDisabled and sDCardDisabled keep a lowercase first letter, and name-based
     * serializers write them exactly as spelled.
     */
    public boolean nFCDisabled;
    public boolean nonMarketAppInstallationDisabled;
    public boolean oTAUpgradeDisabled;
    public boolean playStoreUsageDisabled;
    public boolean sDCardDisabled;
    public boolean screenCaptureDisabled;
    public boolean settingsMenuDisabled;
    public boolean tetheringDisabled;
    public boolean uSBDebuggingDisabled;
    public boolean wifiDisabled;
    public boolean youTubeUsageDisabled;
}

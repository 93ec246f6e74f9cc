/*
 * Configuration that adds one int polling interval to the inherited Id and specific-configuration
 * list.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class AndroidOtherSettingsConfiguration extends ConfigurationDTO {
    public transient String __type;
    public int PollingInterval;
    public String $type = "Telledex.Bms.Common.Profile.Android.AndroidOtherSettingsConfiguration, Telledex.Bms.Common";
}

/*
 * Configuration wrapping one GenericWifiSettings object, whose reference is null until assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericWifiConfiguration extends ConfigurationDTO {
    public transient String __type;
    public GenericWifiSettings wifiSettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericWifiConfiguration, Telledex.Bms.Common";
}

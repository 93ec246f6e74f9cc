/*
 * Configuration wrapping one GenericVpnSettings object, whose reference is null until assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericVpnConfiguration extends ConfigurationDTO {
    public transient String __type;
    public GenericVpnSettings vpnSettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericVpnConfiguration, Telledex.Bms.Common";
}

/*
 * Configuration adding nothing but its type name to the inherited Id and specific configurations.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericPerAppVpnConfiguration extends ConfigurationDTO {
    public transient String __type;
    public String $type = "Telledex.Bms.Common.Profile.GenericPerAppVpnConfiguration, Telledex.Bms.Common";
}

/*
 * Configuration wrapping one GenericSecuritySettings object, whose reference is null until
 * assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericSecurityConfiguration extends ConfigurationDTO {
    public transient String __type;
    public GenericSecuritySettings securitySettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericSecurityConfiguration, Telledex.Bms.Common";
}

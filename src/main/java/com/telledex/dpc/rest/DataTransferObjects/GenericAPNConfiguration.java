/*
 * Configuration wrapping one GenericAPNSettings object, whose reference stays null until assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericAPNConfiguration extends ConfigurationDTO {
    public transient String __type;
    public GenericAPNSettings apnSettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericAPNConfiguration, Telledex.Bms.Common";
}

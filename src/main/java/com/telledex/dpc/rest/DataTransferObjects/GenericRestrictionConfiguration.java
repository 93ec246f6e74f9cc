/*
 * Configuration wrapping a GenericRestrictionSettings object, which itself holds only its type
 * name.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericRestrictionConfiguration extends ConfigurationDTO{
    public transient String __type;
    public GenericRestrictionSettings restrictionSettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericRestrictionConfiguration, Telledex.Bms.Common";
}

/*
 * Configuration wrapping a GenericOtherSettingsSettings object, which carries only its own type
 * name.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericOtherSettingsConfiguration extends ConfigurationDTO {
    public transient String __type;
    public GenericOtherSettingsSettings otherSettingsSettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericOtherSettingsConfiguration, Telledex.Bms.Common";

}

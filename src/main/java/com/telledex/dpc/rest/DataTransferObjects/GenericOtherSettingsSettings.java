/*
 * Holds no settings values, only its serialized type name.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericOtherSettingsSettings {
    public transient String __type;
    public String $type = "Telledex.Bms.Common.Profile.GenericOtherSettingsSettings, Telledex.Bms.Common";
}

/*
 * Holds no restriction values, only its serialized type name.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericRestrictionSettings {
    public transient String __type;
    public String $type = "Telledex.Bms.Common.Profile.GenericRestrictionSettings, Telledex.Bms.Common";
}

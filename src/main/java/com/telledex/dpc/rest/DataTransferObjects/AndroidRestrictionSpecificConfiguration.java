/*
 * Specific configuration entry with a single CameraDisabled flag, false unless set; the superclass
 * is named in full but is the same package's SpecificConfiguration.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class AndroidRestrictionSpecificConfiguration extends com.telledex.dpc.rest.DataTransferObjects.SpecificConfiguration {
    public transient String __type;
    public boolean CameraDisabled;
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions.AndroidRestrictionSpecificConfiguration, Telledex.Bms.Common";

}

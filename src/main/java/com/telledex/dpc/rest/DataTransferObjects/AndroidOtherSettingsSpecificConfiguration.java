/*
 * Specific configuration entry holding one polling interval, which reads 0 when it is never set.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class AndroidOtherSettingsSpecificConfiguration extends SpecificConfiguration {

    public transient String __type;
    public int PollingInterval;
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions.AndroidOtherSettingsSpecificConfiguration, Telledex.Bms.Common";

}

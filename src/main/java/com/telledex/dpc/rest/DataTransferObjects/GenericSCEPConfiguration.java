/*
 * Configuration wrapping one GenericSCEPSettings object together with a title string for the SCEP
 * entry.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericSCEPConfiguration extends ConfigurationDTO {
    public transient String __type;
    public String scepEntryTitle;
    public GenericSCEPSettings scepSettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericSCEPConfiguration, Telledex.Bms.Common";
}

/*
 * Configuration wrapping one app management list, held in a GenericAppMgmtListSettings object.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericAppMgmtListConfiguration extends ConfigurationDTO {
    public transient String __type;
    public GenericAppMgmtListSettings appMgmtListSettings;
    public String $type = "Telledex.Bms.Common.Profile.GenericAppMgmtListConfiguration, Telledex.Bms.Common";

}

/*
 * Configuration wrapping one GenericExchangeSettings object in exchangeSetting, null until
 * assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericEmailConfiguration extends ConfigurationDTO {
    public transient String __type;
    public GenericExchangeSettings exchangeSetting;
    public String $type = "Telledex.Bms.Common.Profile.GenericEmailConfiguration, Telledex.Bms.Common";
}

/*
 * Holds APN settings as plain public fields; all values, including the port fields, are strings,
 * and only $type has a preset value.
 */
package com.telledex.dpc.rest.DataTransferObjects;

/**
 * Android APN settings profile DTO.
 */
public class AndroidAPNSpecificConfiguration extends SpecificConfiguration {

    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions.AndroidAPNSpecificConfiguration, Telledex.Bms.Common";

    public String proxyServerAddress;
    public String type;
    public String server;
    public String port;
    public String mcc;
    public String mnc;
    public String mmsc;
    public String mmsproxy;
    public String mmsport;

    public transient String __type;
}

/*
 * Holds extra Wi-Fi profile settings: MAC randomisation, proxy exceptions, static IP addressing
 * and a BSSID.
 */
package com.telledex.dpc.rest.DataTransferObjects;

/**
 * Android WiFi profile DTO.
 */
public class AndroidEnterpriseWifiSpecificConfiguration extends SpecificConfiguration {

    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions" +
            ".AndroidEnterpriseWifiSpecificConfiguration, Telledex.Bms.Common";

    public boolean disableMACRandomisation;
    public String proxyExceptions;
    public String networkMask;
    /**
     * The mask appears twice, as a string and as an int suffix; this class keeps no link between
     * them.
     */
    public int networkMaskSuffix;
    public String gateway;
    public String dns1;
    public String dns2;
    public boolean useStaticIP;
    public String ipAddress;
    public String bssid;

    public transient String __type;

}

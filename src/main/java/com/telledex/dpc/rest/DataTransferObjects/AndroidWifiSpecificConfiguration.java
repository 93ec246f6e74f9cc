/*
 * Specific Wi-Fi entry with static IP address, gateway, two DNS servers, BSSID and proxy
 * exceptions, giving the network mask both as text and as an int suffix.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class AndroidWifiSpecificConfiguration extends SpecificConfiguration {
    public transient String __type;
    public String bssid;
    public String dns1;
    public String dns2;
    public String gateway;
    public String ipAddress;
    public String networkMask;
    public int networkMaskSuffix;
    public String proxyExceptions;
    /**
     * False unless set, like every boolean here.
     */
    public boolean useStaticIP;
    public String $type = "Telledex.Bms.Common.Profile.ConfigurationDTOs.SpecificExtensions.AndroidWifiSpecificConfiguration, Telledex.Bms.Common";

}

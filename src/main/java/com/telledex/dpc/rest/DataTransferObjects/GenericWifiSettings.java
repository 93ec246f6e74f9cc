/*
 * Wi-Fi settings: SSID, security type and password, EAP method, user name and domain, CA
 * certificate entry and thumbprint, SCEP entry, proxy options, and connection flags.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.ProxyTypes;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurity;
import com.telledex.dpc.rest.DataTransferObjects.Enums.WifiNetworkSecurityEapMethod;

public class GenericWifiSettings {
    public transient String __type;
    public boolean automaticConnect;
    public String caCertEntry;
    public String caCertThumbprint;
    public String eapDomain;
    public WifiNetworkSecurityEapMethod eapMethod;
    public String eapUsername;
    public boolean invisibleNetwork;
    public WifiNetworkSecurity networkSecurityType;
    public String password;
    public String proxyHost;
    public String proxyPacUrl;
    /**
     * Held as a string, not an int.
     */
    public String proxyPort;
    public ProxyTypes proxyType;
    public String scepEntry;
    public String ssid;
    public boolean useProxy;
    /**
     * Set at construction to a type name in "Namespace.Type, Assembly" form, so each new instance
     * carries it; __type above is transient, so serializers that honor that keyword skip it.
     */
    public String $type = "Telledex.Bms.Common.Profile.GenericWifiSettings, Telledex.Bms.Common";
}

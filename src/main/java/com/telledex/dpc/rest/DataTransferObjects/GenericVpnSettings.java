/*
 * VPN settings: type, name, server address, group name, user name, password, shared secret and
 * PPTP encryption, all held as strings.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class GenericVpnSettings {
    public transient String __type;
    public String groupName;
    public String name;
    public String password;
    public String pptpEncryption;
    public String serverAddress;
    public String sharedSecret;
    public String username;
    public String vpnType;
    public String $type = "Telledex.Bms.Common.Profile.GenericVpnSettings, Telledex.Bms.Common";

}

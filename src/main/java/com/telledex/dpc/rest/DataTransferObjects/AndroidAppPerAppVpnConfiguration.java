package com.telledex.dpc.rest.DataTransferObjects;

/**
 * DTO class for Android App VPN configuration.
 */
public class AndroidAppPerAppVpnConfiguration {
    /**
     * $type names the server-side class and must keep this exact text.
     */
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.AndroidAppPerAppVpnConfiguration, Telledex.Bms.Common";

    /**
     * A primitive, so per-app VPN reads as disabled when the field is missing.
     */
    public boolean Enabled;
    public String ProfileID;

    public transient String __type;
}

/*
 * Ties a package name to its per-app VPN settings; the VPN object has no initializer and stays
 * null until assigned.
 */
package com.telledex.dpc.rest.DataTransferObjects;

/**
 * DTO class for Android App networking configurations.
 */
public class AndroidAppNetworkingConfig {
    public String $type = "Telledex.Bms.Common.Data.AppConfiguration.Android.AndroidAppNetworkingConfig, Telledex.Bms.Common";

    public String PackageName;
    public AndroidAppPerAppVpnConfiguration PerAppVpn;

    public transient String __type;
}

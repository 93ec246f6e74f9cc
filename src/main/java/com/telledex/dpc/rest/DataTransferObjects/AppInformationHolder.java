/*
 * Describes one app by name, package, type and version, with configured, enabled and per-app VPN
 * flags that default to false.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class AppInformationHolder {
    public transient String __type;
    public String AppAppName;
    public String AppPackageName;
    public String AppType;
    public String AppVersion;
    public boolean Configured;
    public boolean Enabled;
    public boolean PerAppVPNEnabled;
    public String $type = "Telledex.Bms.Endpoints.Android.AppInformationHolder, bServer";
}

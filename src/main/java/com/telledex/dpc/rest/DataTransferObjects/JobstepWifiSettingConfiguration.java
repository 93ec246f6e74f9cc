/*
 * A configuration step carrying one GenericWifiConfiguration; its $type uses the Jobsteps
 * sub-namespace.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepWifiSettingConfiguration extends JobstepConfiguration {
    public String $type = "Telledex.Bms.Server.Endpoints.Android.Jobsteps.JobstepWifiSettingConfiguration, bServer";
    public GenericWifiConfiguration genericWifiConfiguration;
    public transient String __type;
}

/*
 * A configuration step carrying one GenericVpnConfiguration alongside the inherited profile
 * strings.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepVpnConfiguration extends JobstepConfiguration {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepVpnConfiguration, bServer";
    public GenericVpnConfiguration genericVpnConfiguration;
    public transient String __type;
}

/*
 * A configuration step carrying one GenericSecurityConfiguration, which stays null until assigned,
 * plus the inherited profile ids.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepSecurityConfiguration extends JobstepConfiguration {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepSecurityConfiguration, bServer";
    public GenericSecurityConfiguration genericSecurityConfiguration;
    public transient String __type;
}

/*
 * A configuration step carrying one GenericRestrictionConfiguration; its $type uses the same
 * Jobsteps sub-namespace as the app list and Wi-Fi steps.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepRestrictionConfiguration extends JobstepConfiguration {
    public String $type = "Telledex.Bms.Server.Endpoints.Android.Jobsteps.JobstepRestrictionConfiguration, bServer";
    public GenericRestrictionConfiguration genericRestrictionConfiguration;
    public transient String __type;
}

/*
 * A configuration step carrying one GenericSCEPConfiguration, plus the inherited profile strings
 * and base step fields.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepSCEPConfiguration extends JobstepConfiguration {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepSCEPConfiguration, bServer";
    public GenericSCEPConfiguration genericSCEPConfiguration;
    public transient String __type;
}

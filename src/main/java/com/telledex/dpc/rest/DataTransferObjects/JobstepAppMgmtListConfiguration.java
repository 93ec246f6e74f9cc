/*
 * A configuration step holding one GenericAppMgmtListConfiguration; its $type uses a Jobsteps
 * sub-namespace.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepAppMgmtListConfiguration extends JobstepConfiguration {
    public String $type = "Telledex.Bms.Server.Endpoints.Android.Jobsteps.JobstepAppMgmtListConfiguration, bServer";
    public GenericAppMgmtListConfiguration genericAppMgmtListConfiguration;
    public transient String __type;
}

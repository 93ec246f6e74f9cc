/*
 * A configuration step carrying one GenericAPNConfiguration, which stays null until assigned, plus
 * the inherited profile ids.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepAPNConfiguration extends JobstepConfiguration {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepAPNConfiguration, bServer";
    public GenericAPNConfiguration genericAPNConfiguration;
    public transient String __type;
}

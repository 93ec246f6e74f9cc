/*
 * A configuration step carrying one GenericEmailConfiguration. Renaming AndroidEmailConfig changes
 * the key that name-based serializers write for it.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepEmailConfiguration extends JobstepConfiguration {
    public GenericEmailConfiguration AndroidEmailConfig;
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepEmailConfiguration, bServer";
    public transient String __type;
}

/*
 * A step with a single String Payload and no fields beyond the inherited ones.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepExecuteCommand extends JobStepInstanceAndroid {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepExecuteCommand, bServer";
    public String Payload;
    public transient String __type;
}

/*
 * A step pairing a Task string with a Payload string; both are null until set.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepDirectTask extends JobStepInstanceAndroid {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepDirectTask, bServer";
    public String Payload;
    public String Task;
    public transient String __type;
}

/*
 * Wraps one execution result with its job and job-step instance ids, a success flag and a Uid.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class ExecutionResultContainer {
    public transient String __type;
    public String JobInstanceId;
    public String JobStepInstanceId;
    public boolean IsSucceeded;
    public String Uid;
    /**
     * Typed as the base class, so it can hold an AndroidJobstepResult or an
     * AndroidSoftwareInventory.
     */
    public ExecutionResult PostResult;
    public String $type = "Telledex.Bms.Endpoint.Android.ExecutionResultContainer, bServer";
}

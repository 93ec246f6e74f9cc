/*
 * Reports one job step's outcome as an ExecutionResult subtype: error code, detailed error,
 * success message and an optional software inventory.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;

public class AndroidJobstepResult extends ExecutionResult {
    public transient String __type;
    public AndroidSoftwareInventory AndroidSoftwareInventory;
    public String DetailedError;
    public ErrorCode ErrorCodeForStep;
    public String SuccessMessage;
    public String $type = "Telledex.Bms.Endpoint.Android.AndroidJobstepResult, bServer";
}

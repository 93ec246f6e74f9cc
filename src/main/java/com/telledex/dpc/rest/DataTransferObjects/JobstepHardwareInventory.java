/*
 * Subclass of JobstepInventory whose only addition is its $type string.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepHardwareInventory extends JobstepInventory {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepHardwareInventory, bServer";
    public transient String __type;
}

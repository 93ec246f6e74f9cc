/*
 * Subclass of JobstepInventory that differs from the hardware variant only in its $type string.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepSoftwareInventory extends JobstepInventory {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepSoftwareInventory, bServer";
    public transient String __type;
}

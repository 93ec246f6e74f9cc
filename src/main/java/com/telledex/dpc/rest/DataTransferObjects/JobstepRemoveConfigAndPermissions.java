/*
 * A step adding a ProductId string. It extends JobstepInventory, so it inherits only the base step
 * fields.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class JobstepRemoveConfigAndPermissions extends JobstepInventory {
    public String $type = "Telledex.Bms.Endpoints.Android.JobstepRemoveConfigAndPermissions, bServer";
    public String ProductId;
    public transient String __type;
}

/*
 * Records one fence violation. The time is kept as a String, so its format depends on whatever
 * fills it and is not checked here.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class IncidentGeofenceViolation {
    public String $type = "Telledex.Core.Portables.IncidentGeofenceViolation, Telledex.Core.Extra";
    public transient String __type;
    public String Description;
    public String FenceId;
    public String ViolationTimeUTC;
}

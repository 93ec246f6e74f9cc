/*
 * Carries one date entry of an incident as three strings, plus the same preset $type and transient
 * __type pair.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class IncidentDate {
    public String $type = "Telledex.Core.Portables.IncidentDate, Telledex.Core.Extra";
    public transient String __type;
    public String LastUpdate;
    public String RequiredUpdateTime;
    public String Type;
}

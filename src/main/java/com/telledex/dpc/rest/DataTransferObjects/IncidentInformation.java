/*
 * Gathers one incident into a single object: a type enum, text fields, and lists of IncidentApp,
 * IncidentDate and IncidentGeofenceViolation entries. Each list starts empty, so a new instance
 * can be appended to without null checks.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.ComplianceRuleOrIncidentType;

import java.util.ArrayList;

public class IncidentInformation {
    public String $type = "Telledex.Core.Portables.IncidentInformation, Telledex.Core.Extra";
    public ArrayList<IncidentApp> Apps = new ArrayList<>();
    public ArrayList<IncidentDate> Dates = new ArrayList<>();
    public String Description;
    public ArrayList<IncidentGeofenceViolation> GeofenceViolations = new ArrayList<>();
    public String Timestamp;
    public ComplianceRuleOrIncidentType Type;
    public transient String __type;
    public String ViolatedRuleIdentifier;
}

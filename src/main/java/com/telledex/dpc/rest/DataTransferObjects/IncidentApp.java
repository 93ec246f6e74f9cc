/*
 * Holds one app entry of an incident as public string fields, with $type preset to a qualified
 * type name and a transient __type.
 */
package com.telledex.dpc.rest.DataTransferObjects;

public class IncidentApp {
    public String $type = "Telledex.Core.Portables.IncidentApp, Telledex.Core.Extra";
    public transient String __type;
    public String BundleIdentifier;
    public String InventoryName;
    public String Name;
    public String TargetVersion;
    public String Version;
}
